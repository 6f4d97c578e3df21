/*
 * Computes a new string from a DOM node's value or name with one of the Strings helpers and writes
 * the result back. The helpers are compress and encode, decode and decompress, a default secure
 * hash, or a hash with a chosen algorithm and encoding. applyToNode reads the source through
 * getSourceStr, picks the helper by the stored FN_ code, then either overwrites the node or adds a
 * sibling copy that carries the result. The FN_ codes are indexes into the display strings, so
 * both must stay in the same order.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Strings;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class DataUtilsOperation extends AbstractAlterNodeOperation {
	/**
	 * Each code is an index into s_dataFunctionStrings; FN_NONE maps to a single space, which
	 * applyToNode treats as blank and skips.
	 */
	public static final int      FN_NONE      = 0;
	public static final int      FN_COMPRESS  = 1;
	public static final int      FN_DECOMPRESS  = 2;
	public static final int      FN_SECUREHASH  = 3;
	public static final int      FN_SECUREHASH_PARAM  = 4;
	
	public static final String ONE_SPACE = " ";

	/**
	 * Order must match the FN_ codes: position 0 is FN_NONE and position 4 is FN_SECUREHASH_PARAM.
	 */
	private static final String[] s_dataFunctionStrings = {ONE_SPACE, "compress()", "decompress()",
		"secureHash()", "secureHash(String algorithm, HashEncoding hashEncoding)"};

	/**
	 * A view over the same array, so indexOf on it yields the FN_ code for a display string.
	 */
	private static final List s_dataFunctionStringList =
		Arrays.asList(s_dataFunctionStrings);
	
	/**
	 * Holds an FN_ code; a value outside 0 to 4 makes getDataFunctionAsString throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int                m_dataFunction = FN_NONE;
	private String				m_arg1 = "";
	private String				m_arg2 = "";
	private String				m_arg3 = "";
	/**
	 * When true the node name, not its value, is the input, and the result becomes the node's new
	 * name.
	 */
	private boolean				m_applyToNodeName = false;
	private boolean				m_newNodeForResult = false;
	
	public static String[] getDataFunctionsAsStringArray() {
		return s_dataFunctionStrings;
	}

	public static List getDataFunctionsAsStringList() {
		return s_dataFunctionStringList;
	}

	public static String getDataFunctionAsString(int a_dataFunction) {
		return getDataFunctionsAsStringArray()[a_dataFunction];
	}

	public static int getDataFunctionFromString(String a_dataFunctionString) {
		// Only exact matches count: "decompress()" gives 2, while "decompress" without parentheses
		// gives -1 and throws.
		int dataFunction = getDataFunctionsAsStringList().indexOf(a_dataFunctionString);
		if (dataFunction == -1) {
			throw new FetchRuntimeException("Invalid dataFunction string: "  + a_dataFunctionString);
		}
		return dataFunction;
	}

	/** constructor */
	DataUtilsOperation() {
	}

	/**
	 * Returns a clone of this operation
	 */
	public Object clone() throws CloneNotSupportedException {
		// Each setter re-applies one field to the copy and fires a change event on it.
		DataUtilsOperation operation = (DataUtilsOperation)super.clone();
		operation.setDataFunction(getDataFunction());
		operation.setArg1(getArg1());
		operation.setArg2(getArg2());
		operation.setArg3(getArg3());
		operation.setApplyToNodeName(shouldApplyToNodeName());
		operation.setNewNodeForResult(isNewNodeForResult());
		return operation;
	}

	/** dataFunction */
	public int getDataFunction() {
		return m_dataFunction;
	}

	public void setDataFunction(int a_dataFunction) {
		m_dataFunction = a_dataFunction;
		fireChangeEventOccurred();
	}

	public String getArg1() {
		return m_arg1;
	}

	public void setArg1(String a_arg1) {
		m_arg1 = a_arg1;
		fireChangeEventOccurred();
	}

	public String getArg2() {
		return m_arg2;
	}

	public void setArg2(String a_arg2) {
		m_arg2 = a_arg2;
		fireChangeEventOccurred();
	}

	public String getArg3() {
		return m_arg3;
	}

	public void setArg3(String a_arg3) {
		m_arg3 = a_arg3;
		fireChangeEventOccurred();
	}

	public boolean shouldApplyToNodeName() {
		return m_applyToNodeName;
	}

	public void setApplyToNodeName(boolean a_applyToNodeName) {
		m_applyToNodeName = a_applyToNodeName;
		fireChangeEventOccurred();
	}

	public boolean isNewNodeForResult() {
		return m_newNodeForResult;
	}

	public void setNewNodeForResult(boolean a_newNodeForResult) {
		m_newNodeForResult = a_newNodeForResult;
		fireChangeEventOccurred();
	}

	/** Operation implementation */
	protected void applyToNode(Node a_node, Operation.Context a_context) {
		// The source is read before the function is checked, so an unsupported node type throws
		// even when the function is FN_NONE.
		String sourceStr = getSourceStr(a_node);
		String functionStr = getDataFunctionAsString(getDataFunction());
		// FN_NONE's single-space label is blank, so that case returns with the node untouched.
		if (!StringUtils.isNotBlank(functionStr)) {
			return;
		}
		
		String resultStr = null;
		switch(getDataFunction()) {
			case FN_COMPRESS:
				resultStr = Strings.gzipCompressAndBase64Encode(sourceStr);
				break;
			case FN_DECOMPRESS:
				resultStr = Strings.gzipDecompressAndBase64Decode(sourceStr);
				break;
			case FN_SECUREHASH:
				resultStr = Strings.secureHash(sourceStr);
				break;			
			case FN_SECUREHASH_PARAM:
				// The algorithm name comes from arg1 and must not be blank; arg2 names the output
				// encoding.
				if (StringUtils.isBlank(getArg1()))
					throw new FetchRuntimeException("Please enter the name of a valid cryptographic hash algorithm (e.g., MD5, SHA-1)");
				
				Strings.HashEncoding hEncoding = null;
				// The encoding is trimmed and upper-cased first, so " hex " becomes "HEX" before
				// lookup; any lookup exception is turned into the encoding message.
				String arg2 = getArg2().trim().toUpperCase();
				try {
					hEncoding = Strings.HashEncoding.valueOfDisplayable(arg2);
				}
				catch(Exception e) {
					throw new FetchRuntimeException("Please enter a valid displayable encoding for the hash value: HEX or BASE64");
				}
				
				resultStr = Strings.secureHash(sourceStr, getArg1(), hEncoding);
				break;
			default:
				throw new FetchRuntimeException("Invalid DataUtils function: " + getDataFunctionAsString(getDataFunction()));
		}
		
		if (isNewNodeForResult()) {
			createNewNodeWithResultStr(a_node, resultStr, a_context);
		}
		else {
			replaceNodeValueWithResultStr(a_node, resultStr, a_context);
		}
	}
	
	private String getSourceStr(Node a_node) {
		String sourceStr = "";
		//what do we use as source string to do the computation
		if (shouldApplyToNodeName()) {
			switch(a_node.getNodeType()) {
				case Node.ELEMENT_NODE:
				case Node.ATTRIBUTE_NODE:
					sourceStr = a_node.getNodeName();
					break;
				case Node.TEXT_NODE :
					throw new FetchRuntimeException("\"Apply to Node Name\" not supported for node type: " +
							Nodes.getNodeTypeAsString(a_node));
				default :
					throw new FetchRuntimeException("Node type: " +
							Nodes.getNodeTypeAsString(a_node) +
							"currently not supported");
			}
		}
		else {
			// Value mode accepts elements, attributes and text nodes, each read through
			// Utils.getNodeFlattenedValue.
			switch(a_node.getNodeType()) {
				case Node.ELEMENT_NODE:
					sourceStr = Utils.getNodeFlattenedValue(a_node);
					break;
				case Node.ATTRIBUTE_NODE:
					sourceStr = Utils.getNodeFlattenedValue(a_node);
					break;
				case Node.TEXT_NODE :
					sourceStr = Utils.getNodeFlattenedValue(a_node);
					break;
				default :
					throw new FetchRuntimeException("Node type: " +
							Nodes.getNodeTypeAsString(a_node) +
							"currently not supported");
			}
		}
		
		return sourceStr;
	}

	private void replaceNodeValueWithResultStr(Node a_node, String a_resultStr, Operation.Context a_context) {
		if (shouldApplyToNodeName()) {
			switch(a_node.getNodeType()) {
				case Node.ELEMENT_NODE:
				case Node.ATTRIBUTE_NODE: {
					// The node returned by the rename is recorded, not a_node.
					Node renamedNode = Utils.replaceNodeWithRenamedNode(a_node, a_resultStr);
					a_context.addToNodesAffectedAfter(renamedNode);
					break;
				}
				default :
					//no-op already taken care of above in extracting sourceStr
			}
		}
		else {
			switch(a_node.getNodeType()) {
				case Node.ELEMENT_NODE: {
					// Elements get the result as child text; attributes and text nodes take it as
					// their node value.
					Nodes.setChildTextNodeValue(a_node, a_resultStr);
					a_context.addToNodesAffectedAfter(a_node);
					break;
				}
				case Node.ATTRIBUTE_NODE: {
					a_node.setNodeValue(a_resultStr);
					a_context.addToNodesAffectedAfter(a_node);
					break;
				}
				case Node.TEXT_NODE :
					a_node.setNodeValue(a_resultStr);
					a_context.addToNodesAffectedAfter(a_node);
					break;
				default :
					//no-op already taken care of above in extracting sourceStr
			}
		}
	}

	/**
	 * This method creates a new node with the resultant operation
	 * Atleast for the time-being, we will only allow creation of new nodes as siblings
	 * of the original node.
	 */
	private void createNewNodeWithResultStr(Node a_node, String a_resultStr, Operation.Context a_context) {
		// Only elements are supported in name mode; attributes pass getSourceStr but throw here,
		// after the result is computed.
		if (shouldApplyToNodeName()) {
			switch(a_node.getNodeType()) {
				case Node.ELEMENT_NODE: {
						// A deep copy goes in front of the original and then the original is
						// renamed, so the unchanged copy precedes the renamed node.
						Node newNode = a_node.cloneNode(true);
						newNode = a_node.getParentNode().insertBefore(newNode, a_node);
						Node renamedNode = Utils.replaceNodeWithRenamedNode(a_node, a_resultStr);
						a_context.addToNodesAffectedAfter(renamedNode);
						break;
					}
				default :
					throw new FetchRuntimeException("\"Create New Node for Result\" not supported for node type: " +
							Nodes.getNodeTypeAsString(a_node));
			}
		}
		else {
			switch(a_node.getNodeType()) {
				case Node.ELEMENT_NODE: {
					// The deep copy, placed before the original, receives the result text, while
					// the original keeps its value.
					Node newNode = a_node.cloneNode(true);
					newNode = Nodes.insertAsPriorSibling(a_node, newNode);
					Nodes.setChildTextNodeValue(newNode, a_resultStr);
					a_context.addToNodesAffectedAfter(newNode);
					break;
				}
				default :
					throw new FetchRuntimeException("\"Create New Node for Result\" not supported for node type: " +
							Nodes.getNodeTypeAsString(a_node));
			}
		}
	}
}
