/*
 * Pairs an AgentParameter definition with a string value, delegating name, type and default to the
 * definition, so the key and the ordering follow the parameter name. A value can be built
 * explicitly, from the parameter's default, or from an XML node whose name and value attributes
 * are resolved against an agent; appendToXmlNode writes the same attribute form back.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.KeyedObject;
import com.eldatra.other.dom.Nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A value given for an agent parameter.
 */
public class AgentParameterValue implements KeyedObject, Comparable
{
	
	public static final String AGENT_PARAMETER_VALUE_XML_NODE_NAME = "AgentParameterValue";
	
	private static final String NAME_ATTRIBUTE_NAME = "name";
	
	private static final String VALUE_ATTRIBUTE_NAME = "value";
	
	private String m_value;
	
	private AgentParameter m_agentParameter;
	
  public AgentParameterValue( AgentParameter pAgentParameter,
  																							String pValue )
  {
  	init( pAgentParameter, pValue );
  }
  
  public AgentParameterValue( AgentParameter pAgentParameter )
  {
  	// The value starts as the parameter's default, read once here; later changes to the default do
  	// not update it.
  	init( pAgentParameter, pAgentParameter.getDefaultValue() );
  }
  
  public AgentParameterValue( Node pNode, Agent pAgent )
  {
  	String anAgentParameterName = "";
  	try
  	{
  		// If the name or value attribute is missing, getNamedItem yields null and the dereference
  		// throws, which the generic catch below wraps in FetchRuntimeException together with
  		// whatever name was read so far.
  		anAgentParameterName = pNode.getAttributes().getNamedItem( NAME_ATTRIBUTE_NAME ).getNodeValue();
	  	AgentParameter anAgentParameter = pAgent.getAgentParameter( anAgentParameterName );
	  	
	  	// A name the agent does not define raises AgentParameterDoesntExistException instead of
	  	// producing a value with no parameter.
	  	if ( anAgentParameter == null )
	  		throw new AgentParameterDoesntExistException( "Agent Parameter: " + anAgentParameterName +
	  																										" found in XML node, but not specified for agent: " +
	  																										( ( pAgent == null ) ? "None" : pAgent.getName() ) );
	  	
      init( 	anAgentParameter,
    		  		pNode.getAttributes().getNamedItem( VALUE_ATTRIBUTE_NAME ).getNodeValue() );
  	} catch ( AgentParameterDoesntExistException pException )
  	{
  		// Rethrown unchanged so callers can tell an undefined parameter apart from the failures
  		// the generic catch wraps.
  		throw pException;
  	} catch ( Exception pException )
  	{
  		throw new FetchRuntimeException( "Could not create an agent parameter value for agent: " +
  																		 ( ( pAgent == null ) ? "None" : pAgent.getName() ) +
  																		 ".  Agent parameter value name: " + anAgentParameterName + ".", pException );
  	}
  }
  
  /**
   * Implement the comparable interface.
   */
  public int compareTo( Object pOtherAgentParameterValue ) {
  	// Orders by parameter name through AgentParameter.compareTo; the argument must be an
  	// AgentParameterValue.
  	AgentParameter aThisAgentParameter = getAgentParameter();
  	AgentParameter anotherAgentParameter = ((AgentParameterValue)pOtherAgentParameterValue).getAgentParameter();
    return aThisAgentParameter.compareTo( anotherAgentParameter );
  }
  
  private void init( AgentParameter pAgentParameter,
  																String pValue )
  {
  	m_agentParameter = pAgentParameter;
  	m_value = pValue;
  }
	
	public Object clone()
	{
		// The copy shares the same AgentParameter object and only gets its own value holder, so
		// setValue on the copy leaves the original alone.
		return new AgentParameterValue( getAgentParameter(), getValue() );
	}
	
	public String getDefaultValue()
	{
		return m_agentParameter.getDefaultValue();
	}
	
	public double getDefaultValueAsDouble()
	{
		return m_agentParameter.getDefaultValueAsDouble();
	}
  
  public AgentParameter getAgentParameter()
  {
    return m_agentParameter;
  }
  
  /**
   * Implements KeyedObject interface
   */
  public Object getKey() {
  	// The key is the parameter name, the same field compareTo orders by.
  	return getName();
  }
  
  public String getName()
  {
    return m_agentParameter.getName();
  }
  
  public int getType()
  {
  	return m_agentParameter.getType();
  }
  
	public String getTypeAsString()
	{
		return m_agentParameter.getTypeAsString();
	}

  public String getValue()
  {
    return m_value;
  }
  
  public void setValue(String pValue)
  {
    m_value = pValue;
  }
  
  
  public String toDisplayString()
  {
  	return ( m_agentParameter.toDisplayString() ) +
  						" Value: " + m_value;
  }
	
	/**
	 * The given document is ignored; the node's owner document is used instead.
	 * @param pNode
	 * @param pDocument
	 */
	public void appendToXmlNode( Node pNode, Document pDocument )
	{
		this.appendToXmlNode( pNode );
	}
	
	/**
	 * Appends an AgentParameterValue element carrying the name and value attributes to the node.
	 * @param pNode
	 */
	public void appendToXmlNode( Node pNode )
	{
		// The node must belong to a document, since under DOM a Document node itself has no owner
		// document.
		Document aDocument = pNode.getOwnerDocument();
		Element anAgentParameterValueElement = Nodes.newElement( aDocument, AGENT_PARAMETER_VALUE_XML_NODE_NAME );
		anAgentParameterValueElement.setAttribute( NAME_ATTRIBUTE_NAME, getName() );
		anAgentParameterValueElement.setAttribute( VALUE_ATTRIBUTE_NAME, getValue() );
		
		pNode.appendChild( anAgentParameterValueElement );
	}
  
}
