package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * MoveCopyOperation: Specific Operation Entity
 * 
 */

public class MoveCopyOperation extends AbstractAlterStructureOperation {
	/**
	 * Location constants double as indexes into s_locationStrings, so their values and the array
	 * order must stay in step.
	 */
	public static final int LOCATION_FIRST_CHILD = 0;
	public static final int LOCATION_LAST_CHILD = 1;
	public static final int LOCATION_PRIOR_SIBLING = 2;
	public static final int LOCATION_PARENT = 3;
	public static final int LOCATION_PARENT_OF_ALL_SIBLINGS = 4;

	/**
	 * Behavior constants double as indexes into s_multipleNodeBehaviorStrings; keep the values and
	 * the array order aligned.
	 */
	public static final int MULTIPLE_BEHAVIOR_FIRST = 0;
	public static final int MULTIPLE_BEHAVIOR_ALL = 1;
	public static final int MULTIPLE_BEHAVIOR_UNIQUE = 2;

	private static final String[] s_locationStrings = {
			"As First Child", // 0
			"As Last Child",  // 1
			"As Prior Sibling", // 2
			"As Parent",
			"As Parent Of All Siblings"
	};

	private static final List s_locationStringList = Arrays.asList(s_locationStrings);

	private static final String[] s_multipleNodeBehaviorStrings = {
			"Move/Copy First Node Only", // 0
			"Move/Copy All Nodes",  // 1
			"Move/Copy Unique Nodes Only" // 2
	};

	private static final List s_multipleNodeBehaviorStringList = Arrays.asList(s_multipleNodeBehaviorStrings);

	private NodeRetriever m_destinationNodeRetriever = null;
	private int m_insertLocation = LOCATION_LAST_CHILD;
	private int m_multipleNodeBehavior = MULTIPLE_BEHAVIOR_ALL;
	private boolean m_includeDescendants = true;
	private boolean m_copy = false;

	//////////////
	// OPERATION STRING METHODS
	//////////////

	public static String[] getLocationsAsStringArray() {
		return s_locationStrings;
	}

	public static List getLocationsAsStringList() {
		return s_locationStringList;
	}

	public static String getLocationAsString(int location) {
		// An index outside 0..4 throws ArrayIndexOutOfBoundsException rather than a
		// FetchRuntimeException.
		return getLocationsAsStringArray()[location];
	}

	public static int getLocationFromString(String locationString) {
		// Matching is exact and case-sensitive against the display strings, so any change to a
		// label changes what parses.
		int location = getLocationsAsStringList().indexOf(locationString);
		if (location == -1) {
			throw new FetchRuntimeException("Invalid Location string: " + locationString);
		}
		return location;
	}

	public static String[] getMultipleNodeBehaviorsAsStringArray() {
		return s_multipleNodeBehaviorStrings;
	}

	public static List getMultipleNodeBehaviorsAsStringList() {
		return s_multipleNodeBehaviorStringList;
	}

	public static String getMultipleNodeBehaviorAsString(int multipleNodeBehavior) {
		// An index outside 0..2 throws ArrayIndexOutOfBoundsException.
		return getMultipleNodeBehaviorsAsStringArray()[multipleNodeBehavior];
	}


	public static int getMultipleNodeBehaviorFromString(String multipleNodeBehaviorString) {
		int multipleNodeBehavior = getMultipleNodeBehaviorsAsStringList().indexOf(multipleNodeBehaviorString);
		if (multipleNodeBehavior == -1) {
			throw new FetchRuntimeException("Invalid MultipleNodeBehavior string: " + multipleNodeBehaviorString);
		}
		return multipleNodeBehavior;
	}

	//////////////
	// CONSTRUCTOR
	//////////////

	MoveCopyOperation() {
		super();
	}

	//////////////
	// CLONEABLE INTERFACE METHODS
	//////////////

	public Object clone() throws CloneNotSupportedException {
		MoveCopyOperation operation = (MoveCopyOperation) super.clone();

		// Throws NullPointerException if no destination retriever has been set.
		operation.setDestinationNodeRetriever((NodeRetriever) getDestinationNodeRetriever().clone());

		operation.setInsertLocation(getInsertLocation());
		operation.setMultipleNodeBehavior(getMultipleNodeBehavior());
		operation.setShouldIncludeDescendants(shouldIncludeDescendants());
		operation.setCopy(isCopy());

		return operation;
	}

	//////////////
	// GETTER/SETTER METHODS
	//////////////

	public NodeRetriever getDestinationNodeRetriever() {
		return m_destinationNodeRetriever;
	}

	public void setDestinationNodeRetriever(NodeRetriever nodeRetriever) {
		m_destinationNodeRetriever = nodeRetriever;
		fireChangeEventOccurred();
	}

	public int getInsertLocation() {
		return m_insertLocation;
	}

	public void setInsertLocation(int insertLocation) {
		m_insertLocation = insertLocation;
		fireChangeEventOccurred();
	}

	public int getMultipleNodeBehavior() {
		return m_multipleNodeBehavior;
	}

	public void setMultipleNodeBehavior(int multipleNodeBehavior) {
		m_multipleNodeBehavior = multipleNodeBehavior;
		fireChangeEventOccurred();
	}

	public boolean shouldIncludeDescendants() {
		return m_includeDescendants;
	}

	public void setShouldIncludeDescendants(boolean includeDescendants) {
		m_includeDescendants = includeDescendants;
		fireChangeEventOccurred();
	}

	public boolean isCopy() {
		return m_copy;
	}

	public void setCopy(boolean copy) {
		m_copy = copy;
		fireChangeEventOccurred();
	}

	//////////////
	// ABSTRACT METHODS
	//////////////

	// --------------------
	// Business Logic Methods
	// --------------------

	protected Context buildContext(Document xmlDocBefore, Document xmlDocAfter, Set nodesAffectedBefore, Set nodesAffectedAfter) {
		// find destination nodes
		List destinationNodes = getDestinationNodeRetriever().getNodes(xmlDocAfter);

		// get rid of any attribute nodes; these are not valid nodes for moving
		// stuff under
		Iterator i = destinationNodes.iterator();
		// Attributes cannot hold children or siblings, so they are dropped before any placement is
		// computed; an empty list after this means no source node gets a destination.
		while (i.hasNext()) {
			Node node = (Node) i.next();
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				i.remove();
			}
		}

		// build and initialize context
		MoveCopyContext context = new MoveCopyContext(xmlDocBefore, xmlDocAfter, nodesAffectedBefore, nodesAffectedAfter, destinationNodes);

		return context;
	}

	// --------------------
	// Business Logic Methods
	// --------------------

	protected void applyToNode(Node node, Context context) {
		// not used; "apply" is overridden and does all the work
		throw new FetchRuntimeException("Should not get here.");
	}

	// --------------------
	// Interface Implementation Methods
	// --------------------

	public TransformedDocument apply(TransformedDocument docBefore, Set nodesAffectedBefore, Set nodesAffectedAfter) throws InvalidFormatException {
		// Rejects input formats the operation type does not accept before any cloning work is
		// done.
		if (! getType().getInputFormatsAccepted().contains(docBefore.getFormat())) {
			throw new InvalidFormatException(this, docBefore);
		}

		Document xmlDocBefore = docBefore.getXmlDocument();

		// create new document (for "immutability")
		Document xmlDocAfter = Nodes.clone(xmlDocBefore);

		MoveCopyContext context = (MoveCopyContext) buildContext(xmlDocBefore, xmlDocAfter, nodesAffectedBefore, nodesAffectedAfter);

		// build "before" affected nodes
		buildNodesAffectedBefore(context);

		// build "after" affected nodes
		buildNodesAffectedAfter(context);

		// The order matters: moves are planned first, then parent-insert duplication rewrites the
		// destination map, and only then is it trimmed by the multiple-node behavior before
		// anything is applied.
		determineMoves(xmlDocAfter, context);
		adjustMoveMapsForMultipleParents(xmlDocAfter, context);
		adjustMoveMapsForMultipleChildren(xmlDocAfter, context);

		applyMoves(xmlDocAfter, context);

		return new TransformedDocument(xmlDocAfter);
	}

	private void determineMoves(Document xmlDoc, MoveCopyContext context) {
		// Sources and destinations are both taken from the cloned document, so every move mutates
		// only the copy.
		List nodes = getNodesFilteredByCondition(xmlDoc);
		List destinationNodes = context.getDestinationNodes();
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Node sourceNode = (Node) iter.next();

			// we'll determine where we want to put it
			DestinationInfo info = new DestinationInfo();
			info.sourceNode = sourceNode;

			// we'll prioritize it based on relationships with destination nodes...
			Element sourceRelationshipNode = null;
			// Attributes are ranked through their owner element; any other node type aborts the
			// whole operation.
			switch (sourceNode.getNodeType()) {
				case Node.ELEMENT_NODE :
					sourceRelationshipNode = (Element) sourceNode;
					break;
				case Node.ATTRIBUTE_NODE :
					sourceRelationshipNode = ((Attr) sourceNode).getOwnerElement();
					break;
				default :
					throw new FetchRuntimeException("Node type currently not supported: " + sourceNode.getNodeType());
			}

			// relationship kinds, in order of preference
			int[] relationships = { 0, 1, 4, 2, 5, 3, 6, 7 };

			// The fallback below needs relatedNodes non-null, which holds only while the
			// relationships array is non-empty.
			int relationship = -1;
			List relatedNodes = null;
			// Stops at the first relationship kind in the preference order that yields any
			// destination, so lower-preference matches are never considered.
			for (int i = 0; i < relationships.length; i++) {
				relationship = relationships[i];

				relatedNodes = Nodes.getRelatedNodes(sourceRelationshipNode, destinationNodes, relationship);
				if (! relatedNodes.isEmpty()) {
					info.destinationNodes = relatedNodes;
					info.relationship = relationship;

					break;
				}
			}

			// With no direct relationship, destinations are chosen by the closest shared ancestor,
			// keeping every destination tied at the smallest depth below that ancestor.
			if (relatedNodes.isEmpty()) {
				// we'll have to find the node that is related the closest by common ancestors...

				info.relationship = -1;
				info.destinationNodes = new ArrayList();
				info.commonAncestor = null;
				info.commonAncestorDepthToDestinationNodes = -1;

				Iterator iter2 = destinationNodes.iterator();
				while (iter2.hasNext()) {
					boolean add = false;
					boolean replace = false;

					Node destinationNode = (Node) iter2.next();
					Node possiblyCloserAncestor = Nodes.getClosestCommonAncestor(sourceRelationshipNode, destinationNode);
					int possiblyCloserDepth = -1;

					// The first destination is always accepted as the starting candidate.
					if (info.commonAncestor == null) {
						// if we don't have a node yet
						possiblyCloserDepth = Nodes.getLevelsBetween(possiblyCloserAncestor, destinationNode);
						add = true;
					} else if (possiblyCloserAncestor.equals(info.commonAncestor)) {
						// if we have a common ancestor, check to see if we are
						// of similar relationships

						possiblyCloserDepth = Nodes.getLevelsBetween(possiblyCloserAncestor, destinationNode);

						// With ancestor A at depth 2 to D1 and D2 but depth 1 to D3, D1 and D2 are
						// kept together until D3 replaces both.
						if (possiblyCloserDepth == info.commonAncestorDepthToDestinationNodes) {
							// same relationship - add as another desination
							add = true;
						} else if (possiblyCloserDepth < info.commonAncestorDepthToDestinationNodes) {
							// smaller relationship - replace with new
							// destination
							replace = true;
						} else if (possiblyCloserDepth > info.commonAncestorDepthToDestinationNodes) {
							// larget relationship - don't do anything with this
							// node
						}
					} else if (! Nodes.isRelationship(possiblyCloserAncestor, info.commonAncestor, 3)) {
						// different common ancestor outside relationship 3 - replace with new
						// destination
						possiblyCloserDepth = Nodes.getLevelsBetween(possiblyCloserAncestor, destinationNode);
						// Replaces the current choice whenever the new common ancestor does not
						// stand in relationship 3 to the current one.
						replace = true;
					}

					if (add) {
						info.destinationNodes.add(destinationNode);

						if (info.commonAncestor == null) {
							info.commonAncestor = possiblyCloserAncestor;
							info.commonAncestorDepthToDestinationNodes = possiblyCloserDepth;
						}
					} else if (replace) {
						info.destinationNodes.clear();
						info.destinationNodes.add(destinationNode);
						info.commonAncestor = possiblyCloserAncestor;
						info.commonAncestorDepthToDestinationNodes = possiblyCloserDepth;
					}
				}
			}

			// Records both the source-to-info and destination-to-sources mappings; a source with
			// no destinations still gets an info entry.
			context.addMoves(info);
		}
	}

	private void adjustMoveMapsForMultipleParents(Document xmlDoc, MoveCopyContext context) {
		// if we insert this node as the parent of the destination node,
		// we may need to repeat the node as the parent of each branch
		// - determine if any source nodes that are not "first" node
		// need duplicated as a new source node as the parent

		if (getInsertLocation() == LOCATION_PARENT || getInsertLocation() == LOCATION_PARENT_OF_ALL_SIBLINGS) {
			// Built anew and swapped in at the end, because destinations cloned in the loop must
			// not be added to the map being iterated.
			Map adjustedMap = new HashMap();

			Iterator i = context.getDestinationNodeToSourceNodeMap().entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				Node destinationNode = (Node) entry.getKey();
				List sourceNodes = (List) entry.getValue();

				// for each source node
				if (sourceNodes.isEmpty()) {
					continue;
				}

				// first source node goes in original destination node
				List newSourceNodes = new ArrayList(2);
				// Only the first source keeps the original destination; each later source gets a
				// deep clone of it inserted just before the original.
				newSourceNodes.add(sourceNodes.get(0));
				adjustedMap.put(destinationNode, newSourceNodes);

				// remaining source nodes
				for (int j = 1; j < sourceNodes.size(); j++) {
					Node sourceNode = (Node) sourceNodes.get(j);

					if (getInsertLocation() == LOCATION_PARENT) {
						// create new destination node #clone
						Node newDestination = destinationNode.cloneNode(true);

						// add before destination node
						destinationNode.getParentNode().insertBefore(newDestination, destinationNode);

						// add "other" sibling source nodes under the newly
						// created destination node
						newSourceNodes = new ArrayList(2);
						newSourceNodes.add(sourceNode);
						adjustedMap.put(newDestination, newSourceNodes);
						// applyMoves reads the source's DestinationInfo, so it gets the clone too.
						DestinationInfo info = (DestinationInfo) context.getSourceNodeToDestinationNodeMap().get(sourceNode);
						info.destinationNodes.set(info.destinationNodes.indexOf(destinationNode), newDestination);
					} else if (getInsertLocation() == LOCATION_PARENT_OF_ALL_SIBLINGS) {
						// Parent-of-all-siblings is applied only when each destination has exactly
						// one source.
						throw new FetchRuntimeException("Not yet handled!");
					}
				}
			}

			// overwrite original context...
			context.setDestinationNodeToSourceNodeMap(adjustedMap);
		}
	}

	private void adjustMoveMapsForMultipleChildren(Document xmlDoc, MoveCopyContext context) {
		// if we insert multiple source nodes as children of the destination
		// node, and if we intentionally want to remove duplicates or the first
		// node only - we need to remove the source nodes from selection
		if (getMultipleNodeBehavior() != MULTIPLE_BEHAVIOR_ALL) {
			Iterator i = context.getDestinationNodeToSourceNodeMap().entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				Node destinationNode = (Node) entry.getKey();
				List sourceNodes = (List) entry.getValue();

				Set keepSet = new LinkedHashSet();

				if (getMultipleNodeBehavior() == MULTIPLE_BEHAVIOR_FIRST) {
					// An empty source list throws here; the list should hold at least one node.
					keepSet.add(sourceNodes.get(0));
				} else if (getMultipleNodeBehavior() == MULTIPLE_BEHAVIOR_UNIQUE) {
					// create unique map (based on name/value)
					Map uniqueValueToNodeMap = new LinkedHashMap();

					Iterator j = sourceNodes.iterator();
					while (j.hasNext()) {
						Node sourceNode = (Node) j.next();

						// create unique value
						String uniqueValue = sourceNode.getNodeName() + Utils.getNodeValue(sourceNode);

						if (! uniqueValueToNodeMap.containsKey(uniqueValue)) {
							uniqueValueToNodeMap.put(uniqueValue, sourceNode);
						}
					}

					keepSet.addAll(uniqueValueToNodeMap.values());
				}

				// go through (BOTH!!!) maps (yuk)
				Iterator k = sourceNodes.iterator();
				while (k.hasNext()) {
					Node sourceNode = (Node) k.next();

					// Dropped sources must also lose this destination in their DestinationInfo,
					// since applyMoves reads that map rather than this one.
					if (! keepSet.contains(sourceNode)) {
						DestinationInfo info = (DestinationInfo) context.getSourceNodeToDestinationNodeMap().get(sourceNode);

						info.destinationNodes.remove(destinationNode);
					}
				}

				sourceNodes.clear();
				sourceNodes.addAll(keepSet);
			}
		}
	}

	private void applyMoves(Document xmlDoc, MoveCopyContext context) {
		// go through nodes/destinationInfo
		Iterator i = context.getSourceNodeToDestinationNodeMap().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			Node sourceNode = (Node) entry.getKey();
			DestinationInfo info = (DestinationInfo) entry.getValue();

			// relationship 0 is left in place unless inserting as prior sibling
			if (info.relationship == 0 && getInsertLocation() != LOCATION_PRIOR_SIBLING) {
				continue;
			}

			// determine action based on insert locations and other settings...
			int insertLocation = getInsertLocation();
			boolean shouldIncludeDescendants = shouldIncludeDescendants();

			// Attributes can only be attached to an element, so any chosen location is forced to
			// last child and no descendants are taken.
			if (sourceNode.getNodeType() == Node.ATTRIBUTE_NODE) {
				// do not include descendants, and don't move under a child
				shouldIncludeDescendants = false;
				insertLocation = LOCATION_LAST_CHILD;
			}
			if (info.relationship == 2 || info.relationship == 3) {
				// these relationships never include descendants
				shouldIncludeDescendants = false;
			}

			// A plain move to exactly one destination relocates the node itself; every other case
			// inserts clones and then handles the original separately below.
			if (! isCopy() && info.destinationNodes.size() == 1 && sourceNode.getNodeType() != Node.ATTRIBUTE_NODE) {
				// just add it!!! (don't have to copy it!)
				// - note - source node is NOT an attribute node!

				Node destinationNode = (Node) info.destinationNodes.get(0);

				// if we don't move all descendants, move them to the parent of
				// this node
				if (! shouldIncludeDescendants && Nodes.isBranchXmlElement(sourceNode)) {
					// move children to parent of original node
					moveChildrenToParent((Element) sourceNode, context);
				}

				// add the requested node
				applyMove(sourceNode, destinationNode, insertLocation, context);
			} else {
				// loop through destination nodes, and add a copy to each

				Iterator j = info.destinationNodes.iterator();
				while (j.hasNext()) {
					Node destinationNode = (Node) j.next();
					// A shallow clone when descendants are excluded; the original's children are
					// then hoisted to its parent when it is removed.
					Node copy = sourceNode.cloneNode(shouldIncludeDescendants);

					// add the requested node
					applyMove(copy, destinationNode, insertLocation, context);
				}
			}

			// do we want to remove the original node (e.g. move)?
			if (! isCopy() && (info.destinationNodes.size() != 1 || sourceNode.getNodeType() == Node.ATTRIBUTE_NODE)) {
				// if we don't move all descendants, move them to the parent of
				// this node
				if (! shouldIncludeDescendants && Nodes.isBranchXmlElement(sourceNode)) {
					// move children to parent of original node
					moveChildrenToParent((Element) sourceNode, context);
				}

				// remove original node
				if (sourceNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					// ...unless original node is an attribute node (a copy put on its own element
					// has already replaced it there)...
					if (((Attr) sourceNode).getOwnerElement() != null) {
						((Attr) sourceNode).getOwnerElement().removeAttributeNode((Attr) sourceNode);
					}
				} else {
					// ...DEFAULT - just remove original node from parent node...
					sourceNode.getParentNode().removeChild(sourceNode);
				}
			}
		}
	}

	private void moveChildrenToParent(Element element, MoveCopyContext context) {
		Node parentNode = element.getParentNode();
		Node childNode = element.getFirstChild();

		while (childNode != null) {
			// move child
			parentNode.insertBefore(childNode, element);
			context.addToNodesAffectedAfter(childNode);

			// get next child...
			childNode = element.getFirstChild();
		}
	}

	private void applyMove(Node sourceNode, Node destinationNode, int insertLocation, MoveCopyContext context) {
		// Every inserted node is recorded as affected, including clones.
		context.addToNodesAffectedAfter(sourceNode);

		switch (sourceNode.getNodeType()) {
			case Node.ATTRIBUTE_NODE :
				switch (insertLocation) {
					case LOCATION_FIRST_CHILD : // fall through
					case LOCATION_LAST_CHILD :
						((Element) destinationNode).setAttributeNode((Attr) sourceNode);
						break;
					case LOCATION_PRIOR_SIBLING : // fall through
					case LOCATION_PARENT : // fall through
					case LOCATION_PARENT_OF_ALL_SIBLINGS :
						throw new FetchRuntimeException("Shouldn't be here!");

					default :
						throw new FetchRuntimeException("Unexpected node location: " + getInsertLocation());
				}
				break;

			case Node.ELEMENT_NODE :
				switch (insertLocation) {
					case LOCATION_FIRST_CHILD :
						// insertBefore with a null reference child appends, so an empty
						// destination still works for first-child insertion.
						destinationNode.insertBefore(sourceNode, destinationNode.getFirstChild());
						break;
					case LOCATION_LAST_CHILD :
						destinationNode.insertBefore(sourceNode, null);
						break;
					case LOCATION_PRIOR_SIBLING :
						// Needs the destination to have a parent; a document root here throws a
						// NullPointerException.
						destinationNode.getParentNode().insertBefore(sourceNode, destinationNode);
						break;
					case LOCATION_PARENT :
						// insert as sibling
						destinationNode.getParentNode().insertBefore(sourceNode, destinationNode);

						// move old destination node as child of source node
						sourceNode.insertBefore(destinationNode, null);
						context.addToNodesAffectedAfter(destinationNode);

						break;
					case LOCATION_PARENT_OF_ALL_SIBLINGS :
						// insert as sibling first
						destinationNode.getParentNode().insertBefore(sourceNode, destinationNode.getParentNode().getFirstChild());

						// move all siblings as children under new parent node
						Node childNode = sourceNode.getNextSibling();
						while (childNode != null) {
							// move child node
							sourceNode.insertBefore(childNode, null);
							context.addToNodesAffectedAfter(childNode);

							// get next child
							childNode = sourceNode.getNextSibling();
						}
						break;

					default :
						throw new FetchRuntimeException("Unexpected node location: " + getInsertLocation());
				}
				break;
			default :
				// other node types are not moved
				break;
		}
	}

	// --------------------
	// Context Inner Class
	// --------------------

	private static class MoveCopyContext extends Context {
		/**
		 * Destination nodes are held in the cloned document, with attribute nodes already removed.
		 */
		private List m_destinationNodes;

		/**
		 * Each destination maps to its source nodes in the order they were found; this map is used
		 * for the multiple-node adjustments.
		 */
		private Map m_destinationNodeToSourceNodesMap;
		/**
		 * Each source maps to its DestinationInfo; applyMoves iterates this map, so both maps must
		 * be kept in step.
		 */
		private Map m_sourceNodeToDestinationInfoMap;

		public MoveCopyContext(Document xmlDocBefore, Document xmlDocAfter, Set nodesAffectedBefore, Set nodesAffectedAfter, List destinationNodes) {
			super(xmlDocBefore, xmlDocAfter, nodesAffectedBefore, nodesAffectedAfter);

			m_destinationNodes = destinationNodes;

			m_destinationNodeToSourceNodesMap = new HashMap();
			m_sourceNodeToDestinationInfoMap = new HashMap();
		}

		public List getDestinationNodes() {
			return m_destinationNodes;
		}

		public Map getDestinationNodeToSourceNodeMap() {
			return m_destinationNodeToSourceNodesMap;
		}

		public Map getSourceNodeToDestinationNodeMap() {
			return m_sourceNodeToDestinationInfoMap;
		}

		public void setDestinationNodeToSourceNodeMap(Map newMap) {
			m_destinationNodeToSourceNodesMap = newMap;
		}

		public void addMoves(DestinationInfo info) {
			// create backward mapping
			getSourceNodeToDestinationNodeMap().put(info.sourceNode, info);

			// add to node list for each destination
			Iterator iter = info.destinationNodes.iterator();
			while (iter.hasNext()) {
				Node someDestinationNode = (Node) iter.next();

				List someSourceNodes = (List) getDestinationNodeToSourceNodeMap().get(someDestinationNode);
				if (someSourceNodes == null) {
					someSourceNodes = new ArrayList();
					getDestinationNodeToSourceNodeMap().put(someDestinationNode, someSourceNodes);
				}

				someSourceNodes.add(info.sourceNode);
			}
		}
	}

	// --------------------
	// Destination Info Inner Class
	// --------------------

	private static class DestinationInfo {
		public Node sourceNode;
		public List destinationNodes;
		public int relationship;
		public Node commonAncestor;
		public int commonAncestorDepthToDestinationNodes;
	}
}
