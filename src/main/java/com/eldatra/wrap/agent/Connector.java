package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.wrap.classify.ClassifierMethodType;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.document.request.RequestDeclaration;
import com.eldatra.wrap.document.request.RequestPiece;
import com.eldatra.wrap.extract.ExtractedNode;
import com.eldatra.wrap.extract.FlattenedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named link from a source wrapper, or from no wrapper when it is an entry connector, to one or
 * more target wrappers, carrying the request used to reach them.
 */
public class Connector extends PersistentObject
{
  public static final String ENCODING_TYPE_PREFIX_MULTIPART_FORM_DATA = "MULTIPART";

  private Agent m_agent;
  private Wrapper m_sourceWrapper;
  private String m_name;
  private boolean m_disabled = false;
  private RequestDeclaration m_requestDeclaration;
  /** Empty until a link names the targets. */
  private List m_targetWrappersIncludeDisabled = new ArrayList();
  private ClassifierMethodType m_classifierMethodType;
  private boolean m_moreLink;
  private boolean m_shouldBuildRequestsOnlyIfAllBindingsHaveData = true;

  /** The unresolved variables in the declaration. */
  private transient List m_unresolvedInputNames;

  /** The inputs names that belong to the source wrapper. */
  private transient List m_inputNamesBelongingToSourceWrapper;

  /** The unresolved input names that don't belong to the source wrapper. */
  private transient List m_inputNamesNotBelongingToSourceWrapper;

  /**
   * Get the encoding type implied by the connector name's prefix, or null if
   * there is none.
   */
  public static String getEncodingTypeFromName(String connectorName)
  {
    if (connectorName == null || connectorName.equals(""))
      return null;

    // The match is case sensitive and checks the prefix only, so "MULTIPART_upload" gives
    // "multipart/form-data".
    if (connectorName.startsWith(ENCODING_TYPE_PREFIX_MULTIPART_FORM_DATA))
      return "multipart/form-data";

    return null;
  }

  public static Comparator getComparatorBySourceAndName()
  {
    return new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return ((Connector)o1).getSourceIdAndName().compareTo(((Connector)o2).getSourceIdAndName());
      }
    };
  }

  public static Comparator getComparatorByName()
  {
    return new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return ( (Connector)o1).getName().compareTo( ( (Connector)o2).getName());
      }
    };
  }

  /**
   * Orders connectors by name, except that every "more" link sorts after every other connector.
   * The final throw cannot be reached, because unequal flags always mean exactly one of them is
   * true.
   */
  public static Comparator getComparatorMoreLinksLast()
  {
    return new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Connector c1 = (Connector)o1;
        Connector c2 = (Connector)o2;

        if (c1.isMoreLink() == c2.isMoreLink())
          return (c1.getName().compareTo(c2.getName()));

        if (c1.isMoreLink())
          return 1;
        else if (c2.isMoreLink())
          return -1;

        throw new FetchRuntimeException("Should never get here.");
      }
    };
  }

  public Connector()
  {
    m_moreLink = false;
  }

  public Agent getAgent()
  { return m_agent; }

  public void setAgent(Agent agent)
  { m_agent = agent; }

  public String getName()
  { return m_name; }

  public void setName(String name)
  { m_name = name; }

  public boolean isDisabled()
  { return m_disabled; }

  public boolean isEnabled()
  { return !m_disabled; }

  public void setDisabled(boolean disabled)
  { m_disabled = disabled; }

  /**
   * The request needed to get the target wrapper content when traversing this
   * connector.
   */
  public RequestDeclaration getRequestDeclaration()
  { return m_requestDeclaration; }

  /**
   * The request needed to get the target wrapper content when traversing this
   * connector.
   */
  public void setRequestDeclaration(RequestDeclaration requestDeclaration)
  { m_requestDeclaration = requestDeclaration; }

  public Wrapper getSourceWrapper()
  { return m_sourceWrapper; }

  public void setSourceWrapper(Wrapper sourceWrapper)
  { m_sourceWrapper = sourceWrapper; }

  /**
   * The enabled wrappers produced by resolving and traversing this connector.
   */
  public List getTargetWrappers()
  { return getTargetWrappersEnabledOnly(); }

  private List getTargetWrappersEnabledOnly()
  {
    List wrappers = new ArrayList();

    for(Iterator i = getTargetWrappersIncludeDisabled().iterator(); i.hasNext();)
    {
      Wrapper wrapper = (Wrapper)i.next();

      if(wrapper.isEnabled()) wrappers.add(wrapper);
    }

    return wrappers;
  }

  /**
   * Resolving and traversing this connector produces a list of one or more
   * wrappers.
   */
  public List getTargetWrappersIncludeDisabled()
  { return m_targetWrappersIncludeDisabled; }

  /**
   * Resolving and traversing this connector produces a list of one or more
   * wrappers.
   */
  public void setTargetWrappersIncludeDisabled(List targetWrappers)
  { m_targetWrappersIncludeDisabled = targetWrappers; }

  /**
   * Returns a list of all connectors from which this connector's source wrapper
   * has an entry point.
   */
  public List getAncestorConnectors()
  { return getAncestorConnectorsEnabledOnly(); }

  /**
   * Returns a list of all connectors from which this connector's source
   * wrapper has an entry point, following enabled wrappers only.
   */
  public List getAncestorConnectorsEnabledOnly()
  {
    // A fresh visited set on each call lets cyclic graphs, such as wrappers linked to themselves,
    // end the recursion.
    Set connectors = getAncestorConnectors(false, new HashSet());

    return new ArrayList(connectors);
  }

  /**
   * Returns a list of all connectors from which this connector's source
   * wrapper has an entry point, including disabled ones.
   */
  public List getAncestorConnectorsIncludeDisabled()
  {
    Set connectors = getAncestorConnectors(true, new HashSet());

    return new ArrayList(connectors);
  }

  /**
   * Returns the set of all connectors from which this connector's source
   * wrapper has an entry point, skipping connectors already visited.
   */
  private Set getAncestorConnectors(boolean includeDisabled, Set connectorsToIgnore)
  {
    Set ancestorConnectors = new HashSet();

    if (connectorsToIgnore.contains(this) == false)
    {
      connectorsToIgnore.add(this);

      if(isEntryConnector() == false)
      {
        Wrapper sourceWrapper = getSourceWrapper();

        if(includeDisabled || sourceWrapper.isEnabled())
        {
          List parentConnectors;

          if (includeDisabled)
            parentConnectors = sourceWrapper.getSourceConnectorsIncludeDisabled();
          else
            parentConnectors = sourceWrapper.getSourceConnectorsEnabledOnly();

          for(Iterator i = parentConnectors.iterator(); i.hasNext();)
          {
            Connector parentConnector = (Connector)i.next();

            ancestorConnectors.add(parentConnector);
            ancestorConnectors.addAll(parentConnector.getAncestorConnectors(includeDisabled, connectorsToIgnore));
          }
        }
      }
    }

    return ancestorConnectors;
  }

  public ClassifierMethodType getClassifierMethodType()
  { return m_classifierMethodType; }

  public void setClassifierMethodType(ClassifierMethodType classifierMethodType)
  { m_classifierMethodType = classifierMethodType; }

  /** Whether or not this particular connector is a "more" link. */
  public boolean isMoreLink()
  { return m_moreLink; }

  /** Whether or not this particular connector is a "more" link. */
  public boolean isNextLink()
  { return isMoreLink(); }

  /** A "drill down" link is one that links from a wrapper back to itself and isn't a "next" link. */
  public boolean isDrillDownLink()
  { return isConnectedToSelf() && !isNextLink(); }

  /** Whether or not this particular connector is a "more" link. */
  public void setMoreLink(boolean isMoreLink)
  {
    // A "next" link must loop back to its own source wrapper. Clearing the flag is always allowed.
    if (isMoreLink && !isConnectedToSelf())
      throw new FetchRuntimeException("Connector '" + getSourceIdAndName()
          + "' can not be a \"Next\" Connector because it does not "
          + "connect its source Wrapper back to itself.");

    m_moreLink = isMoreLink;
  }

  /**
   * True if this connector should be skipped when building requests if one or more of
   * the bindings have no data.
   */
  public boolean shouldBuildRequestsOnlyIfAllBindingsHaveData()
  { return m_shouldBuildRequestsOnlyIfAllBindingsHaveData; }

  /**
   * True if this connector should be skipped when building requests if one or more of
   * the bindings have no data.
   */
  public void setShouldBuildRequestsOnlyIfAllBindingsHaveData(boolean shouldBuildRequestsOnlyIfAllBindingsHaveData)
  { m_shouldBuildRequestsOnlyIfAllBindingsHaveData = shouldBuildRequestsOnlyIfAllBindingsHaveData; }

  /** Get either the id of the source wrapper or "$Entry" if it's an entry connector. */
  public String getSourceId()
  {
    if (isEntryConnector())
      return "$Entry";

    return getSourceWrapper().getId();
  }

  /** Get either the id of the source wrapper or "$Entry", followed by "." and then the name of the connector. */
  public String getSourceIdAndName()
  {
    return getSourceId() + "." + getName();
  }

  public String toString()
  {
    if (m_sourceWrapper == null)
      return m_name;

    return m_sourceWrapper.toString() + "." + m_name;
  }

  public String toDisplayString()
  {
    String prefix;

    if (m_sourceWrapper == null)
      prefix = "$Entry";
    else
      prefix = m_sourceWrapper.toDisplayString();

    return prefix + "." + m_name;
  }

  /** Get the names of any unresolved bindings. */
  public List getUnresolvedInputNames()
  {
    if (m_unresolvedInputNames == null)
    {
      List inputNames = new ArrayList();
      List requestPieces = getRequestDeclaration().getRequestPieces();

      for(Iterator i = requestPieces.iterator(); i.hasNext();)
      {
        RequestPiece requestPiece = (RequestPiece)i.next();

        if (requestPiece.isResolved() == false)
          inputNames.addAll(requestPiece.getVariableNames());
      }

      m_unresolvedInputNames = inputNames;
    }

    return m_unresolvedInputNames;
  }

  /** Get the unresolved bindings that can be fulfilled with the source wrapper. */
  public List getInputNamesBelongingToWrapper()
  {
    if (m_inputNamesBelongingToSourceWrapper == null)
    {
      Wrapper sourceWrapper = getSourceWrapper();
      List inputNames;

      if(sourceWrapper != null)
      {
        inputNames = new ArrayList(getUnresolvedInputNames());
        // Keeps the unresolved names that are leaf node names of the source wrapper. An entry
        // connector has none.
        inputNames.retainAll(sourceWrapper.getLeafNodeNames());
      }
      else
        inputNames = new ArrayList();

      m_inputNamesBelongingToSourceWrapper = inputNames;
    }

    return m_inputNamesBelongingToSourceWrapper;
  }

  /** Get the unresolved bindings that cannot be fulfilled with the source wrapper. */
  public List getInputNamesNotBelongingToWrapper()
  {
    if (m_inputNamesNotBelongingToSourceWrapper == null)
    {
      Wrapper sourceWrapper = getSourceWrapper();
      List inputNames = new ArrayList(getUnresolvedInputNames());

      // For an entry connector every unresolved name remains, so all of them are treated as agent
      // parameters.
      if (sourceWrapper != null)
        inputNames.removeAll(sourceWrapper.getLeafNodeNames());

      m_inputNamesNotBelongingToSourceWrapper = inputNames;
    }

    return m_inputNamesNotBelongingToSourceWrapper;
  }

  /**
   * Make one or more RequestBindingSets, each to be used with a request.
   */
  public List makeRequestBindingSets(RequestBindingSet constantBindings, RequestBindingSet parentBindingSet)
  { return makeRequestBindingSets(null, constantBindings, parentBindingSet); }

  /**
   * Make one or more RequestBindingSets, each to be used with a request.
   */
  public List makeRequestBindingSets(FlattenedData flattenedData)
  {
    RequestBindingSet parentBindingSet = flattenedData.getRequest().getRequestBindingSet();

    return makeRequestBindingSets(flattenedData, null, parentBindingSet);
  }

  /**
   * Make one or more RequestBindingSets, each to be used with a request.
   */
  public List makeRequestBindingSets(FlattenedData flattenedData, RequestBindingSet constantBindings, RequestBindingSet parentBindingSet)
  {
    Map bindingSetMap = new LinkedHashMap();
    RequestBindingSet tempBindingSet = new RequestBindingSet(parentBindingSet);

    if (constantBindings != null)
      tempBindingSet.setShouldIgnoreNamePrefixes(constantBindings.shouldIgnoreNamePrefixes());

    // The inputs needed are those that the source wrapper can provide.
    List bindingsNeeded = getInputNamesBelongingToWrapper();
    int maxRows;

    if (flattenedData == null)
      maxRows = 1;
    else
      maxRows = flattenedData.size();

    for(int i = 0; i < maxRows; i++)
    {
      FlattenedData.Tuple tuple = null;

      if (flattenedData != null)
        tuple = flattenedData.getTuple(i);

      boolean bindingSetBuilt = buildRequestBindingSet(tempBindingSet, bindingsNeeded, tuple, constantBindings);

      if (bindingSetBuilt)
      {
        // Based on the data we just encountered, should we add a new binding
        // set, or combine this one with the final set?

        List neededBindingValues = new ArrayList();

        for(Iterator j = bindingsNeeded.iterator(); j.hasNext();)
        {
          String neededBindingName = (String)j.next();

          neededBindingValues.add(tempBindingSet.getBindingValue(neededBindingName));
        }

        // The key is the list of needed values, so rows (a=1,b=x) and (a=1,b=y) with needed input
        // a share one request, and b becomes [x, y].
        RequestBindingSet finalBindingSet = (RequestBindingSet)bindingSetMap.get(neededBindingValues);

        if (finalBindingSet == null)
        {
          // Since this is a new binding set, use it and make a new temporary
          // binding set.
          bindingSetMap.put(neededBindingValues, tempBindingSet);

          // The stored set now belongs to the map, so later rows need a new scratch set.
          tempBindingSet = new RequestBindingSet(parentBindingSet);

          if(constantBindings != null)
            tempBindingSet.setShouldIgnoreNamePrefixes(constantBindings.shouldIgnoreNamePrefixes());
        }
        // No sense adding the same request twice.  Combine the non-identical
        // bindings in this one with the original.  This turns values into list
        // from "value" to "[value, tempValue]".
        else
        {
          Iterator k = tempBindingSet.getBindingNames().iterator();

          while(k.hasNext())
          {
            String tempName = (String)k.next();
            Object tempValue = tempBindingSet.getBindingValue(tempName);
            Object finalValue = finalBindingSet.getBindingValue(tempName);

            // Only differing values are merged, so repeated identical values are not duplicated.
            // Value and identifier lists grow in parallel, at the same positions.
            if (!tempValue.equals(finalValue))
            {
              Object tempIdentifier = tempBindingSet.getBindingIdentifier(tempName);
              Object finalIdentifier = finalBindingSet.getBindingIdentifier(tempName);

              if(finalValue instanceof ArrayList)
              {
                ((ArrayList)finalValue).add(tempValue);
                ((ArrayList)finalIdentifier).add(tempIdentifier);
              }
              else
              {
                ArrayList finalValueList = new ArrayList();
                ArrayList finalIdentifierList = new ArrayList();

                finalValueList.add(finalValue);
                finalValueList.add(tempValue);

                finalIdentifierList.add(finalIdentifier);
                finalIdentifierList.add(tempIdentifier);

                finalBindingSet.addBinding(tempName, finalValueList, finalIdentifierList);
              }
            }
          }

          // The scratch set is cleared after merging, so it can be reused for the next row.
          tempBindingSet.removeAllBindings();
        }
      }
      else
        tempBindingSet.removeAllBindings();
    }

    return new ArrayList(bindingSetMap.values());
  }

  /**
   * Fill the binding set from the tuple and the constants.  Returns false if
   * any of the bindingsNeeded is missing (or empty when data is required).
   */
  private boolean buildRequestBindingSet(RequestBindingSet bindingSet, List bindingsNeeded, FlattenedData.Tuple tuple, RequestBindingSet constantBindings)
  {
    boolean allBindingsMustHaveData = shouldBuildRequestsOnlyIfAllBindingsHaveData();

    // See if all of the distinct bindings required to build the request signature
    // exist and are non zero length.
    for(Iterator i = bindingsNeeded.iterator(); i.hasNext();)
    {
      String neededBindingName = (String)i.next();
      boolean hasBinding = false;

      // If we have a node for the data as specified, then we have a binding.
      if(tuple != null)
      {
        ExtractedNode node = tuple.getNode(neededBindingName);

        // When data is required, a node with empty content counts as absent. Otherwise any node
        // present is enough.
        if (allBindingsMustHaveData)
          hasBinding = node != null && node.getContent().length() > 0 ;
        else
          hasBinding = (node != null);
      }

      // If we can't find the binding yet, look to the constants.
      if (hasBinding == false && constantBindings != null)
      {
        // if data is required, check if it is non-zero length
        if (allBindingsMustHaveData)
        {
          Object binding = constantBindings.getBindingValue(neededBindingName);

          hasBinding = (binding != null && binding.toString().length() > 0);
        }
        // if data is not required, just check if the binding exists in the binding set
        else
        {
          hasBinding = constantBindings.containsBinding(neededBindingName);
        }
      }

      if (!hasBinding)
        return false;
    }

    // All needed bindings are present; add the tuple's data to the binding set.
    if(tuple != null)
    {
      for(Iterator i = tuple.getAttributes().iterator(); i.hasNext();)
      {
        String bindingName = (String)i.next();
        ExtractedNode extractedNode = tuple.getNode(bindingName);

        if (extractedNode != null)
        {
          String nodeContent = extractedNode.getContent();

          // Link nodes are converted according to the agent's binary format. Any value other than
          // 1 or 2 throws.
          if (extractedNode.isLink())
          {
            switch(getAgent().getBinaryXmlFormat())
            {
              // keep the link content as is
              case 1:
                nodeContent = extractedNode.getContent();
                break;
              // use the linked object's content, base64 encoded
              case 2:
              {
                byte[] linkedObjectContent = extractedNode.getLinkedObjectContent();

                // When there are no linked bytes, the node content is kept unchanged.
                if(linkedObjectContent != null)
                  nodeContent = EncodeUtil.encodeBase64(linkedObjectContent);

                break;
              }
              default:
                throw new FetchRuntimeException("Invalid LinkFormatType: '" + getAgent().getBinaryXmlFormat() + "'");
            }
          }

          String nodeId = extractedNode.getQualifiedId();

          bindingSet.addBinding(bindingName, nodeContent, nodeId);
        }
      }
    }

    if (constantBindings != null)
    {
      // Add the global constants, but only if they weren't overridden by
      // the local constants from the tuple.

      for(Iterator i = constantBindings.getBindingNames().iterator(); i.hasNext();)
      {
        String bindingName = (String)i.next();

        // Tuple values were added first, so they take precedence over constants with the same
        // name.
        if(!bindingSet.containsBinding(bindingName))
          bindingSet.addBinding(bindingName, constantBindings.getBindingValue(bindingName), constantBindings.getBindingIdentifier(bindingName));
      }
    }

    return true;
  }

  public boolean isEntryConnector()
  { return (getSourceWrapper() == null); }

  /**
   * Returns true if the source wrapper is null (it's an entry connector)
   * or if none of its inputs come from the source wrapper.
   */
  public boolean isStaticConnector()
  {
    if (isEntryConnector())
      return true;

    return getInputNamesBelongingToWrapper().isEmpty();
  }

  public boolean isConnectedToMultipleWrappers()
  { return (getTargetWrappers().size() > 1); }

  public boolean isConnectedToSelf()
  {
    Collection targetWrappers;

    // Checks against all targets when the connector is disabled, so a disabled "next" link still
    // counts as looping to itself.
    if (isEnabled())
      targetWrappers = getTargetWrappers();
    else
      targetWrappers = getTargetWrappersIncludeDisabled();

    return targetWrappers.contains(getSourceWrapper());
  }

  /** Get the AgentParameters used by this connector. */
  public List getAgentParameters()
  {
    List parameters = new ArrayList();

    for(Iterator i = getInputNamesNotBelongingToWrapper().iterator(); i.hasNext();)
    {
      String name = (String)i.next();

      // Each name is looked up in the agent without its parameter prefix.
      name = Agent.getAgentParameterNameWithoutPrefix(name);

      parameters.add(getAgent().getAgentParameter(name));
    }

    return parameters;
  }

  /** Get the AgentInputs used by this connector. */
  public List getAgentInputParameters()
  {
    List parameters = new ArrayList();

    for(Iterator i = getAgentParameters().iterator(); i.hasNext();)
    {
      AgentParameter parameter = (AgentParameter)i.next();

      if (parameter instanceof AgentInput)
        parameters.add(parameter);
    }

    return parameters;
  }

  /** True if this connector uses an Agent Parameter for input. */
  public boolean hasAgentParameters()
  { return !getAgentParameters().isEmpty(); }

  /** True if this connector uses an Agent Input. */
  public boolean hasAgentInputParameters()
  { return !getAgentInputParameters().isEmpty(); }
}
