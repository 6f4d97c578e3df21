package com.eldatra.wrap.agent;

import com.eldatra.common.informant.Informant;
import com.eldatra.wrap.extract.ExtractedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Filters extracted nodes by a list of filter expressions.
 */
public class NodeFilter
{

  /**
   * Holds NodeFilterExpression objects in insertion order; accepts checks them in that order and
   * stops at the first failure.
   */
  private List m_filterExpressions;

  /** Constructor */
  public NodeFilter()
  {
    super();
    m_filterExpressions = new ArrayList();
  }

  public void addExpression(NodeFilterExpression expression)
  {
    m_filterExpressions.add(expression);
  }

  public List getFilterExpressions()
  {
    // Returns the live list, so changes by callers change the filter.
    return m_filterExpressions;
  }

  /**
   * Only STRING nodes are filtered; any other type is always accepted. All enabled expressions
   * must pass.
   */
  public boolean accepts(AgentParameterValueContext agentParameterValueContext, ExtractedNode a_extractedContentNode)
  {
    if(a_extractedContentNode.getType() == ExtractionNode.STRING)
    {
    Informant informant = agentParameterValueContext.getInformant();
    // The ECT is reached through the node's wrapper so child ids can be resolved to leaf nodes.
    Ect ect = a_extractedContentNode.getIdt().getWrapper().getEct();
    Iterator i = m_filterExpressions.iterator();
    while(i.hasNext())
    {
      NodeFilterExpression childExpression = (NodeFilterExpression) i.next();
      // ignore the expression if being set to disabled
      if( childExpression.isDisabled() )
      {
         continue;
      }
      // get the childLeafNode to which we apply the equation
      LeafNode childLeafNode = (LeafNode) ect.getNodeWithId( childExpression.getChildNodeId() );

      // An expression whose child id resolves to no node is skipped, as in acceptsButIgnoreParameter.
      if( childLeafNode != null && childLeafNode.isEnabled() )
      {
        // get the corresponding ExtractedNode and its value
        ExtractedNode childExtractedNode = a_extractedContentNode.getChild( childLeafNode.getName() );
        // A missing child is evaluated as the empty string, so IS_EMPTY passes and equality
        // against a value fails.
        String childExtractedData = "";
        if( childExtractedNode != null )
        {
          childExtractedData = childExtractedNode.getContent();
        }

        if(!childExpression.evaluate(childExtractedData, childLeafNode.getType(),agentParameterValueContext))
        {
          logFilterOutMessage(informant, a_extractedContentNode, childLeafNode, childExtractedData);
        // if expression evaluates to false, the whole rule fails
          return false;
        }
      }
    }
    }
    return true;
  }

  /**
   * Like accepts, but with no parameter context: unresolved ids are skipped and no log message is
   * written.
   */
  public boolean acceptsButIgnoreParameter(ExtractedNode a_extractedContentNode)
  {
    if(a_extractedContentNode.getType()==ExtractionNode.STRING)
    {
    Ect ect = a_extractedContentNode.getIdt().getWrapper().getEct();
    Iterator i = m_filterExpressions.iterator();
    while(i.hasNext())
    {
      NodeFilterExpression childExpression = (NodeFilterExpression) i.next();
      // ignore the expression if being set to disabled
      if( childExpression.isDisabled() )
      {
         continue;
      }
      // get the childLeafNode to which we apply the equation
      LeafNode childLeafNode = (LeafNode) ect.getNodeWithId( childExpression.getChildNodeId() );
      if( childLeafNode != null && childLeafNode.isEnabled() )
      {
        // get the corresponding ExtractedNode and its value
        ExtractedNode childExtractedNode = a_extractedContentNode.getChild( childLeafNode.getName() );
        String childExtractedData = "";
        if( childExtractedNode != null )
        {
          childExtractedData = childExtractedNode.getContent();
        }

        Object comparisonVal = childExpression.getComparisonValue();
        // accept if the equation value is defined as an Input parameter
        if( comparisonVal != null && comparisonVal.toString().startsWith("$Input"))
        {
          // An enabled expression comparing against an $Input parameter is treated as passing;
          // later expressions are still checked.
          continue;
        }
        // Passing a null context means a numeric parse failure just returns false without logging.
        if(!childExpression.evaluate(childExtractedData, childLeafNode.getType(),null))
        {
          // if expression evaluates to false, the whole rule fails
          return false;
        }
      }
    }
    }

    return true;
  }

  private void logFilterEvaluateMessage(Informant informant, ExtractedNode a_extractedContentNode, NodeFilterExpression childExpression, LeafNode childLeafNode, String childExtractedData)
  {
    // Logs only at level 4 and above; the filter-out message needs level 2.
    if(informant.getLogLevel() >= 4)
    {
      String parentName;
      // For a row the parent's name is logged, since that names the list being filtered.
      if(a_extractedContentNode.isRow())
      {
          ExtractedNode parent = a_extractedContentNode.getParent();
          parentName = parent.getName();
      }
      else
      {
          parentName = a_extractedContentNode.getName();
      }
      String msg = "NodeFilter:\tEvaluating: " + parentName  + " for " + childExpression + " (" + childLeafNode.getName() + " = '" + childExtractedData + "')";
      informant.println(msg);
    }
  }

  private void logFilterOutMessage(Informant informant, ExtractedNode a_extractedContentNode, LeafNode childLeafNode, String childExtractedData)
  {
    if(informant.getLogLevel() >= 2)
    {
      String parentName;
      if(a_extractedContentNode.isRow())
      {
          ExtractedNode parent = a_extractedContentNode.getParent();
          parentName = parent.getName();
      }
      else
      {
          parentName = a_extractedContentNode.getName();
      }
      String msg = "NodeFilter:\tFiltering out: " + parentName + " (" + childLeafNode.getName() + " = '" + childExtractedData + "')";
      informant.println(msg);
    }
  }
}
