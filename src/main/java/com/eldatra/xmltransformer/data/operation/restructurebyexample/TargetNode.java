package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The nodes of a TargetTemplate. Each node represents a
 * single XML element in the target xml structure.<br/>
 * <br/>
 * Note that the nodes of a TargetTemplate do not have
 * to match with the nodes in a source document resulting
 * from (for example) a query.
 * 
 */
public class TargetNode
{
	// private fields
	private TargetTemplate m_template;
	private TargetNode m_parent;
	private List m_children;
	private Node m_xmlNode;
	
	private TraitSet m_traitSet;

	
	/**
	 * Constructor.
	 * 
	 * @param template The template of which this node is a part.
	 * @param parent The parent node in the template.
	 * @param xmlNode The XML in the target structure which this node represents.
	 */
	public TargetNode(TargetTemplate template, TargetNode parent, Node xmlNode)
	{
		// init properties
		m_template = template;
		m_parent = parent;
		m_children = new ArrayList();
		m_xmlNode = xmlNode;
		
		// init traits
		m_traitSet = new TraitSet();
	}

	
	/**
	 * Returns the template of which this target node is a part.
	 * 
	 * @return The template of which this target node is a part.
	 */
	public TargetTemplate getTemplate()
	{
		return m_template;
	}

	
	/**
	 * Gets the parent of this TargetNode <i>within the TargetTemplate</i>.
	 * 
	 * @return The parent of this TargetNode <i>within the TargetTemplate</i>.
	 */
	public TargetNode getParent()
	{
		return m_parent;
	}

	
	/**
	 * The children of this TargetNode  <i>within the TargetTemplate</i>.
	 * 
	 * @return The children of this TargetNode  <i>within the TargetTemplate</i>.
	 */
	public List getChildren()
	{
		return m_children;
	}
	
	
	/*
	 * Get the XML portion of the target structure which
	 * this node represents.
	 * 
	 * @return  The XML portion of the target structure
	 *          which this node represents.
	 */
	public Node getXmlNode()
	{
		return m_xmlNode;
	}
	
	
	/**
	 * Gets the TraitSet of the TargetNode.
	 * 
	 * @return The TraitSet of the TargetNode.
	 */
	public TraitSet getTraitSet()
	{
		return m_traitSet;
	}

	
	/**
	 * Gets this TargetNode and all its descendents.
	 * The current document order is given
	 * by the order of elements in the List.
	 * 
	 * @return This TargetNode and all its descendents.
	 */
	public List getSelfAndDescendents()
	{
		// init private fields
		List targetNodeList = new ArrayList();
		
		// call recursive, private helper method
		addSelfAndDescendents(targetNodeList);
		
		return targetNodeList;
	}
	
	
	/* *
	 * Gets this TargetNode and all its descendents.
	 * The current document order is given
	 * by the order of elements in the List.
	 * 
	 * @param  targetNodeList  The List into which the set of TargetNodes
	 *                         (which is this TargetNode and all its 
	 *                         descendents) will be put.
	 */
	private void addSelfAndDescendents(List targetNodeList)
	{
		// add current TargetNode to list
		targetNodeList.add(this);
		
		// add each child TargetNode of current TargetNode
		Iterator i = getChildren().iterator();
		// Depth-first pre-order: each node precedes its whole subtree, so the list follows
		// template document order.
		while (i.hasNext())
		{
			// add *this* child TargetNode
			TargetNode child = (TargetNode) i.next();
			child.addSelfAndDescendents(targetNodeList);
		}
	}


	/**
	 * Adds a TargetNode as a child of this TargetNode <i>within the
	 * TargetTemplate</i>.
	 * 
	 * @param child  The TargetNode to be added as a child of this
	 *               TargetNode <i>within the TargetTemplate</i>.
	 */
	protected void addChild(TargetNode child)
	{
		// No duplicate or parent check is made; callers must add each child once and set its
		// parent to this node at construction.
		m_children.add(child);
	}

	
	/**
	 * Adds a Trait to this TargetNode.  If there is already a 
	 * Trait of this type, it will be replaced by this new trait.
	 * 
	 * @param trait  The Trait to be added.
	 */
	protected void addTrait(Trait trait)
	{
		// Keyed by the trait's own type name, so a second trait with the same name replaces the
		// first.
		m_traitSet.putTrait(trait.getTraitTypeName(), trait);
	}

	
	/*
	 * Convenience gets on properties of the associated XML node.
	 */
	public short    getNodeType () { return getXmlNode().getNodeType();  }
	/**
	 * These delegate straight to the DOM node; getNodeValue is null for elements, the kind the
	 * template builds.
	 */
	public String   getNodeName () { return getXmlNode().getNodeName();  }
	public String   getNodeValue() { return getXmlNode().getNodeValue(); }

	
	/**
	 * Gets the names of all the attributes of this 
	 * TargetNode's associated output XML node.
	 * 
	 * @return  The attribute names.
	 */
	public Set getAttributeNames()
	{
		// init local variables
		Set names = new HashSet();
		
		// get the attribute map for the associated xml node
		NamedNodeMap attributeMap = getXmlNode().getAttributes();
		// Only element nodes carry an attribute map; other node kinds return null and give an
		// empty set.
		if (attributeMap != null)
		{
			// fill the set with attribute names
			for (int i=0; i<attributeMap.getLength(); i++)
			{
				// add *this* attribute name
				names.add(attributeMap.item(i).getNodeName());
			}
		}
		
		return names;
	}
	
	
	/**
	 * Tells whether this TargetNode has the "isleaf" trait set,
	 * i.e. whether its associated output XML node has no
	 * child elements in the template.
	 * 
	 * @return Whether this TargetNode is a leaf.
	 */
	public boolean isLeaf()
	{
		// A node with no "isleaf" trait counts as a non-leaf; update() always sets it, so this
		// only matters for nodes built elsewhere.
		Trait trait = getTraitSet().getTrait("isleaf");
		return  trait != null  &&  trait.getValueAsBoolean();
	}

	
	/**
	 * Whether this TargetNode's associated output XML node
	 * is grouped by nodes from the source document.
	 * 
	 * @return Whether this TargetNode's associated output XML node
	 *         is grouped by nodes from the source document.
	 */
	public boolean isGrouped()
	{
		// Relies on update() having put a default empty list for this name; a name with no map
		// entry would make the lookup return null.
		return !getGroupingNodes().isEmpty();
	}
	
	
	 /**
   * Whether this TargetNode's associated output XML nodes
	 * are ordered by nodes from the source document.
   * 
   * @return Whether this TargetNode's associated output XML nodes
	 *         are ordered by nodes from the source document.
   */
  public boolean isOrdered()
  {
    // Same rule as isGrouped: needs the default empty list for this node name in the order map.
    return !getOrderingNodes().isEmpty();
  }
	
	
	/**
	 * Whether this TargetNode's associated output XML node has
	 * an aggregation function associated with it.
	 * 
	 * @return Whether this TargetNode's associated output XML node has
	 *         an aggregation function associated with it.
	 */
	public boolean isAggregated()
	{
		// Zero is reserved for "no aggregation", so no real aggregation function may use the value
		// 0.
		return getAggregationFunction() != 0;
	}
	
	
	/**
	 * Names of the elements by which the output elements
	 * this TargetNode represents are grouped.
	 * The group of names is represented by a List.
	 * 
	 * 
	 * @return The names of the elements by which the output elements
	 *         this TargetNode represents are grouped.
	 */
	public List getGroupingNodes()
	{
		// Maps are keyed by element name, so all target nodes sharing a name share one grouping
		// list.
		return getTemplate().getProcessingMapValues(
						TargetTemplate.MAP_GROUP,
						getNodeName());
	}
	
	
	/**
	 * Names of the elements by which the output elements
	 * this TargetNode represents are ordered.
	 * The order of nodes is represented by a List.
	 * 
	 * @return The names of the elements by which the output elements
   *         this TargetNode represents are ordered.
	 */
	public List getOrderingNodes()
	{
		return getTemplate().getProcessingMapValues(
						TargetTemplate.MAP_ORDER,
						getNodeName());
	}
	
	
	/**
	 * Gets the aggregation function (if any) associated with
	 * the this node.  0 means no aggregation function.
	 * 
	 * @return The aggregation function, or 0 if there is none.
	 */
	public int getAggregationFunction()
	{
		// get the function associated with target node
		List aggregateFunctions = getTemplate().getProcessingMapValues(
																TargetTemplate.MAP_AGGREGATE,
																getNodeName());
		// The null check covers names that never got a default entry; only the first listed value
		// is used, and it must be an Integer as the factory stores it.
		if (aggregateFunctions == null  ||  aggregateFunctions.isEmpty())
		{
			return 0;
		}
		else
		{
			return ((Integer)aggregateFunctions.get(0)).intValue();
		}
	}
	

	/**
	 * Builds a new XML node for insertion into the XMLOutputDocument
	 * of the TargetNode's template.  Leaf nodes are copied deeply.
	 * 
	 * @return The new XML node.
	 */
	public Node buildNewXmlNodeForInsertion()
	{
		// A leaf's subtree, such as its text, is copied whole; a non-leaf is copied bare so its
		// children can be built from their own target nodes.
		if (isLeaf())
		{
			return getXmlNode().cloneNode(true);
		}
		else
		{
			return getXmlNode().cloneNode(false);
		}
	}

	
	/**
	 * Builds a new XML node to serve as a container for a single source
	 * node.
	 * 
	 * @return A shallow copy of the associated XML node.
	 */
	public Node buildNewXmlNodeForCopyingFromSource()
	{
		// Always shallow, even for leaves, so the source node's content can be placed inside it.
		return getXmlNode().cloneNode(false);
	}	

	
	/**
	 * Builds a MatchFinder for this TargetNode.
	 * 
	 * @param sourceNodes  The nodes in which the MatchFinder will search for 
	 *        matches.
	 * 
	 * @return The MatchFinder for this TargetNode, or null if the
	 *         node has split patterns.
	 */
	public MatchFinder buildMatchFinder(List sourceNodes)
	{		
		// The order of retrievers sets the order of the finders in each MatchFinderGroup built
		// below.
		List nodeRetrievers = new ArrayList();
		// look for matches in *self*	
		nodeRetrievers.add(
						new XPathNodeRetriever(Nodes.getXPathStringForRelationship(0))
						);
		// look for matches in *ancestor-or-self*	
		nodeRetrievers.add(
						new XPathNodeRetriever(Nodes.getXPathStringForRelationship(3))
						);
		// look for matches in *following-sibling*	
		nodeRetrievers.add(
						new XPathNodeRetriever(Nodes.getXPathStringForRelationship(5))
						);
		// look for possible descendent matches in source
		nodeRetrievers.add(
						new XPathNodeRetriever("./ancestor::*/descendant::*")
						);
		
		
		List splitPatterns = getTemplate().getProcessingMapValues(
						TargetTemplate.MAP_SELECT_SPLIT,
						getNodeName());
    List mergePatterns = getTemplate().getProcessingMapValues(
						TargetTemplate.MAP_SELECT_MERGE,
						getNodeName());
		List nameValuePatterns = getTemplate().getProcessingMapValues(
						TargetTemplate.MAP_SELECT,
						getNodeName());
		
		// Stays null when split patterns are present, since that branch builds no finder.
		MatchFinder matchFinder = null;
		
		// Precedence is split, then merge, then plain select, then name only; the first non-empty
		// list wins and the rest are ignored.
		if (splitPatterns != null  &&  !splitPatterns.isEmpty())
		{
			Informant.notYetImplemented();
		}
		else if (mergePatterns != null  &&  !mergePatterns.isEmpty())
		{
			// get basic components of merge pattern
			List nodeNames = new ArrayList();
			List literals = new ArrayList();
			// Only the first merge pattern is used. For "+<SOURCE><a>M<b>" the names are [SOURCE,
			// a, b] and the literals are ["+", "", "M", ""].
			parseMergePattern((String)mergePatterns.get(0), nodeNames, literals);
			
      List nodeNameMatchFinders = new ArrayList();
			Iterator i = nodeNames.iterator();
			while (i.hasNext())
			{
				// get *this* node name
				String nodeName = (String)i.next();
				
				// build a *temporary* nameValuePatterns
				nameValuePatterns = new ArrayList();
				// Each merge name becomes a name-only pattern with a null value pattern, so it
				// matches by element name alone.
				nameValuePatterns.add(new NameValuePattern(nodeName, null));
				
				// build a basic match finder for *this* node name
				matchFinder = buildNameValueMatchFinder(this, sourceNodes, nodeRetrievers, nameValuePatterns);
				
				// add *this* match finder to the list
				nodeNameMatchFinders.add(matchFinder);
			}
			// create merge MatchFinder
			matchFinder = new MergeNodeMatchFinder(this, nodeNameMatchFinders, literals);
		}
		else if (nameValuePatterns != null  &&  !nameValuePatterns.isEmpty())
		{
			matchFinder = buildNameValueMatchFinder(this, sourceNodes, nodeRetrievers, nameValuePatterns);
		}
		else
		{
			// build/use a default MatchFinder based on the node name alone
			
			// build a *temporary* nameValuePatterns
			nameValuePatterns = new ArrayList();
			// With no configured patterns, a source element matches when its name equals this
			// node's name, read as a regular expression.
			nameValuePatterns.add(new NameValuePattern(getNodeName(), null));

			// build a basic match finder for *this* node name
			matchFinder = buildNameValueMatchFinder(this, sourceNodes, nodeRetrievers, nameValuePatterns);
		}
		
		return matchFinder;
	}
	

	/**
	 * Builds a MatchFinderGroup with one MatchFinder per node retriever.
	 * 
	 * @param targetNode
	 * @param sourceNodes
	 * @param nodeRetrievers
	 * @param nameValuePatterns
	 * @return The MatchFinderGroup.
	 */
	private MatchFinder buildNameValueMatchFinder(
					TargetNode targetNode, 
					List sourceNodes,
					List nodeRetrievers,
					List nameValuePatterns)
	{
		// create a NodeTest which exactly matches any of the name & value patterns
		List nodeTests = new ArrayList();
		// One filter holds all the patterns, and a node is accepted if any one of them matches.
		nodeTests.add(new NameValueNodeFilter(nameValuePatterns));
		
		List matchFinders = new ArrayList();
		Iterator i = nodeRetrievers.iterator();
		while (i.hasNext())
		{
			// get *this* node retriever
			NodeRetriever nodeRetriever = (NodeRetriever) i.next();
			
			// add *this* source document retrieval match finder
			MatchFinder matchFinder = buildNameValueMatchFinder(
							targetNode,
							sourceNodes,
							nodeRetriever,
							nodeTests);
			matchFinders.add(matchFinder);
		}
		
		// create MatchFinderGroup
		return new MatchFinderGroup(matchFinders, true);
	}

	
	/**
	 * Builds a BasicMatchFinder using a single node retriever.
	 * 
	 * @param targetNode
	 * @param sourceNodes
	 * @param nodeRetriever
	 * @param nodeTests
	 * @return The BasicMatchFinder.
	 */
	private MatchFinder buildNameValueMatchFinder(
					TargetNode targetNode, 
					List sourceNodes,
					NodeRetriever nodeRetriever,
					List nodeTests)
	{
		List nodeRetrievers = new ArrayList();
		nodeRetrievers.add(nodeRetriever);
		
		// add source document retrieval match finder
		MatchFinder matchFinder = new BasicMatchFinder(
						this, 
						sourceNodes, 
						nodeRetrievers, 
						nodeTests);
						

		// return new BasicMatchFinder instance.
		return matchFinder;
		
	}
	
	
	
	
	/**
	 * A NodeFilter used to determine whether an XML element 
	 * matches a name or a value pattern.
	 * 
	 */
	private class NameValueNodeFilter
	implements NodeFilter
	{
		private List m_nameValuePatterns;
		
		
		/**
		 * Constructor (public)
		 * Creates an instance which will use the specified patterns.
		 * 
		 * @param nameValuePatterns The NameValuePatterns which the instance will
		 *                use to determine whether an XML element 
		 *                matches.
		 */
		public NameValueNodeFilter(List nameValuePatterns)
		{
			m_nameValuePatterns = nameValuePatterns;
		}
		
		
		/*
		 * Tests whether an XML element matches any of the
		 * NameValuePatterns, either by name or by first child value.
		 * 
		 * @param n The Node to test for an acceptance status.
		 * 
		 * @return  Returns FILTER_ACCEPT if the node
		 *          matches any of the associated name or value
		 *          patterns, otherwise FILTER_REJECT.
		 */
		@Override
		public short acceptNode(Node n)
		{
			// Patterns are tried in list order and the first match accepts; an empty list rejects
			// every node.
			Iterator i = m_nameValuePatterns.iterator();
			while (i.hasNext())
			{
				// get *this* name value pattern
				NameValuePattern nameValuePattern = (NameValuePattern) i.next();
				
				// get match test pattern details
				String namePattern = nameValuePattern.getNamePattern();
				
				// test node name (if any pattern)
				if (namePattern != null)
				{
					// get node name
					String nodeName = n.getNodeName();
					// test node name
					if (RegExps.exactlyMatches(nodeName, namePattern))
					{
						// The name must match the whole regular expression, not just part of it.
						return FILTER_ACCEPT;
					}
				}
				
				// test value pattern (if any)
				String valuePattern = nameValuePattern.getValuePattern();
				if (valuePattern != null)
				{
					// get node value
					String nodeValue = Nodes.getFirstChildValue(n);
					// test node value
					if (nodeValue != null 
									&&  
									RegExps.exactlyMatches(nodeValue, valuePattern))
					{
						return FILTER_ACCEPT;
					}					
				}
			}
			
			// no name or value patterns matched the node 
			return FILTER_REJECT;
		}
	}

	
	/**
	 * Parses a merge pattern into it's constituent parts
	 * and stores each part in the appropriate list as
	 * a string.  Node names are enclosed in angle brackets;
	 * the text between them is stored as literals.
	 * 
	 * @param mergePattern
	 * @param nodeNames
	 * @param literals
	 */
	private static void parseMergePattern(String mergePattern, List nodeNames, List literals)
	{
		// init local variables
		StringTokenizer st = new StringTokenizer(mergePattern, "<>", true);
		// Text outside brackets is a literal, text inside is a node name; a literal is recorded at
		// each "<" and once at the end, so literals always number one more than the bracketed
		// names.
		boolean inLiteral = true;
		String literal = "";
		
		// iterate over tokens
		while (st.hasMoreTokens())
		{
      // get *this* token
      String token = st.nextToken();
			if (token.equals("<"))
			{
				// Text between "<" and ">" adds nothing to literal, so literal is still "" here
				// when ">" is followed at once by "<".
				literals.add(literal);
				inLiteral = false;
			}
			else if (token.equals(">"))
			{
				inLiteral = true;
				// Reset so back-to-back names such as "<a><b>" record an empty literal between
				// them.
				literal = "";
			}
			else if (inLiteral)
			{
				literal += token;
			}
			else
			{
				// strip leading & trailing whitespace
				nodeNames.add(token.trim());
			}
		}
		// The trailing literal, which may be empty, is always added, so even a pattern with no
		// brackets yields one literal.
		literals.add(literal);
	}
	

/* TEST */
	public static void main(String[] args)
	{
		// Expected output: [SOURCE, a, b] and [+, , M, ].
		String mergePattern = "+<SOURCE><a>M<b>";
		
		List names = new ArrayList();
		List lits = new ArrayList();
		parseMergePattern(mergePattern, names, lits);
		
		System.err.println(mergePattern);
		System.err.println(names);
		System.err.println(lits);
	}
	
}
