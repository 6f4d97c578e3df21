/*
 * Builds page supplier objects from a SUPPLIER XML element and describes that class to the
 * persistence layer. buildObjectCustom walks the root's direct children: REQUEST subtrees yield
 * input names, and CPLIST subtrees yield input values as one list per ROW. Values are
 * base64-decoded according to the wrapper's agent. Any failure during the build surfaces as a
 * FetchRuntimeException.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageSupplierFactory extends ObjectFactory
{
	//////////////////////////////////////////////////////////////////////////////////
	// PUBLIC OPERATIONAL METHODS
	//////////////////////////////////////////////////////////////////////////////////

	public ClassDescriptor buildDescriptor()
	{
		ClassDescriptor descriptor = new ClassDescriptor();

		// The class object is loaded on first use and cached in the static field; a missing class
		// becomes a NoClassDefFoundError rather than a checked exception.
		descriptor.setDescribedClass(pageSupplierClass == null ? (pageSupplierClass = loadClass("com.eldatra.wrap.agent.PageSupplier")) : pageSupplierClass);
		descriptor.setKeyPropertyNames(null);
		descriptor.setPersistent(true);
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);
		return descriptor;
	}

	public PersistentObject buildObjectCustom(Object data)
	{
		try
		{
			//
			// data is Map, containing following objects
			//
			// m.put("Wrapper", wrapper);			        	(Wrapper)
			// m.put("DocumentRootNode", documentRootNode); (Element) -- root node of the supplier document
			//
			Wrapper wrapper 				= (Wrapper)((Map)data).get("Wrapper");
			Element documentRootNode = (Element)((Map)data).get("DocumentRootNode");

			// Decoding is turned off only when the agent reports XML that both lacks base64 and is
			// UTF-16; in every other case each Value text is base64-decoded.
			boolean shouldUseBase64 = !AgentFactory.agentXmlDoesNotIncludeBase64AndIsUTF16(wrapper.getAgent());

			//
			// Validate root node name.
			//
			Nodes.validateName(documentRootNode, "SUPPLIER");

			//
			// collect data into objects
			//

			// declare variables
			String 	valueString = null;
			List inputNames = new ArrayList();
			List inputValues = new ArrayList();

			// for each child node
			NodeList nodeList = documentRootNode.getChildNodes();
			// Only direct children are matched by name and other children are ignored; several
			// REQUEST or CPLIST children all add to the same two lists in document order.
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();

				if (nodeName.equals("REQUEST"))
					collectInputNames(node, inputNames);

				if (nodeName.equals("CPLIST"))
					collectInputValues(node, inputValues, shouldUseBase64);
			}

			// create page supplier and set input names/values
			PageSupplier supplier = new PageSupplier();
			supplier.setInputNames(inputNames);
			supplier.setInputValues(inputValues);

			return supplier;
		}
		catch (Throwable e)
		{
			// Every Throwable is wrapped, including a ClassCastException from a data map of the
			// wrong shape or a failed root-name check.
			throw new FetchRuntimeException(e);
		}
	}

	private void collectInputNames(Node node, List inputNames)
	{
		// start with current node
		String name = node.getNodeName();
		// This walk covers the whole subtree, so alias elements at any depth count. For example,
		// REQUEST containing an A_Alias element with text city and a B_Alias element with no text
		// yields just the name city, because a null first-child value is skipped.
		if (name.endsWith("_Alias"))
		{
			String value = Nodes.getFirstChildValue(node);
			if (value != null)
				inputNames.add(value);
		}

		// and iterate through the children nodes
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			collectInputNames(nl.item(i), inputNames);
	}

	private void collectInputValues(Node node, List inputValues, boolean shouldUseBase64)
	{
		String name = node.getNodeName();
		// Recursion still descends into a ROW, so a ROW nested inside another ROW adds its own
		// separate list.
		if (name.equals("ROW"))
			inputValues.add(collectInputValuesFromRow(node, shouldUseBase64));

		// and iterate through the children nodes
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			collectInputValues(nl.item(i), inputValues, shouldUseBase64);
	}

	private List collectInputValuesFromRow(Node rowNode, boolean shouldUseBase64)
	{
		List values = new ArrayList();

		NodeList nl = rowNode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node valueNode = nl.item(i);
			// Only direct Value children of the row are read, in order, so one row gives one
			// positional list of values.
			if (valueNode.getNodeName().equals("Value"))
			{
				String valueString = Nodes.getFirstChildValue(valueNode);
				if (shouldUseBase64)
					valueString = EncodeUtil.decodeBase64(valueString);
				values.add(valueString);
			}
		}

		return values;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// PRIVATE OPERATIONAL METHODS
	//////////////////////////////////////////////////////////////////////////////////

	static Class pageSupplierClass;
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
