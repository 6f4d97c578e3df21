package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Maps;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.agent.ExtractionNode;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.document.request.RequestOutcome;
import com.eldatra.wrap.transform.TransformedDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A two-dimensional array of data extracted from an <code>IDT</code>.
 * <tt>FlattenedData</tt> is capable of cross product, union, and join
 * operations between data sets. These operations are used to turn an
 * <code>IDT</code> into two-dimensional data.
 *
 * This class implements the <code>TransformedDataSource</code> interface so it
 * can serve as a data source in the transform phase.
 *
 */

public class FlattenedData
    implements RequestOutcome, TransformedDataSource, Xmlizable
{
	
	/**
	 * Each behavior value has a string form; getMultipleListBehaviorAsString and
	 * getMultipleListBehaviorAsInt map between them, so the two constant lists must stay in step.
	 */
	public static final String CROSS_PRODUCT_BEHAVIOR_STRING = "crossproduct", UNION_BEHAVIOR_STRING = "union", JOIN_BEHAVIOR_STRING = "join";
	public static final int CROSS_PRODUCT_BEHAVIOR = 1, UNION_BEHAVIOR = 2, JOIN_BEHAVIOR = 3;
    /**
     * m_rows holds the finished rows in insertion order, m_attributes is the union of every
     * attribute name of those rows, and m_newTuple is the row being built by setNode until
     * addTuple moves it into m_rows.
     */
    private Idt m_idt;
    private List m_rows; // list<Tuple>
    private Set m_attributes; // set<String>
    private Tuple m_newTuple;

    public static String getMultipleListBehaviorAsString(int multipleListBehavior){
    	switch (multipleListBehavior){
    	
    	case CROSS_PRODUCT_BEHAVIOR: return CROSS_PRODUCT_BEHAVIOR_STRING;
    	
    	case UNION_BEHAVIOR: return UNION_BEHAVIOR_STRING;
    	
    	case JOIN_BEHAVIOR: return JOIN_BEHAVIOR_STRING;
    	
    	default: throw new FetchRuntimeException("Invalid multiple list behavior value: '" + multipleListBehavior + "'");
    	}
    }
    
    /**
     * Matching is case-sensitive and a null argument throws NullPointerException rather than the
     * FetchRuntimeException used for unknown strings.
     */
    public static int getMultipleListBehaviorAsInt(String multipleListBehaviorString){
      if (multipleListBehaviorString.equals(CROSS_PRODUCT_BEHAVIOR_STRING)) return CROSS_PRODUCT_BEHAVIOR;	
      else if (multipleListBehaviorString.equals(UNION_BEHAVIOR_STRING)) return UNION_BEHAVIOR;
      else if (multipleListBehaviorString.equals(JOIN_BEHAVIOR_STRING)) return JOIN_BEHAVIOR;
      else{
    	String msg = "FlattenedData: Invalid multiple list behavior value: '" + 
    	             multipleListBehaviorString + 
    	             "'. Valid values are: '" +
    	             CROSS_PRODUCT_BEHAVIOR_STRING + "', '" +
    	             UNION_BEHAVIOR_STRING + "', '" + 
    	             JOIN_BEHAVIOR_STRING + "'." ;
		throw new FetchRuntimeException(msg);
      }
    }
    
    
    public static FlattenedData flatten(Idt idt) throws FlattenerException
    {
    	// Cross product is the default whenever no behavior is given.
    	return flatten(idt, CROSS_PRODUCT_BEHAVIOR);
    }

  public static FlattenedData flatten(Idt idt, int multipleListBehavior) throws FlattenerException
    {
        return flatten(idt.getRoot(), multipleListBehavior);
    }

    public static FlattenedData flatten(Collection extractedNodes) throws FlattenerException
    {
    	return flatten(extractedNodes, CROSS_PRODUCT_BEHAVIOR);	
    }

  /**
   * Flattens from the closest common ancestor of all given nodes, so sibling subtrees that were
   * not passed in but hang under that ancestor are flattened too.
   */
  public static FlattenedData flatten(Collection extractedNodes, int multipleListBehavior) throws FlattenerException
    {
        if (extractedNodes == null || extractedNodes.isEmpty()) {
            throw new FlattenerException("Cannot flatten empty node collection.", null);
        }

        // get last common ancestor
        ExtractedNode commonAncestor = null;
        for (Iterator i = extractedNodes.iterator(); i.hasNext();) {
            ExtractedNode nextNode = (ExtractedNode)i.next();
            // The first node seeds the ancestor; each later node narrows it, so a single-node
            // collection flattens that node itself.
            if(commonAncestor == null)
                commonAncestor = nextNode;
            else {
                commonAncestor = commonAncestor.getClosestCommonAncestor(nextNode);
                if (commonAncestor == null)
                    break;
            }
        }
        // Only reached if getClosestCommonAncestor returns null, since the collection was checked
        // to be non-empty above.
        if (commonAncestor == null) {
            throw new FlattenerException("Extracted nodes have no common ancestor.", null);
        }

        return flatten(commonAncestor, multipleListBehavior);
    }

    public static FlattenedData flatten(ExtractedNode node) throws FlattenerException
    {
    	return flatten(node, CROSS_PRODUCT_BEHAVIOR);
    }

  public static FlattenedData flatten(ExtractedNode node, int multipleListBehavior) throws FlattenerException
    {
        // The list and non-list behavior defaults to cross product here, so every flatten call
        // without a third argument uses it.
        return flatten(node, multipleListBehavior, CROSS_PRODUCT_BEHAVIOR);
    }

  public static FlattenedData flatten(ExtractedNode node, int multipleListBehavior, int listAndNonListBehavior) throws FlattenerException
    {
        if (node == null) {
            throw new FlattenerException("Cannot flatten null value.", null);
        }
        try {

            // first check base case
            FlattenedData flattenedData = null;
            // Leaf is tested first, so a node that is both a leaf and a group or list is treated
            // as a leaf; root nodes are flattened like groups.
            if (node.isLeaf()) {
                flattenedData = flattenLeafNode(node);
            } else if (node.isGroupButNotRow() || node.isRow() || node.isRoot()) {
                flattenedData = flattenGroupNode(node, multipleListBehavior, listAndNonListBehavior);
            } else if (node.isList()) {
                flattenedData = flattenListNode(node, multipleListBehavior, listAndNonListBehavior);
            } else {
                throw new FlattenerException("Unexpected node type: '" + node.getType() + "'", node);
            }

            // A list with no children or a group whose parts all produce null yields null; an
            // empty FlattenedData is returned instead so callers never see null.
            if (flattenedData == null) {
                // return empty data
                flattenedData = new FlattenedData(node.getIdt());
            }            
            
            return flattenedData;
            
        // propagate flattener exceptions, wrap anything else
        } catch(Throwable e) {
            if (e instanceof FlattenerException) {
                throw (FlattenerException)e;
            } else {
                throw new FlattenerException(e, node);
            }
        }

    }

    /**
     * A leaf gives exactly one row with one attribute, named after the node.
     */
    private static FlattenedData flattenLeafNode(ExtractedNode leafNode)
    {
        FlattenedData flattenedData = new FlattenedData(leafNode.getIdt());
        flattenedData.setNode(leafNode.getName(), leafNode);
        flattenedData.addTuple();
        return flattenedData;
    }

  /**
   * Returns null for a list with no children; the caller turns that into empty data.
   */
  private static FlattenedData flattenListNode(ExtractedNode listNode, int multipleListBehavior, int listAndNonListBehavior) throws FlattenerException
    {
        /*
         * For a list node,
         *
         *  1.  Flatten each child.
         *
         *  2.  Union the flattened children.
         */

        // flatten each child
        FlattenedData flattenedData = null;
        Vector children = listNode.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ExtractedNode childNode = (ExtractedNode)children.get(i);
            // The children of a list are alternatives, so their rows are stacked by union: a list
            // of 3 leaf items gives 3 rows.
            FlattenedData temp = flatten(childNode, multipleListBehavior, listAndNonListBehavior);
            if (flattenedData == null) {
                flattenedData = temp;
            } else {
                flattenedData = flattenedData.union(temp);
            }
        }

        // return flattened data
        return flattenedData;
    }

  private static FlattenedData flattenGroupNode(ExtractedNode groupNode, int multipleListBehavior, int listAndNonListBehavior) throws FlattenerException
    {
        /*
         * For a group node,
         *
         *  1.  Separate children that do and don't have a list as a descendant.
         *
         *  2.  Flatten the children that don't have lists as a descendant.
         *
         *  3.  Cross product all of the flattened children that don't have lists as a descendant.
         *      We always do a cross product operation every time here regardless of
         *      the list and non-list behavior setting.
         *
         *  4.  Flatten the children that do have lists as a descendant and union or
         *      join them depending on the multiple list behavior.
         *
         *  5.  If there are children that do have a list as a descendant,
         *      cross product or join the combined list results with the non-list
         *      children depending on the listAndNonListBehavior.
         */

        // separate children that do and don't have a list as a descendant
        Vector children = groupNode.getChildren();
        List childNodesWithListDescendents = new ArrayList();
        FlattenedData flattenedDataCrossProduct = null;
        FlattenedData flattenedDataUnionAndJoins = null; 
        for (int i = 0; i < children.size(); i++) {
            ExtractedNode childNode = (ExtractedNode)children.get(i);

            //  if the multiple list behavior value is Cross Product *OR* the child is not a list 
            //  *AND* no descendant of the child is a list, flatten and cross product the child immediately
            if (multipleListBehavior == FlattenedData.CROSS_PRODUCT_BEHAVIOR || !childNode.isListOrDescendentIsList()) { 
                // The list and non-list behavior is not passed on, so the subtree below this child
                // always uses cross product for it.
                FlattenedData temp = flatten(childNode, multipleListBehavior);
                if (flattenedDataCrossProduct == null) {
                    flattenedDataCrossProduct = temp;
                } else {
                    // Cross product of an empty side copies the other, so an empty child neither
                    // removes nor multiplies rows: 2 rows times 3 rows give 6, 2 rows times 0 give
                    // 2.
                    flattenedDataCrossProduct = flattenedDataCrossProduct.crossProduct(temp);
                }
            } else { // we know that the child or one of its descendants is a list
                childNodesWithListDescendents.add(childNode);
            }

        }

        // flatten the children with lists as descendants
        for (int i = 0; i < childNodesWithListDescendents.size(); i++) {
            ExtractedNode childNode = (ExtractedNode)childNodesWithListDescendents.get(i);
            // Unlike the call above, this passes the list and non-list behavior into the subtree.
            FlattenedData temp = flatten(childNode, multipleListBehavior, listAndNonListBehavior);

            // union or join the results depending on the multiple list behavior
            if (flattenedDataUnionAndJoins == null) {                	
                flattenedDataUnionAndJoins = temp;
            } else {                                      
            	// Union stacks the rows of the list children; join pairs them row by row by
            	// position.
            	if (multipleListBehavior == FlattenedData.UNION_BEHAVIOR) {  
            		flattenedDataUnionAndJoins = flattenedDataUnionAndJoins.union(temp);
            	} else if (multipleListBehavior == FlattenedData.JOIN_BEHAVIOR) {                		                		
            	    flattenedDataUnionAndJoins = flattenedDataUnionAndJoins.join(temp);
            	}  
            	else {
            		String msg = "Unexpected multiple list behavior type: '" + multipleListBehavior + "'";
            		throw new FlattenerException(msg, groupNode);
            	}
            }
        }

        // if there are no lists return the cross production of the non lists
        if (flattenedDataUnionAndJoins == null) {
            return flattenedDataCrossProduct;
        }

        // if there are no non-lists, return the combined list results
        if (flattenedDataCrossProduct == null) {
            return flattenedDataUnionAndJoins;
        }

        // otherwise (there are both lists and non-lists) then depending on the listAndNonListBehavior, either join or cross product
        //  the result
        if (listAndNonListBehavior == JOIN_BEHAVIOR) {
        	// Positional join: row i of the non-list result is merged with row i of the list
        	// result and the longer side keeps its extra rows unmerged. With one non-list row and
        	// 3 list rows only the first list row gets the non-list values.
        	return flattenedDataCrossProduct.join(flattenedDataUnionAndJoins); 
        }
        else if (listAndNonListBehavior == CROSS_PRODUCT_BEHAVIOR) {	
        	// Cross product repeats the non-list values on every list row: 1 row times 3 rows
        	// gives 3 rows.
        	return flattenedDataCrossProduct.crossProduct(flattenedDataUnionAndJoins);
        }
        else {
        	String msg = "Unexpected list and non-list behavior type: '" + listAndNonListBehavior + "'";
        	throw new FlattenerException(msg, groupNode);
        }

    }

    /**
     * Instances come only from the static flatten methods and the set operations, so every
     * FlattenedData shares the IDT it was built for.
     */
    private FlattenedData(Idt idt)
    {
        m_idt = idt;
        m_rows = new ArrayList();
        m_attributes = new HashSet();
        m_newTuple = new Tuple();
    }

    /**
     * Gets the IDT.
     *
     * @return idt
     */
    public Idt getIdt()
    {
        return m_idt;
    }

    /**
     * Gets the request.
     *
     * @return request
     */
    public DocumentRequest getRequest()
    {
        return getIdt().getRequest();
    }

    /**
     * Returns the live set, in HashSet order; callers that change it change this data.
     */
    public Set getAttributes()
    {
        return m_attributes;
    }


    public List getEctAttributes()
    {
    	return getEctAttributes(false, false);	
    }


    
    public List getEctBinaryAttributes()
    {
        if (getIdt() == null) {
            return null;
        }
        return getIdt().getWrapper().getEct().getBinaryLeafNodeNames();
    }

    /**
     * Gets attributes in ECT order, optionally followed by the binding names
     * of the request and its ancestors.
     *
     * @return ect attributes
     */
  public List getEctAttributes(boolean includeAncestorAttributes, boolean convertToLowerCase)
    {
        // Returns null without an IDT; toXmlNode then falls back to getAttributes.
        if (getIdt() == null) {
            return null;
        }

      // A LinkedHashSet keeps ECT order while dropping duplicates, so a binding name equal to a
      // leaf name appears once, in the leaf position; with lower-casing, names that differ only in
      // case also merge.
      Set attributeSet = new LinkedHashSet();
      Iterator i = getIdt().getWrapper().getEct().getLeafNodeNames().iterator();
	  while (i.hasNext())
  	  {
  	    String attributeName = (String)i.next();  	  	
  	    if (convertToLowerCase) attributeName = attributeName.toLowerCase();
  	  	attributeSet.add(attributeName);  	  	
  	  }      
      // A document without a request has no bindings.
      if (includeAncestorAttributes && getIdt().getRequestBindingSet() != null)
      {      	
	     // Binding names come after every leaf name, in the order getSelfAndAncestors returns the
	     // binding sets.
	     List bindingSetList = getIdt().getRequestBindingSet().getSelfAndAncestors();
	     Iterator bindingSetIterator = bindingSetList.iterator();	
	     while (bindingSetIterator.hasNext())
		 {
		   RequestBindingSet bindingSet = (RequestBindingSet)bindingSetIterator.next();	 	
		   Set bindingNames = bindingSet.getBindingNames();
		   Iterator bindingNameIterator = bindingNames.iterator();		  
		   while (bindingNameIterator.hasNext())
		   {
			 String bindingName = (String)bindingNameIterator.next();
			 if (convertToLowerCase) bindingName = bindingName.toLowerCase();
			 attributeSet.add(bindingName);
		   }
		 }
      }  
	  return new ArrayList(attributeSet);
    }

    /**
     * Gets the extraction node for the corresponding attribute name. Note: this
     * is basically a convenience method that defers to the appropriate ECT.
     *
     * @param name name
     * @return extraction node
     */
    public ExtractionNode getExtractionNode(String name)
    {
        if (getIdt() == null) {
            return null;
        }
        return getIdt().getWrapper().getEct().getNode(name);
    }

    /**
     * Tests whether this <tt>FlattenedData</tt> is empty.
     *
     * @return empty
     */
    public boolean isEmpty()
    {
        return m_rows.isEmpty();
    }

    public int size()
    {
        return m_rows.size();
    }

    /**
     * The result always uses this object's IDT, even when its rows come only from that.
     */
    public FlattenedData crossProduct(FlattenedData that)
    {

        /*
         * Performs the cartesian product of this <tt>FlattenedData</tt> and the
         * specified <tt>FlattenedData</tt>.
         */

        // cross product always create a new object
        FlattenedData result = new FlattenedData(getIdt());

        // if this is empty, then return a copy of that
        if (this.isEmpty()) {
            // Tuples are shared, not copied, between the source and the result.
            for (int i = 0; i < that.size(); i++) {
                result.insert(that.getTuple(i));
            }

            // if that is empty then return a copy of this
        } else if (that.isEmpty()) {
            for (int i = 0; i < this.size(); i++) {
                result.insert(this.getTuple(i));
            }

        } else {
            for (int i = 0; i < this.size(); i++) {
                for (int j = 0; j < that.size(); j++) {
                    // Throws if the two tuples share an attribute name, since Tuple.setNode
                    // rejects duplicates.
                    Tuple temp = this.getTuple(i).crossProduct(that.getTuple(j));
                    result.insert(temp);
                }
            }
        }
        return result;
    }


    /**
     * No deduplication: rows that look alike are both kept, and the attribute set becomes the
     * union of both sides.
     */
    public FlattenedData union(FlattenedData that)
    {

        /*
         * Similar to SQL in that the column names do not have to match. Assumes
         * that this and that have compatible data.
         *
         * If either is empty then return a copy of the other
         */
        FlattenedData result = new FlattenedData(getIdt());
        for (int i = 0; i < this.size(); i++) {
            result.insert(this.getTuple(i));
        }
        for (int i = 0; i < that.size(); i++) {
            result.insert(that.getTuple(i));
        }
        return result;
    }


    public FlattenedData join(FlattenedData that)
    {

        /*
         * Goes through and creates tuples based on order of this and that.
         */
        FlattenedData result = new FlattenedData(getIdt());
        // Rows are matched by index, so the result has max(this.size(), that.size()) rows: 2 and 5
        // rows give 5, the first 2 merged.
        int maxSize = Math.max(this.size(), that.size());

        for (int i = 0; i < maxSize; i++) {
            if (i < this.size() && i < that.size()) {
                // As with crossProduct, a shared attribute name in a matched pair throws.
                Tuple temp = this.getTuple(i).crossProduct(that.getTuple(i));
                result.insert(temp);
            }
            // so there is no "that" row
            else if (i < this.size()) {
                result.insert(this.getTuple(i));
            } else {
                result.insert(that.getTuple(i));
            }
        }
        return result;
    }

    public List getTuples()
    {
        return m_rows;
    }

    /**
     * Gets the tuple in the specified row.
     *
     * @param index index
     * @return tuple
     */
    public Tuple getTuple(int index)
    {
        return (Tuple)m_rows.get(index);
    }

    /**
     * The pending tuple is inserted as is, even if no node was set; a fresh one replaces it so
     * later setNode calls begin a new row.
     */
    public void addTuple()
    {
        insert(m_newTuple);
        m_newTuple = new Tuple();
    }

    /**
     * Attribute names are collected at insert time, so nodes set on a tuple after insertion are
     * not reflected in m_attributes.
     */
    private void insert(Tuple tuple)
    {
        m_rows.add(tuple);

        for (Iterator it = tuple.getAttributes().iterator(); it.hasNext(); ) {
            m_attributes.add(it.next());
        }
    }

    public void setNode(String name, ExtractedNode node)
    {
        m_newTuple.setNode(name, node);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Header and rows both walk the same attribute set, so columns line up; a missing value
        // prints as "null".
        for (Iterator attributeIterator = getAttributes().iterator(); attributeIterator.hasNext();) {
            sb.append(attributeIterator.next());
            sb.append('\t');
        }
        sb.append('\n');
        for (Iterator rowIterator = m_rows.iterator(); rowIterator.hasNext();) {
            Tuple tuple = (Tuple)rowIterator.next();
            for (Iterator valueIterator = getAttributes().iterator(); valueIterator.hasNext();) {
                sb.append(tuple.getValue((String)valueIterator.next()));
                sb.append('\t');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public org.w3c.dom.Node toXmlNode(String name, Document xmlDoc)
    {
        return toXmlNode(name, xmlDoc, null);
    }

    public org.w3c.dom.Node toXmlNode(String name, Document xmlDoc, XmlOptions options)
    {
        // get options
        boolean includeDocument = false;
        boolean useFlattenedDataTag = false;
        if(options != null) {
            // Minimum and maximum set the default, but an explicit IncludeDocument option
            // overrides either.
            if(options.isMinimum()){
                includeDocument = false;
            } else if (options.isMaximum()){
                includeDocument = true;
            }
            if(options.contains("IncludeDocument"))
                includeDocument = options.getBoolean("IncludeDocument");
            if (options.contains("UseFlattenedDataTag"))
                useFlattenedDataTag = options.getBoolean("UseFlattenedDataTag");

        }

        // create extracted data node
        if (name == null) {
            if (!useFlattenedDataTag) {
                name = "ExtractedData";
            } else {
                name = "FlattenedData";
            }
        }

        Element xmlElement = xmlDoc.createElement(name);

        Idt idt = getIdt();
        // Requires an IDT with a wrapper; a FlattenedData built with a null IDT throws here.
        xmlElement.setAttribute("type", idt.getWrapper().getId());
        xmlElement.setAttribute("id", "" + idt.getId());
        xmlElement.setAttribute("flattened", "true");
        xmlElement.setAttribute("ancestorIds", idt.getAncestorIdString(options));

        // append document node
        if(includeDocument){
            com.eldatra.wrap.document.main.Document document = idt.getDocument();
            if (document != null) {
                xmlElement.appendChild(document.toXmlNode("Document", xmlDoc, options));
            }
        }
        
        // ancestor bindings go under a middle tag named AncestorBindings unless one is given
        if (options == null) {
            // A caller's options object receives MiddleTagName, and that change persists after
            // this call.
            options = new XmlOptions();
        }
        if (!options.contains("MiddleTagName")) {
            options.put("MiddleTagName", "AncestorBindings");
        }
        
        // append ancestor data, if the document's request has any
        if (idt.getRequestBindingSet() != null) {
            xmlElement.appendChild(idt.getRequestBindingSet().toXmlNode("AncestorData", xmlDoc, options));
        }

        // append extracted data
        Element dataElement = (Element)xmlElement.appendChild(xmlDoc.createElement("Data"));

        // get attribute names in ECT order
        List attributes = getEctAttributes();
        // Without an ECT, the attribute set of the rows is used, in its unordered form.
        if (attributes == null) {
            attributes = new ArrayList(getAttributes());
        }
        for (Iterator rowIterator = m_rows.iterator(); rowIterator.hasNext(); ) {
            Tuple tuple = (Tuple)rowIterator.next();
            Element rowElement = (Element)dataElement.appendChild(xmlDoc.createElement("Row"));
            for (Iterator attributeIterator = attributes.iterator(); attributeIterator.hasNext();) {
                String tagName = (String)attributeIterator.next();
                ExtractedNode node = tuple.getNode(tagName);
                if (node == null) {
                    // add empty husk nodes
                    rowElement.appendChild(Nodes.newElement(xmlDoc, tagName, ""));
                    continue;
                }
                rowElement.appendChild(node.toXmlNode(tagName, xmlDoc, options));
            }
        }

        return xmlElement;
    }

    /**
     * Represents both a tuple in the relational sense and a row in the two
     * dimensional sense.
     *
     *
     */
    public class Tuple
    {
        private Map m_nodeMap;

        public FlattenedData getFlattenedData()
        {
            return FlattenedData.this;
        }

        public Tuple()
        {
            m_nodeMap = new HashMap();
        }

        /**
         * Names are unique per tuple; a second set of the same name throws instead of overwriting.
         */
        public void setNode(String name, ExtractedNode node) {
            if(m_nodeMap.containsKey(name))
                throw new FetchRuntimeException("Attribute '" + name + "' already exists in tuple!");
            m_nodeMap.put(name, node);
        }

        public ExtractedNode getNode(String name)
        {
            return getNode(name, false);
        }

        public ExtractedNode getNodeIgnoreCase(String name)
        {
            return getNode(name, true);
        }

        public ExtractedNode getNode(String name, boolean ignoreCase)
        {
            ExtractedNode node = null;

            // get node depending on case sensitivity
            if (ignoreCase) {
                node = (ExtractedNode)Maps.getIgnoreCase(m_nodeMap, name);
            } else {
                node = (ExtractedNode)m_nodeMap.get(name);
            }

            return node;
        }

        public String getValue(String name)
        {
            return getValue(name, false);
        }

        public String getValueIgnoreCase(String name)
        {
            return getValue(name, true);
        }

        public String getValue(String name, boolean ignoreCase)
        {
        	return getValue(name, ignoreCase, /* DO NOT CHECK ANCESTORS: */ false);
        }
        
        
        /**
         * Ancestor bindings are used only when the tuple has no node or the node has null content,
         * and the first binding set in self-and-ancestor order with a value wins.
         */
        public String getValue(String name, boolean ignoreCase, boolean checkAncestorDataIfNotFound)
        {
            String value = null;
            ExtractedNode node = getNode(name, ignoreCase);
            if (node != null) {
                value = node.getContent();
            }
            
            // fall back to the first matching binding of the request or its ancestors
            if ((value == null) && checkAncestorDataIfNotFound && getFlattenedData().getIdt().getRequestBindingSet() != null)
            {
                 RequestBindingSet.CaseSensitivityEnum caseSensitivity = ignoreCase ? RequestBindingSet.CASE_INSENSITIVE : RequestBindingSet.CASE_SENSITIVE;
             	 List bindingSetList = getFlattenedData().getIdt().getRequestBindingSet().getSelfAndAncestors();
          		 for (Iterator ancestorBindingIterator = bindingSetList.iterator(); ancestorBindingIterator.hasNext();) 
                 {
                     RequestBindingSet ancestorData = (RequestBindingSet)ancestorBindingIterator.next();
                     // Each binding set is searched on its own, since the loop already walks the
                     // ancestors in order.
                     Object ancestorValue = ancestorData.getBindingValue(name, caseSensitivity, RequestBindingSet.DO_NOT_CHECK_ANCESTORS);

                    if (ancestorValue != null) {
                        value = ancestorValue.toString();
                        break;
                    }
                }
            }
            return value;
        }

        public int size()
        {
            return m_nodeMap.size();
        }

        /**
         * Returns the live key set of the map.
         */
        public Set getAttributes()
        {
            return m_nodeMap.keySet();
        }

        /**
         * This tuple's nodes go in first; any name also in that throws rather than being
         * overwritten.
         */
        public Tuple crossProduct(Tuple that)
        {
            Tuple tuple = new Tuple();

            for (Iterator it = this.m_nodeMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                String name = (String)entry.getKey();
                ExtractedNode node = (ExtractedNode)entry.getValue();
                tuple.setNode(name, node);
            }

            for (Iterator it = that.m_nodeMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                String name = (String)entry.getKey();
                ExtractedNode node = (ExtractedNode)entry.getValue();
                tuple.setNode(name, node);
            }

            return tuple;
        }


        /*
         * Returns a list of the nodes within the tuple that has a validation error on it or
         * any of its descendants. 
         *
         * @return list of nodes
         */
        public List getNodesWithValidationErrors(){  
        	
        	boolean includeAncestorAttributes = false;
        	List validationErrorNodes = new ArrayList();
        	
        	// Only ECT leaf names are checked, so nodes under binding names or outside the ECT are
        	// not examined; throws NullPointerException if there is no IDT, since the list is then
        	// null.
        	List attributeNameList = getFlattenedData().getEctAttributes(includeAncestorAttributes, false);        	        	
            Iterator i = attributeNameList.iterator();
            while (i.hasNext()) {
                String attributeName = (String)i.next();         	
            	ExtractedNode node = getNode(attributeName);            	
                // skip attributes that have no node in this tuple
                if (node != null) {
                    if  (FailedRulesDetector.getCurrent().detect(node)){
            	          validationErrorNodes.add(node);
                    }            	  
                }
            }        	      	    
            return validationErrorNodes;
        }

    }

}
