package com.eldatra.wrap.agent;

import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.misc.Fetch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Non-leaf node.
 */
public class NonLeafNode implements ExtractionNode {

   /**
    * List elements (enabled only).
    */
   private List m_elementsEnabledOnly;

   /**
    * Collection elements (include disabled).
    */
   private List m_elementsIncludeDisabled;

   /**
    * Type.
    */
   private int m_type;

   /**
    * Id.
    */
   private String m_id;

   /**
    * Name.
    */
   private String m_name;

   /**
    * Indicates if node is disabled.
    */
   private boolean m_disabled;

   /**
    * Filter associated with this node.
    */
   private NodeFilter m_filter;

   /**
    * Item rule, used to select the items at the next highest context node level
    * that contains this non-leaf node.
    */
   private String m_itemRule;

   /**
    * Iteration rule, used when multiple items/instances at this non-leaf node
    * level should be processed for a single item at the containing context
    * node level.
    */
   private String m_iterationRule;

   /**
    * Processing rule.
    */
   private ProcessingRule m_processingRule;

   /**
    * Validation rule.
    */
   private ValidationRule m_validationRule;

   /**
    * Indicates if this node was generated for use against data for manual
    * classification.
    */
   private boolean m_usedForManualClassification;

   /**
    * Constructor.
    */
   public NonLeafNode(int type, String id, String name, String itemRule, String iterationRule) {

      // Delegates with no processing or validation rule, so both getters return null for nodes
      // built this way.
      this(type, id, name, itemRule, null, null, iterationRule, false);
   }

   /**
    * Constructor.
    */
   public NonLeafNode(int type, String id, String name, String itemRule, ProcessingRule processingRule,
         ValidationRule validationRule, String iterationRule, boolean usedForManualClassification) {

      // Starts with a fresh empty child list, so children can only be added later through
      // addChildNode.
      this(type, id, name, itemRule, processingRule, validationRule, iterationRule, new ArrayList(),
            usedForManualClassification);
   }

   /**
    * Constructor.
    */
   public NonLeafNode(int type, String id, String name, String itemRule, ProcessingRule processingRule,
         ValidationRule validationRule, String iterationRule, List extractionNodes, boolean usedForManualClassification) {

      m_type = type;
      m_id = id;
      m_name = name;
      // The caller's list is kept as is rather than copied, so later changes to it by the caller
      // also change this node's full child list; the enabled-only list below is a fresh snapshot
      // and does not follow them.
      m_elementsIncludeDisabled = extractionNodes;
      m_itemRule = itemRule;
      m_processingRule = processingRule;
      m_validationRule = validationRule;
      m_iterationRule = iterationRule;
      m_usedForManualClassification = usedForManualClassification;
      m_disabled = false;
      m_filter = null; // by default, no filter

      //
      // Add enabled elements only given initial list of extraction nodes.
      //
      List elements = new ArrayList();
      Iterator i = extractionNodes.iterator();
      while (i.hasNext()) {
         ExtractionNode extractionNode = (ExtractionNode) i.next();
         if (extractionNode.isEnabled()) {
            elements.add(extractionNode);
         }
      }

      // An empty input list gives two empty lists, so the node has no children and every traversal
      // stops at the node itself.
      m_elementsEnabledOnly = elements;
   }

   /**
    * Returns list of child nodes (enabled ones only).
    * @return List of child nodes (enabled only).
    */
   public List getElements() {

      // Every enabled-only traversal (names, ECT output, visiting, detection) goes through this
      // list, so a disabled child hides its whole subtree from them.
      return getElementsEnabledOnly();
   }

   /**
    * Returns list of child nodes (enabled ones only).
    * @return List of child nodes (enabled only).
    */
   private List getElementsEnabledOnly() {

      return m_elementsEnabledOnly;
   }

   /**
    * Returns list of all child nodes including disabled ones.
    * @return List of child nodes (incliding disabled ones).
    */
   public List getElementsIncludeDisabled() {

      return m_elementsIncludeDisabled;
   }

   /**
    * Returns a string representation of this object.
    * @return String representation of object.
    */
   public String toString() {

      StringBuffer sb = new StringBuffer();
      // Type 0 prints as a list; every other type value prints as a group.
      if (m_type == 0) {
         sb.append("LIST");
      } else {
         sb.append("GROUP");
      }
      // Only enabled children appear, one per line, each through its own toString, so nested nodes
      // print recursively.
      sb.append(": ("
            + m_name + Fetch.LINE_SEPARATOR
            + Collections.asDelimitedString(getElements(), Fetch.LINE_SEPARATOR) + Fetch.LINE_SEPARATOR
            + ")");
      return sb.toString();
   }

   /**
    * Returns the list of names of the non-leaf nodes.
    * @return List of non-leaf node names.
    */
   public List getNonLeafNodeNames() {

      List aList = new ArrayList();
      // The node's own name comes first, followed by the names of enabled descendents in
      // depth-first order.
      aList.add(getName());
      Iterator i = getElements().iterator();
      while (i.hasNext()) {
         List names = ((ExtractionNode) i.next()).getNonLeafNodeNames();
         aList.addAll(names);
      }
      return aList;
   }

   /**
    * Returns the list of names of the leaf nodes.
    * @return List of leaf node names.
    */
   public List getLeafNodeNames() {

      // A non-leaf node adds no name of its own; only names gathered from enabled children appear.
      List aList = new ArrayList();
      Iterator i = getElements().iterator();
      while (i.hasNext()) {
         List childLeafNodeNames = ((ExtractionNode) i.next()).getLeafNodeNames();
         aList.addAll(childLeafNodeNames);
      }
      return aList;
   }

   /**
    * Returns the list of the binary leaf node names.
    * @return List of binary leaf node names.
    */
   public List getBinaryLeafNodeNames() {

      List aList = new ArrayList();
      Iterator i = getElements().iterator();
      while (i.hasNext()) {
         List childLeafNodeNames = ((ExtractionNode) i.next()).getBinaryLeafNodeNames();
         aList.addAll(childLeafNodeNames);
      }
      return aList;
   }

   /**
    * Returns the ECT string for this node and its enabled descendents.
    * @return ECT string representation of object.
    */
   public String toEctString() {

      StringBuffer sb = new StringBuffer();

      //
      // Process header portion of node.
      //
      if (m_type == 0) {
         // Same type test as toString: type 0 writes "e", every other type writes "g".
         sb.append("e");  // just "e"
      } else {
         sb.append("g");  // just "g"
      }
      sb.append(" ");
      sb.append(m_name);
      // The header line lists this node's name followed by the names of its enabled direct
      // children, separated by single spaces.
      Iterator i = getElements().iterator();
      while (i.hasNext()) {
         sb.append(" ");
         sb.append(((ExtractionNode) i.next()).getName());
      }
      sb.append("\n");

      //
      // Process children nodes.
      //
      Iterator i1 = getElements().iterator();
      // Child lines follow the header in child order, giving a depth-first listing in which each
      // non-leaf node's header comes before its descendents.
      while (i1.hasNext()) {
         sb.append(((ExtractionNode) i1.next()).toEctString());
      }

      return sb.toString();
   }

   /**
    * Sets the type of this extraction node.
    * @param a_type Type of this extraction node.
    */
   public void setType(int a_type) {

      m_type = a_type;
   }

   /**
    * Returns the type of this extraction node.
    * @return Type of this extraction node.
    */
   public int getType() {

      return m_type;
   }

   /**
    * Sets the Id of this extraction node.
    * @param a_id Id of this extraction node.
    */
   public void setId(String a_id) {

      m_id = a_id;
   }

   /**
    * Returns the Id of this extraction node.
    * @return Id of this extraction node.
    */
   public String getId() {

      return m_id;
   }

   /**
    * Sets the name of this extraction node.
    * @param a_name Name of this extraction node.
    */
   public void setName(String a_name) {

      m_name = a_name;
   }

   /**
    * Returns the name of this extraction node.
    * @return Name of this extraction node.
    */
   public String getName() {

      return m_name;
   }

   /**
    * Returns true is node is disabled, else false.
    * @return Boolean to indicate whether node is disabled.
    */
   public boolean isDisabled() {

      return m_disabled;
   }

   /**
    * Returns true is node is enabled, else false.
    * @return Boolean to indicate whether node is enabled.
    */
   public boolean isEnabled() {

      return !m_disabled;
   }

   /**
    * Sets node to be disabled.
    * @param disabled Indicates whether the node is disabled.
    */
   public void setDisabled(boolean disabled) {

      m_disabled = disabled;
   }

   //
   // Start - implementation of non-leaf node specific methods.
   //

   /**
    * Returns the node filter associated with this node.
    * @return Node filter for this node.
    */
   public NodeFilter getFilter() {
      return m_filter;
   }

   /**
    * Sets the node filter associated with this node.
    * @param filter Node filter for this node
    */
   public void setFilter(NodeFilter filter) {
      m_filter = filter;
   }

   /**
    * Sets the rule to be used to extract root item nodes at the next highest
    * context node level that contain this non-leaf node.
    * @param ruleString The rule string to be used for this node.
    */
   public void setItemRule(String ruleString) {

      m_itemRule = ruleString;
   }

   /**
    * Sets the rule to be used to limit the number iterations of a node next
    * highest node that contain this non-leaf node.
    * @param ruleString The rule string to be used for this node.
    */
   public void setIterationRule(String ruleString) {

      m_iterationRule = ruleString;
   }

   /**
    * Returns the rule string used to extract root item nodes at the next
    * highest context node level that contain this non-leaf node.
    * @return The rule string used by this node.
    */
   public String getItemRule() {

      return m_itemRule;
   }

   /**
    * Returns the rule string used used to limit the number of iterations of
    * this non-leaf node.
    * @return The rule string used by this node.
    */
   public String getIterationRule() {

      return m_iterationRule;
   }

   /**
    * Returns the processing rule of this node.
    * May be null.
    * @return Processing rule of this node.
    */
   public ProcessingRule getProcessingRule() {

      return m_processingRule;
   }

   /**
    * Returns the validation rule of this node.
    * May be null.
    * @return Validation rule of this node.
    */
   public ValidationRule getValidationRule() {

      return m_validationRule;
   }

   /**
    * Sets the validation rule of this node.
    * @param a_validationRule Validation rule.
    */
   public void setValidationRule(ValidationRule a_validationRule) {

      m_validationRule = a_validationRule;
   }

   /**
    * Sets the processing rule for this node.
    * @param a_processingRule Processing rule.
    */
   public void setProcessingRule(ProcessingRule a_processingRule) {

      m_processingRule = a_processingRule;
   }

   //
   // End - implementation of non-leaf node specific methods.
   //

   //
   // Start - implementation of extraction node methods.
   //

   /**
    * Returns tree node that matches id.
    * Searches this tree node and all descendents, including disabled ones.
    * @param id Id of node to be returned.
    * @return Node matching provided id.
    */
   public ExtractionNode getNodeWithId(final String id) {

      ExtractionNodeDetector nodeFinder = new ExtractionNodeDetector() {
         public boolean detect(ExtractionNode node) {
            // Throws if a visited node has a null id; a match on this node itself is returned
            // before any child is checked.
            if (node.getId().equals(id)) {
               return true;
            } else {
               return false;
            }
         }
      };
      // Searches disabled subtrees too, so a node may be found here even though getElements and
      // the enabled-only traversals never reach it.
      return detectSelfAndDescendentsIncludeDisabled(nodeFinder);
   }

   /**
    * Returns tree node that matches name.
    * Searches this tree node and all descendents, including disabled ones.
    * @param name Name of node to be returned.
    * @return Node matching provided name.
    */
   public ExtractionNode getNode(final String name) {

      ExtractionNodeDetector nodeFinder = new ExtractionNodeDetector() {
         public boolean detect(ExtractionNode node) {
            // Names are compared exactly; when several nodes share a name, the first one in
            // depth-first order wins.
            if (node.getName().equals(name)) {
               return true;
            } else {
               return false;
            }
         }
      };
      return detectSelfAndDescendentsIncludeDisabled(nodeFinder);
   }

   /**
    * Returns the first node in this tree that matches name, if it is a
    * non-leaf node.
    * @param name Name of node to be returned.
    * @return Node matching provided name, or null.
    */
   public NonLeafNode getNonLeafNode(String name) {

      ExtractionNode node = getNode(name);
      // The first node with this name decides the result, so if it is a leaf this returns null
      // even when a non-leaf node of the same name lies further down.
      if (node instanceof NonLeafNode) {
         return (NonLeafNode) node;
      } else {
         return null;
      }
   }

   /**
    * Returns the first node in this tree that matches name, if it is a
    * leaf node.
    * @param name Name of node to be returned.
    * @return Node matching provided name, or null.
    */
   public LeafNode getLeafNode(String name) {

      ExtractionNode node = getNode(name);
      // As above, the first match by name decides, so a non-leaf node with this name hides any
      // leaf of the same name further down.
      if (node instanceof LeafNode) {
         return (LeafNode) node;
      } else {
         return null;
      }
   }

   /**
    * Adds a child node to this node.
    * @param newNode Child node to be added.
    */
   public void addChildNode(ExtractionNode newNode) {

      m_elementsIncludeDisabled.add(newNode);
      // Disabled children go only into the full list and never appear in getElements.
      if (newNode.isEnabled()) {
         m_elementsEnabledOnly.add(newNode);
      }
   }

   /**
    * Adds a child node to this node.
    * @param index Particular index to add node at among list of children nodes.
    * @param newNode Child node to be added.
    */
   public void addChildNode(int index, ExtractionNode newNode) {

      // The index applies to the full list.
      m_elementsIncludeDisabled.add(index, newNode);
      // The enabled-only list places the node right after the nearest preceding enabled child, so
      // both lists keep the same relative order.
      if (newNode.isEnabled()) {
         int enabledIndex = 0;
         for (int j = index - 1; j >= 0; j--) {
            int pos = m_elementsEnabledOnly.indexOf(m_elementsIncludeDisabled.get(j));
            if (pos >= 0) {
               enabledIndex = pos + 1;
               break;
            }
         }
         m_elementsEnabledOnly.add(enabledIndex, newNode);
      }
   }

   /**
    * Returns a specfic child node from this node.
    * @param index Child node index to be returned.
    * @return Requested child node.
    */
   public ExtractionNode getChildNode(int index) {

      // Indexes into the full list, so positions count disabled children too and will not match
      // positions in getElements.
      return (ExtractionNode) m_elementsIncludeDisabled.get(index);
   }

   /**
    * Visits his tree node and all eligible descendents and passes each to
    * the provided visitor object.
    * @param visitor Visitor object to recieve each node being visited.
    */
   public void visitSelfAndDescendents(ExtractionNodeVisitor visitor) {

      // Pre-order visit: the parent is seen before its children, and disabled children are skipped
      // along with their subtrees.
      visitor.visit(this);
      Iterator i = getElements().iterator();
      while (i.hasNext()) {
         ExtractionNode child = (ExtractionNode) i.next();
         child.visitSelfAndDescendents(visitor);
      }
   }

   /**
    * Visits his tree node and all descendents, including disabled ones, and
    * passes each to the provided visitor object.
    * @param visitor Visitor object to recieve each node being visited.
    */
   public void visitSelfAndDescendentsIncludeDisabled(ExtractionNodeVisitor visitor) {

      visitor.visit(this);
      Iterator i = getElementsIncludeDisabled().iterator();
      while (i.hasNext()) {
         ExtractionNode child = (ExtractionNode) i.next();
         child.visitSelfAndDescendentsIncludeDisabled(visitor);
      }
   }

   /**
    * Visits this tree node and all eligible descendents until specific node
    * is found and then returns specific node found.
    * Each node is passed to the provided detector object for qualification
    * as the desired node.  A null is returned if no node is to be found be
    * detector object.
    * @param detector Detector object to detect specific node.
    */
   public ExtractionNode detectSelfAndDescendents(ExtractionNodeDetector detector) {

      // This node is tested before its children, so an ancestor that matches hides any matching
      // descendent.
      if (detector.detect(this)) {
         return this;
      }

      Iterator i = getElements().iterator();
      while (i.hasNext()) {
         ExtractionNode child = (ExtractionNode) i.next();
         ExtractionNode detectedNode = child.detectSelfAndDescendents(detector);
         // The first match in depth-first, child-list order ends the search, and later siblings
         // are not examined.
         if (detectedNode != null) {
            return detectedNode;
         }
      }

      return null;
   }

   /**
    * Visits this tree node and all descendents, including disabled ones,
    * until specific node is found and then returns specific node found.
    * Each node is passed to the provided detector object for qualification
    * as the desired node.  A null is returned if no node is to be found be
    * detector object.
    * @param detector Detector object to detect specific node.
    */
   public ExtractionNode detectSelfAndDescendentsIncludeDisabled(ExtractionNodeDetector detector) {

      // Same pre-order, first-match search, but it also goes into disabled children and their
      // subtrees.
      if (detector.detect(this)) {
         return this;
      }

      Iterator i = getElementsIncludeDisabled().iterator();
      while (i.hasNext()) {
         ExtractionNode child = (ExtractionNode) i.next();
         ExtractionNode detectedNode = child.detectSelfAndDescendentsIncludeDisabled(detector);
         if (detectedNode != null) {
            return detectedNode;
         }
      }

      return null;
   }

   /**
    * Indicates if this node was generated for use against data for manual
    * classification.
    * @return Indication of whether this node was generated for use against data
    *         for manual classification.
    */
   public boolean isUsedForManualClassification() {

      return m_usedForManualClassification;
   }

   /**
    * Sets indicator associated with this node that shows it was generated for
    * use against data for manual classification.
    * @param a_usedForManualClassification Indicator showing whether this node
    *                                      was generated for use against data
    *                                      for manual classication.
    */
   public void setUsedForManualClassification(boolean a_usedForManualClassification) {

      m_usedForManualClassification = a_usedForManualClassification;
   }

   //
   // End - implementation of extraction node methods.
   //
}
