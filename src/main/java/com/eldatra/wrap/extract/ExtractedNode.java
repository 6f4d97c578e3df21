/*
 * Holds one node of an extraction result tree: a LEAF carrying raw extracted text plus optional
 * processed content, a GROUP of named children, or a LIST whose children are rows. Nodes are
 * linked through a parent pointer and an ordered child Vector, which addChild and removeChild keep
 * in step. Most queries (descendant search by name, detection, ancestor and path building) walk
 * that tree in preorder through the visitor and detector callbacks. Identity and lookup depend on
 * the Idt set on each node: getQualifiedId prefixes it and getExtractionNode resolves through it.
 * toXmlNode serialises the subtree under XmlOptions that choose Value wrapping, failed-rule output
 * and link encoding.
 */
package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.agent.ExtractionNode;
import com.eldatra.wrap.agent.ValidationRule;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.idt.IdtPath;
import com.eldatra.wrap.idt.IdtPathPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Container for extracted data as well as descendent extracted nodes. 
 * There are three types of ExtractedNode:
 * <ul>
 *  <li> LEAF - The extracted data itself. </li>
 *  <li> GROUP - A group of other ExtractedNodes. </li>
 *  <li> LIST - A list of rows each of which happen to be a GROUP. </li>
 * </ul>
 *
 */
public class ExtractedNode implements Xmlizable {
  public static final int LEAF = 1;
  public static final int GROUP = 2;
  public static final int LIST = 3;
  
  /**
   * Marks an id not yet given through setId; getQualifiedId returns null for it, and toXmlNode
   * then omits both the id and type attributes.
   */
  public static final int UNASSIGNED = -1;
  /**
   * Default for token and content positions that were not supplied; getContentEnd returns it
   * whenever the begin is UNKNOWN.
   */
  public static final int UNKNOWN = -999;
  
  /**
   * Values for the LinkDataFormat XML option: a linked leaf is written either as its Document's
   * URL string or as that Document's bytes in Base64.
   */
  public static final int LINK_DATA_AS_LINK = 1;
  public static final int LINK_DATA_AS_BASE64 = 2;
  
  /**
   * Element name that wraps a leaf's text in toXmlNode when Value wrapping is on, which is the
   * default.
   */
  public static final String VALUE_TAG = "Value";

  private int m_type;
  private String m_name;
  /**
   * Stays UNASSIGNED until setId is called; it is combined with the Idt's id in getQualifiedId.
   */
  private int m_id;
  private Idt m_idt;
  private int m_firstToken;
  private int m_lastToken;
  /**
   * Character offset where m_content starts; with m_content's length it gives getContentEnd.
   */
  private int m_contentBegin;
  /**
   * Raw extracted text; the main constructor makes it non-null for leaves and rejects it for any
   * other type.
   */
  private String m_content;
  
  private Object m_processedContent; // String, Document, or ExtractorException

  /**
   * Null only for a root; addChild sets it and removeChild clears it.
   */
  private ExtractedNode m_parent;
  /**
   * Every constructor creates this Vector, so it is non-null unless setChildren-like code replaces
   * it; its order is the order of XML output and of row indexes in getIdtPathPart.
   */
  private Vector m_children;
  
  /**
   * Null and empty both mean no failed rules, as hasFailedRules shows; setFailedRules stores the
   * list as passed.
   */
  private List m_failedRules;

  
  public ExtractedNode(
              String name,
              int type) {
    this(name, type, UNKNOWN, UNKNOWN);
  }


  public ExtractedNode(
              String name,
              int type,
              String content) {
    this(name, type, UNKNOWN, UNKNOWN, content, UNKNOWN);
  }

  
  public ExtractedNode(
              String name,
              int type,
              int firstToken,
              int lastToken) {
    this(name, type, firstToken, lastToken, null, UNKNOWN);
  }
  

  /**
   * Leaves get an empty string for null content, so length calls on a leaf's content have text to
   * measure; any other type given content throws FetchRuntimeException. The type value itself is
   * not checked here.
   */
  public ExtractedNode(
              String name,
              int type,
              int firstToken,
              int lastToken,
              String content,
              int contentBegin) {
    
    if (type == LEAF && content == null) {
      content = "";
    }
    else if (type != LEAF && content != null) {
      throw new FetchRuntimeException("Only ExtractedNodes of type leaf can have non-null content");
    }
    
    m_type = type;
    m_name = name;
    m_id = UNASSIGNED;
    m_idt = null;
    m_firstToken = firstToken;
    m_lastToken = lastToken;
    m_content = content;
    m_contentBegin = contentBegin;
    m_processedContent = null;
    m_parent = null;
    m_children = new Vector();
    m_failedRules = null;
  }


  /**
   * Deep copy of the subtree: each child is copied and re-parented to this copy, but the copy
   * itself keeps the original's parent without being added to that parent's children.
   */
  private ExtractedNode(ExtractedNode en) {
    m_type = en.m_type;
    m_name = en.m_name;
    m_id = en.m_id;
    // The Idt here and the processed content below are shared by reference with the source node
    // rather than copied.
    m_idt = en.m_idt;
    m_firstToken = en.m_firstToken;
    m_lastToken = en.m_lastToken;
    m_content = en.m_content;
    m_contentBegin = en.m_contentBegin;
    m_processedContent = en.m_processedContent; 
    m_parent = en.m_parent;
    m_children = new Vector();
    
    Enumeration e = en.m_children.elements();
    while (e.hasMoreElements()) {
      // Recursion copies each child subtree; addChild then points each copied child's parent at
      // this new node instead of the source.
      ExtractedNode newChild = new ExtractedNode((ExtractedNode) e.nextElement());
      this.addChild(newChild);
    }
    
    if (en.m_failedRules == null) {
      m_failedRules = null;
    }
    else {
      // Shallow copy: the list is new but its rule items are the same objects.
      m_failedRules = new ArrayList(en.m_failedRules);
    }
  }
  
  
  /**
   * Deep copy through the private copy constructor, so adding or removing children on the copy
   * leaves this tree's child lists untouched.
   */
  public Object clone() {
    return new ExtractedNode(this);
  }
  
  
  public int getType() {
    return m_type;
  }
  
  
  /**
   * LEAF maps to "data", not "leaf"; this text becomes the XML type attribute and part of
   * getNameAndType, and any other type value throws.
   */
  public String getTypeAsString() {
    switch (m_type) {
      case LEAF:
        return "data";
        
      case GROUP:
        return "group";
        
      case LIST:
        return "list";
      
      default:
        throw new FetchRuntimeException("Unkown ExtractedNode type: '" + m_type + "'");
    }
  }


  public void setType(int type) {
    m_type = type;
  }
  

  public String getName() {
    return m_name;
  }
  
  
  public void setName(String name) {
    m_name = name;
  }
  

  public String getNameAndType() {
    return getName() + " (" + getTypeAsString() + ")";
  }


  public int getId() {
    return m_id;
  }


  public void setId(int id) {
    m_id = id;
  }

  
  /**
   * Returns null when unassigned, the bare id when no Idt is set, otherwise the Idt id and node id
   * joined by a dot; e.g. an Idt id of 7 and node id 3 give "7.3".
   */
  public String getQualifiedId() {
    if (m_id == UNASSIGNED) {
      return null;
    }
    else {
      Idt idt = getIdt();
      if (idt == null) {
        return String.valueOf(m_id);
      }
      else {
        return idt.getId() + "." + m_id;
      }
    }
  }

  
  public int getFirstTokenPosition() {
    return m_firstToken;
  }


  public int getLastTokenPosition() {
    return m_lastToken;
  }
  

  public String getExtractedContent() {
    return m_content;
  }


  public Object getProcessedContent() {
    return m_processedContent;
  }
  
  
  public String getProcessedContentAsString() {
    if (m_processedContent == null) {
      return "";
    }
    else {
      return m_processedContent.toString();  // As long as processed content can be a String, Document, or ExtractorException
    }
  }


  public void setProcessedContent(String c) {
    m_processedContent = c;
  }
  
  
  public void setProcessedContent(Document doc) {
    m_processedContent = doc;
  }
  

  public void setProcessedContent(ExtractorException c) {
    m_processedContent = c;
  }
  
  
  public int getContentBegin() {
    return m_contentBegin;
  }
  

  /**
   * End offset is begin plus content length, e.g. begin 10 with content "abc" gives 13; null
   * content or an UNKNOWN begin yields UNKNOWN.
   */
  public int getContentEnd() {
    if (getExtractedContent() == null || getContentBegin() == UNKNOWN) {
      return UNKNOWN;
    }
    else {
      return m_contentBegin + m_content.length();
    }
  }
  

  public int getExtractedContentLength() {
    return m_content.length();
  }


  /**
   * A node counts as a link only once its processed content has been set to a Document.
   */
  public boolean isLink() {
    return    m_processedContent != null 
           && m_processedContent instanceof Document;
  }
  
  
  public boolean hasPostProcessingException() {
    return    m_processedContent != null 
           && m_processedContent instanceof ExtractorException;
  }
  

  /**
   * Processed content takes precedence over raw content: a String is returned as is, a Document
   * yields its URL string, and an ExtractorException falls back to the raw extracted text, as does
   * no processed content at all.
   */
  public String getContent() {
    if (m_processedContent != null) {
      if (m_processedContent instanceof String) {
        return (String) m_processedContent;
      }
      else if (m_processedContent instanceof Document) {
        return ((Document) m_processedContent).getURLString();
      }
      else if (m_processedContent instanceof ExtractorException) {
        return m_content;
      }
      else {
        throw new FetchRuntimeException("Processed Content should be either String or Document or ExtractorException");
      }
    }
    else {
      return m_content;
    }
  }


  /**
   * Bytes of the linked Document, or null when the node is not a link; toXmlNode Base64-encodes
   * these for LINK_DATA_AS_BASE64.
   */
  public byte[] getLinkedObjectContent() {
    if (isLink()) {
      return ((Document) m_processedContent).getContentAsBytes();
    }
    else {
      return null;
    }
  }


  public Idt getIdt() {
    return m_idt;
  }
  

  public void setIdt(Idt idt) {
    m_idt = idt;
  }


  public ExtractedNode getParent() {
    return m_parent;
  }


  public void setParent(ExtractedNode parent) {
    m_parent = parent;
  }


  /**
   * Returns the live Vector, so changes made through it bypass addChild's parent update.
   */
  public Vector getChildren() {
    return m_children;
  }


  /**
   * Linear scan returning the first direct child whose name equals the given one, so later
   * children with the same name are never returned; null if none matches.
   */
  public ExtractedNode getChild(String name) {
    Enumeration enumeration = m_children.elements();
    
    while (enumeration.hasMoreElements()) {
      ExtractedNode childNode = (ExtractedNode) enumeration.nextElement();

      if (childNode.getName().equals(name)) {
        return childNode;
      }
    }
    
    return null;
  }  // getChild
  

  /**
   * Appends at the end and sets the back pointer; the child is not taken out of any earlier
   * parent's list.
   */
  public void addChild(ExtractedNode child) {
    m_children.add(child);
    child.setParent(this);
  }


  /**
   * Detaches the child, then, for every node of its subtree collected beforehand, clears the
   * parent, the Idt and the child list, so the removed subtree falls apart into separate nodes.
   * Collecting the nodes first lets the loop clear child lists without affecting which nodes it
   * visits.
   */
  public void removeChild(ExtractedNode child) {
    m_children.remove(child);
    Iterator i = child.getSelfAndDescendentNodes().iterator();
    
    while (i.hasNext()) {
      ExtractedNode descendent = (ExtractedNode) i.next();
      descendent.setParent(null);
      descendent.setIdt(null);
      descendent.getChildren().clear();
    }
  }


  /**
   * Iterates over a copy because each removeChild shrinks m_children.
   */
  public void removeAllChildren() {
    Iterator i = new ArrayList(m_children).iterator();
    
    while (i.hasNext()) {
      removeChild((ExtractedNode) i.next());
    }
  }
  

  /**
   * Only direct children are removed; other nodes in the collection are skipped and left intact.
   */
  public void removeChildren(Collection children) {
    Iterator i = children.iterator();
    
    while (i.hasNext()) {
      ExtractedNode candidate = (ExtractedNode) i.next();
      
      if (m_children.contains(candidate)) {
        removeChild(candidate);
      }
    }
  }

  
  /**
   * Works on a private set copy, so the caller's collection is unchanged. Direct children found in
   * the set are removed and dropped from it, then each remaining child repeats the search with
   * what is left.
   */
  public void removeDescendents(Collection descendents) {
    Set candidates = new HashSet(descendents);
    Iterator i = candidates.iterator();
    while (i.hasNext()) {
      ExtractedNode candidate = (ExtractedNode) i.next();
      
      if (m_children.contains(candidate)) {
        removeChild(candidate);
        i.remove();
      }
    }
    
    Enumeration e = m_children.elements();
    while (e.hasMoreElements()) {
      ExtractedNode child = (ExtractedNode) e.nextElement();
      
      child.removeDescendents(candidates);
    }
  }
  
  
  public void setFailedRules(List rules) {
    m_failedRules = rules;
  }
  

  public boolean hasFailedRules() {
    return m_failedRules != null && ! m_failedRules.isEmpty();
  }
  
  
  public List getFailedRules() {
    return m_failedRules;
  }
  

  /**
   * Joins each rule item's text with " , ", e.g. items A and B give "A , B"; a null list gives an
   * empty string.
   */
  public String getFailedRulesAsString() {
    String failedRulesString;
    List failedRuleList = getFailedRules();
    if (failedRuleList == null) {
      failedRulesString = "";
    }
    else {
      StringBuffer sb = new StringBuffer();

      Iterator i = failedRuleList.iterator();
      while (i.hasNext()) {
        ValidationRule.Item failedRule = (ValidationRule.Item) i.next();
        sb.append(failedRule.toString());

        if (i.hasNext()) {
          sb.append(" , ");
        }
      }

      failedRulesString = sb.toString();
    }
    
    return failedRulesString;
  }


  /**
   * Follows parent pointers up to the node that has no parent.
   */
  public ExtractedNode getRoot() {
    ExtractedNode candidate = this;
    
    while (candidate.getParent() != null) {
      candidate = candidate.getParent();
    }
    
    return candidate;
  }
  
  
  public String toString() {
    return toString(0, true);
  }
  
  
  /**
   * Indents two spaces per level, prints name and type, adds content for leaves only, and puts
   * each child on its own line one level deeper.
   */
  public String toString(int tabs, boolean withDescendents) {
    StringBuffer sb = new StringBuffer();
    
    for (int i = 0; i < tabs; i += 1) {
      sb.append("  ");
    }
    
    sb.append(getNameAndType());
    sb.append("   ");
    
    if (m_type == LEAF) {
      sb.append(getContent());
    }
    
    if (withDescendents) {
      Enumeration enumeration = getChildren().elements();
      while (enumeration.hasMoreElements()) {
        ExtractedNode child = (ExtractedNode) enumeration.nextElement();
        sb.append(Fetch.LINE_SEPARATOR + child.toString(tabs + 1, withDescendents));
      }
    }
    
    return sb.toString();
  }


  /**
   * Preorder: the visitor sees this node before any child, and children in list order.
   */
  public void visitSelfAndDescendents(ExtractedNodeVisitor visitor) {
    visitor.visit(this);
    
    Enumeration enumeration = getChildren().elements();
    while (enumeration.hasMoreElements()) {
      ExtractedNode child = (ExtractedNode) enumeration.nextElement();
      child.visitSelfAndDescendents(visitor);
    }
  }


  /**
   * Preorder search that stops at the first node the detector accepts and returns it; null if no
   * node in the subtree matches.
   */
  public ExtractedNode detectSelfAndDescendents(ExtractedNodeDetector detector) {
    if (detector.detect(this)) {
      return this;
    }
    else {
      Enumeration enumeration = getChildren().elements();
      while (enumeration.hasMoreElements()) {
        ExtractedNode child = (ExtractedNode) enumeration.nextElement();
        
        ExtractedNode detectedNode = child.detectSelfAndDescendents(detector);
        if (detectedNode != null) {
          return detectedNode;
        }
      }
      
      return null;
    }
  }


  public Node toXmlNode(String name, org.w3c.dom.Document xmlDoc) {
    return toXmlNode(name, xmlDoc, null);
  }

  
  /**
   * Options apply in two layers: isMinimum or isMaximum picks a preset for failed rules, then
   * explicit IncludeFailedRules, LinkDataFormat and AlwaysUseValueTagAsParentOfContent keys
   * override it. With no options a leaf Price holding 9.99 and no id gives a Price element
   * containing a Value element containing 9.99.
   */
  public Node toXmlNode(String name, org.w3c.dom.Document xmlDoc, XmlOptions options) {
    Element xmlElement;
    Text contentNode;
    String id;
    
    boolean alwaysUseValueTagAsParentOfContent = true;
    boolean includeFailedRules = false;
    int linkDataFormat = LINK_DATA_AS_LINK;

    if (options != null) {
      if (options.isMinimum()) {
        includeFailedRules = false;
        linkDataFormat = LINK_DATA_AS_LINK;
      }
      else if (options.isMaximum()) {
        includeFailedRules = true;
        linkDataFormat = LINK_DATA_AS_LINK;
      }
      
      if (options.contains("IncludeFailedRules")) {
        includeFailedRules = options.getBoolean("IncludeFailedRules");
      }
      
      if (options.contains("LinkDataFormat")) {
        linkDataFormat = options.getInt("LinkDataFormat");
      }

      if (options.contains("AlwaysUseValueTagAsParentOfContent")) {
        alwaysUseValueTagAsParentOfContent = options.getBoolean("AlwaysUseValueTagAsParentOfContent");
      }
    }
    
    // A null name means the node's own name; lists pass "Row" for their children instead.
    if (name == null) {
      name = getName();
    }
    
    xmlElement = xmlDoc.createElement(name);
    id = getQualifiedId();
    // Both attributes appear only when the node has an id, so the type attribute is never written
    // on its own.
    if (id != null) {
      xmlElement.setAttribute("id", id);
      xmlElement.setAttribute("type", getTypeAsString());
    }

    switch (getType()) {
      case ExtractedNode.LEAF: {
        if (! isLink()) {
          contentNode = xmlDoc.createTextNode(getContent());
        }
        else {
          switch(linkDataFormat) {
            case LINK_DATA_AS_LINK:
              contentNode = xmlDoc.createTextNode(getContent());
              break;

            // Base64 of the linked Document's bytes; leaves that are not links ignore this
            // setting.
            case LINK_DATA_AS_BASE64:
              String encodedData = EncodeUtil.encodeBase64(getLinkedObjectContent());
              contentNode = xmlDoc.createTextNode(encodedData);
              break;

            default:
              throw new FetchRuntimeException("Invalid LinkFormatType: '" + linkDataFormat + "'");
          }
        }
        
        // When failed rules are requested the Value wrapper is used even if wrapping was switched
        // off, so the content and the FailedRules element sit side by side under the leaf element.
        if (alwaysUseValueTagAsParentOfContent || includeFailedRules) {
          Element valueElement = (Element) xmlElement.appendChild(xmlDoc.createElement(VALUE_TAG));
          valueElement.appendChild(contentNode);

          if (includeFailedRules) {
            appendFailedRules(xmlDoc, xmlElement, options);
          }
        }
        else {
          xmlElement.appendChild(contentNode);
        }
        
        break;
      }

      // Groups emit each child under the child's own name and write no failed rules of their own.
      case ExtractedNode.GROUP: {
        Vector children = getChildren();
        
        for (int i = 0; i < children.size(); i += 1) {
          ExtractedNode childNode = (ExtractedNode) children.elementAt(i);
          xmlElement.appendChild(childNode.toXmlNode(null, xmlDoc, options));
        }
        break;
      }
        
      // Lists place FailedRules first, then one Row element per child regardless of the child's
      // name.
      case ExtractedNode.LIST: {
        if (includeFailedRules) {
          appendFailedRules(xmlDoc, xmlElement, options);
        }

        Vector children = getChildren();
        
        for (int i = 0; i < children.size(); i += 1) {
          ExtractedNode childNode = (ExtractedNode) children.elementAt(i);
          xmlElement.appendChild(childNode.toXmlNode("Row", xmlDoc, options));
        }
        
        break;
      }

      default:
        throw new FetchRuntimeException("Unknown ExtractedNode type: '" + getType() + "'");
    }
    
    return xmlElement;
  }  // toXmlNode


  /**
   * Builds a FailedRules element with one FailedRule per rule item, plus the exception's XML when
   * processed content holds an ExtractorException; the element is appended even when both are
   * absent.
   */
  public void appendFailedRules(org.w3c.dom.Document xmlDoc, 
                                Element xmlElement,
                                XmlOptions options) {
    Element failedRulesElement = xmlDoc.createElement("FailedRules");
    List failedRuleList = getFailedRules();
    
    if (failedRuleList != null) {
      Iterator i = failedRuleList.iterator();
      
      while (i.hasNext()) {
        ValidationRule.Item failedRule = (ValidationRule.Item) i.next();
        
        failedRulesElement.appendChild(Nodes.newElement(xmlDoc, "FailedRule", failedRule.toString()));
      }
    }
    
    if (hasPostProcessingException()) {
      Node postProcessingNode 
              = ((ExtractorException) getProcessedContent())
                        .toXmlNode(null, xmlDoc, options);
      
      failedRulesElement.appendChild(postProcessingNode);
    }
    
    xmlElement.appendChild(failedRulesElement);
  }
  
  
  /**
   * Ancestors ordered root first, excluding this node; empty for a root.
   */
  public List getAncestors() {
    List list = new ArrayList();
    ExtractedNode ancestor = this.getParent();
    
    while (ancestor != null) {
      list.add(ancestor);
      ancestor = ancestor.getParent();
    }
    
    Collections.reverse(list);
    return list;
  }
  
  
  /**
   * Walks both root-first chains, each ending with the node itself, in step and keeps the last
   * node they share before they diverge. E.g. root R with group G holding leaves A and B: chains
   * R,G,A and R,G,B give G; a node against its own descendant gives the node; nodes in separate
   * trees give null.
   */
  public ExtractedNode getClosestCommonAncestor(ExtractedNode that) {
    ExtractedNode theCandidate = null;
    
    List thisList = this.getAncestors();
    thisList.add(this);
    
    List thatList = that.getAncestors();
    thatList.add(that);
    
    ExtractedNode thisAncestor = null;
    ExtractedNode thatAncestor = null;
    
    Iterator thisIterator = thisList.iterator();
    Iterator thatIterator = thatList.iterator();


    while (thisAncestor == thatAncestor 
           && thisIterator.hasNext() && thatIterator.hasNext()) {
      
      thisAncestor = (ExtractedNode) thisIterator.next();
      thatAncestor = (ExtractedNode) thatIterator.next();
      
      if (thisAncestor == thatAncestor) {
        theCandidate = thisAncestor;
      }
    }
    
    return theCandidate;
  }
  
  
  public List getSelfAndDescendentNodes() {
    final List descendentNodes = new ArrayList();
    
    ExtractedNodeVisitor visitor = new ExtractedNodeVisitor() {
      public void visit(ExtractedNode node) {
        descendentNodes.add(node);
      }
    };
    
    visitSelfAndDescendents(visitor);
    return descendentNodes;
  }


  /**
   * Orders by content begin, then by content length with null content first; e.g. two begins of 5
   * with lengths 3 and 7 put the shorter first, and an UNKNOWN begin of -999 sorts before any
   * larger begin.
   */
  public static final Comparator getContentPositionComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        ExtractedNode e1 = (ExtractedNode) o1;
        ExtractedNode e2 = (ExtractedNode) o2;

        // (1) Sort by begin position
        if (e1.getContentBegin() != e2.getContentBegin()) {
          return e1.getContentBegin() - e2.getContentBegin();
        }

        // (2) if begins are the same, sort by length (with null first)
        if (e1.getExtractedContent() == null && e2.getExtractedContent() == null) {
          return 0;
        }
        else if (e1.getExtractedContent() == null) {
          return -1;
        }
        else if (e2.getExtractedContent() == null) {
          return +1;
        }
        else {
          return e1.getExtractedContent().length()
               - e2.getExtractedContent().length();
        }
      }
    };
  }
  

  /**
   * Unordered set including this node; for a root it holds the node alone.
   */
  public Set getSelfAndSiblingNodes() {
    if (isRoot()) {
      Set siblingSet = new HashSet();
      siblingSet.add(this);
      return siblingSet;
    }
    else {
      return new HashSet(getParent().getChildren());
    }
  }
  

  /**
   * Excludes this node by equals, which this class does not override, so only this exact instance
   * is left out; a root gets an empty set.
   */
  public Set getSiblingNodes() {
    Set siblingSet = new HashSet();
    
    if (! isRoot()) {
      Enumeration e = getParent().getChildren().elements();
      
      while (e.hasMoreElements()) {
        ExtractedNode child = (ExtractedNode) e.nextElement();
        
        if (! child.equals(this)) {
          siblingSet.add(child);
        }
      }
    }
    
    return siblingSet;
  }
  

  /**
   * Takes one name or a collection of names: a HashSet is used as passed, any other Collection is
   * copied into one, anything else is rejected. Matches are exact and case-sensitive and are
   * collected in preorder, starting with this node.
   */
  public List getSelfAndDescendentNodesNamed(Object nodeNamesOrName) {
    final HashSet requestedNodeNameSet;
    final String requestedNodeName;
    
    if (nodeNamesOrName instanceof HashSet) {
      requestedNodeNameSet = (HashSet) nodeNamesOrName;
      requestedNodeName = null;
    }
    else if (nodeNamesOrName instanceof Collection) {
      requestedNodeNameSet = new HashSet((Collection) nodeNamesOrName);
      requestedNodeName = null;
    }
    else if (nodeNamesOrName instanceof String) {
      requestedNodeNameSet = null;
      requestedNodeName = (String) nodeNamesOrName;
    }
    else {
      throw new IllegalArgumentException("Input argument must be a String or a Collection: '" + nodeNamesOrName + "'");
    }
    
    final List descendentNodes = new ArrayList();
    
    ExtractedNodeVisitor visitor = new ExtractedNodeVisitor() {
      public void visit(ExtractedNode node) {
        String nodeName = node.getName();
        
        if (requestedNodeName != null) {
          if (requestedNodeName.equals(nodeName)) {
            descendentNodes.add(node);
          }
        }
        else if (requestedNodeNameSet.contains(nodeName)) {
          descendentNodes.add(node);
        }
      }
    };
    
    visitSelfAndDescendents(visitor);
    return descendentNodes;
  }
  
  
  public boolean isRoot() {
    return getParent() == null;
  }
  

  public boolean isList() {
    return getType() == LIST;
  }


  public boolean isGroupButNotRow() {
    return getType() == GROUP && ! isRow();
  }
  

  /**
   * A row is any node whose parent is a LIST, whatever its own type.
   */
  public boolean isRow() {
    return ! isRoot() && getParent().getType() == LIST;
  }


  public boolean isLeaf() {
    return getType() == LEAF;
  }

  
  public boolean isListOrDescendentIsList() {
    ExtractedNodeDetector detector = new ExtractedNodeDetector() {
      public boolean detect(ExtractedNode node) {
        return node.isList();
      }
    };
    
    return detectSelfAndDescendents(detector) != null;
  }


  /**
   * Builds the path recursively from the root down, adding this node's part to the path of its
   * parent.
   */
  public IdtPath getIdtPath() {
    IdtPath path = isRoot() ? new IdtPath() : getParent().getIdtPath();
    return path.add(getIdtPathPart());
  }
  
  
  /**
   * A path part is root, a row addressed by its 0-based place in the parent list, or a named node.
   */
  private IdtPathPart getIdtPathPart() {
    if (isRoot()) {
      return new IdtPathPart(0);
    }
    else if (isRow()) {
      // Rows are addressed by their 0-based position in the parent list
      Vector parentsChildren = getParent().getChildren();
      // indexOf compares with equals, which is identity here, so the index is this node's own
      // slot.
      return new IdtPathPart(3, parentsChildren.indexOf(this));
    }
    else {
      return new IdtPathPart(4, getName());
    }
  }


  /**
   * Requires an Idt; finds the extraction node by this node's name through the Idt's wrapper.
   */
  public ExtractionNode getExtractionNode() {
    Idt idt = getIdt();
    if (idt == null) {
      throw new FetchRuntimeException("Cannot get ExtractionNode because the Idt has not been set.  "
                                    + "(The Idt points to the Wrapper that holds the ExtractionNodes.)");
    }
    
    return getIdt().getWrapper().getEct().getNode(getName());
  }


}  // ExtractedNode
