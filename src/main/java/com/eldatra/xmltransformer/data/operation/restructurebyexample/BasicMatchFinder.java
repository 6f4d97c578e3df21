package com.eldatra.xmltransformer.data.operation.restructurebyexample;

import com.eldatra.xmltransformer.data.NodeRetriever;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Tests every node that any retriever yields from the candidates and makes one result for each
 * accepted node.
 */
public class BasicMatchFinder implements MatchFinder
{
  /**
   * This is a static flag, so changing it changes every instance.
   */
  public static boolean ELIMINATE_DUPLICATE_SOURCE_NODES = true;
  
  private TargetNode m_targetNode;
  private List m_candidateNodes;
  private List m_nodeRetrievers;
  private List m_nodeTests;
  
  public BasicMatchFinder(TargetNode targetNode, List candidateNodes,
      List nodeRetrievers, List nodeTests)
  {
    m_targetNode = targetNode;
    m_candidateNodes = candidateNodes;
    m_nodeRetrievers = nodeRetrievers;
    m_nodeTests = nodeTests;
  }
  
  public TargetNode getTargetNode() { return m_targetNode; }
  public List getCandidateNodes() { return m_candidateNodes; }
  public List getNodeRetrievers() { return m_nodeRetrievers; }
  public List getNodeTests() { return m_nodeTests; }
  
  /**
   * @see com.eldatra.xmltransformer.data.operation.restructurebyexample.MatchFinder#findMatches()
   */
  @Override
  public List findMatches()
  {
    List matchResults = new ArrayList();
    
    // Remember which nodes match so we don't return the same source node
    // more than once.
    Set matchedSourceNodes = null;
    
    if (ELIMINATE_DUPLICATE_SOURCE_NODES)
    {
      matchedSourceNodes = new HashSet();
    }
    
    Iterator i = getNodeRetrievers().iterator();
    while (i.hasNext())
    {
      NodeRetriever retriever = (NodeRetriever)i.next();
      
      NodeIterator nodeIterator =
          retriever.getNodeIterator(getCandidateNodes());
      
      // Iterate over RETRIEVED nodes
      Node nodeToTest;
      while ((nodeToTest = nodeIterator.nextNode()) != null)
      {
        // The set is created only when the flag is on, and it is only read under the same check.
        if (ELIMINATE_DUPLICATE_SOURCE_NODES
            && matchedSourceNodes.contains(nodeToTest))
        {
          // Source node already matched; don't find another match for it.
          continue;
        }

        // Every test runs, so one node can give more than one result when the flag is off. With
        // the flag on, the first test that accepts the node ends the tests loop for it.
        Iterator j = getNodeTests().iterator();
        while (j.hasNext())
        {
          NodeFilter nodeTest = (NodeFilter)j.next();
          if (nodeTest.acceptNode(nodeToTest) == NodeFilter.FILTER_ACCEPT)
          {
            MatchResult matchResult = buildMatchResult(nodeToTest);
            matchResults.add(matchResult);
            
            if (ELIMINATE_DUPLICATE_SOURCE_NODES)
            {
              matchedSourceNodes.add(nodeToTest);
              break;
            }
          }
        } // while (j.hasNext())
      } // while ((nodeToTest = nodeIterator.nextNode()) != null)
    } // while (i.hasNext())

    return matchResults;
  } // public List findMatches()
  
  
  /**
   * Builds a fresh target node. Attributes are copied only when their names are listed on the
   * target node.
   */
  private MatchResult buildMatchResult(Node sourceNode)
  {
    MatchResult matchResult = null;
    
    boolean isLeaf = getTargetNode().isLeaf();
    Node newNode = getTargetNode().buildNewXmlNodeForCopyingFromSource();
    
    // Copy attributes from source node as specified by the target node...
    
    Set targetNodeAttributeNames = getTargetNode().getAttributeNames();
    // getAttributes returns null for nodes that are not elements, so the source must be an
    // element.
    NamedNodeMap sourceAttributeMap = sourceNode.getAttributes();
    for (int i = 0; i < sourceAttributeMap.getLength(); i++)
    {
      Attr attribute = (Attr)sourceAttributeMap.item(i);
      String attributeName = attribute.getName();
      if (targetNodeAttributeNames.contains(attributeName))
      {
        ((Element)newNode).setAttribute(attributeName, attribute.getValue());
      }
    }
    
    // Populate the new node's children from the source node...
    
    List newCandidateNodes = new ArrayList();
    Document xmlDoc = newNode.getOwnerDocument();
    NodeList nodeList = sourceNode.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node sourceChildNode = nodeList.item(i);
      // A leaf target takes the source's text children. A non-leaf target instead passes the
      // element children on as the next candidates.
      if (isLeaf && (sourceChildNode.getNodeType() == Node.TEXT_NODE))
      {
        // importNode is needed because the source child belongs to another document.
        Node targetChildNode = xmlDoc.importNode(sourceChildNode, false);
        newNode.appendChild(targetChildNode);
      }
      else if (!isLeaf
          && (sourceChildNode.getNodeType() == Node.ELEMENT_NODE))
      {
        newCandidateNodes.add(sourceChildNode);
      }
    }
    List sourceNodes = new ArrayList();
    sourceNodes.add(sourceNode);
    return new MatchResult(newNode, newCandidateNodes, sourceNodes);
  } // private buildMatchResult(Node sourceNode)
} // public class BasicMatchFinder
