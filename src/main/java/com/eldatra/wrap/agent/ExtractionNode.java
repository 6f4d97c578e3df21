package com.eldatra.wrap.agent;

import java.util.List;

/**
 * Represents a node in an extraction template (ECT). A node is either a leaf node
 * or a non-leaf node grouping descendent nodes.
 */
public interface ExtractionNode
{

	/**
	 * Node types
	 *
	 */
	public static final int LIST = 0;
	/**
	 * Type codes are plain ints compared with ==, so the values must stay distinct and stable;
	 * NodeFilterExpression.evaluate branches on them.
	 */
	public static final int GROUP = 1;
	public static final int STRING = 2;
	public static final int STRING_NUMERIC = 3;
	public static final int URL = 4;
	public static final int STRING_DATE = 5;
	public static final int PAGE = 6; // page
	public static final int ROW = 7;	// record(row, line)
	
	/**
	 * VALUE_NODE is not handled by NodeFilterExpression.evaluate and falls to its default, which
	 * throws.
	 */
	public static final int VALUE_NODE = 8;
	//Represents a file (an image, video, zip archive, etc).
	public static final int BINARY = 9;

	/**
	 * Return the ECT node's id.
	 *
	 *
	 */
	public String getId();

	/**
	 * Set the ECT node's id with this string value.  ids must be unique within an
	 * ECT, e.g. "[0012]", "id_children_0", etc).
	 *
	 *
	 */
	public void setId(String a_id);

	/**
	 * Return the ECT node description name
	 *
	 *
	 */
	public String getName();

	/**
	 * Set the ECT node description name attribute
	 *
	 *
	 */
	public void setName(String a_name);

	/**
	 * Return the relationship of this node to this hierarchy with respect
	 * to it's parent or itself (leaf vs group, etc).
	 *
	 *
	 */
	public int getType();

	/**
	 * Set the relationship of this node to this hierarchy with respect
	 * to it's parent or itself (leaf vs group, etc).
	 *
	 *
	 */
	public void setType(int a_type);

	/**
	 * @param disabledState the new disabled state
	 */
	public void setDisabled(boolean disabledState);
	
	/**
	 * @return Whether this node is disabled
	 */
	public boolean isDisabled();

	/**
	 * @return Whether this node is enabled
	 */
	public boolean isEnabled();


	/**
	 * Get a List of all BINARY leaf nodes of attached to this ExtractionNode.
	 */
	public List getBinaryLeafNodeNames();

	/**
	 * Get a List of all leaf node names of attached to this ExtractionNode.
	 */
	public List getLeafNodeNames();

	/**
	 * Get names of nodes of type NonLeaf that are attached to this ExtractionNode.
	 * @return List (String);
	 */
	public List getNonLeafNodeNames();

	/**
	 * Get the named descendent ExtractionNode.
	 * @param nodeName Check for node by name
	 * @return Gets an Object of type ExtractionNode from the flattened set.
	 */
	public ExtractionNode getNode(String nodeName);

	/**
	 * Get the descendent ExtractionNode with the given id.
	 * @param nodeId Check for node by id
	 * @return Gets an Object of type ExtractionNode from the flattened set.
	 */
	public ExtractionNode getNodeWithId(String nodeId);

	/**
	 * Get the named descendent or self NonLeafNode.
	 * @param nodeName Check for node by name
	 * @return Object of type NonLeafNode from the set, or self.
	 */
	public NonLeafNode getNonLeafNode(String nodeName);

	/**
	 * Get the named descendent or self LeafNode.
	 * @param nodeName Check for node by name
	 * @return Object of type LeafNode from the set, or self.
	 */
	public LeafNode getLeafNode(String nodeName);

	/**
	 * Return this node's ECT descriptor as a String.
	 *
	 */
	public String toEctString();

	/**
	 * LeafNode implements this as a single visit of itself, with no disabled check.
	 */
	public void visitSelfAndDescendents(ExtractionNodeVisitor a_visitor);

	/**
	 * Same as visitSelfAndDescendents but disabled nodes are visited too; for a leaf the two
	 * behave the same.
	 */
	public void visitSelfAndDescendentsIncludeDisabled(ExtractionNodeVisitor a_visitor);


	/**
	 * Visit self and its descendents and return the first encountered descendent
	 * (including self) for which the specified detector says "true"
	 * @param a_detector
	 * @return the first detected node -- null if none detected
	 */
	public ExtractionNode detectSelfAndDescendents(ExtractionNodeDetector a_detector);

	/**
	 * Same as detectSelfAndDescendents but disabled nodes are also tested; for a leaf the two
	 * behave the same.
	 */
	public ExtractionNode detectSelfAndDescendentsIncludeDisabled(ExtractionNodeDetector a_detector);


	/**
	 * Returns the rule string given at construction, which may be null.
	 */
	public String getItemRule();
	
	
	/** @return Iteration rule if it is defined, otherwise null */
	public String getIterationRule();

	/**
	 * Flag only stored and returned by LeafNode; nothing shown reads it.
	 */
	public boolean isUsedForManualClassification();

	public void setUsedForManualClassification(boolean a_usedForManualClassification);

	public ProcessingRule getProcessingRule();

	public ValidationRule getValidationRule();

	public void setProcessingRule(ProcessingRule a_processingRule);

	public void setValidationRule(ValidationRule a_validationRule);

}
