/*
 * Builds a Wrapper from a WRAPPER DOM element and a map of settings, and loads and saves the
 * wrapper's classifier signatures through an AgentRepository. buildObjectCustom reads each child
 * element of the root by name. It passes ECT, PAGE and REQUEST elements, together with the Wrapper
 * under construction, to the factories registered for Ect, SampleDocument and Connector.
 * buildClassifierSignatures and storeClassifierSignatureData both key the signature XML by the
 * wrapper's agent id and folder id, so they need a wrapper whose agent and folder id are already
 * set, as buildObjectCustom does. Any failure is rethrown as FetchRuntimeException.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.BuildObjectException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.classify.ClassifierSignature;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WrapperFactory extends ObjectFactory {

    /**
     * Describes Wrapper as persistent with no key property names; the location and format codes
     * are handed to the descriptor as they are.
     */
    public ClassDescriptor buildDescriptor() {
        ClassDescriptor descriptor = new ClassDescriptor();
        descriptor.setDescribedClass(Wrapper.class);
        descriptor.setKeyPropertyNames(null);
        descriptor.setPersistent(true);
        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);
        return descriptor;
    }

    @Override
    public PersistentObject buildObjectCustom(Object data) {
        try {
            // PART 0: Get wrapper data from various sources
            // =============================================
            Agent agent = (Agent)((Map)data).get("Agent");
            String wrapperId = (String)((Map)data).get("WrapperId");
            String folderId = (String)((Map)data).get("FolderId");
            // Unboxing means these three keys are required: a missing value throws
            // NullPointerException, which surfaces as FetchRuntimeException.
            boolean shouldIncludeExtractedDataInOutputXml = ((Boolean)((Map)data).get("ShouldIncludeExtractedDataInOutputXml")).booleanValue();
            boolean shouldFlattenOutputData = ((Boolean)((Map)data).get("ShouldFlattenOutputData")).booleanValue();
            int flatteningMultipleListBehavior = ((Integer)((Map)data).get("FlatteningMultipleListBehavior")).intValue();
            // HasComments is optional; when absent, setHasComments is not called and the Wrapper
            // keeps its own default.
            Boolean hasCommentsBoolean = (Boolean)((Map)data).get("HasComments");

            Element docRoot = (Element)((Map)data).get("Wrapper");
            // The root must be a WRAPPER element before any of its children are read.
            Nodes.validateName(docRoot, "WRAPPER");

            // PART I: Initialize
            // ==================
            Wrapper wrapper = new Wrapper();
            wrapper.setAgent(agent);
            wrapper.setId(wrapperId);
            wrapper.setFolderId(folderId);
            wrapper.setShouldIncludeExtractedDataInOutputXml(shouldIncludeExtractedDataInOutputXml);
            wrapper.setShouldFlattenOutputData(shouldFlattenOutputData);
            wrapper.setFlatteningMultipleListBehavior(flatteningMultipleListBehavior);
            if (hasCommentsBoolean != null) {
                wrapper.setHasComments(hasCommentsBoolean.booleanValue());
            }

            // PART II: Process contents
            // =========================
            NodeList nodeList = docRoot.getChildNodes();
            // Every direct child node is matched by name, and any unmatched name ends the build at
            // the throw below. A DOM text node is named "#text", so the root must come without
            // whitespace text nodes between elements.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String nodeName = node.getNodeName();

                if (nodeName.equals("Version"))
                    wrapper.setVersion(Nodes.getFirstChildValue(node));
                else if (nodeName.equals("Build"))
                    wrapper.setBuild(Nodes.getFirstChildValue(node));
                else if (nodeName.equals("HEADER")) {
                    // Starts empty so that a HEADER with no TokenizerId child falls back to the
                    // default below.
                    String tokenizerId = "";
                    NodeList headerNodeList = node.getChildNodes();
                    for (int j = 0; j < headerNodeList.getLength(); j++) {
                        Node headerNode = headerNodeList.item(j);
                        String headerNodeName = headerNode.getNodeName();
                        // Other header children are ignored; if several TokenizerId elements
                        // exist, the last one wins.
                        if (headerNodeName.equals("TokenizerId")) {
                            tokenizerId = Nodes.getFirstChildValue(headerNode);
                        }
                    }
                    // Blank counts too: a TokenizerId holding only spaces also yields "Stalker".
                    if (StringUtils.isBlank(tokenizerId)) {
                        tokenizerId = "Stalker";
                    }
                    wrapper.setTokenizerId(tokenizerId);
                }

                else if (nodeName.equals("ECT")) {
                    ObjectFactory ectFactory = ObjectFactory.getFactory(Ect.class);
                    Map map = new HashMap();
                    // The Ect factory receives the wrapper being built, and the Ect is then
                    // renamed to the wrapper id, so the id key must be set before this point.
                    map.put("Wrapper", wrapper);
                    map.put("DocumentRootNode", node);
                    Ect ect = (Ect)ectFactory.buildObjectCustom(map);
                    ect.setName(wrapper.getId());
                    wrapper.setEct(ect);
                }
                else if (nodeName.equals("SAMPLES")) {

                    /*
                    <SAMPLES>
                        <PAGE ...>
                        ...
                        </PAGE>
                        <PAGE ...>
                        ...
                        </PAGE>
                    </SAMPLES>
                    */

                    Map map = new HashMap();
                    // One map is reused for all pages: Wrapper stays fixed while DocumentRootNode
                    // is replaced on each pass.
                    map.put("Wrapper", wrapper);
                    NodeList childNodeList = node.getChildNodes();
                    for (int j = 0; j < childNodeList.getLength(); j++) {
                        Node childNode = childNodeList.item(j);
                        // Every child of SAMPLES must be a PAGE element, which again means no
                        // whitespace text nodes.
                        Nodes.validateName(childNode, "PAGE");
                        ObjectFactory sampleDocumentFactory = ObjectFactory.getFactory(SampleDocument.class);
                        map.put("DocumentRootNode", childNode);
                        SampleDocument sampleDocument = (SampleDocument)sampleDocumentFactory.buildObjectCustom(map);
                        // Links the page back to its wrapper after the factory returns, before it
                        // is added.
                        sampleDocument.setWrapper(wrapper);    // FIXME Should we automate this somehow?
                        wrapper.addSampleDocument(sampleDocument);
                    }
                }
                else if (nodeName.equals("CONNECTORS")) {
                    NodeList childNodeList = node.getChildNodes();
                    for (int j = 0; j < childNodeList.getLength(); j++) {
                        Node childNode = childNodeList.item(j);
                        // Each REQUEST child becomes one Connector, built from a fresh map that
                        // carries the agent and the wrapper as SourceWrapper.
                        Nodes.validateName(childNode, "REQUEST");
                        ObjectFactory connectorFactory = ObjectFactory.getFactory(Connector.class);
                        Map map = new HashMap();
                        map.put("Agent", agent);    // KLUDGE
                        map.put("SourceWrapper", wrapper);
                        map.put("DocumentRootNode", childNode);
                        Connector connector = (Connector)connectorFactory.buildObjectCustom(map);
                        wrapper.addConnector(connector);
                    }
                }
                else if (nodeName.equals("QUERYTABLE")
                        || nodeName.equals("PAGESUPPLIERS")) {

                    // Nothing to do

                }

                else if (nodeName.equals("AppVer"))
                    wrapper.setAppVer(Nodes.getFirstChildValue(node));
                else if (nodeName.equals("FileFormat"))
                    wrapper.setFileFormat(Nodes.getFirstChildValue(node));

                else {
                    throw new FetchRuntimeException("Invalid wrapper.xml node: '" + nodeName + "'");
                }
            }
            return wrapper;
        }

        catch (Throwable e) {
            // Every Throwable, including the invalid-node exception above, leaves this method as a
            // FetchRuntimeException.
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * Reads the stored signature XML for the wrapper's agent id and folder id and adds one
     * ClassifierSignature per SIGNATURE element.
     */
    public void buildClassifierSignatures(AgentRepository repository, Wrapper wrapper) {
        File file = null;

        try {                
            HierarchicalId agentId = wrapper.getAgent().getId();
            String wrapperFolderId = wrapper.getFolderId();
            String classifierSignatureXmlString = repository.getClassifierSignatureXmlAsString(agentId, wrapperFolderId);
            // With no stored XML, no signatures are added and the wrapper is left as it was.
            if (classifierSignatureXmlString == null) {
    
            }
            else {
                Document document = Nodes.parse(classifierSignatureXmlString);
                // Strips indentation text nodes so that every remaining child of SIGNATURES is an
                // element; the SIGNATURE name check below would otherwise reject them.
                Nodes.removeWhitespaceTextNodes(document);
                Element docRoot = document.getDocumentElement();
    
                Nodes.validateName(docRoot, "SIGNATURES");
    
                NodeList nodeList = docRoot.getChildNodes();
    
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node currentNode = nodeList.item(i);
                    Nodes.validateName(currentNode, "SIGNATURE");
    
                    // Each signature's factory gets the owning wrapper and its own SIGNATURE node.
                    HashMap map = new HashMap(2);
                    map.put("Wrapper", wrapper);
                    map.put("DocumentRootNode", currentNode);
    
                    ObjectFactory classifierSignatureFactory = ObjectFactory.getFactory(ClassifierSignature.class);
                        try {
                            ClassifierSignature classifierSignature = (ClassifierSignature)classifierSignatureFactory.buildObjectCustom(map);
                            wrapper.addClassifierSignature(classifierSignature);
                        }
    
                        catch (BuildObjectException e) {
                            throw e;
                        }
                }
            }
        }
        catch (Throwable t) {
            // Parse errors, name-check failures and build failures all leave as
            // FetchRuntimeException.
            throw new FetchRuntimeException(t);
        }
    }

    /**
     * Serializes the wrapper's signatures into one SIGNATURES document and stores it under the
     * agent id and folder id that buildClassifierSignatures reads. With no signatures, an empty
     * SIGNATURES element is still stored.
     */
    public void storeClassifierSignatureData(Wrapper wrapper) {
        Document document = new DocumentImpl();
        Element rootNode = document.createElement("SIGNATURES");
        document.appendChild(rootNode);
        ObjectFactory signatureFactory = ObjectFactory.getFactory(ClassifierSignature.class);
        Iterator i = wrapper.getClassifierSignatures().iterator();
        while (i.hasNext()) {
            ClassifierSignature signature = (ClassifierSignature)i.next();
            // Each signature is rendered by its factory into a Document of its own.
            Document signatureDocument = (Document)signatureFactory.buildPersistentDataCustom(signature);
            // A deep import is needed because DOM does not allow appending a node owned by another
            // Document; the copy keeps the whole subtree.
            Node signatureNode = document.importNode(signatureDocument.getDocumentElement(), true);
            // Signatures are appended in the iteration order of getClassifierSignatures.
            rootNode.appendChild(signatureNode);
        }
        
        String classifierSignatureData = Nodes.toString(document);
        AgentRepository repository = wrapper.getAgent().getAgentRepository();
        // The repository comes from the wrapper's agent, not from a caller, so the agent must be
        // set.
        repository.storeClassifierSignatureData(wrapper.getAgent().getId(), wrapper.getFolderId(), classifierSignatureData);
    }
}
