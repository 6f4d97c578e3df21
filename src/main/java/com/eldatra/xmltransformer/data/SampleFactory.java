/*
 * Persistence factory for Sample: it describes the class, creates fully populated instances, and
 * converts a Sample to and from a SAMPLE element with Id and OriginalLocation children. Only those
 * two values are written and read, so a sample rebuilt by buildObjectCustom has null XML text and
 * loads it later from the repository. The owning Transformation is not stored in the XML; the
 * caller must supply it in the data map.
 */
package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import java.util.Map;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class SampleFactory
	extends ObjectFactory
	{
	public ClassDescriptor buildDescriptor()
		{
		ClassDescriptor descriptor = new ClassDescriptor();

		descriptor.setDescribedClass( Sample.class );
		descriptor.setKeyPropertyNames( null );
		descriptor.setPersistent( true );
		descriptor.setPersistentLocation( 101 );
		descriptor.setPersistentFormat( 201 );

		//
		// All other values have their defaults
		//

		return descriptor;
		}

	/**
	 * Unlike buildObjectCustom, this path sets the XML text, so getXmlString returns it without a
	 * repository lookup.
	 */
	public Sample newInstance( Transformation transformation, String id, String originalLocation, String xmlString )
		{
		Sample sample = new Sample();

		sample.setTransformation( transformation );
		sample.setId( id );
		sample.setOriginalLocation( originalLocation );
		sample.setXmlString( xmlString );

		return sample;
		}

	public PersistentObject buildObjectCustom( Object data )
		{
		try
			{
			// The data must be a Map holding the owning Transformation under "Transformation" and
			// the SAMPLE element under "Sample".
			Transformation transformation = (Transformation)( ( ( Map )data ).get( "Transformation" ) );
			Element documentRootNode = (Element)( ( (Map)data ).get( "Sample" ) );

			Nodes.validateName( documentRootNode, "SAMPLE" );

			Sample sample = new Sample();

			sample.setTransformation( transformation );

			// If the Id or OriginalLocation child is missing, selectSingleNode returns null and
			// the call fails; that and any other error are caught below.
			String id =  ( (Text)( XPathAPI.selectSingleNode( documentRootNode, "Id/text()" ) ) ).getNodeValue();
			sample.setId( id );

			String location =  ( (Text)( XPathAPI.selectSingleNode( documentRootNode, "OriginalLocation/text()" ) ) ).getNodeValue();
			sample.setOriginalLocation( location );

			return sample;
			}

		catch ( Throwable e )
			{
			// Every failure, including bad casts and a wrong root name, reaches callers as a
			// FetchRuntimeException.
			throw new FetchRuntimeException( e );
			}
		}

	public Object buildPersistentDataCustom( PersistentObject object )
		{
		Sample sample = (Sample)object;
		Document document = Nodes.newDocument();
		Element rootNode;

		// The layout written here must match what buildObjectCustom reads: root SAMPLE with Id
		// first, then OriginalLocation.
		rootNode = document.createElement( "SAMPLE" );
		document.appendChild( rootNode );

		rootNode.appendChild( Nodes.newElement( document, "Id", sample.getId() ) );
		rootNode.appendChild( Nodes.newElement( document, "OriginalLocation", sample.getOriginalLocation() ) );

		return document;
		}
	}
