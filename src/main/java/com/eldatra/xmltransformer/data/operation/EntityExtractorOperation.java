/*
 * Runs an element's flattened text through the EntityExtractor singleton with a fixed list of
 * entity type names. It stores the returned string either in a new sibling element or as the
 * element's own content. applyToNode reads the source with getSourceStr, which rejects any
 * non-element node, then records the changed or added node in the context. main is a standalone
 * Calendar check that calls nothing else here.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.naturallanguage.gate.EntityExtractor;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EntityExtractorOperation extends AbstractAlterStructureOperation {

	private boolean m_newNodeForResult;

	/** new node for result */
	public boolean isNewNodeForResult() {
		return m_newNodeForResult;
	}

	public void setNewNodeForResult(boolean a_newNodeForResult) {
		m_newNodeForResult = a_newNodeForResult;
		fireChangeEventOccurred();
	}

	/** Operation implementation */
	protected void applyToNode(Node a_node, Operation.Context a_context) {
		String sourceStr = getSourceStr(a_node);
		
		String xmlStr = null;
		
		xmlStr = EntityExtractor.getInstance().execute(sourceStr, "stiDate stiDateRange stiDayFreq stiFreq stiMonth stiMonthDay stiMonthDayList stiMonthFreq stiMonthPhase stiMonthRec "
				+ "stiMonthRange stiOrdinal stiTime stiAmPm stiTimeZone stiTimeRange stiTimePhase stiWeekDay stiWeekDayList stiWeekDayRange stiWeekFreq stiWeekRec stiYear" 
				+ " stiYearFreq stiYearRange stiYearRec stiRecDay stiYearList stiMonthDayList", false);
		
		Document doc = a_node.getOwnerDocument();
		if (isNewNodeForResult()) {
			Node newNode = null;
			// The new element copies the source's name, holds the result, and is placed before the
			// source, which is left as it was.
			newNode = Nodes.newElement(doc, a_node.getNodeName(), xmlStr);			
			a_node.getParentNode().insertBefore(newNode, a_node);
			a_context.addToNodesAffectedAfter(newNode);
		}
		else {
			// Existing children are removed first, so the result replaces all previous content,
			// nested elements included.
			Nodes.removeAllChildren(a_node);
			Nodes.setChildTextNodeValue(a_node, xmlStr);
			a_context.addToNodesAffectedAfter(a_node);
		}
	}
	
	private String getSourceStr(Node a_node) {
		String sourceStr = null;
		switch(a_node.getNodeType()) {
			case Node.ELEMENT_NODE:
				sourceStr = Utils.getNodeFlattenedValue(a_node);
				break;
			default :
				throw new FetchRuntimeException("Node type: " +
						Nodes.getNodeTypeAsString(a_node) +
						"currently not supported");
		}
		
		return sourceStr;
	}
	
	public static void main(String[] args) {
		
		Calendar startDate = Calendar.getInstance();
		startDate.clear();
		// Calendar months are zero-based, so 7 is the eighth month.
		startDate.set(Calendar.MONTH, 7);
		startDate.set(Calendar.DAY_OF_MONTH, 16);
		startDate.set(Calendar.YEAR, 2006);
	
		Calendar endDate = Calendar.getInstance();
		endDate.clear(); 

		endDate = (Calendar)startDate.clone();
		// The end is two weeks (14 days) after the start, so the first comparison prints true;
		// adding 15 days to the start then puts it one day past the end, so the second prints
		// false.
		endDate.add(Calendar.WEEK_OF_YEAR, 2);
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");

		startDate.getTime();
		endDate.getTime();
		
		System.out.println(format.format(startDate.getTime()));
		System.out.println(format.format(endDate.getTime()));
		System.out.println(startDate.before(endDate));
		
		startDate.add(Calendar.DAY_OF_YEAR, 15);
		System.out.println(format.format(startDate.getTime()));
		System.out.println(format.format(endDate.getTime()));
		System.out.println(startDate.before(endDate));
	}
}
