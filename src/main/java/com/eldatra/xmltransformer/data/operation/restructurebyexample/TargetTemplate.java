package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The structure for a target XML document to be
 * generated.  The XML output string defines the
 * structure; the parsed document and the tree of
 * TargetNodes are built from it on demand.<br/>
 * <br/>
 * The processing maps associate extra information
 * (e.g. select patterns, grouping, ordering, etc.) with
 * target node names in the target XML template structure.
 */
public class TargetTemplate
extends PersistentObject
implements Cloneable
{
	// private fields
	private String m_xmlOutputString;
	/**
	 * The parsed document and node tree are transient and rebuilt by update() when null; only the
	 * string and the maps are kept.
	 */
	private transient Document m_xmlOutputDocument;
	private transient TargetNode m_root;
	/**
	 * Indexed by the MAP_ constants; the array must have NUMBER_OF_MAPS entries, none of them
	 * null.
	 */
	private Map[] m_processingMaps;
	
	
	/**
	 * Non-public default constructor.
	 */
	TargetTemplate()
	{
		
	}
	
	
	/**
	 * Sets the processing maps for the template.
	 * The array must contain a processing map for
	 * each MAP_ type value.
	 * 
	 * @param maps The processing maps for the template.
	 */
	void setProcessingMaps(Map[] maps)
	{
		m_processingMaps = maps;
	}
	
	
	/**
	 * Creates a new TargetTemplate through the factory from this
	 * template's XML output string and replaces each of the new
	 * template's processing maps by a copy.
	 * 
	 * @throws CloneNotSupportedException 
	 */
	@Override
	public Object clone()
	throws CloneNotSupportedException
	{
		// use a template factory to obtain a TargetTemplate
	  TargetTemplateFactory factory = (TargetTemplateFactory)
	                                    ObjectFactory.getFactory(TargetTemplate.class);
	  // newInstance gives fresh empty maps, which the loop below replaces by copies of this
	  // template's maps.
	  TargetTemplate targetTemplate = factory.newInstance(getXmlOutputString());
		
		// copy the processing maps
		Map[] maps = targetTemplate.getProcessingMaps();
		for (int i=0; i<maps.length; i++)
		{
			// LinkedHashMap keeps insertion order, which persistence relies on to write entries in
			// a stable order.
			Map map = new LinkedHashMap(m_processingMaps[i]);
			maps[i] = map;
		}
		
		return targetTemplate;
	}
	
	
	/**
	 * Sets the XML template as a string.
	 * 
	 * @param xmlOutputString The XML template of the target template as a string.
	 */
	public void setXmlOutputString(String xmlOutputString)
	{
		// set private fields
		m_xmlOutputString = xmlOutputString;
	}


	/**
	 * Obtains the XML template as a string.
	 * 
	 * @return The XML template as a string.
	 */
	public String getXmlOutputString()
	{
		// return template string
		return m_xmlOutputString;
	}
	

	/**
	 * Gets the XMLOutputDocument parsed from the XML output string
	 * of this TargetTemplate.
	 * 
	 * @return The XMLOutputDocument.
	 */
	public Document getXmlOutputDocument()
	{
		// make sure structure is up to date
		if (m_xmlOutputDocument == null) update();
		
		// get the document
		return m_xmlOutputDocument;
	}
	
	
	/**
	 * Get the root node of the target structure (a form of DOM tree).
	 * The returned TargetNode represents the root node of 
	 * the document described by the XML output string.
	 * 
	 * @return The root node of the target structure.
	 */
	public TargetNode getRoot()
	{
		// make sure structure is up to date
		if (m_root == null) update();
		
		// get the root
		return m_root;
	}

	
	/**
	 * Gets a List of all the TargetNodes this TargetTemplate has.
	 * The document order is given by the order of nodes in the List.
	 * 
	 * @return All the TargetNodes of this template.
	 */
	public List getTargetNodes()
	{
		return getRoot().getSelfAndDescendents();
	}
	
	
	/**
	 * Returns the processing maps for the template.
	 * 
	 * @return The processing maps for the template.
	 */
	public Map[] getProcessingMaps()
	{
		return m_processingMaps;
	}


	/**
	 * Returns the processing map by type.
	 * 
	 * @param mapType The type of the map to get.
	 * @return The specified map.
	 */
	public Map getProcessingMap(int mapType)
	{
		// mapType must lie in 0..NUMBER_OF_MAPS-1 or the array access throws.
		return getProcessingMaps()[mapType];
	}


	/*
	 * Returns the values stored in the specified processing map
	 * for the specified target node pattern.
	 * 
	 * @param mapType
	 * @param targetNodePattern
	 * @return The values, or null if there is no entry.
	 */
  public List getProcessingMapValues(int mapType, String targetNodePattern)
	{
    // Returns null for a name with no entry; update() adds empty defaults for every target node
    // name, so nulls arise only for other keys or before update().
    return (List) getProcessingMap(mapType).get(targetNodePattern);
	}


	/**
	 * Update the xml output document (and hence the root TargetNode) .<br/>
	 * <br/>
	 * Does not modify template string.
	 */
	public synchronized void update()
	{
		// update xml output document from current template string
		m_xmlOutputDocument = Nodes.parse(m_xmlOutputString, true);
		
		// get root xml output document element
		Element rootElement = m_xmlOutputDocument.getDocumentElement();
		if (rootElement == null)
		{
			// Fails fast here rather than failing later with a null root.
			throw new FetchRuntimeException("Cannot build TargetTemplate from empty XML document.");
		}
		
		// set all traits and add all nested child nodes
		createAndAddNewTargetNode(rootElement, null);
		
		// Runs after the tree is built, since it walks the target nodes to find the names that
		// need entries.
		addDefaultEntriesToMaps();
	}

	
	/**
	 * Creates a new target node, sets its traits and recursively
	 * adds a child target node for the first child element of each
	 * distinct name.<br/>
	 * <br/>
	 * SIDE EFFECT: A new target node is added as a child of parent. SIDE NOTE:
	 * if parent is null, then new target node is root of this template.
	 * 
	 * @param sourceNode
	 * @param parent
	 */
	private void createAndAddNewTargetNode(Node sourceNode, TargetNode parent)
	{
		// create a new TargetNode
		TargetNode targetNode = new TargetNode(this, parent, sourceNode);
	
		// get source node children element list
		Set childElementNames = new HashSet();
		// Gathered but never read, so repeated names have no further effect.
		Set repeatedChildElementNames = new HashSet();
		List childElements = new ArrayList();
		
		NodeList nodeList = sourceNode.getChildNodes();
		// iterate over all child nodes
		for (int i=0; i<nodeList.getLength(); i++)
		{
			// get  current child node
			Node childNode = nodeList.item(i);
			
			// only element children are considered
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
			{
				String nodeName = childNode.getNodeName();
				
				// add child to list if no other of same name 
				if (!childElementNames.contains(nodeName))
				{
					// Only the first child of each name gets a target node; later same-named
					// siblings are samples of the same structure and are skipped.
					childElementNames.add(nodeName);
					childElements.add(childNode);
				}
				// add name to repeated list
				else
				{
					repeatedChildElementNames.add(nodeName);
				}
			}
		}
		
		// set isleaf TargetNode trait
		targetNode.addTrait(new Trait("isleaf", childElementNames.isEmpty()));
		
		// add the new node to template
		if (parent == null)
		{
			m_root = targetNode;
		}
		else
		{
			parent.addChild(targetNode);
		}
		
		// build and add each child node
		Iterator i = childElements.iterator();
		while (i.hasNext())
		{
			// get *this* child element
			Node childElement = (Node) i.next();
			// create, set traits, and add nested children for this child
			createAndAddNewTargetNode(childElement, targetNode);
		}
	}

	
	/**
	 * Adds default entries to the processing maps
	 * for those target nodes which do not yet have
	 * any entries.
	 */
	private void addDefaultEntriesToMaps()
	{
		// iterate over all target nodes
		Iterator iter = getTargetNodes().iterator();
		while (iter.hasNext())
		{
			// get target node name
			TargetNode targetNode = (TargetNode) iter.next();
			String targetNodeName = targetNode.getNodeName();
			
			// for all processing maps
			for (int mapType=FIRST_MAP; mapType<NUMBER_OF_MAPS; mapType++)
			{
				Map processingMap = getProcessingMap(mapType);
				
				// if the target node has no entry in *this* map,
				// add an empty list as default entry
				if (!processingMap.containsKey(targetNodeName))
				{
					// create an object for the list
					Object list = new ArrayList();
					
					switch(mapType)
					{
						case MAP_SELECT:
						case MAP_SELECT_MERGE:
						case MAP_SELECT_SPLIT:
						case MAP_FORMAT:
						case MAP_FILTER:
						case MAP_GROUP:
						case MAP_AGGREGATE:
						case MAP_ORDER:
							processingMap.put(targetNodeName, list);
							break;
						default:
							// Reached only if NUMBER_OF_MAPS grows without a matching case here.
							throw new FetchRuntimeException(
											"Unknown mapType: '" + mapType + "'");
					}
				}
			}
		}
	}

		
	
/* BEGIN: CONSTANTS */
	
/* Constants for ProcessingMaps indices */
	
	// public ProcessMap constants	
  public static final int MAP_SELECT           = 0;
  public static final int MAP_SELECT_MERGE     = 1;
  public static final int MAP_SELECT_SPLIT     = 2;
  public static final int MAP_FORMAT           = 3;
  public static final int MAP_FILTER           = 4;
  public static final int MAP_GROUP            = 5;
	public static final int MAP_AGGREGATE        = 6;
  public static final int MAP_ORDER	           = 7;
	
	// public map collection constants
  public static final int FIRST_MAP            = MAP_SELECT;
	/**
	 * Must equal the highest MAP_ index plus one; array sizes and every map loop depend on it.
	 */
	public static final int NUMBER_OF_MAPS       = 8;
	
/* END: CONSTANTS */
	
}	// end class TargetTemplate
