/*
 * Holds one agent's settings and the parts built from it: wrappers, entry connectors, queries,
 * document names and cached documents. The wrapper and entry-connector maps, the query map and the
 * document-name list start null. On first access each is built by the AgentFactory that
 * ObjectFactory returns for Agent, and the protected initialize and add methods create and fill
 * these structures. Public lookups such as getWrapper, getConnector and getQuery go through these
 * lazy getters, so callers need no setup step. The plain wrapper and connector getters drop
 * disabled items, while the IncludeDisabled variants return everything.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.error.ObjectNotFoundException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.other.kabutz.SoftHashMap;
import com.eldatra.wrap.agent.repository.AbstractRepositoryItem;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.ContentTypeCharsetBehavior;
import com.eldatra.wrap.document.request.ExtractionNavigationMode;
import com.eldatra.wrap.document.request.RequestBindingSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An Agent contains a collection of Wrappers, whose relationship and execution order is defined by the Entry Connectors and Connector in and out
 * Ports. Each Agent has a set of AgentMetadata and a map of AgentInputs.
 */

public class Agent extends AbstractRepositoryItem
{

    /**
     * Value to indicate no limit for number of request cycles, records to extract, etc.
     */
    public static final int NO_LIMIT = 0;

    /**
     * Whether the URL reader should respect robots.txt.
     */
    public static final int UNKNOWN_RESPECT_ROBOTSTXT = 0;
    /**
     * These three values are the only ones setShouldRespectRobotsTxt accepts; any other int there
     * throws FetchRuntimeException and leaves the field unchanged.
     */
    public static final int SHOULD_RESPECT_ROBOTSTXT = 1;
    public static final int SHOULDNOT_RESPECT_ROBOTSTXT = 2;


    //================================================================>
    // A G E N T   N A M I N G   V A R I A B L E S
    // Prefixes used as parts of compound names.
    //
    public static final String CURRENT_AGENT = "$Agent";
    public static final String CURRENT_WRAPPER = "$Wrapper";
    public static final String AGENT_INPUT = "$Input";
    /**
     * Passed as the prefix of every binding that getAgentMetadataAsRequestBindingSet builds from
     * the metadata set.
     */
    public static final String AGENT_METADATA = "$Metadata";
    /**
     * getConnector and getConnectors treat this as a wrapper id meaning the agent's own entry
     * connectors, so it is never looked up as a real wrapper.
     */
    public static final String AGENT_ENTRY = "$Entry";
    //<------------------------------------------------------------------


    //================================================================>
    // D O C U M E N T
    //
    public static final int BUILD_DOCUMENT_REQUEST_FROM_CONNECTOR = 1;
    /**
     * Only this value makes shouldBuildDocumentRequestFromWebPage return true; the constructor
     * defaults to building from the connector.
     */
    public static final int BUILD_DOCUMENT_REQUEST_FROM_WEB_PAGE = 2;
    //<------------------------------------------------------------------


    //================================================================>
    // V A R I A B L E S
    //
    private String m_version;
    private String m_build;
    private String m_fileFormat;
    private String m_appVer;
    private String m_userComments;
    private String m_encoding;
    
    private boolean m_liveAccess;
    /**
     * The navigation mode and the charset behavior get no value in the constructor, so they read
     * as null until their setters run.
     */
    private ExtractionNavigationMode m_extractionNavigationMode;
    private ContentTypeCharsetBehavior m_contentTypeCharsetBehavior;
    /**
     * Keyed by parameter name and ordered by that name, so the input list and name list come back
     * sorted; adding a name that is already present replaces the earlier entry.
     */
    private TreeMap m_agentParameterMap;
    private AgentMetadataSet m_agentMetadataSet;
    /**
     * Cache for getAgentMetadataAsRequestBindingSet; transient, so it is not serialized with the
     * agent and is rebuilt on the next call after deserialization.
     */
    private transient RequestBindingSet m_agentMetadataAsRequestBindingSet;
    
    // Built lazily by AgentFactory.buildWrappersAndConnectors(this)
    private Map m_wrapperMapIncludeDisabled = null;
    /**
     * Wrappers are keyed by their id and entry connectors by their name; both maps stay null until
     * the first lookup asks the factory to build them.
     */
    private Map m_entryConnectorMapIncludeDisabled = null;

    private CheckStatus m_checkStatus;

    // Built lazily by AgentFactory.buildQueries(this)
    private TreeMap m_queries;

    // Built lazily by AgentFactory.buildDocumentNames(this)
    private List m_documentNames;

    // Use a soft map for caching of lazily-loaded Document objects
    private SoftHashMap m_documentMap;

    private boolean m_shouldGenerateCyclicalPlan;
    private boolean m_shouldGroupGeneratedOutput;
    private boolean m_shouldIncludeExtractedDataInOutputXml;
    private boolean m_shouldIncludeDocumentUrlInExtractedData;
    private boolean m_shouldIncludeDocumentContentInExtractedData;
    private boolean m_shouldIncludeFailedRulesInExtractedData;
    private boolean m_shouldIncludeHttpRequestInExtractedData;
    private boolean m_shouldIncludeHttpResponseInExtractedData;
    private boolean m_shouldTranslateHtmlSelectValues;
    private boolean m_shouldValidateHtmlSelectValues;
    private boolean m_shouldRequestsCloneCookieJar;
    private boolean m_shouldLogWebArchiveContent;
    private int m_shouldRespectRobotsTxt;
    /**
     * NO_LIMIT (0) is the default here, meaning no cap on concurrent request cycles; the setter
     * stores any int without checking it.
     */
    private int m_maxConcurrentRequestCycles;
    /**
     * Starts null; getClassifierPrecedence iterates this field directly, so a list of lists must
     * be set before that method is called.
     */
    private List m_classifierPrecedenceLists;
    private int m_binaryXmlFormat;
    private boolean m_requestsShouldSetReferrerUrlHeader;

    private int m_documentRequestBuildMechanism;
    private ExecutionLimits m_executionLimits;
    //<------------------------------------------------------------------


    //================================================================>
    // C O N S T R U C T O R S
    //
    public Agent()
    {
        // The parameter map and metadata set are created here because the add and get methods for
        // inputs and metadata use them without a null check.
        m_agentParameterMap = new TreeMap();
        m_agentMetadataSet = new AgentMetadataSet();
        // Defaults: the cyclical plan, extracted data in the output XML and HTML select-value
        // translation are on; every other boolean option is off.
        m_shouldGenerateCyclicalPlan = true;
        m_shouldGroupGeneratedOutput = false;
        m_shouldIncludeExtractedDataInOutputXml = true;
        m_shouldIncludeDocumentUrlInExtractedData = false;
        m_shouldIncludeDocumentContentInExtractedData = false;
        m_shouldIncludeFailedRulesInExtractedData = false;
        m_shouldIncludeHttpRequestInExtractedData = false;
        m_shouldIncludeHttpResponseInExtractedData = false;
        m_shouldTranslateHtmlSelectValues = true;
        m_shouldValidateHtmlSelectValues = false;
        m_shouldRequestsCloneCookieJar = false;
        m_shouldLogWebArchiveContent = false;
        m_shouldRespectRobotsTxt = UNKNOWN_RESPECT_ROBOTSTXT;
        m_maxConcurrentRequestCycles = NO_LIMIT;
        m_classifierPrecedenceLists = null;
        m_binaryXmlFormat = 1;
        // m_liveAccess is not assigned, so it keeps Java's default of false and isBatch returns
        // true until setLiveAccess(true) is called.
        m_requestsShouldSetReferrerUrlHeader = false;

        m_documentRequestBuildMechanism = BUILD_DOCUMENT_REQUEST_FROM_CONNECTOR;
        m_executionLimits = null;
        m_queries = null;
        m_documentNames = null;
        // Unlike the wrapper, connector, query and name structures, the document cache is created
        // eagerly, because addDocument and getDocument use it directly; a missing entry only sends
        // getDocument to the factory.
        m_documentMap = new SoftHashMap();
    }
    //<------------------------------------------------------------------


    protected void setAgentRepository (AgentRepository a_agentRepository)
        { super.setRepository (a_agentRepository); }

    /**
     * Casts whatever the superclass stores; it is an AgentRepository when the repository was set
     * through setAgentRepository.
     */
    public AgentRepository getAgentRepository ()
        { return (AgentRepository)super.getRepository(); }

    @Override
    protected void setId (HierarchicalId a_agentId)
        { super.setId (a_agentId); }

    protected void setExtractionNavigationMode (ExtractionNavigationMode a_extractionNavigationMode)
        { m_extractionNavigationMode = a_extractionNavigationMode; }

    public ExtractionNavigationMode getExtractionNavigationMode ()
        { return m_extractionNavigationMode; }


    public ContentTypeCharsetBehavior getContentTypeCharsetBehavior()
    {
        return(m_contentTypeCharsetBehavior);
    }


    public void setContentTypeCharsetBehavior(ContentTypeCharsetBehavior a_contentTypeCharsetBehavior)
    {
        m_contentTypeCharsetBehavior = a_contentTypeCharsetBehavior;
    }


    /**
     * Must run before addWrapper or addEntryConnector, which put into these maps without a null
     * check. Once the maps are non-null, the lazy getters stop calling the factory.
     */
    protected void initializeWrappersAndConnectors ()
    {
        m_wrapperMapIncludeDisabled = new HashMap();
        m_entryConnectorMapIncludeDisabled = new HashMap();
    }
    
    
    /**
     * A TreeMap keeps queries sorted by name, which is the order getQuery(int) counts through.
     */
    protected void initializeQueries()
    {
        m_queries = new TreeMap();
    }
    
    
    /**
     * Must run before addDocumentName; once the list exists, getDocumentNames no longer calls the
     * factory.
     */
    protected void initializeDocumentNames ()
        { m_documentNames = new ArrayList(); }
    
    
    /**
     * Keyed by the wrapper's id; a second wrapper with the same id replaces the first.
     */
    protected void addWrapper (Wrapper a_wrapper)
        { m_wrapperMapIncludeDisabled.put (a_wrapper.getId(), a_wrapper); }

    
    /**
     * Keyed by the connector's name, which is what getEntryConnector matches its argument against;
     * a duplicate name replaces the earlier connector.
     */
    protected void addEntryConnector(Connector a_connector)
        { m_entryConnectorMapIncludeDisabled.put(a_connector.getName(), a_connector); }

    
    protected void addDocumentName (String a_documentName)
        { m_documentNames.add (a_documentName); }


    /**
     * Add a parsed Query to the program.
     * 
     * @param a_query The parsed Query.
     */
    protected void addQuery(Query a_query)
    {
        // A query whose name is already present replaces the earlier one, so getNumberOfQueries
        // counts distinct names.
        m_queries.put(a_query.getName(), a_query);
    }
    
    
    public String getVersion()
        { return m_version; }

    protected void setVersion (String a_version)
        { m_version = a_version; }

    public String getBuild()
        { return m_build; }

    public void setBuild(String a_build)
        { m_build = a_build; }

    public String getFileFormat()
        { return m_fileFormat; }

    protected void setFileFormat (String a_fileFormat)
        { m_fileFormat = a_fileFormat; }
    
    public String getAppVer()
        { return m_appVer; }

    protected void setAppVer(String a_appVer)
        { m_appVer = a_appVer; }

    /**
     * The null check and the factory call run under the agent's lock, so two threads making the
     * first lookup at once do not both build. This getter and the entry-connector one lock the
     * same object and call the same factory method.
     */
    private synchronized Map getWrapperMapIncludeDisabled ()
    {
        if (m_wrapperMapIncludeDisabled == null)
        {
            AgentFactory agentFactory = (AgentFactory) ObjectFactory.getFactory (Agent.class);
            agentFactory.buildWrappersAndConnectors (this);
        }    
        return (m_wrapperMapIncludeDisabled); 
    }
    

    public Wrapper getWrapper (String a_wrapperId)
    {
        // Disabled wrappers are found too; an unknown id throws ObjectNotFoundException instead of
        // returning null.
        Wrapper wrapper = (Wrapper) getWrapperMapIncludeDisabled().get (a_wrapperId);
        if (wrapper == null)
            throw (new ObjectNotFoundException (Wrapper.class, a_wrapperId, this, this.toDisplayString()));
        return (wrapper);
    }
    
    
    /**
     * Get the Wrapper with the given folder Id.
     * 
     * @param folderId - folder parent of the Wrapper
     * @return Wrapper wrapper
     */
    public Wrapper getWrapperWithFolderId (String folderId)
    {
        // Linear scan over every wrapper, disabled ones included; the map is a HashMap, so if two
        // wrappers share a folder id, which one is returned depends on hash order. No match throws
        // ObjectNotFoundException.
        Iterator i = getWrapperMapIncludeDisabled().values().iterator();
        while (i.hasNext())
        {
            Wrapper wrapper = (Wrapper) i.next();
            if (wrapper.getFolderId().equals(folderId))
                return (wrapper);
        }

        throw (new ObjectNotFoundException (Wrapper.class, folderId, this, this.toDisplayString()));
    }    
    
    
    /**
     * Does this Agent include a Wrapper with the specified Wrapper Id? May include disabled Wrappers, if any are present. 
     * 
     * @param a_wrapperId
     * @return boolean
     */
    public boolean containsWrapper (String a_wrapperId)
        { return getWrapperMapIncludeDisabled().containsKey (a_wrapperId); }


    /**
     * Stores an AgentInput under its name, replacing any parameter already held under that name.
     */
    public void addAgentInput(String a_name, int a_type, String a_defaultValue)
        { m_agentParameterMap.put(a_name, new AgentInput(a_name, a_type, a_defaultValue)); }


    public AgentParameter getAgentParameter (String a_name)
    {
        // Returns null for an unknown name rather than throwing.
        return ((AgentParameter) m_agentParameterMap.get (a_name));
    }
    
    
    public AgentInput getAgentInput (String a_name)
    {
        // Casts to AgentInput; the map is filled through addAgentInput, and an unknown name yields
        // null.
        return ((AgentInput) m_agentParameterMap.get (a_name));
    }


    /**
     * A new list each call, so callers can change it without touching the agent; values are in
     * name order.
     */
    public List getAgentInputList ()
        { return (new ArrayList (m_agentParameterMap.values())); }
    
    
    public List getAgentInputNames ()
        { return(new ArrayList(m_agentParameterMap.keySet())); }


    public void addAgentMetadata(String a_name, String a_value, int a_type)
    {
    	m_agentMetadataSet.put(new AgentMetadata(a_name, a_value, a_type));
    }


    public AgentMetadata getAgentMetadata(String a_name)
    {
    	return(m_agentMetadataSet.get(a_name));
    }
    
    
    public AgentMetadataSet getAgentMetadataSet()
    {
        return(m_agentMetadataSet);
    }
    
    
    /**
     * Builds once and then returns the cached set, so a_baseIdString matters only on the first
     * call and metadata added later is not reflected. Example: base "m" with two metadata items
     * gives binding ids "m1" and "m2", each with prefix "$Metadata", in the set's iteration order.
     */
    public RequestBindingSet getAgentMetadataAsRequestBindingSet (String a_baseIdString)
    {
        if (m_agentMetadataAsRequestBindingSet == null)
        {
            RequestBindingSet newBindingSet = new RequestBindingSet();

            // Numbering starts at 1 and rises by one per metadata item, giving each binding a
            // distinct id under the base string.
            int itemId = 1;
            for(Iterator iter = getAgentMetadataSet().iterator(); iter.hasNext(); )
            {
                String prefix = AGENT_METADATA;
                AgentMetadata metadata = (AgentMetadata)iter.next();
                newBindingSet.addBinding(metadata.getName(), metadata.getValue(), a_baseIdString + itemId, prefix);
                itemId++;
            }
            m_agentMetadataAsRequestBindingSet = newBindingSet;
        }
        return(m_agentMetadataAsRequestBindingSet);
    }    

    
    /**
     * Same lock and build as getWrapperMapIncludeDisabled; whichever of the two runs first
     * triggers the factory.
     */
    private synchronized Map getEntryConnectorMapIncludeDisabled ()
    {
        if (m_entryConnectorMapIncludeDisabled == null)
        {
            AgentFactory agentFactory = (AgentFactory) ObjectFactory.getFactory (Agent.class);
            agentFactory.buildWrappersAndConnectors (this);
        }
        return (m_entryConnectorMapIncludeDisabled);
    }


    public Connector getEntryConnector(String a_connectorId)
    {
        // Lookup is by connector name and includes disabled connectors; an unknown name throws
        // FetchRuntimeException naming the agent and the connector.
        Connector connector = (Connector)getEntryConnectorMapIncludeDisabled().get(a_connectorId);
        if (connector == null)
            throw new FetchRuntimeException("Agent '" + this.toDisplayString() + "' does not contain connector '" + a_connectorId + "'");
        return(connector);
    }
    
    

    public boolean shouldGenerateCyclicalPlan()
        { return m_shouldGenerateCyclicalPlan; }


    public void setShouldGenerateCyclicalPlan(boolean a_shouldGenerateCyclicalPlan)
        { m_shouldGenerateCyclicalPlan = a_shouldGenerateCyclicalPlan; }


    public boolean shouldGroupGeneratedOutput()
        { return m_shouldGroupGeneratedOutput; }


    public void setShouldGroupGeneratedOutput(boolean a_shouldGroupGeneratedOutput)
        { m_shouldGroupGeneratedOutput = a_shouldGroupGeneratedOutput; }


    public boolean shouldIncludeExtractedDataInOutputXml()
        { return m_shouldIncludeExtractedDataInOutputXml; }


    public void setShouldIncludeExtractedDataInOutputXml(boolean a_shouldIncludeExtractedDataInOutputXml)
        { m_shouldIncludeExtractedDataInOutputXml = a_shouldIncludeExtractedDataInOutputXml; }


    public boolean shouldIncludeDocumentUrlInExtractedData()
        { return m_shouldIncludeDocumentUrlInExtractedData; }


    public void setShouldIncludeDocumentUrlInExtractedData(boolean a_shouldIncludeDocumentUrlInExtractedData)
        { m_shouldIncludeDocumentUrlInExtractedData = a_shouldIncludeDocumentUrlInExtractedData; }


    public boolean shouldIncludeDocumentContentInExtractedData()
        { return m_shouldIncludeDocumentContentInExtractedData; }


    public void setShouldIncludeDocumentContentInExtractedData(boolean a_shouldIncludeDocumentContentInExtractedData)
        { m_shouldIncludeDocumentContentInExtractedData = a_shouldIncludeDocumentContentInExtractedData; }


    public boolean shouldIncludeFailedRulesInExtractedData()
        { return m_shouldIncludeFailedRulesInExtractedData; }


    public void setShouldIncludeFailedRulesInExtractedData(boolean a_shouldIncludeFailedRulesInExtractedData)
        { m_shouldIncludeFailedRulesInExtractedData = a_shouldIncludeFailedRulesInExtractedData; }


    public boolean shouldIncludeHttpRequestInExtractedData()
        { return m_shouldIncludeHttpRequestInExtractedData; }


    public void setShouldIncludeHttpRequestInExtractedData(boolean a_shouldIncludeHttpRequestInExtractedData)
        { m_shouldIncludeHttpRequestInExtractedData = a_shouldIncludeHttpRequestInExtractedData; }


    public boolean shouldIncludeHttpResponseInExtractedData()
        { return m_shouldIncludeHttpResponseInExtractedData; }


    public void setShouldIncludeHttpResponseInExtractedData(boolean a_shouldIncludeHttpResponseInExtractedData)
        { m_shouldIncludeHttpResponseInExtractedData = a_shouldIncludeHttpResponseInExtractedData; }


    public boolean shouldTranslateHtmlSelectValues()
        { return m_shouldTranslateHtmlSelectValues; }


    public void setShouldTranslateHtmlSelectValues(boolean a_shouldTranslateHtmlSelectValues)
        { m_shouldTranslateHtmlSelectValues = a_shouldTranslateHtmlSelectValues; }


    public boolean shouldValidateHtmlSelectValues()
        { return m_shouldValidateHtmlSelectValues; }


    public void setShouldValidateHtmlSelectValues(boolean a_shouldValidateHtmlSelectValues)
        { m_shouldValidateHtmlSelectValues = a_shouldValidateHtmlSelectValues; }


    public boolean shouldRequestsCloneCookieJar()
        { return m_shouldRequestsCloneCookieJar; }


    public void setShouldRequestsCloneCookieJar(boolean a_shouldRequestsCloneCookieJar)
        { m_shouldRequestsCloneCookieJar = a_shouldRequestsCloneCookieJar; }


    public void setShouldLogWebArchiveContent(boolean a_shouldLogWebArchiveContent)
        { m_shouldLogWebArchiveContent = a_shouldLogWebArchiveContent; }


    public boolean shouldLogWebArchiveContent()
        { return m_shouldLogWebArchiveContent; }


    public int shouldRespectRobotsTxt()
        { return m_shouldRespectRobotsTxt; }


    public void setShouldRespectRobotsTxt(int a_respectRobotsTxt)
    {
        // Accepts only the three robots.txt constants; the fall-through makes all three share the
        // single assignment.
        switch (a_respectRobotsTxt) {
            case  UNKNOWN_RESPECT_ROBOTSTXT :  // Flow down
            case  SHOULD_RESPECT_ROBOTSTXT :   // Flow down
            case  SHOULDNOT_RESPECT_ROBOTSTXT :  // Flow down
                m_shouldRespectRobotsTxt = a_respectRobotsTxt;
                break;
            default: throw new FetchRuntimeException("Invalid respectRobotsTxt value: " +
                                                     a_respectRobotsTxt);
        }
    }


    public int getMaxConcurrentRequestCycles()
        { return m_maxConcurrentRequestCycles; }


    public void setMaxConcurrentRequestCycles(int a_maxConcurrentRequestCycles)
        { m_maxConcurrentRequestCycles = a_maxConcurrentRequestCycles; }


    public List getClassifierPrecedenceLists()
        { return m_classifierPrecedenceLists; }


    public void setClassifierPrecedenceLists(List a_classifierPrecedenceLists)
        { m_classifierPrecedenceLists = a_classifierPrecedenceLists; }


    public int getBinaryXmlFormat()
        { return m_binaryXmlFormat; }


    public void setBinaryXmlFormat(int a_binaryXmlFormat)
        { m_binaryXmlFormat = a_binaryXmlFormat; }


    public boolean shouldRequestsSetReferrerUrlHeader()
        { return m_requestsShouldSetReferrerUrlHeader; }


    public void setShouldRequestsSetReferrerUrlHeader(boolean a_requestsShouldSetReferrerUrlHeader)
        { m_requestsShouldSetReferrerUrlHeader = a_requestsShouldSetReferrerUrlHeader; }


    public int getDocumentRequestBuildMechanism()
        { return m_documentRequestBuildMechanism; }


    /**
     * Stored without checking, so any value other than the two constants makes
     * shouldBuildDocumentRequestFromWebPage false.
     */
    public void setDocumentRequestBuildMechanism (int a_buildMechanism)
        { m_documentRequestBuildMechanism = a_buildMechanism; }


    public boolean shouldBuildDocumentRequestFromWebPage()
        { return getDocumentRequestBuildMechanism() == BUILD_DOCUMENT_REQUEST_FROM_WEB_PAGE; }
    
    
    public ExecutionLimits getExecutionLimits()
        { return m_executionLimits; }


    public void setExecutionLimits(ExecutionLimits a_executionLimits)
        { m_executionLimits = a_executionLimits; }
    
    
    //-------------------------------------------------------------------->        
    /**
     * Returns wrappers to execute.
     *
     * @return Collection of Wrappers to execute
     */
    public Collection getWrappers()
    {
        // Each call builds a new list holding only enabled wrappers; its order follows the HashMap
        // and has no defined sequence.
        return (getWrappersEnabledOnly());
    }
    
    private Collection getWrappersEnabledOnly()
    {
        Collection wrappers = new ArrayList();
        for(Iterator i = getWrappersIncludeDisabled().iterator(); i.hasNext();)
        {
            Wrapper wrapper = (Wrapper)i.next();
            if (wrapper.isEnabled())
                wrappers.add(wrapper);
        }
        return wrappers;
    }
    
    /**
     * Returns the map's live values view, not a copy, so removing through this collection removes
     * the wrapper from the agent.
     */
    public Collection getWrappersIncludeDisabled()
        { return(getWrapperMapIncludeDisabled().values()); }
    //<--------------------------------------------------------------------

    
    public Collection getEntryConnectors()
    {
        return getEntryConnectorsEnabledOnly();
    }
    
    
    private Collection getEntryConnectorsEnabledOnly()
    {
        // A fresh list of enabled entry connectors only; disabled ones stay reachable through
        // getEntryConnector and the IncludeDisabled getter.
        Collection connectors = new ArrayList();
        for(Iterator i = getEntryConnectorsIncludeDisabled().iterator(); i.hasNext();)
        {
            Connector connector = (Connector)i.next();
            if (connector.isEnabled())
                connectors.add(connector);
        }
        return connectors;
    }
    
    /**
     * Live values view of the entry-connector map, not a copy.
     */
    public Collection getEntryConnectorsIncludeDisabled()
        { return(getEntryConnectorMapIncludeDisabled().values()); }


    public List getEntryConnectors (List a_entryConnectorNames)
    {
        List connectors = new ArrayList();
        
        // Every name is looked up, so an unknown entry connector name throws
        for(Iterator i = a_entryConnectorNames.iterator(); i.hasNext();)
            connectors.add(getEntryConnector((String)i.next()));
        // Result keeps the order of the given names, and a name listed twice yields the same
        // connector twice.
        return(connectors);
    }
    
    
    public List getNonEntryConnectors()
    {
        return getNonEntryConnectorsEnabledOnly();
    }    
    
    public List getNonEntryConnectorsEnabledOnly()
    {
        // Connectors come only from enabled wrappers, concatenated wrapper by wrapper in map
        // order; what each wrapper's getConnectors includes is up to Wrapper.
        List connectors = new ArrayList();
        for(Iterator i = getWrappers().iterator(); i.hasNext();)
        {
            Wrapper wrapper = (Wrapper)i.next();
            connectors.addAll(wrapper.getConnectors());
        }
        return(connectors);
    }
    
    public List getNonEntryConnectorsIncludeDisabled()
    {
        // Visits every wrapper, disabled or not, and asks each one for its connectors including
        // disabled ones.
        List connectors = new ArrayList();
        for(Iterator i = getWrappersIncludeDisabled().iterator(); i.hasNext();)
        {
            Wrapper wrapper = (Wrapper)i.next();
            connectors.addAll(wrapper.getConnectorsIncludeDisabled());
        }
        return(connectors);
    }    

    
    public List getAllConnectors()
    {
        return getAllConnectorsEnabledOnly();
    }
    
    private List getAllConnectorsEnabledOnly()
    {
        // Entry connectors come first, then the connectors of the enabled wrappers, each part
        // built by its own enabled-only getter.
        List connectors = new ArrayList(getEntryConnectors());
        connectors.addAll (getNonEntryConnectors());
        return (connectors);
    }
    
    public List getAllConnectorsIncludeDisabled()
    {
        List connectors = new ArrayList(getEntryConnectorsIncludeDisabled());
        connectors.addAll (getNonEntryConnectorsIncludeDisabled());
        return (connectors);
    }    
    

    public Connector getConnector(String a_connectorId)
    {
        int dot;
        
        // Splits at the first dot. Example: "W1.out" becomes wrapper "W1" and connector "out";
        // "start" with no dot is an entry connector; "$Entry.start" reaches the entry connectors
        // through the two-argument overload.
        if ((dot = a_connectorId.indexOf('.')) == -1)
            return(getEntryConnector(a_connectorId));
        else
        {
            String wrapperId = a_connectorId.substring(0, dot);
            a_connectorId = a_connectorId.substring(dot + 1);
            return(getConnector(wrapperId, a_connectorId));
        }
    }


    public Connector getConnector(String a_wrapperId, String a_connectorId)
    {
        int dot;

        // Drops everything up to the first dot of the connector id, so getConnector("W1",
        // "W1.out") looks up "out"; a wrapper prefix in the id is ignored, not checked against
        // a_wrapperId.
        if ((dot = a_connectorId.indexOf('.')) != -1)
            a_connectorId = a_connectorId.substring(dot + 1);

        if (a_wrapperId.equals(Agent.AGENT_ENTRY))
            return(getEntryConnector(a_connectorId));
        else
        {
            // An unknown wrapper id throws ObjectNotFoundException from getWrapper before the
            // wrapper's own connector lookup runs.
            Wrapper wrapper = getWrapper(a_wrapperId);
            return(wrapper.getConnector(a_connectorId));
        }
    }
    
    
    public List getConnectors(String a_wrapperId, List a_connectorIds)
    {
        List connectors = new ArrayList();
        // For the entry pseudo-wrapper each name must exist or getEntryConnector throws; otherwise
        // the lookup is delegated to the named wrapper.
        if (a_wrapperId.equals(Agent.AGENT_ENTRY))
            return(getEntryConnectors(a_connectorIds));
        else
        {
            Wrapper wrapper = getWrapper(a_wrapperId);
            return(wrapper.getConnectors(a_connectorIds));
        }
    }
    
    
    public void setLiveAccess(boolean a_isLiveAccess)
        { m_liveAccess = a_isLiveAccess; }


    public boolean isLiveAccess()
        { return m_liveAccess; }


    /**
     * Batch and live access are exclusive: this is always the negation of isLiveAccess.
     */
    public boolean isBatch()
        { return !isLiveAccess(); }


    public void setUserComments(String a_userComments)
        { m_userComments = a_userComments; }
    
    
    public String getUserComments()
        { return m_userComments; }  


    public static String getAgentParameterPrefix(String a_parameterName)
    {
        return(splitUpAgentParameterPrefixAndName(a_parameterName)[0]);
    }


    public static String getAgentParameterNameWithoutPrefix(String a_parameterName)
    {
        return(splitUpAgentParameterPrefixAndName(a_parameterName)[1]);
    }


    private static String[] splitUpAgentParameterPrefixAndName(String a_parameterName)
    {
        // Splits at the last dot. Example: "a.b.c" gives prefix "a.b" and name "c"; "x" gives
        // prefix "" and name "x"; "a." gives prefix "a" and an empty name.
        int dot = a_parameterName.lastIndexOf('.');
        String prefix = null;

        if (dot == -1)
            prefix = "";
        else
        {
            prefix = a_parameterName.substring(0, dot);
            a_parameterName = a_parameterName.substring(dot + 1);
        }
        return(new String[] {prefix, a_parameterName});
    }


    public List getClassifierPrecedence(Collection a_wrappers)
    {
        // Returns the first precedence list holding exactly the given wrappers: the size check
        // stops a longer list that merely contains them from matching. Example: with lists [A,B]
        // and [A,B,C], the wrappers {B,A} match [A,B]. No match returns null.
        for(Iterator i = getClassifierPrecedenceLists().iterator(); i.hasNext();)
        {
            List wrapperList = (List)i.next();
            if (wrapperList.size() == a_wrappers.size() && wrapperList.containsAll(a_wrappers))
                return(wrapperList);
        }
        return(null);
    }
    
    
    /**
     * Retrieve the classifier signatures of all enabled Wrappers in this Agent.
     */
    public List getClassifierSignatures ()
    {
        // Only enabled wrappers contribute; signatures are appended wrapper by wrapper in map
        // order.
        List signatures = new ArrayList();
        for(Iterator i = getWrappers().iterator(); i.hasNext();)
        {
            Wrapper wrapper = (Wrapper) i.next();
            signatures.addAll(wrapper.getClassifierSignatures());
        }

        return (signatures);
    }
    
    
    public CheckStatus getCheckStatus()
        { return m_checkStatus; }


    public void setCheckStatus(CheckStatus a_checkStatus)
        { m_checkStatus = a_checkStatus; }
    

    public List getDocumentNames()
    {
        // Unlike the other lazy getters this one is not synchronized; the factory fills the list
        // through initializeDocumentNames and addDocumentName.
        if (m_documentNames == null)
        {
            AgentFactory agentFactory = (AgentFactory) ObjectFactory.getFactory (Agent.class);
            agentFactory.buildDocumentNames (this);
        }
        return (m_documentNames);
    }
    

    /**
     * Add the given Document to this Agent.
     * 
     * @param docName a String docName
     * @param doc a Document doc
     */
    public void addDocument (String docName, Document doc)
        { m_documentMap.put (docName, doc); }
    
    
    public synchronized Document getDocument (String a_documentName)
    {
        // The cache is checked first; on a miss the factory builds the document, and this method
        // stores nothing itself, since addDocument is the only writer to the cache.
        Document document = (Document) m_documentMap.get (a_documentName);
        if (document == null)
        {
            AgentFactory agentFactory = (AgentFactory) ObjectFactory.getFactory (Agent.class);
            document = agentFactory.buildDocument (this, a_documentName);
        }
        return (document);
    }    

    
    /**
     * Lazily built under the agent's lock, like the wrapper and connector maps; initializeQueries
     * and addQuery fill it.
     */
    private synchronized TreeMap getQueries()
    {
        if (m_queries == null)
        {
            AgentFactory agentFactory = (AgentFactory) ObjectFactory.getFactory (Agent.class);
            agentFactory.buildQueries (this);            
        }
            
        return(m_queries);
    }
    
    
    public int getNumberOfQueries()
    {
        return(getQueries().size());
    }
    
    
    /**
     * Get the Query with the given name.
     * 
     * @param queryName a String qName
     * @return Query
     */
    public Query getQuery(String queryName)
    {
        return((Query)getQueries().get(queryName));
    }
    
    
    /**
     * Get the Query by index.
     * 
     * @param queryIndex an int queryIndex
     * @return Query
     * @throws IndexOutOfBoundsException if the index is outside the size of the collection
     */
    public Query getQuery(int queryIndex)
    {
        // Counts through the queries in name order. Example: with queries "a", "b" and "c", index
        // 1 returns "b". A negative index skips the loop, and index 3 exhausts the iterator; both
        // throw with the message "Index: 3, Size: 3" style.
        int queryNum = -1;
        
        for (Iterator iter = getQueries().values().iterator(); iter.hasNext() && queryNum < queryIndex;)
        {
            Query query = (Query)iter.next();
                
            if (++queryNum == queryIndex)
                return(query);
        }
            
        String msg = "Index: " + queryIndex + ", Size: " + getNumberOfQueries();
        throw new IndexOutOfBoundsException(msg);
    }
    

    public void setEncoding(String a_encoding)
        { m_encoding = a_encoding; }
        
    public String getEncoding()
        { return m_encoding; }

}
