/*
 * Builds an output DOM document by walking a tree of target nodes from the template against the
 * source document. It starts with the source root element as the only candidate. Each target node
 * then yields match results from its match finder, or one freshly built node when nothing matches,
 * and these are grouped, aggregated and ordered as the target node asks. Each result's node is
 * deep-copied into the output under the current parent, and every child target node is processed
 * recursively against that result's new candidates. One cached XPath API is shared through a field
 * for the length of a doTransformation call.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class TransformationEngine {

    private Document m_sourceDocument;
    private TargetTemplate m_targetTemplate;
    /**
     * Created once in the constructor and filled by doTransformation.
     */
    private TransformedDocument m_transformedDocument;
    /**
     * Set only while doTransformation runs, and the grouping and ordering helpers read it, so
     * those helpers must be reached from that call.
     */
    private transient CachedXPathAPI m_cachedXPathAPI;

    public Document getSourceDocument() {
        return m_sourceDocument;
    }
    public TargetTemplate getTargetTemplate() {
        return m_targetTemplate;
    }
    public TransformedDocument getTransformedDocument() {
        return m_transformedDocument;
    }

    public TransformationEngine(Document sourceDocument, TargetTemplate targetTemplate) {
        m_sourceDocument = sourceDocument;
        m_targetTemplate = targetTemplate;
        m_transformedDocument = new TransformedDocument();
    }

    public Document getTransformedXmlDocument() {
        return getTransformedDocument().getXmlDocument();
    }

    /**
     * Synchronized so that two calls on one engine cannot set or clear the shared XPath field
     * under each other. The document node is the first parent, so the first level of results
     * becomes the document's top-level children.
     */
    public synchronized void doTransformation() {

        Node resultNode = getTransformedXmlDocument();
        TargetNode targetNode = getTargetTemplate().getRoot();

        List candidateNodes = new ArrayList();
        candidateNodes.add(getSourceDocument().getDocumentElement());

        // Set before the recursion because grouping and ordering use it, and dropped afterwards.
        m_cachedXPathAPI = new CachedXPathAPI();
        addMatchingNodesToResult(resultNode, targetNode, candidateNodes);
        m_cachedXPathAPI = null;

    }

    /**
     * Works depth-first: each match is appended and its whole subtree of target children is
     * finished before the next match is appended, so output order follows the order of the match
     * results.
     */
    private void addMatchingNodesToResult(Node resultNode, TargetNode targetNode, List candidateNodes) {
        List matchResults = getMatchResults(targetNode, candidateNodes);
        Iterator i = matchResults.iterator();
        while ( i.hasNext() ) {
            MatchResult matchResult = (MatchResult)i.next();

            // Matched nodes can belong to another document, so they are deep-copied with
            // importNode before being appended; the copy includes the node's descendants.
            Node importedNode = getTransformedXmlDocument().importNode(matchResult.getMatchingNode(), true);
            resultNode.appendChild(importedNode);

            Iterator j = targetNode.getChildren().iterator();
            while ( j.hasNext() ) {
                TargetNode newTargetNode = (TargetNode)j.next();
                // Children are matched only against the candidates this match produced, and the
                // imported copy is their parent.
                addMatchingNodesToResult(importedNode, newTargetNode, matchResult.getNewCandidateNodes());
            }
        }
    }

    /**
     * The steps run in a fixed order: grouping first, then aggregation over the possibly grouped
     * results, then ordering. Aggregation always leaves a single result, so ordering after it has
     * one item to sort.
     */
    private List getMatchResults(TargetNode targetNode, List candidateNodes) {

        MatchFinder matchFinder = targetNode.buildMatchFinder(candidateNodes);
        List matchResults = matchFinder.findMatches();

        // If no match was found, create a new result with a freshly built node.
        if ( matchResults.isEmpty() ) {
            // The placeholder keeps the parent's candidates for child target nodes and has no
            // source nodes, so grouping and ordering compute an empty value list for it.
            Node newNode = targetNode.buildNewXmlNodeForInsertion();
            MatchResult matchResult = new MatchResult(newNode, candidateNodes, new ArrayList());
            matchResults.add(matchResult);
        }

        if ( targetNode.isGrouped() ) {
            matchResults = groupMatchResults(targetNode, matchResults);
        }

        if ( targetNode.isAggregated() ) {
            matchResults = aggregateMatchResults(targetNode, matchResults);
        }

        if ( targetNode.isOrdered() ) {
            matchResults = orderMatchResults(targetNode, matchResults);
        }

        return matchResults;
    }

    /**
     * 1. Break match results into groups (dependent on grouping nodes).
     * 2. Combine each group into a new match result.
     */
    private List groupMatchResults(TargetNode targetNode, List matchResults) {

        // 1. Break match results into groups (dependent on grouping nodes).
        Map groupValueToMatchResultsMap = new HashMap();
        // Results with equal value lists share a group. The keys are ArrayLists, which compare by
        // content, so ["a","1"] from two different results lands in one group; a result without
        // source nodes gets the empty list as its key.
        List groupingNodeStrings = targetNode.getGroupingNodes();
        Iterator i = matchResults.iterator();
        while ( i.hasNext() ) {
            MatchResult matchResult = (MatchResult)i.next();
            Object groupingValue = buildComparisonValueList(matchResult, groupingNodeStrings, m_cachedXPathAPI);

            List groupedResults = (List)groupValueToMatchResultsMap.get(groupingValue);
            if ( groupedResults == null ) {
                groupedResults = new ArrayList();
                groupValueToMatchResultsMap.put(groupingValue, groupedResults);
            }
            groupedResults.add(matchResult);
        }

        // 2. Combine each group into a new match result.
        List newMatchResults = new ArrayList();
        // HashMap iteration order is not defined, so the groups come out in no particular order
        // unless the target node is also ordered.
        Iterator entryIterator = groupValueToMatchResultsMap.entrySet().iterator();
        while ( entryIterator.hasNext() ) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            List matchResultsGrouped = (List)entry.getValue();

            Node matchingNode = null;
            List newCandidateNodes = new ArrayList();
            List sourceNodes = new ArrayList();

            Iterator j = matchResultsGrouped.iterator();
            while ( j.hasNext() ) {
                MatchResult matchResult = (MatchResult)j.next();
                matchingNode = matchResult.getMatchingNode(); // Take the most recent value.
                // Candidates and source nodes of every member are merged, so children of a grouped
                // result see the nodes of the whole group.
                newCandidateNodes.addAll(matchResult.getNewCandidateNodes());
                sourceNodes.addAll(matchResult.getSourceNodes());
            }

            MatchResult newMatchResult = new MatchResult(matchingNode, newCandidateNodes, sourceNodes);
            newMatchResults.add(newMatchResult);
        }

        return newMatchResults;
    }

    /**
     * 1. Sort on ordering nodes.
     */
    private List orderMatchResults(final TargetNode targetNode, List matchResults) {

        final List orderingNodeStrings = targetNode.getOrderingNodes();

        Comparator comparator = new Comparator() {

            public int compare(Object o1, Object o2) {

                MatchResult matchResult1 = (MatchResult)o1;
                MatchResult matchResult2 = (MatchResult)o2;

                // The value lists are rebuilt by XPath on every comparison, not once per result.
                List list1 = buildComparisonValueList(matchResult1, orderingNodeStrings, m_cachedXPathAPI);
                List list2 = buildComparisonValueList(matchResult2, orderingNodeStrings, m_cachedXPathAPI);
                Iterator i = list1.iterator();
                Iterator j = list2.iterator();
                while ( i.hasNext() && j.hasNext() ) {
                    String string1 = (String)i.next();
                    String string2 = (String)j.next();
                    // Values are compared as strings, so "10" sorts before "9". A null value from
                    // an element without a first child sorts before any string.
                    int result = (string1 == null) ? (string2 == null ? 0 : -1)
                            : (string2 == null ? 1 : string1.compareTo(string2));
                    if ( result != 0 ) {
                        return result;
                    }
                }
                // When one list is a prefix of the other, the shorter one sorts first, e.g. ["a"]
                // before ["a","b"].
                if ( i.hasNext() ) {
                    return 1;
                }
                if ( j.hasNext() ) {
                    return -1;
                }
                return 0;

            }

        };

        // Sort a copy in order to leave the original matchResults list unchanged.
        List newMatchResults = new ArrayList(matchResults);
        // Collections.sort is stable, so results with equal keys keep their earlier relative
        // order.
        Collections.sort(newMatchResults, comparator);

        return newMatchResults;
    }

    /**
     * Combine all match results into one result.
     */
    private List aggregateMatchResults(TargetNode targetNode, List matchResults) {

        List newMatchResults = new ArrayList();

        int aggregationFunction = targetNode.getAggregationFunction();

        // All results collapse into this one new node, whose text child carries the aggregated
        // value; the candidates and source nodes of every input are merged into it.
        Node newNode = targetNode.buildNewXmlNodeForCopyingFromSource();
        List newCandidateNodes = new ArrayList();
        List sourceNodes = new ArrayList();

        // COUNT counts every result, including those whose node has no first-child value or a
        // non-numeric one.
        int count = matchResults.size();
        double total = 0;
        int countUsedForAverage = 0;
        double max = Double.NaN;
        double min = Double.NaN;
        StringBuffer concatBuffer = new StringBuffer();
        String maxString = null;
        String minString = null;

        Iterator i = matchResults.iterator();
        while ( i.hasNext() ) {
            MatchResult matchResult = (MatchResult)i.next();
            newCandidateNodes.addAll(matchResult.getNewCandidateNodes());
            sourceNodes.addAll(matchResult.getSourceNodes());

            // Example: the values "3", "x" and "5" give SUM "8.0", AVG "4.0" (two numeric values),
            // MIN "3.0", MAX "5.0", COUNT "3" and CONCAT "3x5".
            String value = Nodes.getFirstChildValue(matchResult.getMatchingNode());
            if ( value != null ) {
                concatBuffer.append(value);
                // Values that Numbers.getNumber turns into a number feed the sum, the average and
                // the numeric extremes; the other values feed only the string extremes.
                Number valueAsNumber = Numbers.getNumber(value);
                if ( valueAsNumber != null ) {
                    double valueAsDouble = valueAsNumber.doubleValue();
                    total += valueAsDouble;
                    countUsedForAverage++;
                    // NaN marks that no number has been seen yet, so the first number sets both
                    // extremes.
                    if ( Double.isNaN(max) ) {
                        min = valueAsDouble;
                        max = valueAsDouble;
                    } else {
                        min = Math.min(min, valueAsDouble);
                        max = Math.max(max, valueAsDouble);
                    }
                } else {
                    if ( maxString == null ) {
                        maxString = value;
                        minString = value;
                    } else {
                        // String extremes use String.compareTo, so among "b", "a" and "c" the
                        // minimum is "a" and the maximum is "c".
                        int result = minString.compareTo(value);
                        if ( result > 0 ) {
                            minString = value;
                        }
                        result = maxString.compareTo(value);
                        if ( result < 0 ) {
                            maxString = value;
                        }
                    }
                }
            }
        }

        String aggregatedValue = "";
        switch (aggregationFunction) {
            // Reaching aggregation with no function set throws.
            case TraitType.FUNCTION_NONE : {
                throw new FetchRuntimeException("Shouldn't be here.");
            }
            case TraitType.FUNCTION_SUM : {
                aggregatedValue = String.valueOf(total);
                break;
            }
            case TraitType.FUNCTION_AVG : {
                // With no numeric values the average is the literal "0", while SUM gives "0.0".
                if ( countUsedForAverage == 0 ) {
                    aggregatedValue = "0";
                } else {
                    aggregatedValue = String.valueOf(total / countUsedForAverage);
                }
                break;
            }
            case TraitType.FUNCTION_MIN : {
                // Numeric extremes take priority, and the string extremes are used only when no
                // value was numeric.
                if ( Double.isNaN(min) ) {
                    aggregatedValue = minString;
                } else {
                    aggregatedValue = String.valueOf(min);
                }
                break;
            }
            case TraitType.FUNCTION_MAX : {
                if ( Double.isNaN(max) ) {
                    aggregatedValue = maxString;
                } else {
                    aggregatedValue = String.valueOf(max);
                }
                break;
            }
            case TraitType.FUNCTION_COUNT : {
                aggregatedValue = String.valueOf(count);
                break;
            }
            case TraitType.FUNCTION_CONCATENATE : {
                aggregatedValue = concatBuffer.toString();
                break;
            }
        }

        Text textNode = newNode.getOwnerDocument().createTextNode(aggregatedValue);
        newNode.appendChild(textNode);
        MatchResult matchResult = new MatchResult(newNode, newCandidateNodes, sourceNodes);
        newMatchResults.add(matchResult);

        return newMatchResults;
    }

    /**
     * Takes a list of xpath's (strings) and uses the first source node to build up a list of strings for comparison/grouping.
     */
    private List buildComparisonValueList(MatchResult matchResult, List xpathStrings, CachedXPathAPI cachedXPathAPI) {
        List stringList = new ArrayList();
        // Only the first source node is used as the XPath context, and a result with no source
        // nodes yields an empty list.
        if ( !matchResult.getSourceNodes().isEmpty() ) {
            Node sourceNode = (Node)matchResult.getSourceNodes().get(0);

            Iterator j = xpathStrings.iterator();
            while ( j.hasNext() ) {
                String groupingNodeString = (String)j.next();
                NodeList nodeList;
                try {
                    nodeList = cachedXPathAPI.selectNodeList(sourceNode, groupingNodeString);
                } catch (TransformerException e) {
                    throw new FetchRuntimeException(e);
                }
                // Every selected node adds one entry, in expression order and then selection
                // order, so an expression matching two nodes contributes two values.
                for (int k = 0; k < nodeList.getLength(); k++) {
                    Node resultNode = nodeList.item(k);

                    // Only element, attribute and text nodes are supported.
                    switch (resultNode.getNodeType()) {
                        case Node.ELEMENT_NODE : {
                            String childValue = Nodes.getFirstChildValue(resultNode);
                            stringList.add(childValue);
                            break;
                        }
                        case Node.ATTRIBUTE_NODE : {
                            stringList.add(resultNode.getNodeValue());
                            break;
                        }
                        case Node.TEXT_NODE : {
                            stringList.add(resultNode.getNodeValue());
                            break;
                        }
                        // Any other node type, such as a comment or a processing instruction,
                        // throws.
                        default : {
                            throw new FetchRuntimeException("Unexpected grouping node: " + Nodes.toString(resultNode));
                        }
                    }
                }
            }
        }
        return stringList;
    }

}
