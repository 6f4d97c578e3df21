/*
 * Holds one sample XML document tied to a Transformation, filled through package-level setters by
 * SampleFactory. The XML text is either given at creation or, when null, fetched from the
 * transformation's agent repository on first call to getXmlString and then cached in the field.
 * getTransformedDocument builds its result from that text once and keeps it in a transient field,
 * so the value is not carried through serialization and is rebuilt on demand.
 */
package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.agent.repository.AgentRepository;

/**
 * This class represents a sample XML document associated with a  <code>Transformation</code>.
 */
public class Sample
	extends PersistentObject
	{
	//
	// package-level access modifiers mean that we have to be in same package
	//

	Sample()
		{
		}

	void setTransformation( Transformation transformation )
		{
		m_transformation = transformation;
		}

	void setId( String id )
		{
		m_id = id;
		}

	void setOriginalLocation( String location )
		{
		m_originalLocation = location;
		}

	void setXmlString( String xmlString )
		{
		m_xmlString = xmlString;
		}

	//
	// Public methods
	//

	public Transformation getTransformation()
		{
		return m_transformation;
		}

	public String getId()
		{
		return m_id;
		}

	public String getOriginalLocation()
		{
		return m_originalLocation;
		}

	public String getXmlString()
		{
		// A sample rebuilt from persistent data has no text, because only Id and OriginalLocation
		// are stored; the bytes are looked up by transformation id plus sample id.
		if ( m_xmlString == null )
			{
			AgentRepository repository = getTransformation().getAgentRepository();
			byte[] bytes = repository.getTransformationSampleContents( getTransformation().getId(), getId() );

			// A null result means the repository has nothing for this sample, so the call fails
			// with a message naming sample, repository and transformation.
			if ( bytes == null )
				{
				String msg = "Sample '" + toDisplayString() + "' is not stored in repository '" + repository.toDisplayString() +
					"' for transformation '" + getTransformation().toDisplayString() +
					"'";

				throw new FetchRuntimeException( msg );
				}

			// Decodes with the platform default charset; the cached string makes later calls skip
			// the repository.
			m_xmlString = new String( bytes );
			}

		return m_xmlString;
		}


	public TransformedDocument getTransformedDocument()
		{
		if ( m_transformedDocument == null )
			{
			Nodes.parse( getXmlString(), true );
			// The first getXmlString call above has already loaded and cached the text, so this
			// second call does not touch the repository again.
			m_transformedDocument = new TransformedDocument( 3, getXmlString() );
			}

		return m_transformedDocument;
		}


	/**
	 * @return The results of <code>toDisplayString()</code>
	 * @see #toDisplayString()
	 */
	public String toString()
		{
		return toDisplayString();
		}

	/**
	 * @return String appropriate for display in a GUI
	 */
	public String toDisplayString()
		{
		return m_id + ": " + getOriginalLocation();
		}



	private Transformation m_transformation;
	private String m_id;
	private String m_originalLocation;
	private String m_xmlString;
	private transient TransformedDocument m_transformedDocument;
	}
