/*
 * Models a childless template node holding its own type, id, name, item rule, optional processing
 * and validation rules, a manual-classification flag and an enabled state. Every hierarchy query
 * answers from the node alone: name lists hold at most its own name, and lookups return either
 * itself on an exact match or null. Visits and detections touch only itself. Because there are no
 * descendants, the variants that include disabled nodes behave the same as the plain ones.
 */
package com.eldatra.wrap.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * A node within a template hierarchy.
 *
 *
 */
public class LeafNode
implements ExtractionNode
{
	/**
	 * Holds one of the ExtractionNode type constants; getBinaryLeafNodeNames reports this node
	 * only when it equals BINARY.
	 */
	private int    m_type; // list, group, string, numeric, url
	private String m_id;
	private String m_name;
	private boolean m_disabled;
	private String   m_itemRule;
	private ProcessingRule m_processingRule;
	private ValidationRule m_validationRule;
	private boolean m_usedForManualClassification;

	/**
	 * Builds a node with no processing or validation rule and not used for manual classification.
	 */
	public LeafNode(int type, String a_id, String a_name, String a_itemRule){
		this(type, a_id, a_name, a_itemRule, null, null, false);
	}

	public LeafNode(int a_type, String a_id, String a_name, String a_itemRule, ProcessingRule a_processingRule, ValidationRule a_validationRule,
			boolean a_usedForManualClassification)
	{
		super();
		m_type = a_type;
		m_id   = a_id;
		m_name = a_name;
		m_itemRule = a_itemRule;
		m_processingRule = a_processingRule;
		m_validationRule = a_validationRule;
		m_usedForManualClassification = a_usedForManualClassification;
		// Every new node starts enabled, whichever constructor is used.
		m_disabled = false;
	}

	@Override
	public String toString()
	{
		return "ATTR: (" + m_type + ", " + m_name + ")" ;
	}

	@Override
	public String toEctString(){ return "" ; };

	@Override
	public void setId(String a_id) {
		m_id = a_id;
	}

	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public void setName(String a_name) {
		m_name = a_name;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public boolean isDisabled()
	{
		return m_disabled;
	}

	@Override
	public boolean isEnabled() { return ! m_disabled; }

	@Override
	public void setDisabled(boolean disabled)
	{
		m_disabled = disabled;
	}

	@Override
	public void setType(int a_type) {
		m_type = a_type;
	}

	@Override
	public int getType() {
		return m_type;
	}

	/**
	 * @return An empty list, since this class is a leaf node class.
	 */
	@Override
	public List getNonLeafNodeNames(){ return new ArrayList(0); };

	@Override
	public List getLeafNodeNames(){
		// Always exactly one element, the node's name, even when that name is null.
		List leafNames = new ArrayList(1);
		leafNames.add(this.getName());
		return leafNames;
	}
	
	/**
	 * A node has BINARY type leaf nodes if its type is BINARY.  (BINARY nodes represent files
	 * such as images, videos, and zip archives).
	 */
	@Override
	public List getBinaryLeafNodeNames(){
		List leafNames = new ArrayList(1);
		
		// A node of any other type yields an empty list; for example, a STRING node gives [].
		if (this.getType() == BINARY) {
			leafNames.add(this.getName());
		}
		return leafNames;
		
	}


	@Override
	public ExtractionNode getNodeWithId(String a_id){
		// Compares with the argument as receiver, so a null argument throws NullPointerException
		// while a null own id simply does not match.
		if (a_id.equals(getId())) return this ;
		return null ;
	}

	@Override
	public ExtractionNode getNode(String a_name){
		if (a_name.equals(getName())) return this ;
		return null ;
	}

	@Override
	public NonLeafNode getNonLeafNode(String a_name){
		// Returns null when the name does not match.
		return (NonLeafNode)getNode(a_name);
	}

	@Override
	public LeafNode getLeafNode(String a_name){
		return (LeafNode)getNode(a_name);
	}

	@Override
	public ProcessingRule getProcessingRule()
	{
		return m_processingRule;
	}

	@Override
	public ValidationRule getValidationRule()
	{
		return m_validationRule;
	}

	@Override
	public void setValidationRule(ValidationRule a_validationRule)
	{
		m_validationRule = a_validationRule;
	}

	@Override
	public void setProcessingRule(ProcessingRule a_processingRule)
	{
		m_processingRule = a_processingRule;
	}

	@Override
	public void visitSelfAndDescendents(ExtractionNodeVisitor a_visitor){
		// The visitor is called exactly once, whether or not this node is disabled.
		a_visitor.visit(this);
	}


	@Override
	public void visitSelfAndDescendentsIncludeDisabled(ExtractionNodeVisitor a_visitor)
	{
		visitSelfAndDescendents(a_visitor);

	}

	public void setItemRule(String a_ruleString){
		m_itemRule = a_ruleString ;
	}

	@Override
	public String getItemRule(){
		return m_itemRule ;
	}

	@Override
	public String getIterationRule()
	{
		// Leaf nodes have no iteration rule.
		return null;
	}

	@Override
	public ExtractionNode detectSelfAndDescendents(ExtractionNodeDetector a_detector){
		// Returns this node or null after a single detector call; no other node is examined.
		if (a_detector.detect(this))
		{
			return this;
		}
		return null;
	}

	@Override
	public ExtractionNode detectSelfAndDescendentsIncludeDisabled(ExtractionNodeDetector a_detector)
	{
		return detectSelfAndDescendents(a_detector);
	}


	@Override
	public boolean isUsedForManualClassification()
	{
		return m_usedForManualClassification;
	}

	@Override
	public void setUsedForManualClassification(boolean a_usedForManualClassification)
	{
		m_usedForManualClassification = a_usedForManualClassification;
	}


}
