/*
 * Holds what one match produced: the newly built node, the source elements left to match beneath
 * it (empty for merged text nodes), and the source nodes it was built from.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import java.util.List;

import org.w3c.dom.Node;

public class MatchResult
{
  private Node m_matchingNode;
  private List m_newCandidateNodes;
  private List m_sourceNodes;
  
  public MatchResult(Node matchingNode, List newCandidateNodes,
      List sourceNodes)
  {
    m_matchingNode = matchingNode;
    m_newCandidateNodes = newCandidateNodes;
    m_sourceNodes = sourceNodes;
  }
  
  public Node getMatchingNode() { return m_matchingNode; }
  public List getNewCandidateNodes() { return m_newCandidateNodes; }
  public List getSourceNodes() { return m_sourceNodes; }

}
