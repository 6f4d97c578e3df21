/*
 * Builds text-only result nodes by joining fixed literals with the text of source nodes found by a
 * list of name finders. findMatches runs every finder, places literal i before finder i's results
 * and adds one final literal, so the literals list needs one more entry than there are finders.
 * Each row that Collections.crossProduct produces from that interleaved list becomes one result
 * node, whose text is the row's pieces in order.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class MergeNodeMatchFinder implements MatchFinder
{
  private TargetNode m_targetNode;
  private List m_nodeNameMatchFinders;
  private List m_literals;
  
  public MergeNodeMatchFinder(TargetNode targetNode,
      List nodeNameMatchFinders,
      List literals)
  {
    m_targetNode = targetNode;
    m_nodeNameMatchFinders = nodeNameMatchFinders;
    m_literals = literals;
  }
  
  public TargetNode getTargetNode() { return m_targetNode; }
  public List getNodeNameMatchFinders() { return m_nodeNameMatchFinders; }
  public List getLiterals() { return m_literals; }
  
  /**
   * @see com.eldatra.xmltransformer.data.operation.restructurebyexample.MatchFinder#findMatches()
   */
  @Override
  public List findMatches()
  {
    List nodeNameMatchFinders = getNodeNameMatchFinders();

    //
    // Run the NODE-NAME match finders...
    List matchResultsList = new ArrayList();
    // For each name-finder...
    Iterator i = nodeNameMatchFinders.iterator();
    while (i.hasNext())
    {
      MatchFinder nodeNameMatchFinder = (MatchFinder)i.next();
      // Get matches for that particular name-finder.
      List matchResults = nodeNameMatchFinder.findMatches();
      // A finder returning null counts as one with no results, so the interleaved list keeps its
      // literal, results, literal alternation.
      if (matchResults == null)
      {
        matchResults = new ArrayList();
      }
      matchResultsList.add(matchResults);
    }
    
    //
    // Merge match results and literals...
    
    // Prepare input; starts with literal and ends with a literal.
    List matchResultsAndLiterals = new ArrayList();
    for (int i1 = 0; i1 < matchResultsList.size(); i1++)
    {
      String literal = (String)getLiterals().get(i1);
      // Each literal is wrapped in a one-element list, so literals and result lists have the same
      // shape in the input to crossProduct.
      List aList = new ArrayList();
      aList.add(literal);
      matchResultsAndLiterals.add(aList);

      List matchResults = (List)matchResultsList.get(i1);
      matchResultsAndLiterals.add(matchResults);
    }
    // Add LAST literal
    List aList = new ArrayList();
    // The index equals the finder count, so this reads the extra trailing literal, for example
    // literal 2 when there are two finders.
    String lastLiteral = (String)getLiterals().get(matchResultsList.size());
    aList.add(lastLiteral);
    matchResultsAndLiterals.add(aList);
    
    // Now merges rows...
    List mergedRows = Collections.crossProduct(matchResultsAndLiterals);
    List matchResults = new ArrayList();
    Iterator i1 = mergedRows.iterator();
    while (i1.hasNext())
    {
      List mergedRow = (List)i1.next();
      MatchResult matchResult = buildMatchResult(mergedRow);
      matchResults.add(matchResult);
    }
    
    return matchResults;
  } // findMatches()
  
  /**
   * Concatenates the row left to right: the row (, r1, ) , r2, empty, with child texts 555 and
   * 1234, gives (555) 1234. The new candidate list stays empty, so nothing is matched beneath this
   * node, and its source nodes are those of every merged result.
   */
  private MatchResult buildMatchResult(List mergedRow)
  {
    MatchResult matchResult = null;
    
    Node newNode = getTargetNode().buildNewXmlNodeForCopyingFromSource();
    List newCandidateNodes = new ArrayList();
    List newSourceNodes = new ArrayList();
    
    // Populate the new node's children from the source node...
    
    StringBuffer sb = new StringBuffer();
    
    Iterator i = mergedRow.iterator();
    while (i.hasNext())
    {
      Object matchResultOrLiteral = i.next();
      if (matchResultOrLiteral instanceof String)
      {
        sb.append((String)matchResultOrLiteral);
      }
      else if (matchResultOrLiteral instanceof MatchResult)
      {
        List sourceNodes = ((MatchResult)matchResultOrLiteral).getSourceNodes();
        newSourceNodes.addAll(sourceNodes);
        Iterator j = sourceNodes.iterator();
        while (j.hasNext())
        {
          Node sourceNode = (Node)j.next();
          // Only elements are accepted because their child text is what gets appended; any other
          // node type aborts the whole search with a runtime exception.
          if (sourceNode.getNodeType() != Node.ELEMENT_NODE)
          {
            throw new FetchRuntimeException("Expecting a an Element node."); 
          }
          sb.append(Nodes.getChildTextNodeValue(sourceNode));
        }
      }
      else
      {
        // Rows may hold only Strings and MatchResults; anything else is rejected.
        throw new FetchRuntimeException("Shouldn't be here.");
      }
    }

    // All pieces go into a single text node, appended once to the new node.
    Document xmlDoc = newNode.getOwnerDocument();
    Text textNode = xmlDoc.createTextNode(sb.toString());
    newNode.appendChild(textNode);
    
    return new MatchResult(newNode, newCandidateNodes, newSourceNodes);
  } // private MatchResult buildMatchResult(List mergedRow)
}
