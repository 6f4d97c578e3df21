/*
 * Holds one named query of an agent: its name, a flag telling whether it is used for
 * auto-checking, and a set of agent input parameter values. The XML constructor reads the name and
 * isUsedForAutoCheck attributes of a Query element, then its AgentInputParameterValues child. When
 * any part is missing or bad, it logs a warning and falls back to a default instead of throwing.
 * appendToXmlNode writes the same shape back under a given parent, so a written node can be read
 * again by the XML constructor. Values added later go through addAgentInputParameterValue, which
 * reports a clash by the value's name.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.DuplicateValueException;
import com.eldatra.common.util.misc.Tracer;
import com.eldatra.common.util.misc.WarningLogger;
import com.eldatra.other.dom.Nodes;

import java.util.Iterator;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class Query 
{	
	public static final String QUERY_XML_NODE_NAME = "Query";
	public static final String NAME_ATTRIBUTE_NAME = "name";
	private static final String IS_USED_FOR_AUTOCHECK_ATTRIBUTE_NAME = "isUsedForAutoCheck";
	private static final String AGENT_INPUT_PARAMETER_VALUES_XML_NODE_NAME = "AgentInputParameterValues";
	
	/**
	 * Empty until set; the XML constructor replaces it with the name attribute or with "None".
	 */
	private String m_name = "";
	private AgentParameterValueSet m_agentInputParameterValues = new AgentParameterValueSet();
	private boolean m_isUsedForAutoCheck = false;  // default
	
	public Query(String aName)
	{
		m_name = aName;
	}
	
	
	
	
	/**
	 * Never throws for bad XML: each step logs through WarningLogger and leaves its field at the
	 * fallback. The name is read before the auto-check flag because the warning that
	 * setIsUsedForAutoCheck may log includes getName(). A missing AgentInputParameterValues child
	 * leaves the set empty.
	 */
	public Query(Node aQueryNode, Agent aWrapAgent)
	{	
		final String aMethodName = "XML Constructor";
		
		this.setName(aQueryNode, aWrapAgent.getId().toString());
		this.setIsUsedForAutoCheck(aQueryNode, aWrapAgent.getId().toString());
		
		try
		{
			Node someAgentInputParameterValuesNode = 
				XPathAPI.selectSingleNode(aQueryNode, AGENT_INPUT_PARAMETER_VALUES_XML_NODE_NAME);
		
			if (someAgentInputParameterValuesNode == null)						
			{
				WarningLogger.add(this.getClass(), aMethodName, "User Input Data",
						  "No agent input parameter values specified for query: " + this.getName() + 
						  " for agent: " + aWrapAgent.getName());
			}
			else
			{
				Tracer.inform(this.getClass(), aMethodName, 
							  "Got input parameter values xml node: " + 
							  someAgentInputParameterValuesNode.toString());
				
				this.setAgentInputParameterValues(someAgentInputParameterValuesNode, aWrapAgent);				
			}
		}
		catch (Exception e)
		{
			// Covers failures of the XPath lookup and tracing; setAgentInputParameterValues
			// catches and logs its own errors.
			WarningLogger.add(this.getClass(), aMethodName, "Unknown",
								  "Error processing XML node: " + aQueryNode + 
								  " in XML file for agent: " + aWrapAgent.getName(), e);
		}	
	}




	public void addAgentInputParameterValue(AgentParameterValue anAgentInputParameterValue) 
		throws DuplicateValueException
	{
		try
		{						
			// The set's own DuplicateValueException is replaced by one naming the value and the
			// collection, so callers see which name clashed.
			m_agentInputParameterValues.put(anAgentInputParameterValue);
		}
		catch (DuplicateValueException e)
		{
			// throw new exception with more details			
			throw new DuplicateValueException(anAgentInputParameterValue.getName(), 
											  "Agent Input Parameter Values");
		}
	}	
	
	
	
	
	/**
	 * The document argument is not used; the element is created in the owner document of aNode.
	 */
	public void appendToXmlNode(Node aNode, DocumentImpl anXmlDocument)
	{
		appendToXmlNode(aNode);		
	}
	
	
	public void appendToXmlNode(Node aNode)
	{
		Document anXmlDocument = aNode.getOwnerDocument();
		Element aQuery = Nodes.newElement(anXmlDocument, QUERY_XML_NODE_NAME);
		aNode.appendChild(aQuery);
		
		aQuery.setAttribute(NAME_ATTRIBUTE_NAME, this.getName());
		aQuery.setAttribute(IS_USED_FOR_AUTOCHECK_ATTRIBUTE_NAME, String.valueOf(this.isUsedForAutoCheck())); 
		
		// The AgentInputParameterValues element is written even when the set is empty, so reading
		// it back finds the node and does not log the missing-values warning.
		Node someInputValuesNode = aQuery.appendChild(Nodes.newElement(anXmlDocument, 
				AGENT_INPUT_PARAMETER_VALUES_XML_NODE_NAME)); 

		// Each value writes itself under the values element, in the set's iteration order.
		for (Iterator anIterator = m_agentInputParameterValues.iterator();
						anIterator.hasNext();)
		{
			AgentParameterValue anAgentParameterValue = (AgentParameterValue)anIterator.next();
			anAgentParameterValue.appendToXmlNode(someInputValuesNode);
		}		
	}
	
		
	
	
	
	/**
	 * Compares the name with a String argument, not with another Query; any other argument type
	 * raises ClassCastException.
	 */
	public int compareTo(Object anObject)
    {
        return this.getName().compareTo((String)anObject);
    }
	
	
	
	
	public AgentParameterValue getAgentInputParameterValue(String aName)
	{
		Object anObject = (Object)(m_agentInputParameterValues.get(aName));
		return (AgentParameterValue)anObject;
	}
	
	
	
	
	public AgentParameterValueSet getAgentInputParameterValues()
	{
		return m_agentInputParameterValues;
	}
	
	
	
	
	public AgentParameterValue getAgentInputParameterValue(int anIndex)
	{
		Object anObject = (Object)(m_agentInputParameterValues.getElementAt(anIndex));
		return (AgentParameterValue)anObject;
	}
	
	
	
	
	
	public int getNumberOfAgentParameterValues()
	{
		return m_agentInputParameterValues.size();
	}
	
	
	
	
	public String getName()
	{
		return m_name;
	}
	
	
	
	
	private void setAgentInputParameterValues(Node someAgentInputParameterValuesNode,
											  Agent aWrapAgent)
	{
		final String aMethodName = "setAgentInputParameterValues";
		
		try
		{
			// Selects every AgentParameterValue child of the values node; each becomes an
			// AgentParameterValue built against the same agent.
			NodeIterator aNodeIterator = XPathAPI.selectNodeIterator(someAgentInputParameterValuesNode, 
																	 "AgentParameterValue");
			
			if (aNodeIterator == null)
			{
				WarningLogger.add(this.getClass(), aMethodName, "User Input Data",
						          "No agent input parameter values specified for query: " + this.getName() + 
						          " for agent: " + aWrapAgent.getName());
			}
			else
			{				
				Node anAgentParameterValueNode = null;
				// An exception from building or adding a value leaves the loop, so nodes after the
				// failing one are skipped while values already added stay in the set.
				while ((anAgentParameterValueNode = aNodeIterator.nextNode()) != null) 
				{
					Tracer.debug(this.getClass(), aMethodName,
								 "anAgentParameterValueNode: " + anAgentParameterValueNode);
					
					this.addAgentInputParameterValue(new AgentParameterValue(anAgentParameterValueNode, aWrapAgent));
				}
			}
		}
		catch (AgentParameterDoesntExistException e)
		{
			WarningLogger.add(this, aMethodName,
			                  "User Input Data",
			                  "Specified agent parameter does not exist.  " +
			                  "Check Input Sets and Agent Parameters.", e);
		}
		catch (DuplicateValueException e)
		{
			WarningLogger.add(this, aMethodName,
			                  "User Input Data",
			                  "Attempt to add second agent input parameter value with same name " +
			                  "as an existing one.  Agent: " + aWrapAgent.getName(), e);			
		}
		catch (Exception e)
		{
			WarningLogger.add(this, aMethodName, "User Input Data",
					          "Error occurred while processing XML document, agent inputs for agent: "
					          + aWrapAgent.getName(), e);
		}
	}
	
	
	
	
	private void setIsUsedForAutoCheck(Node aQueryNode, String anAgentId)
	{
		final String aMethodName = "XML setIsUsedForAutoCheck";
		
		try
		{
			// A missing attribute makes getNamedItem return null and the call on it throw, which
			// the catch turns into false with a warning. Present values parse case-insensitively,
			// so "TRUE" gives true while "yes" gives false without any warning.
			m_isUsedForAutoCheck = 
				(new Boolean((aQueryNode.getAttributes().getNamedItem(
				           IS_USED_FOR_AUTOCHECK_ATTRIBUTE_NAME)).getNodeValue())).booleanValue();
		}
		catch (Exception e)
		{
			WarningLogger.add(this.getClass(), aMethodName, "User Input Data",
						  	  "Used-for-autocheck parameter not found for query: " + this.getName() +
							  " while processing agent: " + anAgentId + ".  This query will not be used for" +
							  " auto-checking.");  
			
			m_isUsedForAutoCheck = false;
		}		
	}
	
	
	
		
	public void setName(String aName)
	{
		m_name = aName;
	}
	
	
	
	
	private void setName(Node aQueryNode, String anAgentId)
	{
		final String aMethodName = "setName";
		
		try
		{
			// A missing name attribute throws here the same way, and the name becomes "None".
			m_name = (aQueryNode.getAttributes().getNamedItem(
			           NAME_ATTRIBUTE_NAME)).getNodeValue();		
		}
		catch (Exception e)
		{
			WarningLogger.add(this.getClass(), aMethodName, "User Input Data", 
					          "Error processing query in XML data file " +
					          " for agent: " + anAgentId + ".  'None' will be used for " +
					          "name of query.", e);  
			
			m_name = "None";
		}
	}
	
	
	
	
	public boolean isUsedForAutoCheck()
	{
		return m_isUsedForAutoCheck;
	}
	
	
	
	
	public String toString()
	{
		return this.getName();
	}

	
	
	
	public String toDisplayString()
	{
		return this.toString();
	}
}
