/*
 * Builds ValidationRule objects from two XML forms. buildObjectCustom reads a CRULES element whose
 * CRULE children carry a numeric type and a checked flag, and keeps only types that
 * ContentRule.isValidationRule accepts. buildObjectCustomFromVRULE reads a VRULE element whose
 * child element names stand for rule types, then may append a fixed rule chosen by the node type.
 * Both methods wrap any failure in FetchRuntimeException.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValidationRuleFactory extends ObjectFactory 
{
	public ClassDescriptor buildDescriptor()
	{
		ClassDescriptor descriptor = new ClassDescriptor();

		descriptor.setDescribedClass(ValidationRule.class);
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
			Element documentRootNode = (Element)data;
	
			Nodes.validateName(documentRootNode, "CRULES");
			
			ValidationRule validationRule = new ValidationRule();
	
			NodeList nodeList = documentRootNode.getChildNodes();
	
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
	
				// Each child is validated as a CRULE before its attributes are read.
				Nodes.validateName(node, "CRULE");
	
				int type = Integer.parseInt(((Element)node).getAttribute("id"));
				
				if (ContentRule.isValidationRule(type))
				{
					// Only the exact value "yes" counts as checked.
					boolean checked = ((Element)node).getAttribute("checked").equals("yes");
					NodeList childNodeList = node.getChildNodes();
					List values = null;
	
					// Each child element adds its first child's value in document order; with no
					// children the list stays null rather than empty.
					if (childNodeList.getLength() != 0)
					{
						values = new ArrayList();
	
						for (int j = 0; j < childNodeList.getLength(); j++)
						{
							Node childNode = childNodeList.item(j);
	
							values.add(Nodes.getFirstChildValue(childNode));
						}
					}
	
					validationRule.add(type, checked, values);
				}
			}
			
			return validationRule;
		}
		catch (Throwable e)
		{
			throw new FetchRuntimeException(e);
		}
	}	

	public PersistentObject buildObjectCustomFromVRULE(Object data, int nodeType)
	{
		try
		{
			Element documentRootNode = (Element)data;
	
			Nodes.validateName(documentRootNode, "VRULE");
			
			ValidationRule validationRule = new ValidationRule();
	
			NodeList nodeList = documentRootNode.getChildNodes();
	
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();
				String ruleValue = Nodes.getFirstChildValue(node);
				boolean addToValidationRule = true;
				int type = 0;
				boolean checked = false;
				List values = null;

				// Paired names state the same rule in opposite sense: disallow_nulls and
				// disallow_html are checked on "TRUE", while can_be_null and contains_html are
				// checked on "FALSE". Comparisons are case-sensitive, so "true" leaves the rule
				// unchecked. Both names of a pair in one VRULE give two items of the same type.
				if (nodeName.equals("disallow_nulls"))
				{
					type = 1;
					checked = ruleValue.equals("TRUE");
				}
				else if (nodeName.equals("can_be_null"))
				{
					type = 1;
					checked = ruleValue.equals("FALSE");
				}
				else if (nodeName.equals("disallow_html"))
				{
					type = 2;
					checked = ruleValue.equals("TRUE");
				}
				else if (nodeName.equals("contains_html"))
				{
					type = 2;
					checked = ruleValue.equals("FALSE");
				}
				else if (nodeName.equals("is_number") || nodeName.equals("must_be_number"))
				{
					type = 3;
					checked = ruleValue.equals("TRUE");
				}
				else if (nodeName.equals("is_date") || nodeName.equals("must_be_date"))
				{
					// Date rules have no validation type here and are skipped without error.
					addToValidationRule = false;
				}
				else if (nodeName.equals("min_words"))
				{
					type = 4;
					// A count of "0" leaves the rule unchecked, but the value is still stored:
					// min_words 0 gives an unchecked type 4 item with ["0"].
					checked = !ruleValue.equals("0");
					values = new ArrayList();
					values.add(ruleValue);
				}
				else if (nodeName.equals("max_words"))
				{
					type = 5;
					checked = !ruleValue.equals("0");
					values = new ArrayList();
					values.add(ruleValue);
				}
				else
				{
					// Any unrecognized element name aborts the whole build.
					throw new FetchRuntimeException("Invalid validation type: '" + nodeName + "'");
				}

				if (addToValidationRule)
				{
					validationRule.add(type, checked, values);
				}
			}
			
			//
			//  Some node types get a fixed, always-checked rule.
			//
			switch (nodeType)
			{
			// Node type 4 adds must_be_valid_url (9) and node type 9 adds must_be_fetchable (10),
			// after the rules read from XML.
			case 4:
				validationRule.add(9, true, null);			

				break;
							
			case 9:
				validationRule.add(10, true, null);			

				break;
							
			default:

				break;
				
			}

			return validationRule;
		}
		catch (Throwable e)
		{
			throw new FetchRuntimeException(e);
		}
	}	
}
