/*
 * Holds agent parameter values keyed by parameter name in a map that refuses to replace an
 * existing key, so a repeated name raises DuplicateValueException. It can start empty or seeded
 * with each parameter's default, and offers a deep copy, a name-to-value map, case-insensitive
 * equality and a display string. toXmlNode writes a root element, AgentInput by default, with one
 * child per parameter and no type information. fromXmlNode reads that back with generic input
 * parameters, while buildFromXmlNodeOfNameValuePairs resolves names against an agent.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.DuplicateValueException;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.common.util.misc.ReplacementAttemptedException;
import com.eldatra.common.util.misc.TreeMapNoReplacements;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgentParameterValueSet implements Xmlizable
{
	
	/**
	 * A map from AgentParameterValue.name_i to AgentParameterValue_i
	 */
	private TreeMapNoReplacements m_agentParameterValues;

  
  public AgentParameterValueSet()
  {
    super();  
    m_agentParameterValues = new TreeMapNoReplacements();
  }
  
  /**
   * This constructor maps from a list of input objects to 
   * AgentParameterValue
   */
  public AgentParameterValueSet(List someAgentInputs)
  {
    super();
    // Each list element must be an AgentParameter; its value starts at the parameter's default,
    // and a repeated name aborts with DuplicateValueException.
    ListIterator aListIterator = someAgentInputs.listIterator();
    AgentParameterValue aNextAgentParameterValue;
    m_agentParameterValues = new TreeMapNoReplacements();
    
    while( aListIterator.hasNext() )
    {
      AgentParameter aNextAgentParameter = (AgentParameter) aListIterator.next();
      aNextAgentParameterValue = new AgentParameterValue(aNextAgentParameter);
      try
      {
        m_agentParameterValues.put(aNextAgentParameterValue.getName(), aNextAgentParameterValue);
      }
      catch(ReplacementAttemptedException anException )
      {
        throw new DuplicateValueException( anException );
      }
    }    
  }
  
  public String asXmlDocumentString()
	{
		Document anXmlDocument = Nodes.newDocument();
		// Uses a fresh document and no options, so the string has the default AgentInput root and
		// the nested Value layout.
		Node aRootNode = AgentParameterValueSet.this.toXmlNode( null, anXmlDocument );
		return Nodes.toString( aRootNode );
	}
	
  public boolean equals( Object pOtherObject )
  {
    boolean isEqualSoFar = true;
    // The argument must be an AgentParameterValueSet or the cast throws ClassCastException.
    AgentParameterValueSet anotherAgentParameterValueSet = (AgentParameterValueSet)pOtherObject;
    AgentParameterValue aThisAgentParameterValue;
    AgentParameterValue anotherAgentParameterValue;
    
    // Ensure they both have the same number of elements.  This eliminates any set coming in with more
    // or less elements.
    isEqualSoFar = ( anotherAgentParameterValueSet.size() == m_agentParameterValues.size() );
    
    // Check that every element of this set has a corresponding element in the other set and that that
    // element is equal to the element in this set with the same name.
    for( Iterator anIterator = m_agentParameterValues.iterator();
          isEqualSoFar && anIterator.hasNext(); )
    {
      aThisAgentParameterValue = (AgentParameterValue)anIterator.next();
      
      anotherAgentParameterValue = anotherAgentParameterValueSet.get( aThisAgentParameterValue.getName() );
      
      // Only values are compared, ignoring case and ignoring parameter types and defaults; {n:
      // "Yes"} equals {n: "yes"}, and the loop stops at the first name missing from the other set
      // or the first differing value.
      isEqualSoFar =
          ( anotherAgentParameterValue != null ) &&
          ( aThisAgentParameterValue.getValue().equalsIgnoreCase( anotherAgentParameterValue.getValue() ) );
    }
    
    return isEqualSoFar;
  }
	
	public AgentParameterValue get( Object pName ) {
		return (AgentParameterValue) m_agentParameterValues.get( pName );
	}

	/**
	 * Each value is cloned, but a clone shares its AgentParameter, so only the value holders are
	 * copied and the parameter definitions stay shared with this set.
	 */
	public AgentParameterValueSet getDeepCopy()
	{
		AgentParameterValueSet aDeepCopy = new AgentParameterValueSet();
		AgentParameterValue aNextAgentParameterValue;
		
		for ( Iterator anIterator = iterator();
																anIterator.hasNext(); ) {
			aNextAgentParameterValue = (AgentParameterValue) anIterator.next();
			aNextAgentParameterValue = (AgentParameterValue) aNextAgentParameterValue.clone();
			aDeepCopy.put( aNextAgentParameterValue );
		}
		
		return aDeepCopy;
	}
	
	public AgentParameterValue getElementAt( int pRowNumber )
	{
		return (AgentParameterValue) m_agentParameterValues.getElementAt( pRowNumber );
	}
	
  
	public Map getAsNameValuePairs()
	{
		// Presized to the entry count; a HashMap keeps no order, so the positional order that
		// getElementAt exposes is lost.
		Map aMap = new HashMap( m_agentParameterValues.size() );
		AgentParameterValue anAgentParameterValue;
		
		for ( Iterator anIterator = m_agentParameterValues.iterator();
																anIterator.hasNext(); ) {
			anAgentParameterValue = (AgentParameterValue) anIterator.next();
			aMap.put(
							anAgentParameterValue.getName(),
							anAgentParameterValue.getValue() );
		}
		
		return aMap;
	}

	public Iterator iterator()
	{
		return m_agentParameterValues.iterator();
	}

	public void put( AgentParameterValue pAgentParameterValue )
																															throws DuplicateValueException
	{
		try {
			// No key is passed; AgentParameterValue's getKey returns its name, matching the
			// explicit name key used by the list constructor.
			m_agentParameterValues.put( pAgentParameterValue );
		} catch ( ReplacementAttemptedException anException ) {
			throw new DuplicateValueException( anException );
		}
	}

  public int size()
  {
    return m_agentParameterValues.size();
  }
  
	public String toDisplayString()
	{
		String aString = "[";
		AgentParameterValue anAgentParameterValue;
		// Shows the default, not the type, in angle brackets; a value "5" for parameter n with
		// default "0" gives "[(n: 5 <0>) ]".
		for ( int aRow = 0; aRow < m_agentParameterValues.size(); aRow++ ) {
			anAgentParameterValue = (AgentParameterValue)
																					m_agentParameterValues.getElementAt( aRow );
			aString = aString
																			+ "(" + anAgentParameterValue.getName()
																			+ ": "
																			+ anAgentParameterValue.getValue()
																			+ " <"
																			+ anAgentParameterValue.getDefaultValue()
																			+ ">) ";
		}

		aString += "]";

		return aString;
	}

  public Node toXmlNode( String pNameOfNode, Document pXmlDoc )
  {
  	return toXmlNode( pNameOfNode, pXmlDoc, null );
  }

  public Node toXmlNode( String pNameOfNode,
                         Document pXmlDoc,
                         XmlOptions pXmlOptions )
  {
    // The nested Value layout is the default unless an AlwaysUseValueTagAsParentOfContent option
    // turns it off.
    boolean isEnhanced = true;
    if(pXmlOptions != null )
    {
      if( pXmlOptions.isMinimum() || pXmlOptions.isMaximum() ) {
      }
      if(pXmlOptions.contains( "AlwaysUseValueTagAsParentOfContent" ) )
      {
        isEnhanced = pXmlOptions.getBoolean( "AlwaysUseValueTagAsParentOfContent" );
      }
    }
    if(pNameOfNode == null)
    {
      pNameOfNode = "AgentInput";
    }
    
    Element aRootNode = pXmlDoc.createElement( pNameOfNode );
    
		AgentParameterValue anAgentParameterValue;
		Iterator anIterator = m_agentParameterValues.iterator();

		while ( anIterator.hasNext() ) {
		  anAgentParameterValue = (AgentParameterValue) anIterator.next();

      Element aChildNode;
      // For parameter n with value v the enhanced form is <n><Value>v</Value></n> and the flat
      // form is <n>v</n>; neither writes a type attribute.
      if( isEnhanced )
      {
        aChildNode = Nodes.newElement(pXmlDoc, anAgentParameterValue.getName());
				Element aValueNode = Nodes.newElement(pXmlDoc,"Value", anAgentParameterValue.getValue());
        aChildNode.appendChild(aValueNode);
      } else
      {
        aChildNode = Nodes.newElement(pXmlDoc,anAgentParameterValue.getName(), anAgentParameterValue.getValue());
      }

      aRootNode.appendChild( aChildNode );
		}
		return aRootNode;
  }
	
	/**
	 * Every parameter read back becomes an AgentInput with type INPUT, whatever its original type;
	 * children that are not elements, such as whitespace between elements, are skipped.
	 */
	public static AgentParameterValueSet fromXmlNode( Element pXmlDoc )
	{
		AgentParameterValueSet aNewAgentParameterValueSet = new AgentParameterValueSet();
		for ( Node aNode = pXmlDoc.getFirstChild();
														aNode != null;
														aNode = aNode.getNextSibling() ) {
			if ( aNode.getNodeType() != Node.ELEMENT_NODE ) {
				continue;
			}
			Element anElement = (Element) aNode;
			
			String aName = anElement.getNodeName();
			String aValue = null;
		
			// The value is either a text child or a single <Value> child element;
			// any other first child is an error.
			boolean isValidStructure = true;
			Node aChildValueNode = anElement.getFirstChild();
			// Indentation before a Value child is skipped.
			if ( aChildValueNode != null && aChildValueNode.getNextSibling() != null
						&& aChildValueNode.getNodeType() == Node.TEXT_NODE
						&& aChildValueNode.getNodeValue().trim().length() == 0 ) {
				// Whitespace text is skipped only when something follows it, so an indented <n>
				// wrapping a Value element reads the Value, while a lone whitespace text child
				// becomes the value itself.
				aChildValueNode = aChildValueNode.getNextSibling();
			}
			if ( aChildValueNode != null ) {
				short aChildValueNode_Type = aChildValueNode.getNodeType();
				if ( aChildValueNode_Type == Node.ELEMENT_NODE ) {
					if ( ((Element) aChildValueNode).getTagName().equals( "Value" ) ) {
						aValue = Nodes.getFirstChildValue( aChildValueNode );
					} else {
						isValidStructure = false;
					}
				} else if ( aChildValueNode_Type == Node.TEXT_NODE ) {
					// Only the first text node is read, untrimmed.
					aValue = aChildValueNode.getNodeValue();
				} else {
					isValidStructure = false;
				}
			}
		
			if ( !isValidStructure ) {
				String aNewline = Fetch.LINE_SEPARATOR;
				// The error text carries the whole input element and the child that broke the
				// expected layout.
				String aMessage = "Cannot build AgentParamterValueSet from XmlNode:"
																		+ aNewline
																		+ Nodes.toString( pXmlDoc )
																		+ aNewline
																		+ "Unexpected child node: "
				                              + aNewline
																		+ Nodes.toString( aChildValueNode );
				throw new FetchRuntimeException( aMessage );
			}
			// An empty element such as <n/> gives an empty value rather than null.
			if ( aValue == null ) {
				aValue = "";
			}
			
			// A fresh parameter object is built per entry, so values read back are not tied to any
			// agent's parameter definitions.
			AgentInput anAgentInput = new AgentInput( aName, AgentParameter.INPUT );
			AgentParameterValue anAgentParameterValue = new AgentParameterValue( anAgentInput, aValue );
			// Repeated element names make put throw DuplicateValueException.
			aNewAgentParameterValueSet.put( anAgentParameterValue );
		}
		return aNewAgentParameterValueSet;
	}
	
	/**
	 * Unlike fromXmlNode, no Value-element layout is checked here; each child's name and text are
	 * read and, when an agent is given, the name is resolved against that agent's inputs.
	 */
	public static AgentParameterValueSet buildFromXmlNodeOfNameValuePairs( Element pElement, Agent pAgent )
	{
		AgentParameterValueSet anInputSet = new AgentParameterValueSet();

		NodeList aNodes = pElement.getChildNodes();
		for( int aNodeNumber = 0; aNodeNumber < aNodes.getLength(); aNodeNumber++ )
		{
			// Every child node is cast to Element, so pElement must hold only element children;
			// whitespace text or comments between them throw ClassCastException.
			Element anAgentInputNode =
				(Element) aNodes.item( aNodeNumber );
			String aName = anAgentInputNode.getNodeName();
			String aValue = Nodes.getChildTextNodeValue( anAgentInputNode );

			AgentParameter anAgentParameter;
			
		  // Without an agent, each name gets a fresh generic input parameter, as fromXmlNode does.
		  if ( pAgent == null )
		  	anAgentParameter = new AgentInput( aName, AgentParameter.INPUT );
		  else
		  	anAgentParameter = pAgent.getAgentInput( aName );
			AgentParameterValue anInput = new AgentParameterValue( anAgentParameter, aValue );
			// A repeated child name throws DuplicateValueException.
			anInputSet.put( anInput );
		}

		return anInputSet;
	}

}
