package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.repository.data.AgentRunnerExecutable;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryItem;
import com.eldatra.repository.data.RepositoryItemMetadataSet;
import com.eldatra.schedule.data.Job;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentMetadataSet;
import com.eldatra.wrap.agent.Connector;
import com.eldatra.wrap.agent.ExecutionLimits;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.agent.plangeneration.PlanGenerator;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;
import com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A Feed object is a PersistentObject that represents
 * a collection. It is a RepositoryItem.  It has the following
 * phases:
 *
 *    1. Input
 *    2. Transformation
 *    3. Navigation
 *    4. Data Storage
 *    5. Validation
 **/
public class Feed extends RepositoryItem
	implements AgentRunnerExecutable
{
	/**
	 * The name of the "agentWrapperForNewRepository" property.
	 **/
	public static final String PROPERTY_AGENT_WRAPPER_FOR_NEW_REPOSITORY = "agentWrapperForNewRepository";

	/**
	 * The name of the "inputPhase" property.
	 **/
	public static final String PROPERTY_INPUT_PHASE = "inputPhase";

	/**
	 * The name of the "transformation" property.
	 **/
	public static final String PROPERTY_TRANSFORMATION = "transformation";

	/**
	 * The name of the "navigation" property.
	 **/
	public static final String PROPERTY_NAVIGATION = "navigation";

	/**
	 * The name of the "dataStorage" property.
	 **/
	public static final String PROPERTY_DATA_STORAGE = "dataStorage";

	/**
	 * The name of the "validation" property.
	 **/
	public static final String PROPERTY_VALIDATION = "validation";

	/**
	 * The name of the "theseusPlan" property.
	 **/
	public static final String PROPERTY_THESEUS_PLAN = "theseusPlan";

	/**
	 * The AgentWrapperForNewRepository (i.e. Agent Editor) for this Feed.
	 *
	 * This field may be NULL.
	 **/
	private AgentWrapperForNewRepository m_agentWrapperForNewRepository;

	/**
	 * The input phase for this Feed.
	 **/
	private InputPhase m_inputPhase;

	/**
	 * The transformation phase for this Feed.
	 **/
	private Transformation m_transformation;

	/**
	 * The navigation phase for this Feed.
	 **/
	private Navigation m_navigation;

	/**
	 * The data storage phase for this Feed.
	 **/
	private DataStorage m_dataStorage;

	/**
	 * The theseus plan for this Feed.
	 **/
	private FeedTheseusPlan m_theseusPlan;

	/**
	 * The validation phase for this Feed.
	 **/
	private Validation m_validation;

	/**
	 * Returns the type id of this RepositoryItem type.
	 *
	 * This method overrides RepositoryItem.getRepositoryItemTypeId().
	 **/
	public String getRepositoryItemTypeId()
	{
		// Identifies the Feed type among repository items; stored data may depend on this exact
		// value.
		return "FEED";
	}

	/**
	 * Creates a Feed with the specified Repository.
	 *
	 * This constructor should be used to create Feed objects that are
	 * to be saved.
	 **/
	public Feed(Repository owner)
	{
		super(owner);
	}

	/**
	 * Creates a Feed with the specified typeId and instanceId.
	 *
	 * This constructor should be used by Java persistence only.
	 **/
	public Feed(short typeId, short instanceId)
	{
		super(typeId, instanceId);
	}

	/**
	 * Sets the input phase property.
	 *
	 * THIS METHOD SHOULD BE USED BY PERSISTENCE ONLY!!!
	 *
	 * Returns true if the property changed.
	 **/
	public boolean setInputPhasePERSISTENCE(InputPhase inputPhase)
	{
		return super.setPropertyValue(PROPERTY_INPUT_PHASE, inputPhase);
	}

	/**
	 * Sets the transformation property.
	 *
	 * THIS METHOD SHOULD BE USED BY PERSISTENCE ONLY!!!
	 *
	 * Returns true if the property changed.
	 **/
	public boolean setTransformationPERSISTENCE(Transformation transformation)
	{
		return super.setPropertyValue(PROPERTY_TRANSFORMATION, transformation);
	}

	/**
	 * Sets the navigation property.
	 *
	 * THIS METHOD SHOULD BE USED BY PERSISTENCE ONLY!!!
	 *
	 * Returns true if the property changed.
	 **/
	public boolean setNavigationPERSISTENCE(Navigation navigation)
	{
		return super.setPropertyValue(PROPERTY_NAVIGATION, navigation);
	}

	/**
	 * Sets the data storage property.
	 *
	 * THIS METHOD SHOULD BE USED BY PERSISTENCE ONLY!!!
	 *
	 * Returns true if the property changed.
	 **/
	public boolean setDataStoragePERSISTENCE(DataStorage dataStorage)
	{
		return super.setPropertyValue(PROPERTY_DATA_STORAGE, dataStorage);
	}

	/**
	 * Sets the validation property.
	 *
	 * THIS METHOD SHOULD BE USED BY PERSISTENCE ONLY!!!
	 *
	 * Returns true if the property changed.
	 **/
	public boolean setValidationPERSISTENCE(Validation validation)
	{
		return super.setPropertyValue(PROPERTY_VALIDATION, validation);
	}

	/**
	 * Initializes m_agentWrapperForNewRepository and
	 * the phase objects.  Sets the phase objects' (relative) keys to the
	 * empty string.
	 *
	 * Overrides RepositoryItem.initializeNew().
	 **/
	public void initializeNew()
	{
		super.initializeNew();
		// A new Feed starts with no agent and no plan; getAgent then returns null and the plan is
		// generated later.
		m_agentWrapperForNewRepository = null;
		m_inputPhase = new InputPhase(this);
		// Each phase gets an empty relative key; postLoad gives the same key to loaded phases that
		// lack one.
		m_inputPhase.setRelativeKey(Key.newInstance(InputPhase.class, ""));
		m_transformation = new Transformation(this);
		m_transformation.setRelativeKey(Key.newInstance(Transformation.class, ""));
		m_navigation = new Navigation(this);
		m_navigation.setRelativeKey(Key.newInstance(Navigation.class, ""));
		m_dataStorage = new DataStorage(this);
		m_dataStorage.setRelativeKey(Key.newInstance(DataStorage.class, ""));
		m_validation = new Validation(this);
		m_validation.setRelativeKey(Key.newInstance(Validation.class, ""));
		m_theseusPlan = null;
	}

	/**
	 * Similar to initializeNew(), but called on Java persistence Load only.
	 *
	 * This method overrides RepositoryItem's initializeLoad().
	 **/
	public void initializeLoad()
	{
		// Feeds loaded without an input phase or a validation receive new ones, so getInputPhase
		// and getValidation do not return null afterwards.
		super.initializeLoad();
		// If the feed does not have an InputPhase,
		// then provide one.
		if (m_inputPhase == null)
		{
			m_inputPhase = new InputPhase(this);
			m_inputPhase.setRelativeKey(Key.newInstance(InputPhase.class, ""));
		}
		// If the feed does not have a Validation,
		// then provide one.
		if (m_validation == null)
		{
			m_validation = new Validation(this);
			m_validation.setRelativeKey(Key.newInstance(Validation.class, ""));
		}
	}

	/**
	 * Overrides postLoad() in order to fix feeds to agent component version 47.
	 **/
	public void postLoad(FileInfo fileInfo)
	{
		super.postLoad(fileInfo);
		// Runs after the superclass load so the properties it reads and repairs are already in
		// place.
		fixFeedForAgentComponentVersion47();
	}

	/**
	 * Gives the phase objects relative keys where they are missing,
	 * provides a Validation if there is none, and sets the Repository
	 * of any TransformationPipeline that does not have one.
	 **/
	private void fixFeedForAgentComponentVersion47()
	{
		// Assumes the input, transformation, navigation and data storage phases are present; a
		// null phase throws here.
		InputPhase inputPhase = getInputPhase();
		if (inputPhase.getRelativeKey() == null)
		{
			inputPhase.setRelativeKey(Key.newInstance(InputPhase.class, ""));
		}
		Transformation transformation = getTransformation();
		if (transformation.getRelativeKey() == null)
		{
			transformation.setRelativeKey(Key.newInstance(Transformation.class, ""));
		}
		Navigation navigation = getNavigation();
		if (navigation.getRelativeKey() == null)
		{
			navigation.setRelativeKey(Key.newInstance(Navigation.class, ""));
		}
		DataStorage dataStorage = getDataStorage();
		if (dataStorage.getRelativeKey() == null)
		{
			dataStorage.setRelativeKey(Key.newInstance(DataStorage.class, ""));
		}

		Validation validation = getValidation();
		// Reads through getValidation but assigns the field directly, as initializeLoad does.
		if (validation == null)
		{
			m_validation = new Validation(this);
			m_validation.setRelativeKey(Key.newInstance(Validation.class, ""));
		}

		Repository repository = getRepository();
		TransformationPipeline pipeline = inputPhase.getTransformationPipeline();
		// Pipelines loaded without a repository get the Feed's repository; pipelines that have one
		// keep it.
		if (pipeline.getRepository() == null)
		{
			pipeline.setRepositoryPERSISTENCE(repository);
		}
		pipeline = transformation.getAgentTransformationPipeline();
		if (pipeline.getRepository() == null)
		{
			pipeline.setRepositoryPERSISTENCE(repository);
		}
		for (Iterator iter = transformation.getWrapperNameToTransformationPipelineMap().values().iterator(); iter.hasNext();)
		{
			pipeline = (TransformationPipeline) iter.next();
			if (pipeline.getRepository() == null)
			{
				pipeline.setRepositoryPERSISTENCE(repository);
			}
		}
	}

	/**
	 * Returns the agentWrapperForNewRepository property.
	 *
	 * This property may be NULL.
	 **/
	public AgentWrapperForNewRepository getAgentWrapperForNewRepository()
	{
		return (AgentWrapperForNewRepository)super.getPropertyValue(PROPERTY_AGENT_WRAPPER_FOR_NEW_REPOSITORY);
	}

	/**
	 * Sets the agentWrapperForNewRepository property.
	 **/
	public boolean setAgentWrapperForNewRepository(AgentWrapperForNewRepository newValue)
	{
		// The wrapper-dependent maps and behaviour list are rebuilt only on a real change, so
		// setting the same wrapper again does no rebuild.
		boolean valueChanged = super.setPropertyValue(PROPERTY_AGENT_WRAPPER_FOR_NEW_REPOSITORY, newValue);
		if (valueChanged)
		{
			// Order matters: both transformation maps are rebuilt before the navigation behaviour
			// list.
			getTransformation().buildWrapperNameToInitialFormatMap();
			getTransformation().buildWrapperNameToTransformationPipelineMap();
			getNavigation().buildBehaviorList();
		}
		return valueChanged;
	}

	/**
	 * Returns the Agent that is wrapped by the AgentWrapperForNewRepository.
	 **/
	public Agent getAgent()
	{
		AgentWrapperForNewRepository agentWrapperForNewRepository = getAgentWrapperForNewRepository();
		if (agentWrapperForNewRepository == null)
		{
			return null;
		}
		else
		{
			return agentWrapperForNewRepository.getAgent();
		}
	}

	/**
	 * Sets the agent property.
	 *
	 * THIS METHOD MUST NEVER BE USED.  It always throws;
	 * use setAgentWrapperForNewRepository() instead.
	 **/
	public boolean setAgent(Agent newValue)
	{
		// Use setAgentWrapperForNewRepository() instead...
		throw new FetchRuntimeException("Use setAgentWrapperForNewRepository() instead.");
	}

	/**
	 * Returns this repository item's repository item metadata set.
	 **/
	// This method overrides RepositoryItem's getMetadataSet().
	public RepositoryItemMetadataSet getMetadataSet()
	{
		FeedMetadataSet feedMetadataSet = new FeedMetadataSet();
		Agent agent = getAgent();
		if (agent != null)
		{
			AgentMetadataSet agentMetadataSet = agent.getAgentMetadataSet();
			// Without an agent the metadata set is returned empty; otherwise each entry of the
			// agent's set is copied as FeedMetadata.
			feedMetadataSet.clone(agentMetadataSet);
		}
		return feedMetadataSet;
	}

	/**
	 * Returns the ExecutionLimits to use for this RepositoryItem, or NULL
	 * if the Feed has no Agent.
	 **/
	public ExecutionLimits getExecutionLimits()
	{
		ExecutionLimits executionLimits = null;
		Agent agent = getAgent();
		if (agent != null)
		{
			executionLimits = agent.getExecutionLimits();
		}
		return executionLimits;
	}

	/**
	 * Returns the theseusPlan property.
	 *
	 * This property is NULL if, and only if, the plan has not
	 * yet been generated.
	 **/
	public FeedTheseusPlan getTheseusPlan()
	{
		return (FeedTheseusPlan)super.getPropertyValue(PROPERTY_THESEUS_PLAN);
	}

	/**
	 * Sets the theseusPlan property.
	 **/
	public boolean setTheseusPlan(FeedTheseusPlan newValue)
	{
		return super.setPropertyValue(PROPERTY_THESEUS_PLAN, newValue);
	}

	/**
	 * Returns the inputPhase property.
	 **/
	public InputPhase getInputPhase()
	{
		return (InputPhase)super.getPropertyValue(PROPERTY_INPUT_PHASE);
	}

	/**
	 * Returns the transformation property.
	 **/
	public Transformation getTransformation()
	{
		return (Transformation)super.getPropertyValue(PROPERTY_TRANSFORMATION);
	}

	/**
	 * Returns the navigation property.
	 **/
	public Navigation getNavigation()
	{
		return (Navigation)super.getPropertyValue(PROPERTY_NAVIGATION);
	}

	/**
	 * Returns the dataStorage property.
	 **/
	public DataStorage getDataStorage()
	{
		return (DataStorage)super.getPropertyValue(PROPERTY_DATA_STORAGE);
	}

	/**
	 * Returns the validation property.
	 **/
	public Validation getValidation()
	{
		return (Validation)super.getPropertyValue(PROPERTY_VALIDATION);
	}

	/**
	 * Returns the Job that schedules the execution of this Feed.
	 **/
	public Job getJob()
	{
		// Only the first job returned for this Feed is used; no job gives null.
		List jobs = Job.getJobsForFeed(this);

		if (jobs.size() > 0) {
			return (Job)jobs.get(0);
		} else {
			return null;
		}
	}

	/**
	 * A String representation of this Feed without slashes.
	 **/
	public String toStringWithoutSlashes()
	{
		// Only the relative part of the key is used, so feeds in different repositories with the
		// same relative key give the same string.
		return StringUtils.replace(this.getRelativeKey().toStringRelativeOnly(), "/", "_");
	}

	/**
	 * Returns a new map of wrapper names to connector names
	 * (as Strings - not as Connector objects).
	 *
	 * Modifications to the returned map are not persistent.
	 **/
	public Map getWrapperNameToConnectorNameMap()
	{
		// Each wrapper id maps to its connector names sorted by name; an agent-less Feed gives an
		// empty map.
		Map map = new HashMap();
		Agent agent = getAgent();
		if (agent != null)
		{
			for (Iterator i = agent.getWrappers().iterator(); i.hasNext();)
			{
				Wrapper wrapper = (Wrapper)i.next();
				// Make a List of the wrapper's connectors.
				List connectors = new ArrayList(wrapper.getConnectors());
				// Sort the connectors by name...
				Collections.sort(connectors, Connector.getComparatorByName());
				// Copy all of the Connector names into a new List...
				List connectorNames = new ArrayList(connectors.size());
				for (Iterator j = connectors.iterator(); j.hasNext();)
				{
					Connector connector = (Connector)j.next();
					connectorNames.add(connector.getName());
				}
				// Put the connector names into the map corresponding to the wrapper name...
				map.put(wrapper.getId(), connectorNames);
			}
		}
		return map;
	}

	/**
	 * Returns a new set containing all of the TransformationWrapperForNewRepository
	 * objects used by the Feed.
	 *
	 * Modifications to this set will not affect the Feed.
	 **/
	public Set<TransformationWrapperForNewRepository> getAllTransformationWrapperForNewRepositoryObjects()
	{
		// Make a new set that will contain TransformationWrapperForNewRepositories...
		Set<TransformationWrapperForNewRepository> referencedObjects = new HashSet<TransformationWrapperForNewRepository>();
		// Add the TransformationWrapperForNewRepositories from the input phase...
		referencedObjects.addAll(getInputPhase().getTransformationPipeline().getTransformationWrapperForNewRepositoryList());
		// Add the TransformationWrapperForNewRepositories from the transformation phase...
		referencedObjects.addAll(getTransformation().getAgentTransformationPipeline().getTransformationWrapperForNewRepositoryList());
		// The set removes duplicates, so a wrapper object used by several pipelines appears once.
		for (Iterator iter = getTransformation().getWrapperNameToTransformationPipelineMap().values().iterator(); iter.hasNext();)
		{
			TransformationPipeline pipeline = (TransformationPipeline) iter.next();
			referencedObjects.addAll(pipeline.getTransformationWrapperForNewRepositoryList());
		}
		return referencedObjects;
	}


	/**
	 * Generates the plan for this Feed and stores its text in the
	 * theseusPlan property, creating the FeedTheseusPlan if necessary.
	 *
	 * Throws ProgressCancelledException if the process is cancelled.
	 **/
	public void generateFeedPlan(ProgressNotifier.Process process) throws ProgressCancelledException
	{
		// GENERATE THE PLAN.
		PlanGenerator generator = new PlanGenerator(this, process);
		// The plan is built under the id "feed" and read back with the same id; a changed id on
		// one side gives a null plan text.
		Map planIdToPlanTextMap = generator.buildPlan("feed");
		String planText = (String)planIdToPlanTextMap.get("feed");

		// UPDATE THE PLAN.
		// Create a new FeedTheseusPlan if necessary...
		Key relativeKey = Key.newInstance(FeedTheseusPlan.class,"plans/feed.plan");
		FeedTheseusPlan theseusPlan = this.getTheseusPlan();
		// An existing plan object is reused and only its text replaced, so its relative key stays
		// as first set.
		if (theseusPlan == null)
		{
			theseusPlan = new FeedTheseusPlan();
			theseusPlan.setRelativeKey(relativeKey);
			this.setTheseusPlan(theseusPlan);
		}
		// Set the plan text...
		theseusPlan.setPlanText(planText);
	}


} //END class Feed
