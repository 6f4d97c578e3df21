/*
 * Keeps an ordered list of TransformationWrapperForNewRepository steps tied to one repository,
 * both stored as persistent properties. A new pipeline is created with its repository, while the
 * id-based constructor leaves its properties to the inherited persistence. Each add, remove,
 * replace and clear here delegates to an inherited list helper under the single list property
 * name.
 */
package com.eldatra.feed.data;

import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.repository.data.Repository;
import com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository;

import java.util.ArrayList;
import java.util.List;

public class TransformationPipeline extends PersistentObject
{
	public static final String PROPERTY_REPOSITORY = "repository";
	public static final String PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST = "transformationWrapperForNewRepositoryList";
	
	private Repository m_repository;
	private List m_transformationWrapperForNewRepositoryList;
	
	/**
	 * Records the repository as a property instead of passing an owner to the superclass, unlike
	 * Transformation and Validation, which are built with their feed.
	 */
	public TransformationPipeline (Repository repository) { setRepositoryPERSISTENCE (repository); }
	public TransformationPipeline (short classId, short objectId) { super (classId, objectId); }
	
	public boolean setRepositoryPERSISTENCE (Repository repository) { return super.setPropertyValue (PROPERTY_REPOSITORY, repository); }
	
	@Override
	public void initialize ()
	{
		m_transformationWrapperForNewRepositoryList = new ArrayList();
	}

	public Repository getRepository () { return (Repository)super.getPropertyValue (PROPERTY_REPOSITORY); }
	
	/**
	 * Counts the steps in the stored list, so an empty pipeline gives 0.
	 */
	public int size () { return getTransformationWrapperForNewRepositoryList().size(); }

	public List getTransformationWrapperForNewRepositoryList () { return (List)super.getPropertyValue (PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST); }
	public boolean addTransformationWrapperForNewRepository (TransformationWrapperForNewRepository newValue) { return super.addPropertyValueToList (PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST, newValue); }
	/**
	 * The index form places the step at a given position in the ordered list; the overload above
	 * adds it without a position.
	 */
	public boolean addTransformationWrapperForNewRepository (int index, TransformationWrapperForNewRepository newValue) { return super.addPropertyValueToList (PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST, newValue, index); }
	public boolean removeTransformationWrapperForNewRepository (TransformationWrapperForNewRepository oldValue) { return super.removePropertyValueFromList (PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST, oldValue); }
	/**
	 * Removing by index casts the helper's result to the step type, while removing by value
	 * returns only a boolean.
	 */
	public TransformationWrapperForNewRepository removeTransformationWrapperForNewRepository (int index) { return (TransformationWrapperForNewRepository)super.removePropertyValueFromList (PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST, index); }
	public TransformationWrapperForNewRepository replaceTransformationWrapperForNewRepository (int index, TransformationWrapperForNewRepository newValue) { return (TransformationWrapperForNewRepository)super.replacePropertyValueInList (PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST, newValue, index); }
	public boolean clearTransformationWrapperForNewRepositoryList () { return super.clearPropertyValueList (PROPERTY_TRANSFORMATION_WRAPPER_FOR_NEW_REPOSITORY_LIST); }
}
