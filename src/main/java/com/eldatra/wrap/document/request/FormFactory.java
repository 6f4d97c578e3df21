/*
 * Turns a FORM DOM element, passed in a map along with an encoding type and an optional flag, into
 * a Form by walking its children for a name, alias, method and ELEM entries. Each ELEM becomes a
 * FormElement whose OPTION children are read afterwards. When the flag is false, the form name and
 * the element and option names and values are Base64-decoded, but aliases are not. buildDescriptor
 * supplies persistence metadata and keeps the loaded Form class in a shared static field.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormFactory extends ObjectFactory 
{	//Object references
	/**
	 * Null until the first buildDescriptor call loads it; later calls reuse it.
	 */
	static Class formClass;
	
	// Methods
	public ClassDescriptor buildDescriptor()
	{	ClassDescriptor descriptor;
		
		descriptor = new ClassDescriptor();
		// The assignment inside the conditional caches the class, so the lookup by name happens
		// only once.
		descriptor.setDescribedClass(formClass==null ? formClass=loadClass("com.eldatra.wrap.document.request.Form") : formClass);
		descriptor.setKeyPropertyNames(null);
		descriptor.setPersistent(true);
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);
		
		return descriptor;
	}
	
	/**
	 * Expects data to be a Map with "EncodingType" (String), "Form" (Element) and optionally
	 * "DoesNotIncludeBase64AndIsUTF16" (Boolean).
	 */
	public PersistentObject buildObjectCustom(Object data)
	{	try
		{	//Init
			String encodingType = (String) ((Map)data).get("EncodingType");
			Element documentRootNode = (Element) ((Map)data).get("Form");
			// If the key is absent this stays true, so nothing is Base64-decoded.
			boolean doesNotIncludeBase64AndIsUTF16 = true;
			if (((Map)data).containsKey("DoesNotIncludeBase64AndIsUTF16"))
				doesNotIncludeBase64AndIsUTF16 = ((Boolean)((Map)data).get("DoesNotIncludeBase64AndIsUTF16")).booleanValue();
		
			//Validate node
			Nodes.validateName(documentRootNode,"FORM");
			
			//Parse node
			String formName = null;
			String formNameAlias = null;
			// Stays -1 when the FORM has no Method child.
			int method = -1;
			List elements = new ArrayList();
			
			NodeList nodeList = documentRootNode.getChildNodes();
			// Any child whose node name is not one of the four handled here throws, and that
			// includes DOM whitespace text nodes named "#text".
			for (int i=0; i<nodeList.getLength(); i++)
			{	Node childNode = nodeList.item(i);
				String nodeName = childNode.getNodeName();
				if (nodeName.equals("Name"))
				{	formName = Nodes.getFirstChildValue(childNode);
					if (formName != null)
					{	if (!doesNotIncludeBase64AndIsUTF16)
							formName = EncodeUtil.decodeBase64(formName);
						// Drops the last parenthesised suffix, so "Login (main)" becomes "Login";
						// a name with no "(" is only trimmed.
						formName = StringUtils.substringBeforeLast(formName,"(").trim();
					}
				}
				else if (nodeName.equals("Name_Alias"))
				{	formNameAlias = Nodes.getFirstChildValue(childNode);
				}
				else if (nodeName.equals("Method"))
				{	String methodString = Nodes.getFirstChildValue(childNode);
					method = Form.getMethodFromString(methodString);
				}
				else if (nodeName.equals("ELEM"))
				{	elements.add(buildFormElement(childNode,doesNotIncludeBase64AndIsUTF16));
				}
				else throw new FetchRuntimeException("Invalid node: '"+nodeName+"'");
			}
			
			// The catch below also wraps the FetchRuntimeException thrown for an invalid node, so
			// every failure surfaces wrapped.
			return new Form(formName,formNameAlias,method,elements,encodingType);
		}
		catch (Throwable e)
		{	throw new FetchRuntimeException(e);
		}
	}
	
	/**
	 * Passing true means no Base64 decoding.
	 */
	private FormElement buildFormElement(Node elementNode)
	{	return buildFormElement(elementNode,true);
	}
	
	private FormElement buildFormElement(Node elementNode, boolean doesNotIncludeBase64AndIsUTF16)
	{	try
		{	String typeString = elementNode.getAttributes().getNamedItem("type").getNodeValue();
			int type = Integer.parseInt(typeString);
			String name = null;
			String nameAlias = null;
			String value = null;
			String valueAlias = null;
			// Stays null until the first OPTION child, and OPTION nodes are only collected here
			// and parsed once the element exists.
			List optionNodes = null;
			
			NodeList nodeList = elementNode.getChildNodes();
			// Unlike the FORM loop, unknown child names are ignored here.
			for (int i=0; i<nodeList.getLength(); i++)
			{	Node node = nodeList.item(i);
				String nodeName = node.getNodeName();
				if (nodeName.equals("Name"))
				{	name = Nodes.getFirstChildValue(node);
					if (name != null && !doesNotIncludeBase64AndIsUTF16)
						name = EncodeUtil.decodeBase64(name);
				}
				else if (nodeName.equals("Name_Alias"))
				{	nameAlias = Nodes.getFirstChildValue(node);
				}
				else if (nodeName.equals("Value"))
				{	value = Nodes.getFirstChildValue(node);
					// A missing value becomes "" before any decoding, so the decoder never gets
					// null.
					if (value == null) value="";
					if (!doesNotIncludeBase64AndIsUTF16)
						value = EncodeUtil.decodeBase64(value);
				}
				else if (nodeName.equals("Value_Alias"))
				{	valueAlias = Nodes.getFirstChildValue(node);
				}
				else if (nodeName.equals("OPTION"))
				{	if (optionNodes==null) optionNodes = new ArrayList();
					optionNodes.add(node);
				}
			}

			FormElement formElement = new FormElement(type,name,nameAlias,value,valueAlias);
			addOptionNodesToFormElement(formElement, optionNodes, doesNotIncludeBase64AndIsUTF16);
			// Runs only after every option has been added to the element.
			formElement.setValueIfNull();
			return formElement;
		}
		catch (Throwable e)
		{	throw new FetchRuntimeException(e);
		}
	}
	
	private void addOptionNodesToFormElement(FormElement formElement, List optionNodes)
	{	addOptionNodesToFormElement(formElement, optionNodes, true);
	}
	
	private void addOptionNodesToFormElement(FormElement formElement, List optionNodes, boolean doesNotIncludeBase64AndIsUTF16)
	{	if (optionNodes==null) return;
		for (Iterator iter = optionNodes.iterator(); iter.hasNext();)
		{	Node optionNode = (Node) iter.next();
			String name = null;
			String value = null;
			
			NodeList nodeList = optionNode.getChildNodes();
			for (int j=0; j<nodeList.getLength(); j++)
			{	Node node = nodeList.item(j);
				String nodeName = node.getNodeName();
				if (nodeName.equals("Name"))
				{	name = Nodes.getFirstChildValue(node);
					if (name == null) name="";
					if (!doesNotIncludeBase64AndIsUTF16)
						name = EncodeUtil.decodeBase64(name);
				}
				else if (nodeName.equals("Value"))
				{	value = Nodes.getFirstChildValue(node);
					if (value == null) value="";
					if (!doesNotIncludeBase64AndIsUTF16)
						value = EncodeUtil.decodeBase64(value);
				}
			}
			// Called once per OPTION in document order; name or value stays null if that OPTION
			// lacks the matching child.
			formElement.addOption(name,value);
		}
	}
	
	/** A utility for class loading when the Class is conditional. */
	static Class loadClass(String className)
	{	try
		{	return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{	throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
