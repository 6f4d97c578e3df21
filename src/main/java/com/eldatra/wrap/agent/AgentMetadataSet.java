/*
 * Collects agent metadata entries keyed by name in a map that refuses to replace an existing key;
 * put and the list constructor report a repeated name as DuplicateValueException. toXmlNode writes
 * a root element with one child per entry, named after the entry, holding the value either as
 * direct text or inside a Value child, plus a type attribute. fromXmlNode accepts either layout
 * and rebuilds the entries. clone refills the set from any RepositoryItemMetadataSet, copying each
 * entry into a new AgentMetadata.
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
import com.eldatra.repository.data.RepositoryItemMetadata;
import com.eldatra.repository.data.RepositoryItemMetadataSet;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AgentMetadataSet extends RepositoryItemMetadataSet implements Xmlizable
{

	/**
	 * Keyed by entry name; position-based reads through getElementAt follow the map's own order.
	 */
	private TreeMapNoReplacements m_agentMetadataValues = new TreeMapNoReplacements();

	public AgentMetadataSet()
	{
		super();
	}
	
	public AgentMetadataSet( List someAgentMetadata )
	{
		super();

		// Put the passed in set of metadata into the set
		for ( Iterator anIterator = someAgentMetadata.iterator();
																anIterator.hasNext(); ) {
			// Each list element must be an AgentMetadata, otherwise the cast throws
			// ClassCastException; a second entry with the same name aborts construction with
			// DuplicateValueException.
			AgentMetadata aNextAgentMetadata = (AgentMetadata) anIterator.next();
			try {
				m_agentMetadataValues.put( aNextAgentMetadata.getName(),
																																			aNextAgentMetadata );
			} catch ( ReplacementAttemptedException anException ) {
				throw new DuplicateValueException( anException );
			}
		}
	}

	public AgentMetadata get( String pKey )
	{
		return (AgentMetadata) m_agentMetadataValues.get( pKey );
	}
	
	public AgentMetadata getElementAt( int pRowNumber )
	{
		return (AgentMetadata) m_agentMetadataValues.getElementAt( pRowNumber );
	}

	public Iterator iterator()
	{
		return m_agentMetadataValues.iterator();
	}

	public void put( AgentMetadata pAgentMetadata ) throws DuplicateValueException
	{
		try {
			// Unlike the list constructor, no key is passed here; AgentMetadata implements
			// KeyedObject with getKey returning the name.
			m_agentMetadataValues.put( pAgentMetadata );
		} catch ( ReplacementAttemptedException anException ) {
			throw new DuplicateValueException( anException );
		}
	}

	public int size()
	{
		return m_agentMetadataValues.size();
	}

	public String toDisplayString()
	{
		String aString = "[";
		AgentMetadata anAgentMetadata;
		// Walks the entries by position; for one entry named "a" with value "1" and user type the
		// result is "[(a: 1 <user>) ]", and an empty set gives "[]".
		for ( int aRow = 0; aRow < m_agentMetadataValues.size(); aRow++ ) {
			anAgentMetadata = (AgentMetadata)
																					m_agentMetadataValues.getElementAt( aRow );
			aString = aString
																			+ "(" + anAgentMetadata.getName()
																			+ ": "
																			+ anAgentMetadata.getValue()
																			+ " <"
																			+ anAgentMetadata.getTypeAsString()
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
    // The nested Value layout is the default; only an explicit AlwaysUseValueTagAsParentOfContent
    // option can switch to the flat layout.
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
      pNameOfNode = "AgentMetadata";
    }
    Element rootNode = pXmlDoc.createElement( pNameOfNode );

		AgentMetadata anAgentMetadata;
		Iterator anIterator = m_agentMetadataValues.iterator();

		while ( anIterator.hasNext() ) {
		  anAgentMetadata = (AgentMetadata) anIterator.next();
      Element childNode;

      // Enhanced output for an entry k with value v is <k><Value>v</Value></k>; otherwise it is
      // <k>v</k>.
      if( isEnhanced )
      {
        childNode = Nodes.newElement(pXmlDoc, anAgentMetadata.getName());
				Element valueNode = Nodes.newElement(pXmlDoc, "Value", anAgentMetadata.getValue());
        childNode.appendChild(valueNode);
      } else
      {
        childNode = Nodes.newElement(pXmlDoc,anAgentMetadata.getName(), anAgentMetadata.getValue());
      }
			
			// The type attribute is what fromXmlNode hands to getTypeFromString, so output from
			// here reads back with its types intact.
			childNode.setAttribute( "type", anAgentMetadata.getTypeAsString() );
      rootNode.appendChild( childNode );
		}
    return rootNode;
  }

	public static AgentMetadataSet fromXmlNode( Element pXmlElement )
	{
	
		// The element might contain subnodes, so I process each one separately
		AgentMetadataSet aNewAgentMetadataSet = new AgentMetadataSet();
	
		// Children that are not elements, such as whitespace text or comments between items,
		// are skipped.
		for ( Node aNode = pXmlElement.getFirstChild();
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
				// The whitespace text is skipped only when a sibling follows it; for <k>, a
				// newline, then <Value>x</Value>, the reader moves on to the Value element, but a
				// lone whitespace text child is kept as the value.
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
					// A text child is taken untrimmed, and only the first text node is read.
					aValue = aChildValueNode.getNodeValue();
				} else {
					isValidStructure = false;
				}
			}
		
			// The message embeds both the whole input element and the offending child, for example
			// a nested element not named Value, or a comment.
			if ( !isValidStructure ) {
				String aNewline = Fetch.LINE_SEPARATOR;
				String aMessage = "Cannot build AgentMetaDataSet from XmlNode:"
																		+ aNewline
																		+ Nodes.toString( pXmlElement )
																		+ aNewline
																		+ "Unexpected child node: "
				                              + aNewline
																		+ Nodes.toString( aChildValueNode );
				throw new FetchRuntimeException( aMessage );
			}
			// An empty element such as <k/> has no child and yields an empty value rather than
			// null.
			if ( aValue == null ) {
				aValue = "";
			}
			// A missing or unrecognised type attribute makes getTypeFromString throw
			// FetchRuntimeException, so every item element needs type set to system or user.
			String aTypeAsString = anElement.getAttribute( "type" );
			int aType = AgentMetadata.getTypeFromString( aTypeAsString );
			AgentMetadata aMetadata = new AgentMetadata( aName, aValue, aType );
		
			// Two child elements with the same tag name make put throw DuplicateValueException.
			aNewAgentMetadataSet.put( aMetadata );
		}
		return aNewAgentMetadataSet;
	}

	/**
	 * Rebuilds m_agentMetadataValues, which the accessors read, from the given set; non-agent
	 * items become user-typed.
	 */
	public void clone( RepositoryItemMetadataSet pOriginalMetadataSet )
	{
		// A fresh map replaces the old one, so entries present before the call are discarded
		// rather than merged.
		m_agentMetadataValues = new TreeMapNoReplacements();
		RepositoryItemMetadata aMetadata;
		
		for ( Iterator anIterator = pOriginalMetadataSet.iterator();
																anIterator.hasNext(); ) {
			aMetadata = (RepositoryItemMetadata) anIterator.next();
			AgentMetadata aClonedMetadata = null;
			if ( aMetadata instanceof AgentMetadata ) {
				// New AgentMetadata objects are built even for agent entries, so later setName,
				// setValue or setType calls on either set do not affect the other.
				aClonedMetadata = new AgentMetadata(
								aMetadata.getName(),
																				aMetadata.getValue(),
								((AgentMetadata)aMetadata).getType() );
			} else {
				aClonedMetadata = new AgentMetadata(
								aMetadata.getName(),
																				aMetadata.getValue(),
								AgentMetadata.USER_TYPED_METADATA );
			}
			m_agentMetadataValues.put( aClonedMetadata );
		}
	}

}
