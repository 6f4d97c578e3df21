/*
 * Persistence factory that writes a SimpleCondition as a CONDITION element and reads it back. The
 * layout is an optional NODE_RETRIEVER child, then COMPARISON holding Type, IsLiteral, an optional
 * ComparisonValue and an optional NODE_RETRIEVER for the comparison value. Reading walks children
 * by sibling in that fixed order, checking names as it goes, so buildPersistentDataCustom and
 * buildObjectCustom must keep the same order. Both node retrievers are converted by the factory
 * registered for XPathNodeRetriever.
 */
package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleConditionFactory
	extends ObjectFactory
	{
	public static final String CONDITION_NODE_NAME = "CONDITION";

	public ClassDescriptor buildDescriptor()
		{
		ClassDescriptor descriptor = new ClassDescriptor();

		descriptor.setDescribedClass( SimpleCondition.class );
		descriptor.setKeyPropertyNames( null );
		descriptor.setPersistent( true );
		descriptor.setPersistentLocation( 101 );
		descriptor.setPersistentFormat( 201 );

		//
		// All other values have their defaults
		//

		return descriptor;
		}

	public PersistentObject buildObjectCustom( Object data )
		{
		try
			{
			XPathNodeRetrieverFactory nodeRetrieverFactory = ( XPathNodeRetrieverFactory )getFactory( XPathNodeRetriever.class );

			Element documentRootNode = (Element)( ( (Map)data ).get( CONDITION_NODE_NAME ) );

			Nodes.validateName( documentRootNode, CONDITION_NODE_NAME );

			// The walk moves one sibling at a time and checks each name, so the children must
			// appear in the order written below.
			Node currentNode = documentRootNode.getFirstChild();

			// NodeRetriever
			NodeRetriever nodeRetriever = null;

			// The first retriever is optional; when absent, currentNode is still the COMPARISON
			// element checked next.
			if ( currentNode.getNodeName().equals( "NODE_RETRIEVER" ) )
				{
				Map map = new HashMap( 2 );

				map.put( "NODE_RETRIEVER", currentNode );

				// The retriever element is handed over in a map under the key "NODE_RETRIEVER",
				// the same shape this method receives its own element in.
				nodeRetriever = (NodeRetriever)( nodeRetrieverFactory.buildObjectCustom( map ) );

				currentNode = currentNode.getNextSibling();
				}

			// COMPARISON
			currentNode = Nodes.validateName( currentNode, "COMPARISON" );
			currentNode = Nodes.validateName( currentNode.getFirstChild(), "Type" );
			// Type holds the int comparison constant; non-numeric text throws
			// NumberFormatException, wrapped below.
			int comparison = Integer.parseInt( Nodes.getChildTextNodeValue( currentNode ) );

			currentNode = Nodes.validateName( currentNode.getNextSibling(), "IsLiteral" );
			// Boolean.valueOf yields true only for "true" ignoring case; any other text, including
			// a missing value, gives false.
			boolean comparisonValueIsLiteral = Boolean.valueOf( Nodes.getChildTextNodeValue( currentNode ) ).booleanValue();

			currentNode = currentNode.getNextSibling();
			// Stays empty when no ComparisonValue element follows, so a condition saved with a
			// null value reads back with "".
			String literalComparisonValue = "";

			// Not all conditions have a literal value e.g. EXISTS
			if ( currentNode != null && currentNode.getNodeName().equals( "ComparisonValue" ) )
				{
				literalComparisonValue = Nodes.getChildTextNodeValue( currentNode );
				currentNode = currentNode.getNextSibling();
				}

			NodeRetriever comparisonValueNodeRetriever = null;

			// Not all conditions have a node retriever value e.g. LITERAL
			if ( currentNode != null && currentNode.getNodeName().equals( "NODE_RETRIEVER" ) )
				{
				Map map = new HashMap( 2 );

				map.put( "NODE_RETRIEVER", currentNode );

				// This second retriever is a child of COMPARISON and is looked for only after the
				// optional ComparisonValue.
				comparisonValueNodeRetriever = (NodeRetriever)( nodeRetrieverFactory.buildObjectCustom( map ) );

				currentNode = currentNode.getNextSibling();
				}

			SimpleCondition condition =
				new SimpleCondition(
					nodeRetriever,
					comparison,
					comparisonValueIsLiteral,
					literalComparisonValue,
					comparisonValueNodeRetriever );

			return condition;
			}

		catch ( Throwable e )
			{
			// Every failure, including a missing COMPARISON, Type or IsLiteral element, is
			// rethrown as a FetchRuntimeException.
			throw new FetchRuntimeException( e );
			}
		}


	public Object buildPersistentDataCustom( PersistentObject object )
		{
		SimpleCondition simpleCondition = (SimpleCondition)object;

		Document document = Nodes.newDocument();

		Element rootNode = (Element)document.appendChild( document.createElement( CONDITION_NODE_NAME ) );

		XPathNodeRetriever nodeRetriever;
		// Both retrievers are cast to XPathNodeRetriever, so a condition holding any other
		// NodeRetriever type fails with ClassCastException here.
		XPathNodeRetrieverFactory nodeRetrieverFactory = ( XPathNodeRetrieverFactory )getFactory( XPathNodeRetriever.class );

		// Save optional NodeRetriever
		nodeRetriever = (XPathNodeRetriever)( simpleCondition.getNodeRetriever() );

		if ( nodeRetriever != null )
			{
			Document xmlDoc = (Document)nodeRetrieverFactory.buildPersistentDataCustom( nodeRetriever );
			// importNode makes a deep copy owned by this document; appending the other document's
			// element directly would raise a DOM wrong-document error.
			Node node = document.importNode( xmlDoc.getDocumentElement(), true );
			rootNode.appendChild( node );
			}

		Node comparisonNode = rootNode.appendChild( Nodes.newElement( document, "COMPARISON" ) );
		Node node = Nodes.newElement( document, "Type", String.valueOf( simpleCondition.getComparison() ) );
		comparisonNode.appendChild( node );
		node = Nodes.newElement( document, "IsLiteral", String.valueOf( simpleCondition.isLiteralComparisonValue() ) );
		comparisonNode.appendChild( node );

		String comparisonValue = simpleCondition.getComparisonValue();

		// A null value writes no ComparisonValue element, which buildObjectCustom then reads as
		// "".
		if ( comparisonValue != null )
			{
			node = Nodes.newElement( document, "ComparisonValue", comparisonValue );
			comparisonNode.appendChild( node );
			}

		// Save optional NodeRetriever
		nodeRetriever = (XPathNodeRetriever)( simpleCondition.getComparisonValueNodeRetriever() );

		if ( nodeRetriever != null )
			{
			Document xmlDoc = ( Document )nodeRetrieverFactory.buildPersistentDataCustom( nodeRetriever );
			node = document.importNode( xmlDoc.getDocumentElement(), true );
			// Written inside COMPARISON after ComparisonValue, the position where
			// buildObjectCustom looks for it.
			comparisonNode.appendChild( node );
			}

		return document;
		}
	}
