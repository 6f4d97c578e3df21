/*
 * Holds a feed's transformation settings as persistent properties: a flag for transforming wrapper
 * output, one pipeline for the agent as a whole, and two maps keyed by wrapper id. One map gives
 * each wrapper an initial data format and the other gives it its own pipeline. initialize creates
 * the empty maps, and initializeNew fills in defaults for a fresh object from the owning feed's
 * repository and agent. The two build methods can be called again later to reset both maps to the
 * agent's current wrappers, dropping earlier entries. Reads and writes go through the inherited
 * property helpers, using the names in the PROPERTY_ constants.
 */
package com.eldatra.feed.data;

import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.repository.data.Repository;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Wrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Transformation extends PersistentObject
{
	public static final String PROPERTY_TRANSFORM_WRAPPER_OUTPUT = "transformWrapperOutput";
	public static final String PROPERTY_AGENT_TRANSFORMATION_PIPELINE = "agentTransformationPipeline";
	public static final String PROPERTY_WRAPPER_NAME_TRANSFORMATION_PIPELINE_MAP = "wrapperNameToTransformationPipelineMap";
	public static final String PROPERTY_WRAPPER_NAME_TO_INITIAL_FORMAT_MAP = "wrapperNameToInitialFormatMap";
	
	/**
	 * The choices for a wrapper's initial format; buildWrapperNameToInitialFormatMap gives every
	 * wrapper the last of these as its default.
	 */
	public static final String [] s_availableInititialFormats =
	{
		"extractedData",
		"flattenedData",
		"flattenedAncestorAndFlattenedData"
	};
	
	public static Object [] getAvailableInitialFormats () { return s_availableInititialFormats; }
	
	private boolean m_transformWrapperOutput;
	private TransformationPipeline m_agentTransformationPipeline;
	/**
	 * Both maps are keyed by wrapper id, as the build methods put them; the values are a
	 * TransformationPipeline in this map and a format string in the next.
	 */
	private Map m_wrapperNameToTransformationPipelineMap;
	private Map m_wrapperNameToInitialFormatMap;
	
	public boolean setAgentTransformationPipelinePERSISTENCE (TransformationPipeline newValue) { return super.setPropertyValue (PROPERTY_AGENT_TRANSFORMATION_PIPELINE, newValue); }
	public boolean setWrapperNameToInitialFormatMapPERSISTENCE (HashMap map) { return super.setPropertyValue (PROPERTY_WRAPPER_NAME_TO_INITIAL_FORMAT_MAP, map); }
	public boolean setWrapperNameToTransformationPipelineMapPERSISTENCE (HashMap map) { return super.setPropertyValue (PROPERTY_WRAPPER_NAME_TRANSFORMATION_PIPELINE_MAP, map); }

	public Transformation (Feed feed) { super (feed); }
	public Transformation (short classId, short objectId) { super (classId, objectId); }

	@Override
	public void initialize ()
	{
		m_wrapperNameToInitialFormatMap = new HashMap();
		m_wrapperNameToTransformationPipelineMap = new HashMap();
	}
	
	@Override
	public void initializeNew ()
	{
		// A new transformation starts with output transformation on and an empty pipeline for the
		// agent; the map builders read the feed's agent, so with no agent both maps stay empty.
		m_transformWrapperOutput = true;
		Repository repository = getFeed().getRepository();
		m_agentTransformationPipeline = new TransformationPipeline (repository);
		buildWrapperNameToInitialFormatMap();
		buildWrapperNameToTransformationPipelineMap();
	}
	
	public Feed getFeed () { return (Feed)getOwner(); }

	public boolean isTransformWrapperOutput () { return ((Boolean)super.getPropertyValue (PROPERTY_TRANSFORM_WRAPPER_OUTPUT)).booleanValue(); }
	public boolean setTransformWrapperOutput (boolean newValue) { return super.setPropertyValue (PROPERTY_TRANSFORM_WRAPPER_OUTPUT, new Boolean (newValue)); }
	
	public void buildWrapperNameToInitialFormatMap ()
	{
		// Cleared first so that a rebuild drops entries for wrappers the agent no longer has; e.g.
		// an agent with wrappers a and b yields exactly two entries, both mapped to
		// flattenedAncestorAndFlattenedData.
		super.clearPropertyValueMap (PROPERTY_WRAPPER_NAME_TO_INITIAL_FORMAT_MAP);
		Agent agent = getFeed().getAgent();
		if (agent != null)
		{
			for (Iterator iterator = agent.getWrappers().iterator(); iterator.hasNext();)
			{
				Wrapper wrapper = (Wrapper)iterator.next();
				super.putPropertyValueToMap (PROPERTY_WRAPPER_NAME_TO_INITIAL_FORMAT_MAP, "flattenedAncestorAndFlattenedData", wrapper.getId());
			}
		}
	}

	public void buildWrapperNameToTransformationPipelineMap ()
	{
		super.clearPropertyValueMap (PROPERTY_WRAPPER_NAME_TRANSFORMATION_PIPELINE_MAP);
		Agent agent = getFeed().getAgent();
		if (agent != null)
		{
			Repository repository = getFeed().getRepository();
			for (Iterator iterator = agent.getWrappers().iterator(); iterator.hasNext();)
			{
				Wrapper wrapper = (Wrapper)iterator.next();
				// Each wrapper gets its own new pipeline on the feed's repository, so a rebuild
				// discards any steps previously added to a wrapper's pipeline.
				super.putPropertyValueToMap (PROPERTY_WRAPPER_NAME_TRANSFORMATION_PIPELINE_MAP, new TransformationPipeline (repository), wrapper.getId());
			}
		}
	}

	public Map getWrapperNameToInitialFormatMap () { return (Map)super.getPropertyValue (PROPERTY_WRAPPER_NAME_TO_INITIAL_FORMAT_MAP); }
	/**
	 * Gives null when the wrapper id has no entry, e.g. for a wrapper added to the agent after the
	 * last rebuild.
	 */
	public String getWrapperInitialFormat (String wrapperNodeName) { return (String)getWrapperNameToInitialFormatMap().get (wrapperNodeName); }
	public String putWrapperInitialFormat (String wrapperNodeName, String initialFormat) { return (String)super.putPropertyValueToMap (PROPERTY_WRAPPER_NAME_TO_INITIAL_FORMAT_MAP, initialFormat, wrapperNodeName); }

	public TransformationPipeline getAgentTransformationPipeline () { return (TransformationPipeline)super.getPropertyValue (PROPERTY_AGENT_TRANSFORMATION_PIPELINE); }

	public Map getWrapperNameToTransformationPipelineMap () { return (Map)super.getPropertyValue (PROPERTY_WRAPPER_NAME_TRANSFORMATION_PIPELINE_MAP); }
	public TransformationPipeline getWrapperTransformationPipeline (String wrapperNodeName) { return (TransformationPipeline)getWrapperNameToTransformationPipelineMap().get (wrapperNodeName); }
}
