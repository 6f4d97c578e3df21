/*
 * Builds an Agent from its stored files. retrievePersistentDataCustom turns an agent folder path
 * into a map that holds the AgentRepository of the parent folder, the lower-cased agent id and the
 * root element of agent.xml. buildObjectCustom reads Version, Build, HEADER, INPUTS and METADATA
 * from that map straight away, then applies agent.extra.xml. It parks the WRAPPERS, CONNECTORS and
 * WLINKS elements in the persistent data cache, and buildWrappersAndConnectors later takes them
 * out and processes them in that order. Queries, document names and document contents are each
 * loaded from the repository by their own build methods.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.ObjectKey;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocalFactory;
import com.eldatra.wrap.classify.ClassifierMethodType;
import com.eldatra.wrap.document.request.ContentTypeCharsetBehavior;
import com.eldatra.wrap.document.request.ContentTypeCharsetBehaviorFactory;
import com.eldatra.wrap.document.request.ExtractionNavigationMode;
import com.eldatra.wrap.document.request.ExtractionType;
import com.eldatra.wrap.document.request.NavigationType;
import com.eldatra.wrap.extract.FlattenedData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ObjectFactory for Agent objects. Several parsing steps depend on the Version and Build strings
 * read at the start of buildObjectCustom, so those values must be set on the agent before anything
 * else.
 */
public class AgentFactory extends ObjectFactory {
    /** Field                       value = "AgentRepository"                  */
    public static final String AGENT_REPOSITORY = "AgentRepository";

    /** Field                       value = "AgentId"                          */
    public static final String AGENT_ID         = "AgentId";

    /** Field                       value = "Agent"                            */
    public static final String AGENT            = "Agent";

    /** Field                       value = "WRAPPERS"                         */
    public static final String WRAPPERS_NODE_NAME   = "WRAPPERS";

    /** Field                       value = "CONNECTORS"                       */
    public static final String CONNECTORS_NODE_NAME = "CONNECTORS";

    /** Field                       value = "WLINKS"                           */
    public static final String WLINKS_NODE_NAME     = "WLINKS";

    /** Field                       value = 1                                  */
    public static final int DISABLED_BIT_A = 0x01;

    /** Field                       value = 2                                  */
    public static final int DISABLED_BIT_B = 0x02;

    /** Field                       value = 4                                  */
    public static final int DISABLED_BIT_C = 0x04;

    /** Field                       value = 1                                  */
    public static final int MANUAL_CLASSIFICATION_BIT = 0x01;

    /** Field                       value = 2                                  */
    public static final int MORE_LINK_BIT = 0x02;

    /** Field                       value = "RENDERED_HTML"                    */
    public static final String   BROWSER_MODE_RENDERED_HTML = "RENDERED_HTML";

    /** Field                       value = "BROWSER_NAVIGATION"               */
    public static final String   BROWSER_MODE_NAVIGATION    = "BROWSER_NAVIGATION";

    /**
     * Describes Agent as a persistent class keyed by a single property, the agent folder path,
     * which retrievePersistentDataCustom reads back from the ObjectKey.
     */
    public ClassDescriptor buildDescriptor() {
        ClassDescriptor descriptor = new ClassDescriptor();
        descriptor.setDescribedClass(Agent.class);

        descriptor.setKeyPropertyNames(new String[] { AgentRepositoryLocalFactory.KEY_FOLDER });
        descriptor.setPersistent(true);

        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);

        return descriptor;
    }

    /**
     * Reads the agent of a folder path, as a member of an AgentRepositoryLocal on the parent
     * folder: the data AgentNode gives buildObject for repository.getAgent(id). Null without
     * agent.xml.
     */
    public Object retrievePersistentDataCustom(ObjectKey key) {
        // getCanonicalFile may throw IOException, which is rethrown as FetchRuntimeException.
        try {
            // Canonicalising resolves relative paths and "." or ".." parts, so getParent and
            // getName below give the real repository folder and agent folder; for example
            // "agents/./Foo" gives the parent ".../agents" and the name "Foo".
            File agentFolder = new File(key.getProperty(AgentRepositoryLocalFactory.KEY_FOLDER)).getCanonicalFile();
            // The repository is fetched through the AgentRepositoryLocal factory, keyed by the
            // parent folder path, so all agents in one folder share that factory's lookup.
            AgentRepository repository =
                (AgentRepository)getFactory(AgentRepositoryLocal.class).retrieveObject(agentFolder.getParent());
            // The repository hierarchy names its items in lower case.
            HierarchicalId agentId = HierarchicalId.newInstance(agentFolder.getName().toLowerCase());
            // A null string means the folder has no agent.xml, and the caller then gets null
            // instead of a data map.
            String agentXmlString = repository.getAgentXmlAsString(agentId);
            if (agentXmlString == null) {
                return null;
            }
            // The map keys are the class constants, and buildObjectCustom reads the values back
            // under the same keys.
            Map map = new HashMap();
            map.put(AGENT_REPOSITORY, repository);
            map.put(AGENT_ID, agentId);
            // Only the root element of the parsed agent.xml is kept, and it is the starting point
            // for every lookup in buildObjectCustom.
            map.put(AGENT, Nodes.parse(agentXmlString).getDocumentElement());
            return map;
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * Expects the map produced by retrievePersistentDataCustom. The order of the steps matters:
     * Version and Build are set first because processHeaderNode, processInputsNode and
     * setExtraAgentInfo all parse them.
     */
    public PersistentObject buildObjectCustom(Object data) {
        try {
            AgentRepository repository =
                (AgentRepository)((Map)data).get(AGENT_REPOSITORY);

            HierarchicalId agentId =
                (HierarchicalId)((Map)data).get(AGENT_ID);

            Element docRoot = (Element)((Map)data).get(AGENT);

            Agent agent = new Agent();
            agent.setAgentRepository(repository);
            agent.setId(agentId);

            Element element = null;

            // Version and Build are read without a null check, unlike FileFormat and AppVer,
            // because later steps parse them as a double and a long.
            element = (Element)Nodes.getChildNode(docRoot, "Version");
            agent.setVersion(Nodes.getFirstChildValue(element));

            element = (Element)Nodes.getChildNode(docRoot, "Build");
            agent.setBuild(Nodes.getFirstChildValue(element));

            // FileFormat and AppVer are optional, and the agent keeps its own values when they are
            // absent.
            element = (Element)Nodes.getChildNode(docRoot, "FileFormat");

            if (element != null) {
                agent.setFileFormat(Nodes.getFirstChildValue(element));
            }

            element = (Element)Nodes.getChildNode(docRoot, "AppVer");

            if (element != null) {
                agent.setAppVer(Nodes.getFirstChildValue(element));
            }

            // processHeaderNode calls getChildNodes on this element, so a missing HEADER ends in
            // an exception, which the catch below wraps.
            element = (Element)Nodes.getChildNode(docRoot, "HEADER");
            processHeaderNode(element, agent);

            element = (Element)Nodes.getChildNode(docRoot, "INPUTS");
            processInputsNode(element, agent);

            element = (Element)Nodes.getChildNode(docRoot, "METADATA");
            processMetadataNode(element, agent);

            // Nodes.getChildNode may yield null for an absent section, and each process method
            // treats a null element as an empty section.
            Map map = new HashMap();

            // Cache away the wrappers, connectors and wlinks nodes so that they are processed later, after all
            // input and metadata nodes.
            map.put(WRAPPERS_NODE_NAME,   Nodes.getChildNode(docRoot, WRAPPERS_NODE_NAME));
            map.put(CONNECTORS_NODE_NAME, Nodes.getChildNode(docRoot, CONNECTORS_NODE_NAME));
            map.put(WLINKS_NODE_NAME,     Nodes.getChildNode(docRoot, WLINKS_NODE_NAME));

            // The cache is tied to this agent instance and is consumed once by
            // buildWrappersAndConnectors.
            setPersistentDataCache(agent, map);

            // build optional initialization data

            agent.setExtractionNavigationMode(ExtractionNavigationMode.getDefaultExtractionNavigationMode());

            // Reads agent.extra.xml if present, and always assigns a content type charset
            // behavior.
            setExtraAgentInfo(agent, repository);

            return agent;
        } catch (Throwable e) {
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * Must run after buildObjectCustom for the same agent, because it reads the cached section
     * elements. The cache is cleared before processing, so the parsed XML is not held once it has
     * been consumed.
     */
    protected void buildWrappersAndConnectors(Agent agent) {
        agent.initializeWrappersAndConnectors();

        // get the cached xml nodes for the wrapper, connector and wlink nodes so that it can be processed.
        Map map = (Map)getPersistentDataCache(agent);

        setPersistentDataCache(agent, null);

        Element wrappersElement    = (Element)map.get(WRAPPERS_NODE_NAME);
        Element connectorsElement  = (Element)map.get(CONNECTORS_NODE_NAME);
        Element wlinksElement      = (Element)map.get(WLINKS_NODE_NAME);

        // Wrappers go first, then connectors, then wlinks. processWlinksNode looks up connectors
        // with getConnector and wrappers by name or folder id, so those objects must already be on
        // the agent.
        processWrappersNode(wrappersElement, agent);
        processConnectorsNode(connectorsElement, agent);
        processWlinksNode(wlinksElement, agent);

        // Signatures are built only after every wrapper has been added and its disabled flag has
        // been set.
        buildClassifierSignatures(agent);
    }

    /**
     * Loads the input sets from their own repository file, which is separate from agent.xml. The
     * query list is reset first, so calling this again does not add the entries twice.
     */
    protected void buildQueries(Agent agent) {
        // Input sets (a.k.a. query).
        agent.initializeQueries();

        AgentRepository repository = agent.getAgentRepository();

        String agentInputSetsXmlString = repository.getAgentInputSetsXmlAsString(agent.getId());

        // no query file implies the agent has no query
        if (agentInputSetsXmlString == null) {
            return;
        }

        // Whitespace text nodes are removed so that each remaining child of the root is a query
        // node, with no stray text nodes passed to the Query constructor.
        Document xmlDoc = Nodes.parse(agentInputSetsXmlString);

        Nodes.removeWhitespaceTextNodes(xmlDoc);

        NodeList queryNodeList = xmlDoc.getDocumentElement().getChildNodes();

        for (int i = 0; i < queryNodeList.getLength(); ++i) {
            Node queryNode = queryNodeList.item(i);

            Query query = new Query(queryNode, agent);

            agent.addQuery(query);
        }
    }

    /**
     * Unlike buildQueries, this has no null check, so the document names file is expected to
     * exist.
     */
    protected void buildDocumentNames(Agent agent) {
        // Document names.
        agent.initializeDocumentNames();

        AgentRepository repository = agent.getAgentRepository();

        String documentNamesXmlString = repository.getDocumentNamesAsXmlString(agent.getId());

        Document xmlDoc = Nodes.parse(documentNamesXmlString);

        Node documentNamesNode = xmlDoc.getDocumentElement();

        // The root must be named Documents. Each of its children contributes its first child value
        // as one document name.
        documentNamesNode = Nodes.validateName(documentNamesNode, "Documents");

        NodeList documentNameNodeList = documentNamesNode.getChildNodes();

        for (int i = 0; i < documentNameNodeList.getLength(); ++i) {
            Node documentNameNode = documentNameNodeList.item(i);

            agent.addDocumentName(Nodes.getFirstChildValue(documentNameNode));
        }
    }

    /**
     * Returns null and registers nothing when the repository has no contents for docName.
     * Otherwise the new Document is registered on the agent under docName and then returned.
     */
    public com.eldatra.wrap.document.main.Document buildDocument(Agent agent, String docName) {

        com.eldatra.wrap.document.main.Document document = null;

        AgentRepository repository = agent.getAgentRepository();

        byte [] bytes = repository.getDocumentContents(agent.getId(), docName);

        if (bytes != null) {
            // The two null arguments are passed as they stand. The content type is then set to
            // plain text on the next line.
            document = new com.eldatra.wrap.document.main.Document(bytes, null, null);
            // Default the content type to plain text.
            document.setContentTypeToTextPlain();

            agent.addDocument(docName, document);
        }

        return document;
    }

    /**
     * Header attributes are read first, and they depend on the version. The child elements are
     * read next, and names other than LiveAccess, Comments and OutputEncoding are ignored.
     */
    private void processHeaderNode(Element element, Agent agent) {
        setValuesFromAgentHeaderElement(element, agent);

        String value = null;

        NodeList nodeList = element.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node currentNode = nodeList.item(i);

            String nodeName = currentNode.getNodeName();

            if (nodeName.equals("LiveAccess")) {
                value = Nodes.getFirstChildValue(currentNode);
                // Only the exact text "yes" turns live access on, and any other value turns it
                // off.
                agent.setLiveAccess(value.equals("yes"));
            } else if (nodeName.equals("Comments")) {
                String comments = Nodes.getFirstChildValue(currentNode);

                // Comments are Base64-decoded only for builds above 33. For example, build 34 text
                // is decoded, while build 33 text is used as stored.
                if ((comments != null) && (! agentXmlDoesNotIncludeBase64AndIsUTF16(agent))) {
                    comments = EncodeUtil.decodeBase64(comments);
                }

                agent.setUserComments(comments);
            } else if (nodeName.equals("OutputEncoding")) {
                agent.setEncoding(Nodes.getFirstChildValue(currentNode));
            }
        }
    }

    /**
     * Header attributes exist only from version 2.10 build 7 onward. The version is compared as a
     * decimal number, so "2.10" parses to 2.1: version 2.10 build 6 returns early, while build 7
     * reads every attribute.
     */
    private void setValuesFromAgentHeaderElement(Element element, Agent agent) {
        double version = Double.parseDouble(agent.getVersion());
        long build     = Long.parseLong(agent.getBuild());

        if (version < 2.10d) {
            return;
        }

        if ((version == 2.10d) && (build < 7)) {
            return;
        }

        String booleanString = null;
        int intValue = -1;

        booleanString = element.getAttribute("shouldEachRequestHaveOwnCookieJar");
        // Boolean.valueOf is true only for "true", ignoring case. A missing attribute comes back
        // as an empty string and gives false.
        agent.setShouldRequestsCloneCookieJar(Boolean.valueOf(booleanString));

        // This attribute must be present and numeric. An absent attribute yields "", and
        // Integer.parseInt then throws NumberFormatException.
        intValue = Integer.parseInt(element.getAttribute("maxConcurrentRequestCycles"));
        agent.setMaxConcurrentRequestCycles(intValue);

        booleanString = element.getAttribute("shouldTranslateHtmlSelectValues");
        agent.setShouldTranslateHtmlSelectValues(Boolean.valueOf(booleanString));

        booleanString = element.getAttribute("shouldValidateHtmlSelectValues");
        agent.setShouldValidateHtmlSelectValues(Boolean.valueOf(booleanString));

        booleanString = element.getAttribute("shouldIncludeExtractedDataInXML");
        agent.setShouldIncludeExtractedDataInOutputXml(Boolean.valueOf(booleanString));

        booleanString = element.getAttribute("shouldIncludeFailedRulesInExtractedData");
        agent.setShouldIncludeFailedRulesInExtractedData(Boolean.valueOf(booleanString));

        booleanString = element.getAttribute("shouldIncludeHTTPRequestInExtractedData");
        agent.setShouldIncludeHttpRequestInExtractedData(Boolean.valueOf(booleanString));

        booleanString = element.getAttribute("shouldIncludeHTTPResponseInExtractedData");
        agent.setShouldIncludeHttpResponseInExtractedData(Boolean.valueOf(booleanString));

        booleanString = element.getAttribute("shouldIncludeDocumentUrlInExtractedData");
        agent.setShouldIncludeDocumentUrlInExtractedData(Boolean.valueOf(booleanString));

        booleanString = element.getAttribute("shouldIncludeDocumentInExtractedData");
        agent.setShouldIncludeDocumentContentInExtractedData(Boolean.valueOf(booleanString));

        // binaryXMLFormat maps "link" to 1 and "base64" to 2. Any other value, including an empty
        // one, stops the load.
        String stringValue = element.getAttribute("binaryXMLFormat");

        if (stringValue.equals("link")) {
            agent.setBinaryXmlFormat(1);
        } else if (stringValue.equals("base64")) {
            agent.setBinaryXmlFormat(2);
        } else {
            String message =
                "Agent.xml has invalid value for attribute " +
                "binaryXMLFormat: '" + stringValue + "'.  Valid values are 'link', 'base64'.";

            throw new FetchRuntimeException(message);
        }

        booleanString = element.getAttribute("shouldRequestsSetReferrerUrlHeader");
        agent.setShouldRequestsSetReferrerUrlHeader(Boolean.valueOf(booleanString));
    }

    /**
     * Each child must be an INPUT. Its attr attribute gives the data type, its type attribute
     * gives the parameter type, and its Name and DefValue children give the name and default.
     */
    private void processInputsNode(Element element, Agent agent) {
        // If element is null, then there are no inputs.  This is legal.
        if (element == null) {
            return;
        }

        Node childNode = null;
        String name = null;
        String defaultValue = null;

        NodeList nodeList = element.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node currentNode = nodeList.item(i);
            Nodes.validateName(currentNode, "INPUT");

            int dataType = Integer.parseInt(((Element)currentNode).getAttribute("attr"));
            int parameterType = Integer.parseInt(((Element)currentNode).getAttribute("type"));

            childNode = Nodes.getChildNode(currentNode, "Name");
            name = Nodes.getFirstChildValue(childNode);

            childNode = Nodes.getChildNode(currentNode, "DefValue");

            defaultValue = Nodes.getFirstChildValue(childNode);

            // The default value uses the same build rule as Comments, decoded only above build 33,
            // and a missing DefValue becomes an empty string.
            if ((defaultValue != null) && (! agentXmlDoesNotIncludeBase64AndIsUTF16(agent))) {
                defaultValue = EncodeUtil.decodeBase64(defaultValue);
            }

            if (defaultValue == null) {
                defaultValue = "";
            }

            // Only parameter type 0 is accepted, and every other value aborts the load.
            switch (parameterType) {
                case 0:
                    agent.addAgentInput(name, dataType, defaultValue);
                    break;
                default:
                    throw new FetchRuntimeException("Invalid parameterType value: '" + parameterType + "'");
            }
        }
    }

    /**
     * Each METADATAITEM adds a name, a value and an integer type to the agent.
     */
    private void processMetadataNode(Element element, Agent agent) {
        // If element is null, then there are no meta data entries.  This is legal.
        if (element == null) {
            return;
        }

        Node childNode = null;
        String type = null;
        String name = null;
        String value = null;

        NodeList nodeList = element.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node currentNode = nodeList.item(i);
            Nodes.validateName(currentNode, "METADATAITEM");

            type = ((Element)currentNode).getAttribute("type");

            childNode = Nodes.getChildNode(currentNode, "Name");
            name = Nodes.getFirstChildValue(childNode);

            childNode = Nodes.getChildNode(currentNode, "Value");
            value = Nodes.getFirstChildValue(childNode);

            // Metadata values are Base64-decoded whenever present, with no build check, and an
            // absent Value becomes an empty string.
            if (value != null) {
                value = EncodeUtil.decodeBase64(value);
            } else {
                value = "";
            }

            agent.addAgentMetadata(name, value, Integer.parseInt(type));
        }
    }

    /**
     * For each WRAPPER entry, gathers its attributes into a map, loads that wrapper's own XML from
     * the repository by folder id, and has WrapperFactory build the Wrapper.
     */
    private void processWrappersNode(Element element, Agent agent) {
        // If element is null, then there are no wrappers.  This is legal.
        if (element == null) {
            return;
        }

        HierarchicalId agentId = agent.getId();

        AgentRepository repository = agent.getAgentRepository();

        Node childNode = null;

        NodeList nodeList = element.getChildNodes();

        WrapperFactory wrapperFactory =
            (WrapperFactory)ObjectFactory.getFactory(Wrapper.class);

        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node currentNode = nodeList.item(i);
            Nodes.validateName(currentNode, "WRAPPER");

            int attr = Integer.parseInt(((Element)currentNode).getAttribute("attr"));

            // Any of the low three bits of attr marks the wrapper disabled. For example, attr 5
            // sets bits 1 and 4 and so disables it, while attr 8 sets none of them and leaves it
            // enabled.
            boolean disabled_a = ((attr & DISABLED_BIT_A) == DISABLED_BIT_A);
            boolean disabled_b = ((attr & DISABLED_BIT_B) == DISABLED_BIT_B);
            boolean disabled_c = ((attr & DISABLED_BIT_C) == DISABLED_BIT_C);

            boolean disabled = disabled_a || disabled_b || disabled_c;

            Boolean shouldIncludeExtractedDataInOutputXml =
                Boolean.valueOf(((Element)currentNode).getAttribute("shouldIncludeExtractedDataInXML"));

            Boolean shouldFlattenOutputData =
                Boolean.valueOf(((Element)currentNode).getAttribute("shouldFlattenOutputData"));

            String flatteningMultipleListBehaviorString =
                ((Element)currentNode).getAttribute("flatteningMultipleListBehavior");

            // A missing or empty attribute falls back to "crossproduct" before it is converted to
            // its integer form.
            if (flatteningMultipleListBehaviorString.equals("")) {
                flatteningMultipleListBehaviorString = "crossproduct";
            }

            Integer flatteningMultipleListBehavior =
                new Integer(FlattenedData.getMultipleListBehaviorAsInt(flatteningMultipleListBehaviorString));

            boolean  commentsAttributeExists = false;
            Boolean  hasComments             = null;

            // The comments attribute has three states. When it is absent, no HasComments key is
            // put in the map. "yes" or "no" gives a Boolean, and any other value aborts the load.
            Attr commentsAttribute = (((Element)currentNode).getAttributeNode("comments"));

            if (commentsAttribute != null) {
                commentsAttributeExists = true;

                String hasCommentsString = commentsAttribute.getValue();

                if (hasCommentsString.equals("yes")) {
                    hasComments = true;
                } else if (hasCommentsString.equals("no")) {
                    hasComments = false;
                } else {
                    throw new FetchRuntimeException("Invalid agent.xml comments attribute value: '" + hasCommentsString + "'");
                }
            }

            // folderid locates the wrapper's XML in the repository, while the Name child becomes
            // the WrapperId in the map.
            String folderId = ((Element)currentNode).getAttribute("folderid");

            childNode = Nodes.getChildNode(currentNode, "Name");
            String wrapperName = Nodes.getFirstChildValue(childNode);

            Map map = new HashMap();

            map.put("Agent", agent);
            map.put("WrapperId", wrapperName);
            map.put("FolderId", folderId);
            map.put("ShouldIncludeExtractedDataInOutputXml", shouldIncludeExtractedDataInOutputXml);
            map.put("ShouldFlattenOutputData", shouldFlattenOutputData);
            map.put("FlatteningMultipleListBehavior", (Object)flatteningMultipleListBehavior);

            if (commentsAttributeExists) {
                map.put("HasComments", (Object)hasComments);
            }

            String wrapperXmlString =
                repository.getWrapperXmlAsString(agentId, folderId);

            Document document = Nodes.parse(wrapperXmlString);
            Element wrapperDocRoot = document.getDocumentElement();

            map.put("Wrapper", wrapperDocRoot);

            // The wrapper is built directly from the map, so the factory receives the agent, its
            // flags and the parsed wrapper root element in one object.
            Wrapper wrapper = (Wrapper)wrapperFactory.buildObjectCustom(map);

            // The disabled flag is applied after the wrapper is built, and processWlinksNode later
            // sees it through getWrappersIncludeDisabled.
            wrapper.setDisabled(disabled);

            agent.addWrapper(wrapper);
        }
    }

    /**
     * Each REQUEST child becomes an entry connector. SourceWrapper is mapped to null because these
     * connectors do not start from a wrapper.
     */
    private void processConnectorsNode(Element element, Agent agent) {
        // If element is null, then there are no requests.  This is legal.
        if (element == null) {
            return;
        }

        NodeList nodeList = element.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node currentNode = nodeList.item(i);
            Nodes.validateName(currentNode,"REQUEST");

            ConnectorFactory connectorFactory =
                (ConnectorFactory)ObjectFactory.getFactory(Connector.class);

            Map map = new HashMap();

            map.put("Agent", agent);
            map.put("SourceWrapper", null);
            map.put("DocumentRootNode", currentNode);

            Connector connector = (Connector)connectorFactory.buildObjectCustom(map);

            agent.addEntryConnector(connector);
        }
    }

    /**
     * Each WLINK configures a connector that already exists, found by its Source and Name values.
     * This method creates no connectors, so they must be present before it runs.
     */
    private void processWlinksNode(Element element, Agent agent) {
        // If element is null, then there are no wlinks.  This is legal.
        if (element == null) {
            return;
        }

        /* keeps track of the classification precedence lists */
        List classifierPrecedenceLists = new ArrayList();

        Node childNode = null;
        String sourceId = null;
        String targetId = null;

        NodeList nodeList= element.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node currentNode = nodeList.item(i);
            Nodes.validateName(currentNode, "WLINK");

            // Uses the same rule as wrappers: any of the bits 1, 2 or 4 disables the connector.
            int attr = Integer.parseInt(((Element)currentNode).getAttribute("attr"));

            boolean disabled_a = ((attr & DISABLED_BIT_A) == DISABLED_BIT_A);
            boolean disabled_b = ((attr & DISABLED_BIT_B) == DISABLED_BIT_B);
            boolean disabled_c = ((attr & DISABLED_BIT_C) == DISABLED_BIT_C);

            boolean disabled = disabled_a || disabled_b || disabled_c;

            // Bit 1 of type selects the "wrapper" classifier instead of "ngram", and bit 2 marks a
            // more link. For example, type 3 sets both, and type 0 gives an ngram link that is not
            // a more link.
            int type = Integer.parseInt(((Element)currentNode).getAttribute("type"));

            boolean isManualClassification = ((type & MANUAL_CLASSIFICATION_BIT) == MANUAL_CLASSIFICATION_BIT);
            boolean isMoreLink             = ((type & MORE_LINK_BIT)             == MORE_LINK_BIT);

            boolean shouldUsePrecedence =
                Boolean.valueOf(((Element)currentNode).getAttribute("shouldUsePrecedence")).booleanValue();

            childNode = Nodes.getChildNode(currentNode, "Source");
            sourceId = Nodes.getFirstChildValue(childNode);

            childNode = Nodes.getChildNode(currentNode, "Name");
            targetId = Nodes.getFirstChildValue(childNode);

            Connector connector = agent.getConnector(sourceId, targetId);

            connector.setDisabled(disabled);

            String typeName = "ngram";

            if (isManualClassification) {
                typeName = "wrapper";
            }

            connector.setClassifierMethodType(ClassifierMethodType.getInstance(typeName));

            boolean booleanValue =
                Boolean.valueOf(((Element)currentNode).getAttribute("shouldBuildRequestsOnlyIfAllBindingsHaveData"))
                    .booleanValue();

            connector.setShouldBuildRequestsOnlyIfAllBindingsHaveData(booleanValue);

            List targetWrappers = new ArrayList();

            childNode = Nodes.getChildNode(currentNode, "TARGETS");

            // Without a TARGETS child, every wrapper is a target, disabled ones included.
            // Otherwise each TARGET names one wrapper.
            if (childNode == null) {
                // No targets node means to add all wrappers.
                targetWrappers.addAll(agent.getWrappersIncludeDisabled());
            } else {
                NodeList childNodeList = childNode.getChildNodes();

                for (int j = 0; j < childNodeList.getLength(); j++) {
                    childNode = childNodeList.item(j);
                    Nodes.validateName(childNode, "TARGET");

                    String targetWrapperName = Nodes.getFirstChildValue(Nodes.getChildNode(childNode, "Name"));

                    Wrapper wrapper = agent.getWrapper(targetWrapperName);

                    targetWrappers.add(wrapper);
                }
            }

            connector.setTargetWrappersIncludeDisabled(targetWrappers);

            connector.setMoreLink(isMoreLink);

            // When precedence is on, a PRECEDENCE child is expected. Its Wrapperid entries are
            // folder ids, resolved in document order into one list.
            if (shouldUsePrecedence) {
                List wrapperList = new ArrayList();

                Node precedenceNode = Nodes.getChildNode(currentNode, "PRECEDENCE");

                NodeList childNodeList = precedenceNode.getChildNodes();

                for (int j = 0; j < childNodeList.getLength(); ++j) {
                    childNode = childNodeList.item(j);
                    Nodes.validateName(childNode, "Wrapperid");

                    String wrapperFolderId = Nodes.getFirstChildValue(childNode);

                    Wrapper wrapper = agent.getWrapperWithFolderId(wrapperFolderId);

                    wrapperList.add(wrapper);
                }

                // The lists are gathered across all wlinks in document order and are not attached
                // to the connector here.
                classifierPrecedenceLists.add(wrapperList);
            }
        }

        // The lists are set even when no wlink asked for precedence, and in that case the list is
        // empty.
        agent.setClassifierPrecedenceLists(classifierPrecedenceLists);
    }

    /**
     * Asks WrapperFactory to build classifier signatures, using the repository, for each wrapper
     * that agent.getWrappers returns.
     */
    private void buildClassifierSignatures(Agent agent) {
        AgentRepository repository = agent.getAgentRepository();

        WrapperFactory wrapperFactory =
            (WrapperFactory)ObjectFactory.getFactory(Wrapper.class);

        Iterator i = agent.getWrappers().iterator();

        while (i.hasNext()) {
            Wrapper wrapper = (Wrapper)i.next();
            wrapperFactory.buildClassifierSignatures(repository, wrapper);
        }
    }

    //------------------------------------------------------------------------------------
    // The methods below manage the variables that are read from agent.extra.xml.
    //------------------------------------------------------------------------------------

    private String getExtraAgentInfoVersion() {
        return "2.0.0";
    }

    /**
     * agent.extra.xml is optional. Options, execution limits and post-processing rules are applied
     * only when the file exists, while the charset behavior is always assigned and falls back to a
     * default.
     */
    private void setExtraAgentInfo(Agent agent, AgentRepository repository) {
        double version = Double.parseDouble(agent.getVersion());
        long   build   = Long.parseLong(agent.getBuild());

        HierarchicalId agentId = agent.getId();

        String agentExtraXmlString = repository.getAgentExtraXmlAsString(agentId);

        Document agentExtraXmlDoc = null;
        CachedXPathAPI xpathAPI   = null;

        if (agentExtraXmlString != null) {
            agentExtraXmlDoc = Nodes.parse(agentExtraXmlString, true);

            // One CachedXPathAPI serves all queries against the same document.
            xpathAPI = new CachedXPathAPI();

            setAgentOptions(agent, agentExtraXmlDoc, xpathAPI);
            setExecutionLimits(agent, agentExtraXmlDoc, xpathAPI);
            setPostProcessingEvaluateOptions(agent, agentExtraXmlDoc, xpathAPI);
        }

        setContentTypeCharsetBehavior(agent, agentExtraXmlDoc, xpathAPI);
    }

    /**
     * Zero agent/header nodes change nothing, and more than one aborts the load.
     */
    private void setAgentOptions(Agent agent, Document doc, CachedXPathAPI xpathAPI) {
        String xpathQ = "agent/header";

        try {
            NodeList headerNodeList = xpathAPI.selectNodeList(doc, xpathQ);

            ExtractionNavigationMode extractionNavigationMode = null;

            if (headerNodeList.getLength() > 0) {
                if (headerNodeList.getLength() != 1) {
                    throw new FetchRuntimeException("Please define a single 'header' node per agent.extra.xml file");
                }

                String              shouldLogWebArchiveContent  = "false";
                String              browserIntegrationMode      = null;

                Element headerElement = (Element)headerNodeList.item(0);

                shouldLogWebArchiveContent = headerElement.getAttribute("shouldLogWebArchiveContent");

                // A blank attribute leaves the agent's current setting unchanged.
                if (shouldLogWebArchiveContent.trim().length() > 0) {
                    agent.setShouldLogWebArchiveContent(Boolean.valueOf(shouldLogWebArchiveContent));
                }

                browserIntegrationMode = headerElement.getAttribute("extractionNavigationMode");

                // map vendor modes to internal navigation modes
                if (browserIntegrationMode.equals(BROWSER_MODE_RENDERED_HTML)) {
                    extractionNavigationMode = new ExtractionNavigationMode(ExtractionType.RENDERED_HTML, NavigationType.URL);
                } else if (browserIntegrationMode.equals(BROWSER_MODE_NAVIGATION)) {
                    extractionNavigationMode = new ExtractionNavigationMode(ExtractionType.RENDERED_HTML, NavigationType.HTML);
                }

                if (extractionNavigationMode != null) {
                    agent.setExtractionNavigationMode(extractionNavigationMode);
                }

                // Respect for robots.txt
                String shouldRespectRobotsTxt = headerElement.getAttribute( "shouldRespectRobotsTxt"  );

                // Blank leaves the setting untouched. Otherwise it is stored as 1 when the text
                // parses to true and 2 for anything else, so "yes" gives 2.
                if ( shouldRespectRobotsTxt.trim().length() > 0 ) {
                    boolean respectRobotsTxt = Boolean.valueOf( shouldRespectRobotsTxt );
                    agent.setShouldRespectRobotsTxt( respectRobotsTxt ? 1 : 2 );
                }

            }
        } catch (TransformerException e) {
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * Reads every attribute of agent/executionLimits. The limits object is created only when at
     * least one attribute exists, so the loop never runs with it null.
     */
    private void setExecutionLimits(Agent agent, Document agentExtraXmlDoc, CachedXPathAPI xpathAPI) {

        String xpathQ = "agent/executionLimits/@*";
        ExecutionLimits executionLimits = null;

        try {
            NodeList executionLimitsAttributeList = xpathAPI.selectNodeList(agentExtraXmlDoc, xpathQ);

            if (executionLimitsAttributeList.getLength() > 0) {
                executionLimits = new ExecutionLimits();
            }

            for (int i=0; i < executionLimitsAttributeList.getLength(); i++) {
                Attr attribute = (Attr)executionLimitsAttributeList.item(i);
                String name  = attribute.getName();
                String value = attribute.getValue();

                boolean validParameter = executionLimits.setValue(name, value);

                // setValue returns false for an attribute name it does not recognise, and that
                // aborts the load.
                if (!validParameter) {
                    throw new FetchRuntimeException("Can not create Agent. Invalid executionLimits option in agent.extra.xml: '" +
                                                    name +
                                                    "'."
                                                    );
                }
            }
        } catch (TransformerException e) {
            throw new FetchRuntimeException(e);
        }

        // With no attributes, the agent keeps whatever execution limits it already has.
        if (executionLimits != null) {
            agent.setExecutionLimits(executionLimits);
        }
    }

    /**
     * For each postProcess element whose option is custom, finds the wrapper and item it belongs
     * to and adds a processing rule whose argument list holds the arg text.
     */
    private void setPostProcessingEvaluateOptions(Agent agent, Document doc, CachedXPathAPI xpathAPI) {
        String xpathQ = "agent/wrappers/wrapper/dataSchema/item/postProcess[@option='custom']";

        try {
            NodeList postProcessNodeList = xpathAPI.selectNodeList(doc, xpathQ);

            for (int i=0; i < postProcessNodeList.getLength(); i++) {
                Node postProcessNode = postProcessNodeList.item(i);

                Node    itemNode = postProcessNode.getParentNode();
                String  itemName = ((Element)itemNode).getAttribute("name");

                // The path runs from item up to dataSchema and then to wrapper, which matches the
                // shape the XPath query selects, so the wrapper name is read two levels above the
                // item.
                Node    wrapperNode = itemNode.getParentNode().getParentNode();
                String  wrapperName = ((Element)wrapperNode).getAttribute("name");

                String args = Nodes.getGrandchildTextNodeValue((Element)postProcessNode, "arg");

                // The whole arg text becomes the single entry of the argument list.
                ArrayList argList = new ArrayList();
                argList.add(args);

                Wrapper currentWrapper = agent.getWrapper(wrapperName);

                currentWrapper.getEct().getNode(itemName).getProcessingRule().add(
                    16, true, argList);
            }
        } catch (TransformerException e) {
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * The behavior is built from agent/ContentTypeCharsetBehavior in two steps through its own
     * factory. When there is no document or no such element, the platform default is used.
     */
    private void setContentTypeCharsetBehavior(Agent agent, Document agentExtraXmlDoc, CachedXPathAPI xpathAPI) {
        ContentTypeCharsetBehavior contentTypeCharsetBehavior = null;

        if (agentExtraXmlDoc != null) {
            try {
                Element contentTypeCharsetBehaviorElm =
                    (Element)xpathAPI.selectSingleNode(agentExtraXmlDoc, "agent/ContentTypeCharsetBehavior");

                if (contentTypeCharsetBehaviorElm != null) {
                    ContentTypeCharsetBehaviorFactory contentTypeCharsetBehaviorFactory =
                        (ContentTypeCharsetBehaviorFactory)ObjectFactory.getFactory(ContentTypeCharsetBehavior.class);

                    // The factory first turns the element into persistent data and then builds the
                    // object from it, the same two-phase pattern as this class.
                    Object data = contentTypeCharsetBehaviorFactory.buildPersistentDataFromNode(contentTypeCharsetBehaviorElm);

                    contentTypeCharsetBehavior = (ContentTypeCharsetBehavior)contentTypeCharsetBehaviorFactory.buildObjectCustom(data);
                }
            } catch (TransformerException e) {
                throw new FetchRuntimeException(e);
            }
        }

        if (contentTypeCharsetBehavior == null) {
            contentTypeCharsetBehavior = ContentTypeCharsetBehavior.getAgentPlatformDefaultBehavior();
        }

        agent.setContentTypeCharsetBehavior(contentTypeCharsetBehavior);
    }

    /**
     * Each overload ends in the long version, which returns true for builds up to 33 and false
     * above.
     */
    public static boolean agentXmlDoesNotIncludeBase64AndIsUTF16(Agent agent) {
        long buildNumber = Long.parseLong(agent.getBuild());

        return agentXmlDoesNotIncludeBase64AndIsUTF16(buildNumber);
    }

    /**
     * A non-numeric build string throws NumberFormatException.
     */
    public static boolean agentXmlDoesNotIncludeBase64AndIsUTF16(String buildNumber) {
        long build  = Long.parseLong(buildNumber);

        return agentXmlDoesNotIncludeBase64AndIsUTF16(build);
    }

    /**
     * Builds up to 33 return true, and higher builds return false. For example, 33 gives true and
     * 34 gives false.
     */
    public static boolean agentXmlDoesNotIncludeBase64AndIsUTF16(long buildNumber) {
        boolean ret = true;

        // Agent xml from builds up to 33 is UTF-16 and does not Base64-encode text data.

        if (buildNumber > 33) {
            ret = false;
        }

        return ret;
    }

    /**
     * Parses the XML, then looks for the build number in the named attribute.
     */
    public static boolean agentXmlDoesNotIncludeBase64AndIsUTF16(String xmlString, String attributeName) {
        Document doc = Nodes.parse(xmlString, true);

        return agentXmlDoesNotIncludeBase64AndIsUTF16(doc, attributeName);
    }

    /**
     * When no node carries the attribute, the result is true and the document is treated as the
     * older format. Otherwise the attribute value is parsed as an int and checked against the
     * build limit.
     */
    public static boolean agentXmlDoesNotIncludeBase64AndIsUTF16(Document doc, String attributeName) {
        boolean ret = true;

        Node node = Nodes.getChildNodeHavingAttribute(doc, attributeName);

        if (node == null) {
            ret = true;
        } else {
            int buildNumber = Integer.parseInt(((Element)node).getAttribute(attributeName));

            ret = agentXmlDoesNotIncludeBase64AndIsUTF16(buildNumber);
        }

        return ret;
    }
}
