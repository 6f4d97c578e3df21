/*
 * Creates, loads, saves, moves and deletes Transformation objects for the persistence framework
 * and the agent repository. buildObjectCustom reads a map holding the repository, the id and a
 * root XML element, and builds samples and operations through their own factories.
 * buildPersistentDataCustom does the reverse, producing a DOM with Version, OutputEncoding,
 * Samples and Operations children. storeObject writes that XML, then replays the per-sample status
 * map to write or delete individual sample files, clears the map and the dirty flag, and refreshes
 * the repository hierarchy. changeId marks all samples as inserted so the next store writes them
 * at the new location, and deleteObject removes the samples, the XML and the folders.
 */
package com.eldatra.xmltransformer.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistenceStatusMap;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.agent.repository.DefaultNodeFactory;
import com.eldatra.wrap.agent.repository.HierarchyFilter;
import com.eldatra.xmltransformer.data.operation.Operation;
import com.eldatra.xmltransformer.data.operation.OperationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransformationFactory
    extends ObjectFactory
{
    /**
     * Written into new instances, and used on save to raise any older version number to this one.
     */
    private static final String VERSION = "41";

    /**
     * Created on the first call to getHierarchyFilter and reused afterwards.
     */
    private static HierarchyFilter s_filter;

    /**
     * Transformation's are collected by repository using Map where the following attributes are used as keys.
     */
    public static final String TRANSFORMATION_REPOSITORY = "TransformationRepository";
    public static final String TRANSFORMATION_ID = "TransformationId";
    public static final String TRANSFORMATION = "Transformation";

    public TransformationFactory()
    {
    }

    public ClassDescriptor buildDescriptor()
    {
        ClassDescriptor descriptor = new ClassDescriptor();
        descriptor.setDescribedClass(Transformation.class);
        descriptor.setKeyPropertyNames(null);
        descriptor.setPersistent(true);
        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);

        return descriptor;
    }

    /**
     * The result has no repository and no id; storeObject treats a null id as an insert.
     */
    public Transformation newInstance()
    {
        Transformation transformation = new Transformation();
        transformation.setVersion(VERSION);
        transformation.setSamples(new ArrayList());
        transformation.setOperations(new ArrayList());
        // default encoding
        transformation.setEncoding("UTF-8");
        return transformation;
    }

    /**
     * Expects the data to be a Map with the repository, id and root element under the three public
     * key constants. The Samples and Operations children are required, while OutputEncoding is
     * optional.
     */
    @Override
    public PersistentObject buildObjectCustom(Object data)
    {
        try
        {
            AgentRepository repository = (AgentRepository)((Map)data).get(TRANSFORMATION_REPOSITORY);
            HierarchicalId transformationId = (HierarchicalId)((Map)data).get(TRANSFORMATION_ID);
            Element docRoot = (Element)((Map)data).get(TRANSFORMATION); 

            Transformation transformation = new Transformation();
            transformation.setAgentRepository(repository);
            transformation.setId(transformationId);

            Element element = (Element)Nodes.getChildNode(docRoot, "Version");
            transformation.setVersion(Nodes.getFirstChildValue(element));

            element = (Element)Nodes.getChildNode(docRoot, "OutputEncoding");
            if (element != null)
                transformation.setEncoding(Nodes.getFirstChildValue(element));
            else
                transformation.setEncoding("UTF-8");

            List samples = new ArrayList();
            SampleFactory sampleFactory = (SampleFactory)ObjectFactory.getFactory(Sample.class);
            element = (Element)Nodes.getChildNode(docRoot, "Samples");
            // Every child node of Samples is handed to the sample factory, not only elements, so
            // the list order follows document order.
            NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node currentNode = nodeList.item(i);
                Map map = new HashMap();
                // Gives each sample a reference back to the transformation that is being built.
                map.put("Transformation", transformation);
                map.put("Sample", currentNode);
                Sample sample = (Sample)sampleFactory.buildObjectCustom(map);
                samples.add(sample);
            } // for

            List operations = new ArrayList();
            OperationFactory operationFactory = (OperationFactory)ObjectFactory.getFactory(Operation.class);    
            element = (Element)Nodes.getChildNode(docRoot, "Operations");
            nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node currentNode = nodeList.item(i);
                Map map = new HashMap();
                map.put("Operation", currentNode);
                Operation operation = (Operation)operationFactory.buildObjectCustom(map);
                operations.add(operation);
            } // for

            // Samples are built before operations, and both lists are set only after every child
            // has been built, so a failure leaves no half-filled transformation.
            transformation.setSamples(samples);
            transformation.setOperations(operations);
            return transformation;
        }
        catch (Throwable e)
        {
            // Any failure, including a missing Samples or Operations element or a failed cast, is
            // wrapped in FetchRuntimeException.
            throw new FetchRuntimeException(e);
        }
    }

    @Override
    public Object buildPersistentDataCustom(PersistentObject object)
    {
        Transformation transformation = (Transformation)object;

        Document doc = Nodes.newDocument();
        Element root = doc.createElement("TRANSFORMATION");
        doc.appendChild(root);
        Element element;

        // If the current version is not at least the expected
        // version, we may assume this persistent Transformation will be
        // saved in the next higher expected version.
        if (Integer.parseInt(transformation.getVersion()) < Integer.parseInt(VERSION))
            transformation.setVersion(VERSION);

        element = Nodes.newElement(doc, "Version", transformation.getVersion());
        root.appendChild(element);

        element = Nodes.newElement(doc, "OutputEncoding", transformation.getEncoding());
        root.appendChild(element);

        SampleFactory sampleFactory = (SampleFactory)ObjectFactory.getFactory(Sample.class);
        element = Nodes.newElement(doc, "Samples");
        root.appendChild(element);

        Iterator i = transformation.getSamples().iterator();
        while (i.hasNext())
        {
            Sample sample = (Sample)i.next();
            Document sampleXmlDoc = (Document)sampleFactory.buildPersistentDataCustom(sample);
            // A deep import is required because DOM nodes from another Document cannot be appended
            // directly.
            Node elementChild = doc.importNode(sampleXmlDoc.getDocumentElement(), true);
            element.appendChild(elementChild);
        } // while

        OperationFactory operationFactory = (OperationFactory)ObjectFactory.getFactory(Operation.class);
        element = Nodes.newElement(doc, "Operations");
        root.appendChild(element);

        Iterator operationIterator = transformation.getOperations().iterator();
        while (operationIterator.hasNext())
        {
            Operation operation = (Operation)operationIterator.next();
            Document operationXmlDoc = (Document)operationFactory.buildPersistentDataCustom(operation);
            Node elementChild = doc.importNode(operationXmlDoc.getDocumentElement(), true);
            element.appendChild(elementChild);
        } // while
        return doc;
    }

    /**
     * A null id on the transformation means it has never been saved, so this is an insert. An
     * insert requires that the id is free and that any parent node has the item type "NONE". An
     * update requires matching repository and id, and any existing node there must be of type
     * "TRANSFORMATION".
     */
    public void storeObject(AgentRepository repository, HierarchicalId id, Transformation transformation)
    {

        com.eldatra.wrap.agent.repository.Node existingNode = repository.getNode(id);

        // insert
        if (transformation.getId() == null)
        {
            if (existingNode != null)
                throw new FetchRuntimeException("Id already exists: '" + id.toDisplayString() + "'.");
            com.eldatra.wrap.agent.repository.Node parentNode = repository.getNode(id.getParentHierarchicalId());
            if ((parentNode != null) && !parentNode.getRepositoryItemType().getId().equals("NONE"))
                throw new FetchRuntimeException("Parent id is not a valid container of transformations: '" + parentNode.getId().toDisplayString() + "'.");
            transformation.setAgentRepository(repository);
            transformation.setId(id);
        } // if
        // update
        else
        {
            if (!transformation.getRepository().equals(repository))
                throw new FetchRuntimeException("Repository is not equal to transformation repository.");
            if (!transformation.getId().equals(id))
                throw new FetchRuntimeException("Id is not equal to transformation id.");
            if ((existingNode != null) && !existingNode.getRepositoryItemType().getId().equals("TRANSFORMATION"))
                throw new FetchRuntimeException("Id already exists and is not a transformation: '" + id.toDisplayString() + "'.");
        } // else

        // The folder is created before the XML and the sample files are written into it.
        repository.createFolder(id);

        // ensure updated Transformation xml file gets saved
        Document xmlDoc = (Document)buildPersistentDataCustom(transformation);
        repository.storeTransformationXml(id, Nodes.toStringWithoutFormatting(xmlDoc));

        // check for modified samples
        PersistenceStatusMap statusMap = transformation.getSamplePersistenceStatusMap();
        // Only changed samples are written, in insertion order. Inserted and updated samples are
        // both stored with the bytes of getXmlString in the platform default charset.
        Iterator i = statusMap.getObjectsSortedByInsertionOrder().iterator();
        while (i.hasNext())
        {
            Sample sample = (Sample)i.next();
            String status = statusMap.getStatus(sample);
            if (status.equals("UNCHANGED"))
                continue;
            if (status.equals("DELETED"))
                repository.deleteTransformationSample(id, sample.getId());
            else if (status.equals("INSERTED"))
                repository.storeTransformationSample(id, sample.getId(), sample.getXmlString().getBytes());
            else if (status.equals("UPDATED"))
                repository.storeTransformationSample(id, sample.getId(), sample.getXmlString().getBytes());
        } // while
        // Cleared only after all sample writes, so the next store writes only later changes.
        statusMap.clear();

        transformation.setDirty(false);

        // refresh to get new object into cache
        boolean shouldSetEnabledStatus = true;
        Set disabledNodeIds = null;
        // Refreshes the repository's hierarchy so its node cache reflects the stored item.
        repository.refreshHierarchy(getHierarchyFilter(), new DefaultNodeFactory(), shouldSetEnabledStatus, disabledNodeIds);
    }

    /**
     * Pending DELETED entries are dropped, so nothing is removed at the old location. getXmlString
     * runs for each sample while the transformation still points at its old repository and id.
     * Nothing is written until storeObject, which then sees a non-null id, treats the call as an
     * update, and requires newRepository and newId as its arguments.
     */
    public void changeId(Transformation transformation, AgentRepository newRepository, HierarchicalId newId)
    {
        // samples will need to be copied
        transformation.getSamplePersistenceStatusMap().clear();
        Iterator i = transformation.getSamples().iterator();
        while (i.hasNext())
        {
            Sample sample = (Sample)i.next();
            sample.getXmlString(); // load the sample's xml content
            transformation.getSamplePersistenceStatusMap().setStatusInserted(sample);
        }
        transformation.setDirty(true);

        transformation.setAgentRepository(newRepository);
        transformation.setId(newId);
    }

    public void deleteObject(Transformation transformation)
    {
        AgentRepository repository = transformation.getAgentRepository();
        HierarchicalId id = transformation.getId();
        if (id == null)
            throw new FetchRuntimeException("Cannot delete Transformation because it is not yet saved.");
        com.eldatra.wrap.agent.repository.Node existingNode = repository.getNode(id);
        if (existingNode == null)
            throw new FetchRuntimeException("Cannot delete Transformation because it does not exist in the Repository: '" +
                                            id.toDisplayString() + "'.");
        if (!existingNode.getRepositoryItemType().getId().equals("TRANSFORMATION"))
            throw new FetchRuntimeException("Cannot delete Transformation because a different exists in the Repository with the same id: '" +
                                            id.toDisplayString() + "'.");

        // Deletes the files of all current samples first; the XML and folders follow afterwards.
        Iterator i = transformation.getSamples().iterator();
        while (i.hasNext())
        {
            Sample sample = (Sample)i.next();
            repository.deleteTransformationSample(id, sample.getId());
        } // while

        // also delete samples that were removed since the last save
        PersistenceStatusMap statusMap = transformation.getSamplePersistenceStatusMap();
        Iterator statusIterator = statusMap.getObjectsSortedByInsertionOrder().iterator();
        while (statusIterator.hasNext())
        {
            Sample sample = (Sample)statusIterator.next();
            String status = statusMap.getStatus(sample);
            if (status.equals("DELETED"))
                repository.deleteTransformationSample(id, sample.getId());
        } // while statusIterator

        // Order matters: files go before the sample folder, and the sample folder before the
        // transformation folder.
        repository.deleteTransformationXml(id);
        repository.deleteTransformationSampleFolder(id);
        repository.deleteTransformationFolder(id);

        // refresh cache
        boolean shouldSetEnabledStatus = true;
        Set disabledNodeIds = null;
        repository.refreshHierarchy(getHierarchyFilter(), new DefaultNodeFactory(), shouldSetEnabledStatus, disabledNodeIds);
    }

    /**
     * Includes both enabled and disabled nodes, and descends into child items only for items typed
     * NONE, SUPERAGENT or WEBAGENT.
     */
    public static HierarchyFilter getHierarchyFilter()
    {
        // filter used for refreshing Repository
        if (s_filter == null)
        {
            HierarchyFilter filter = new HierarchyFilter();
            filter.setIncludeEnabledNodes(true);
            filter.setIncludeDisabledNodes(true);

            Set typeIds = new HashSet();
            typeIds.add("NONE");
            typeIds.add("SUPERAGENT");
            typeIds.add("WEBAGENT");
            filter.setItemTypeIdsThatIncludeChildItems(typeIds);

            s_filter = filter;
        } // if
        return s_filter;
    }
}
