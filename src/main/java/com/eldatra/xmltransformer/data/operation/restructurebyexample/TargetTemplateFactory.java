package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A factory for the TargetTemplate class.
 *
 */
public class TargetTemplateFactory
extends ObjectFactory
{
	
	/*
	 * Returns a descriptor of the TargetTemplate class.
	 * 
	 * @return A descriptor of the TargetTemplate class.
	 */
	public ClassDescriptor buildDescriptor()
	{
		ClassDescriptor descriptor = new ClassDescriptor();
		
		descriptor.setDescribedClass(TargetTemplate.class);
		// no key properties
		descriptor.setKeyPropertyNames(null);
		// enable *full* persistence
		descriptor.setPersistent(true); 
		// Opaque codes passed to the persistence layer; keep them unchanged so stored templates
		// can still be read.
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);
	
		return descriptor;
	}

	
	/**
	 * Creates a new single instance of TargetTemplate based on
	 * the specified xml string template representation.
	 * 
	 * @param xmlOutputString The string template from which to
	 *                        create a new TargetTemplate object.
	 * @return A new TargetTemplate object created from the
	 *         specified String template representation.
	 */
	public TargetTemplate newInstance(String xmlOutputString)
	{	
		// create new processing maps for the instance
		Map[] processingMaps = new LinkedHashMap[TargetTemplate.NUMBER_OF_MAPS];
		// Every slot gets an empty map, so getProcessingMap never returns null for a valid type.
		for (int mapType=TargetTemplate.FIRST_MAP; mapType<TargetTemplate.NUMBER_OF_MAPS; mapType++)
		{
			// create map
			processingMaps[mapType] = new LinkedHashMap();
		}
		
		// create a new, partially initialized, instance
		TargetTemplate targetTemplate = new TargetTemplate();
		// set raw (unparsed) target xml template string
		targetTemplate.setXmlOutputString(xmlOutputString);
		// set processing maps
		targetTemplate.setProcessingMaps(processingMaps);
		// return unparsed instance
		return targetTemplate;
	}


	/*
	 * Builds a new TargetTemplate instance
	 * from the well-formed TargetTemplate
	 * XML data.
	 * 
	 * @param data The data from which to build
	 *             the TargetTemplate.
	 * @return The TargetTemplate built from
	 *         the specified data.
	 */
	@Override
	public PersistentObject buildObjectCustom(Object data)
	{
		TargetTemplate targetTemplate;
	
		try
		{
			// validate root node
			Element documentRootNode = (Element) ((Map)data).get("TargetTemplate");
			Nodes.validateName(documentRootNode, "TARGET_TEMPLATE");
	
			// new (incomplete) instance
			targetTemplate = new TargetTemplate();
			
			// XmlString element
			Node node = Nodes.validateName(documentRootNode.getFirstChild(), "XmlString");
			String xmlOutputString = Nodes.getChildTextNodeValue(node);
			targetTemplate.setXmlOutputString(xmlOutputString);
			
			
			// processing maps structure...
			
			// created a new mapping object for each one
			Map[] processingMaps = new LinkedHashMap[TargetTemplate.NUMBER_OF_MAPS];
			
			// next sibling
			node = node.getNextSibling();
		
			// PROCESSING_MAPS element
			node = Nodes.validateName(node, "PROCESSING_MAPS");
			
			// temp variable for list of PROCESSING_MAP elements
			NodeList nodeList;

			// for each PROCESSING_MAP
			nodeList = node.getChildNodes();
			for (int i=0; i<nodeList.getLength(); i++)
			{
				// get the map
				node = Nodes.validateName(nodeList.item(i), "PROCESSING_MAP");

				// Type
				node = Nodes.validateName(node.getFirstChild(), "Type");
				// Type is read from the data, so a value outside 0..7 throws on the array store
				// and is wrapped below.
				int mapType = Integer.parseInt(Nodes.getChildTextNodeValue(node));

				// create map
				processingMaps[mapType] = new LinkedHashMap();

				// PROCESSING_MAP_ENTRIES
				node = Nodes.validateName(node.getNextSibling(), "PROCESSING_MAP_ENTRIES");
				
				// for each PROCESSING_MAP_ENTRY
				NodeList entryNodeList = node.getChildNodes();
				for (int j=0; j<entryNodeList.getLength(); j++)
				{
					// get the map entry
					node = Nodes.validateName(entryNodeList.item(j), "PROCESSING_MAP_ENTRY");
				
					// get the TargetNodePattern
					node = Nodes.validateName(node.getFirstChild(), "TargetNodePattern");
					String pattern = Nodes.getChildTextNodeValue(node);
			
					// get the values list
					List values = new ArrayList();
					
					// VALUES element
					node = Nodes.validateName(node.getNextSibling(), "VALUES");
				
					// for each Value
					NodeList valuesNodeList = node.getChildNodes();
					for (int k=0; k<valuesNodeList.getLength(); k++)
					{
						// get the value
						node = Nodes.validateName(valuesNodeList.item(k), "Value");
			
						// add the text value of the value node
						String value = Nodes.getChildTextNodeValue(node);
						
						// place the value into the correct list type
						// based on the value of the current mapType
						switch (mapType)
						{
							case TargetTemplate.MAP_SELECT:
								// Select values are parsed back into NameValuePattern, so
								// fromString must accept what String.valueOf wrote.
								values.add(NameValuePattern.fromString(value));
								break;
							case TargetTemplate.MAP_SELECT_MERGE:
							case TargetTemplate.MAP_SELECT_SPLIT:
							case TargetTemplate.MAP_FORMAT:
							case TargetTemplate.MAP_FILTER:
							case TargetTemplate.MAP_GROUP:
								values.add(value);
								break;
							case TargetTemplate.MAP_AGGREGATE:
								// Aggregate values are stored as Integer, which
								// getAggregationFunction casts back.
								values.add(new Integer(value));
								break;
							case TargetTemplate.MAP_ORDER:
								values.add(value);
								break;
							default:
								throw new FetchRuntimeException(
												"Unexpected mapType: '" + mapType + "'");
						}
					}
					
					// add the map entry				
					processingMaps[mapType].put(pattern, values);
				}				
			}
			
			targetTemplate.setProcessingMaps(processingMaps);
	
			// return result
			return targetTemplate;
		}
		catch(Throwable e)
		{
			// All failures, including bad casts, missing elements and number parse errors, come
			// back as one runtime exception.
			throw new FetchRuntimeException(e);
		}
	}	// end method


	/*
	 * Build a data representation of the
	 * persistent model object.
	 * 
	 * @param object The object to build a 
	 *               data representation of.
	 * @return A data (blob) representation.
	 */
	@Override
	public Object buildPersistentDataCustom(PersistentObject object)
	{
		TargetTemplate targetTemplate = (TargetTemplate) object;
		
		// create a new in-memory document
		Document document = Nodes.newDocument();

		// create root node
		Element rootNode = document.createElement("TARGET_TEMPLATE");
		document.appendChild(rootNode);

		// create a new element for the original template string
		rootNode.appendChild(Nodes.newElement(
						document, 
						"XmlString", 
						targetTemplate.getXmlOutputString()));
		
		// create a new parent node for all processing types
		Element parentNode = (Element) 
			rootNode.appendChild(document.createElement("PROCESSING_MAPS"));
	
		
		// for all processing map types
		for (int mapType=TargetTemplate.FIRST_MAP; 
		     mapType<TargetTemplate.NUMBER_OF_MAPS;
				 mapType++)
		{
			// get the map
			Map map = targetTemplate.getProcessingMap(mapType);
			
			// create the map node
			Element mapNode = (Element) 
				parentNode.appendChild(document.createElement("PROCESSING_MAP"));

			// type node
			mapNode.appendChild(Nodes.newElement(
							document, 
							"Type", 
							String.valueOf(mapType)));		
			
			// entries node
			Element entriesNode = (Element) 
				mapNode.appendChild(document.createElement("PROCESSING_MAP_ENTRIES"));
			
			// for all map entries
			Iterator i = map.entrySet().iterator();
			while (i.hasNext())
			{
				// get the entry
				Map.Entry entry = (Map.Entry) i.next();			
				
				// get pattern & values
				String targetNodePattern = (String) entry.getKey();
				// Values are written with String.valueOf and must read back as the types listed in
				// buildObjectCustom.
				List values = (List) entry.getValue();
				
				// create entry node
				Element entryNode = (Element) 
					entriesNode.appendChild(document.createElement("PROCESSING_MAP_ENTRY"));
		
				// TargetNodePattern for *this* entry
				entryNode.appendChild(Nodes.newElement(
								document, 
								"TargetNodePattern", 
								targetNodePattern));		
	
				// create VALUES node
				Element valuesNode = (Element) 
					entryNode.appendChild(document.createElement("VALUES"));
				
				// for all values
				Iterator j = values.iterator();
				while (j.hasNext())
				{
					// get current value object
					String value = String.valueOf(j.next());
					
					// add value node
					valuesNode.appendChild(Nodes.newElement(
									document, 
									"Value", 
									value));		
				}
			}
		}
		
		// return document
		return document;
	}


	
	
}		// end class TargetTemplateFactory
