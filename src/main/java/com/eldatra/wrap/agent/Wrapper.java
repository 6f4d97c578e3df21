/*
 * Models one wrapper within an agent: its identity and version data, tokenizer, extraction tree,
 * outgoing connectors, classifier signatures, sample documents and page suppliers, plus output and
 * flattening flags. Outgoing connectors are stored by name and filtered for enabled ones on each
 * read. Incoming and ancestor connectors are not stored; they are found by scanning the owning
 * agent's connectors for ones that target this wrapper. Those lookups and hasFlattening call
 * getAgent(), so setAgent must run before them.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.ObjectNotFoundException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.classify.ClassifierSignature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * TODO - SHOULD DISABLED WRAPPERS BE COMPLETELY EXCLUDED FROM REPORTING, 
 * ETTC?
 * 
 */

public class Wrapper extends PersistentObject {

	private Agent m_agent;
	private String m_id; 
	private String m_folderId;
	private boolean m_disabled = false;
	private boolean m_hasComments;
	private String m_version;
	private String m_appVer;
	private String m_build;
	private String m_tokenizerId;
	private String m_fileFormat;
	private Ect m_ect;
	/**
	 * Keyed by connector name and holds enabled and disabled connectors alike; addConnector with a
	 * name already present replaces the earlier connector.
	 */
	private HashMap m_connectorMapIncludeDisabled = new HashMap();
	private List m_sampleDocuments;
	/**
	 * Order matters: getClassifierSignature returns the first applicable signature, so earlier
	 * additions take priority.
	 */
	private Collection m_classifierSignatures = new ArrayList();  
	private List m_pageSuppliers;
	private boolean m_shouldIncludeExtractedDataInOutputXml;
	private boolean m_shouldFlattenOutputData;
	private int m_flatteningMultipleListBehavior;

	
	/**
	 * Orders by String.compareTo on ids, so both wrappers must have a non-null id.
	 */
	public static Comparator getComparatorById() {
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Wrapper) o1).getId().compareTo(((Wrapper) o2).getId());
			}
		};
	}
	
	/**
	 * Sorts a new list, so the caller's collection is left unchanged.
	 */
	public static List getWrappersOrdered(Collection wrappers) {
		List orderedWrappers = new ArrayList(wrappers);
		Collections.sort(orderedWrappers, getComparatorById());
		return orderedWrappers;
	}
	
	/**
	 * Defaults: extracted data goes into the output XML, flattening is off, and the multiple-list
	 * behavior is 1.
	 */
	public Wrapper() {
		m_sampleDocuments = new ArrayList();
		m_shouldIncludeExtractedDataInOutputXml = true;
		m_shouldFlattenOutputData = false;
		m_flatteningMultipleListBehavior = 1;
		m_pageSuppliers = new ArrayList();
	}
		
	public Agent getAgent() {
		return m_agent;
	}

	public void setAgent(Agent agent) {
		m_agent = agent;
	}

	public String getFolderId() {
		return m_folderId;
	}

	public void setFolderId(String folderId) {
		m_folderId = folderId;
	}

	public String getId() {
		return m_id;
	}
	
	public void setId(String id) {
		m_id = id;
	}
	
	public boolean isDisabled() {
		return m_disabled;
	}

	public boolean isEnabled() {
		return !m_disabled;
	}
	
	public void setDisabled(boolean disabled) {
		m_disabled = disabled;
	}
	
	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public String getBuild() {
		return m_build;
	}
	
	public void setBuild(String build) {
		m_build = build;
	}

	public boolean getHasComments() {
		return m_hasComments;
	}

	public void setHasComments(boolean hasComments) {
		m_hasComments = hasComments;
	}

	public String getAppVer() {
		return m_appVer;
	}

	public void setAppVer(String appVer) {
		m_appVer = appVer;
	}

	public String getFileFormat() {
		return m_fileFormat;
	}
	
	public void setFileFormat(String fileFormat) {
		m_fileFormat = fileFormat;
	}

	public String getTokenizerId() {
		return m_tokenizerId;
	}
	
	public void setTokenizerId(String tokenizerId) {
		m_tokenizerId = tokenizerId;
	}
	
	public TokenizationContext buildTokenizationContext() {
		return buildTokenizationContext(null);
	}
	
	/**
	 * A null factory id falls back to the tokenizer id, so buildTokenizationContext() with
	 * tokenizer "t" calls newInstance("t", "t").
	 */
	public TokenizationContext buildTokenizationContext(String tokenFactoryId) {
		if (tokenFactoryId== null)
			tokenFactoryId = getTokenizerId();
		return TokenizationContext.newInstance(getTokenizerId(), tokenFactoryId);
	}
	
	public Ect getEct() {
		return m_ect;
	}

	public void setEct(Ect ect) {
		m_ect = ect;
	}

	public Collection getConnectors() {
		return getConnectorsEnabledOnly();
	}
	
	 /**
	  * Builds a fresh list on each call, so changes to the result do not reach the connector map.
	  */
	 private Collection getConnectorsEnabledOnly() {
		Collection connectors = new ArrayList();
		for (Iterator i = getConnectorsIncludeDisabled().iterator() ; i.hasNext() ;) {
			Connector connector = (Connector) i.next();
			if (connector.isEnabled())
				connectors.add(connector);
		}
		return connectors;
	}

	 /**
	  * Returns the map's live values view, not a copy; removing through it removes from the
	  * wrapper.
	  */
	 public Collection getConnectorsIncludeDisabled() {
		return m_connectorMapIncludeDisabled.values();
	}
	
	/**
	 * Keeps the order of names and repeats a connector for a repeated name; any unknown name
	 * throws through getConnector.
	 */
	public List getConnectors(List names) {
		List connectors = new ArrayList();
		for (Iterator i = names.iterator() ; i.hasNext() ;) {
			String name = (String) i.next();
			connectors.add(getConnector(name));
		}
		return connectors;
	}
	
	/**
	 * Disabled connectors are found here too; a missing name throws instead of returning null.
	 */
	public Connector getConnector(String name) {
		Connector connector = (Connector) m_connectorMapIncludeDisabled.get(name);
		if (connector == null)
			throw new ObjectNotFoundException(Connector.class, name, this, toDisplayString());
		return connector;
	}
	
	public List getSourceConnectors() {
		return getSourceConnectorsEnabledOnly();
	}

	/**
	 * Scans every connector the agent returns and keeps those whose targets contain this wrapper,
	 * so the cost grows with the agent's connector count.
	 */
	public List getSourceConnectorsEnabledOnly() {
		List sourceConnectors = new ArrayList();
  		for (Iterator i = getAgent().getAllConnectors().iterator() ; i.hasNext() ;) {
			Connector connector = (Connector) i.next();
			if (connector.getTargetWrappers().contains(this))
				sourceConnectors.add(connector);
		}
		return sourceConnectors;
	}

	public List getSourceConnectorsIncludeDisabled() {
		List sourceConnectors = new ArrayList();
  		// Uses the include-disabled variants on both the agent and the connector so disabled links
  		// are counted.
  		for (Iterator i = getAgent().getAllConnectorsIncludeDisabled().iterator() ; i.hasNext() ;) {
			Connector connector = (Connector) i.next();
			if (connector.getTargetWrappersIncludeDisabled().contains(this))
				sourceConnectors.add(connector);
		}
		return sourceConnectors;
	}

	public List getAncestorConnectors() {
		return getAncestorConnectorsEnabledOnly();
	}
	
	public List getAncestorConnectorsEnabledOnly() {
		// A set keeps each connector once when several paths reach it; the returned list's order
		// is unspecified.
		Set ancestorConnectors = new HashSet();
		for (Iterator i = getSourceConnectorsEnabledOnly().iterator() ; i.hasNext() ;) {
			Connector sourceConnector = (Connector) i.next();
			ancestorConnectors.add(sourceConnector);
			ancestorConnectors.addAll(sourceConnector.getAncestorConnectorsEnabledOnly());
		}
		return new ArrayList(ancestorConnectors);
	}

	public List getAncestorConnectorsIncludeDisabled() {
		Set ancestorConnectors = new HashSet();
		for (Iterator i = getSourceConnectorsIncludeDisabled().iterator() ; i.hasNext() ;) {
			Connector sourceConnector = (Connector) i.next();
			ancestorConnectors.add(sourceConnector);
			ancestorConnectors.addAll(sourceConnector.getAncestorConnectorsIncludeDisabled());
		}
		return new ArrayList(ancestorConnectors);
	}

	public void addConnector(Connector connector) {
		m_connectorMapIncludeDisabled.put(connector.getName(), connector);
	}
	
	public Collection getClassifierSignatures() {
		return m_classifierSignatures;
	}

	/**
	 * Tries signatures in insertion order and returns the first whose isApplicable accepts the
	 * given wrappers, or null if none do.
	 */
	public ClassifierSignature getClassifierSignature(Collection wrappers) {
		for (Iterator i = getClassifierSignatures().iterator() ; i.hasNext() ;) {
			ClassifierSignature signature = (ClassifierSignature) i.next();
			if (signature.isApplicable(wrappers))
				return signature;
		}
	    return null;
	}

	/**
	 * Adds at most one signature per wrapper and skips wrappers that have none, following the
	 * collection's iteration order.
	 */
	public static List getClassifierSignatures(Collection wrappers) {
		List signatures = new ArrayList();
		for (Iterator i = wrappers.iterator() ; i.hasNext() ;) {
			Wrapper wrapper = (Wrapper) i.next();
			ClassifierSignature signature = wrapper.getClassifierSignature(wrappers);
			if (signature != null)
				signatures.add(signature);
		}
		return signatures;
	}
	
	public void removeClassifierSignatures() {
		m_classifierSignatures.clear();
	}
	
	public void addClassifierSignature(ClassifierSignature signature) {
		m_classifierSignatures.add(signature);
	}
		
	public List getSampleDocuments() {
		return m_sampleDocuments;
	}
	
	public SampleDocument getSampleDocument(String fileName) {
		// A name qualified as "<wrapperId>.<file>" only matches this wrapper's samples
        int dot = fileName.indexOf('.');
        // Only text before the first dot is read as the wrapper id; for wrapper "w1",
        // "w1.invoice.html" becomes "invoice.html" and is then searched, while "w2.invoice.html"
        // returns null at once.
        if (dot != -1){
            String wrapperName = fileName.substring(0, dot);
            if (!wrapperName.equals(getId()))
                return null;
            fileName = fileName.substring(dot + 1);
        }
		for (Iterator i = getSampleDocuments().iterator() ; i.hasNext() ;) {
			SampleDocument sample = (SampleDocument) i.next();
			// Exact, case-sensitive match; the first sample with that name wins.
			if (sample.getFileName().equals(fileName))
				return sample;
		}
		return null;
	}

	public void addSampleDocument(SampleDocument sampleDocument) {
		m_sampleDocuments.add(sampleDocument);
	}
	
	public List getPageSuppliers() {
		return m_pageSuppliers;
	}

	public void addPageSupplier(PageSupplier supplier) {
		m_pageSuppliers.add(supplier);
	}
	
	public boolean shouldIncludeExtractedDataInOutputXml() {
		return m_shouldIncludeExtractedDataInOutputXml;
	}

	public void setShouldIncludeExtractedDataInOutputXml(
			boolean shouldIncludeExtractedDataInOutputXml) {
		m_shouldIncludeExtractedDataInOutputXml = shouldIncludeExtractedDataInOutputXml;
	}

	public boolean shouldFlattenOutputData() {
		return m_shouldFlattenOutputData;
	}

	public void setShouldFlattenOutputData(boolean shouldFlattenOutputData) {
		m_shouldFlattenOutputData = shouldFlattenOutputData;
	}

	public int getFlatteningMultipleListBehavior() {
		return m_flatteningMultipleListBehavior;
	}

	public void setFlatteningMultipleListBehavior(int flatteningMultipleListBehavior) {
		m_flatteningMultipleListBehavior = flatteningMultipleListBehavior;
	}

	public String toDisplayString() {
		return getId();
	}

	public String toString() {
		return toDisplayString();
	}

	public boolean hasValidationRules() {
		// A wrapper without an extraction tree has no validation rules.
		return m_ect != null && m_ect.hasValidationRules();
	}

	public List getLeafNodeNames() {
		// Returns a new empty list, never null, when there is no extraction tree.
		if (m_ect == null)
			return new ArrayList();
		return m_ect.getLeafNodeNames();
	}

	public boolean containsMoreLinks() {
		// Only enabled connectors are checked, since getConnectors filters out disabled ones.
		for (Iterator i = getConnectors().iterator() ; i.hasNext() ;) {
			Connector connector = (Connector) i.next();
			if (connector.isMoreLink())
				return true;
		}
		return false;
	}
	
	public boolean hasExtraction() {
		return (getEct() != null);
	}
	
	public boolean hasNavigation() {
		return !getConnectors().isEmpty();
	}
	
	/**
	 * Example: a non-batch agent, a wrapper with no enabled connectors, both include flags true
	 * and flattening off gives false; turning flattening on gives true.
	 */
	public boolean hasFlattening() {
		if (!hasExtraction()) {
			return false;
		} else if (getAgent().isBatch() || hasNavigation()) {
			// Batch agents and navigating wrappers always flatten when they have extraction.
			return true;
		} else {
			// Otherwise flatten only when extracted data goes into the output XML
			// at both agent and wrapper level and flattening is requested.
			 return (getAgent().shouldIncludeExtractedDataInOutputXml()
						&& shouldIncludeExtractedDataInOutputXml()
						&& shouldFlattenOutputData());
		}
	}
	
	public Connector getSelfConnector() {
		// Returns the first enabled self-connected connector; map values have no set order, so
		// with several such connectors which one is returned is not fixed.
		for (Iterator i = getConnectors().iterator() ; i.hasNext() ;) {
			Connector connector = (Connector) i.next();
			if (connector.isConnectedToSelf())
				return connector;
		}
		return null;
	}

	public Set getManualClassificationNodes() {
		// Final so the anonymous visitor below can add to it.
		final Set nodeSet = new HashSet();
		Ect ect = getEct();
		if (ect != null) {
			ExtractionNodeVisitor visitor = new ExtractionNodeVisitor() {
				public void visit(ExtractionNode node) {
					if (node.isUsedForManualClassification())
						nodeSet.add(node);
				};
			};
			// Visits the root and all its descendants, collecting nodes flagged for manual
			// classification; without an extraction tree the set stays empty.
			ect.getRoot().visitSelfAndDescendents(visitor);
		}
		return nodeSet;
	}
}
