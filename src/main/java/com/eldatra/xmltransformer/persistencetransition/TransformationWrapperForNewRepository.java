/*
 * Presents a transformation kept in the older agent repository as a repository item. newInstance
 * turns the absolute key into the old repository's file path and a lower-cased relative id. It
 * fetches that repository through the object factory and reads the transformation XML. When XML is
 * found, it builds a Transformation from the parsed root element; the wrapper holds the result,
 * which may be null. The wrapper reports a fixed type id, refuses setTransformation and hands out
 * its own metadata set. TEMPcopy separately copies a transformation's stored folder on disk, after
 * checking that the source exists and the destination does not.
 */
package com.eldatra.xmltransformer.persistencetransition;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.util.javax.Files;
import com.eldatra.other.dom.Nodes;
import com.eldatra.repository.data.RepositoryItem;
import com.eldatra.repository.data.RepositoryItemMetadataSet;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformationFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
    Wraps a Transformation stored in the old agent repository as a RepositoryItem.

    Instances of this class are immutable: setTransformation() always throws.
 */
public class TransformationWrapperForNewRepository extends RepositoryItem
{
    /**
     * Set only by the constructor; null when the old repository returned no XML for the id.
     */
    private Transformation m_transformation;
    /**
     * Created empty for every wrapper; nothing in this class adds entries, so getMetadataSet
     * returns whatever callers put into it.
     */
    private TransformationMetadataSet m_metadataSet = new TransformationMetadataSet();

    /**
     * Property name under which getTransformation reads its value from the inherited property
     * store.
     */
    public static final String PROPERTY_TRANSFORMATION = "transformation";

    /**
     * Creates a new instance of this class.
     * @param absoluteKey The absolute Key of the Transformation that we want to wrap.
     */
    public static TransformationWrapperForNewRepository newInstance(Key absoluteKey, FileInfo fileInfo, byte[] fileContents)
    {
        // Get a new Transformation object from the old AgentRepositoryLocal.

        Transformation transformation = null;

        // The owner key names the old repository, and its real file path is the id under which the
        // factory retrieves that repository.
        String oldStyleRepositoryId = FileSystemPersistenceManager.getCurrent().getKeyAsRealFilePath(absoluteKey.getOwnerKey());
        // Only the relative part of the key names the transformation inside that repository; the
        // repository's ids hold lower-cased names, which it matches to the names on disk.
        String oldStyleRepositoryTransformationId = absoluteKey.getRelativeKey().toStringRelativeOnly().toLowerCase();
        // The same hierarchical id is used both to fetch the XML and as the TransformationId part
        // when building the Transformation.
        HierarchicalId oldStyleRepositoryTransformationHierarchicalId = HierarchicalId.newInstance(oldStyleRepositoryTransformationId);

        ObjectFactory factory = ObjectFactory.getFactory(AgentRepositoryLocal.class);
        AgentRepositoryLocal agentRepository = (AgentRepositoryLocal) factory.retrieveObject(oldStyleRepositoryId);
        String transformationXmlString = agentRepository.getTransformationXmlAsString(oldStyleRepositoryTransformationHierarchicalId);

        // A null string means the repository has no XML for this id; the transformation then stays
        // null, but a wrapper is still returned.
        if (transformationXmlString != null)
        {
            // The factory builds from named parts: the owning repository, the id, and the root
            // element of the parsed XML.
            Map map = new HashMap();
            map.put("TransformationRepository", agentRepository);
            map.put("TransformationId", oldStyleRepositoryTransformationHierarchicalId);
            map.put("Transformation", Nodes.parse(transformationXmlString).getDocumentElement());

            TransformationFactory transformationFactory = (TransformationFactory) ObjectFactory.getFactory(Transformation.class);
            transformation = (Transformation) transformationFactory.buildObject(map);
        }

        TransformationWrapperForNewRepository transformationWrapperForNewRepository =
                new TransformationWrapperForNewRepository(transformation);

        return transformationWrapperForNewRepository;
    }

    /**
     * Private, so newInstance is the only way to create a wrapper.
     */
    private TransformationWrapperForNewRepository(Transformation transformation)
    {
        m_transformation = transformation;
    }

    public String getRepositoryItemTypeId()
    {
        return "TRANSFORMATION";
    }

    public Transformation getTransformation()
    {
        return (Transformation) super.getPropertyValue(PROPERTY_TRANSFORMATION);
    }

    /**
     * Always throws, so the boolean result is never returned.
     */
    public boolean setTransformation(Transformation newValue)
    {
        throw new FetchRuntimeException("Cannot set Transformation property. This class is immutable.");
    }

    public RepositoryItemMetadataSet getMetadataSet()
    {
        return m_metadataSet;
    }

    // Copies the stored folder of a Transformation to a new, not yet existing location.
    public static void TEMPcopy(Key currentAbsoluteKey, Key newAbsoluteKey)
    {
        FileSystemPersistenceManager persistenceManager = FileSystemPersistenceManager.getCurrent();
        String currentFilePath = persistenceManager.getKeyAsRealFilePath(currentAbsoluteKey);

        // The source is checked first, so a missing source is reported even when the destination
        // also exists.
        if (! new File(currentFilePath).exists())
        {
            throw new FetchRuntimeException("Cannot copy Transformation because source Transformation does not exist: " + "'" + currentAbsoluteKey.toDisplayString() + "'.");
        }
        
        String newFilePath = persistenceManager.getKeyAsRealFilePath(newAbsoluteKey);

        // Refusing an existing destination keeps the copy from writing into or mixing with an
        // object that is already stored there.
        if (new File(newFilePath).exists())
        {
            throw new FetchRuntimeException("Cannot copy Transformation because destination location already contains an object: " + "'" + newAbsoluteKey.toDisplayString() + "'.");
        }

        try
        {
            Files.copyFolder(currentFilePath, newFilePath, true, false);
        }
        catch (IOException e)
        {
            // The checked IOException is rethrown as the unchecked FetchRuntimeException, with the
            // cause kept, so callers need no throws clause.
            throw new FetchRuntimeException("Cannot copy Transformation because of I/O Exception. ", e);
        }
    }
}
