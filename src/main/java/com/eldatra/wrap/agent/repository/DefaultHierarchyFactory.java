/*
 * Builds a DefaultHierarchy from an XML document passed in a map, turning the document element's
 * descendants into nodes under a new RootNode. It also edits an existing hierarchy by removing or
 * replacing nodes. buildObjectCustom reads the document, repository and optional node factory from
 * the map, and falls back to DefaultNodeFactory when no factory is given. Each element's tag name
 * selects its node type, its hierarchicalId attribute supplies the node name, and its enabled
 * attribute sets the flag.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefaultHierarchyFactory
extends ObjectFactory {


	public static final String KEY_FOLDER = "FolderName";
	public static final String REPOSITORY = "Repository";
	public static final String NODE_FACTORY = "NodeFactory";
	public static final String XML_DOCUMENT = "XmlDocument";

	public static final String FILE_NAME_ATTRIBUTE_NAME = "fileName";
	public static final String HIERARCHICAL_ID_ATTRIBUTE_NAME = "hierarchicalId";
	public static final String ENABLED_ATTRIBUTE_NAME = "enabled";

	public NodeFactory m_nodeFactory;

	public DefaultHierarchyFactory() {
		super();
	}

	/**
	 * Describes DefaultHierarchy as persistent with no key property names; the location and format
	 * codes are passed through as given.
	 */
	public ClassDescriptor buildDescriptor() {
		ClassDescriptor descriptor = new ClassDescriptor() ;
		descriptor.setDescribedClass(DefaultHierarchy.class);
		descriptor.setKeyPropertyNames(null) ;
		descriptor.setPersistent(true);
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);
		return descriptor ;
	}

	public PersistentObject buildObjectCustom(Object data) {
		// Any failure, including a ClassCastException when data is not a Map or holds values of
		// the wrong types, is rethrown as FetchRuntimeException.
		try {

			//
			//  Cast input 'data' object as (hopefully) a map, with key-value (name-value) pairs.
			//
			Document xmlDoc
				= (Document) ((Map) data).get(XML_DOCUMENT);

			Repository repository
				= (Repository) ((Map) data).get(REPOSITORY);

			NodeFactory nodeFactory
				= (NodeFactory) ((Map) data).get(NODE_FACTORY);
			if (nodeFactory == null){
				nodeFactory = new DefaultNodeFactory();
			}

			return buildHierarchyFromXmlDocument(xmlDoc, repository, nodeFactory);
		} catch (Throwable e) {
			throw new FetchRuntimeException(e);
		}
	}

	private DefaultHierarchy buildHierarchyFromXmlDocument(
		Document xmlDoc, Repository repository, NodeFactory nodeFactory){

		///////////////////////////////////////////////////////////////////////
		//  Construct a DefaultHierarchy with a RootNode.
		///////////////////////////////////////////////////////////////////////
		DefaultHierarchy hierarchy = new DefaultHierarchy();
		hierarchy.setRepository(repository);
		// The root gets a fixed display name. The document element itself produces no node; only
		// its descendants do.
		RootNode rootNode = new RootNode(hierarchy, "Repository Root");
		hierarchy.setRoot(rootNode);

		Node hierarchyNode = rootNode;
		Element xmlElement = xmlDoc.getDocumentElement();

		///////////////////////////////////////////////////////////////////////
		//  Convert child XML elements to child hierarchy nodes.
		///////////////////////////////////////////////////////////////////////
		buildHierarchyNodeFromXmlDocument(hierarchy, hierarchyNode, xmlElement, nodeFactory);

		return hierarchy;

	}

	private void buildHierarchyNodeFromXmlDocument(
			DefaultHierarchy hierarchy, Node hierarchyNode, Element xmlElement, NodeFactory nodeFactory){

			NodeList childXmlElementList = xmlElement.getChildNodes();
			// Recurses depth-first, so each node is attached to its parent before its own children
			// are built. A repeated name under the same parent makes addChildNode throw
			// DuplicateValueException.
			for (int i=0; i<childXmlElementList.getLength(); i++){

				Element aChildXmlElement = (Element)childXmlElementList.item(i);
				String tagName = aChildXmlElement.getTagName();
				String fileName = aChildXmlElement.getAttribute(FILE_NAME_ATTRIBUTE_NAME);
				String hierarchicalId = aChildXmlElement.getAttribute(HIERARCHICAL_ID_ATTRIBUTE_NAME);
				String isEnabledAsString = aChildXmlElement.getAttribute(ENABLED_ATTRIBUTE_NAME);
				boolean isEnabled;
				// A missing attribute reads as an empty string and means disabled. Boolean.valueOf
				// also gives false for any value other than "true", ignoring case.
				if (isEnabledAsString.equals("")){
					isEnabled = false;
				} else {
					isEnabled = Boolean.valueOf(isEnabledAsString).booleanValue();
				}

				String repositoryItemType = tagName;

				// The node's name comes from the last part of its hierarchicalId, not from its
				// place in the document.
				Node childNode = nodeFactory.createNode(
					hierarchy,
					HierarchicalId.newInstance(hierarchicalId),
					repositoryItemType);
				((DefaultNode)childNode).setEnabled(isEnabled);
				hierarchyNode.addChildNode(childNode);

				buildHierarchyNodeFromXmlDocument(hierarchy, childNode, aChildXmlElement, nodeFactory);
			}

	}

	/**
	 * Detaches the node found at id from its parent; an id that matches nothing is ignored.
	 */
	public synchronized void removeNode(Hierarchy hierarchy, HierarchicalId id){

		Node node = hierarchy.getNode(id);
		if (node != null){
			node.getParentNode().removeChildNode(node);
		}
	}

	/**
	 * Replaces the node named by the document element's hierarchicalId with a fresh subtree built
	 * from that element's children. Nothing happens if no node has that id, or if the match is the
	 * root, which has no parent.
	 */
	public synchronized void modifyNode(DefaultHierarchy hierarchy, Document xmlDoc, NodeFactory nodeFactory) {

		Element xmlElement = xmlDoc.getDocumentElement();
		String tagName = xmlElement.getTagName();
		String fileName = xmlElement.getAttribute(FILE_NAME_ATTRIBUTE_NAME);
		String hierarchicalIdString = xmlElement.getAttribute(HIERARCHICAL_ID_ATTRIBUTE_NAME);
		String repositoryItemType = tagName;

		if (nodeFactory == null){
			nodeFactory = new DefaultNodeFactory();
		}
		HierarchicalId hierarchicalId = HierarchicalId.newInstance(hierarchicalIdString);

		Node existingNode = hierarchy.getNode(hierarchicalId);
		if (existingNode != null){

			Node parentNode = existingNode.getParentNode();
			if (parentNode != null){

				// The new subtree is built completely before the parent is touched.
				Node newNode = nodeFactory.createNode(hierarchy, hierarchicalId, repositoryItemType);
				buildHierarchyNodeFromXmlDocument(hierarchy, newNode, xmlElement, nodeFactory);

				// Removal must come first because the child map rejects a second entry under the
				// same name, and the new node shares the old node's name.
				parentNode.removeChildNode(existingNode);
				parentNode.addChildNode(newNode);
			}
		}
	}
}
