package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Maps;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.agent.Agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestBindingSet 
implements Xmlizable, Cloneable
{
   // static final constants
   public static final String ATTRIBUTE_ID = "Id";
   public static final String ATTRIBUTE_NAME_PREFIX = "NamePrefix";
   
   // private instance members (needed for clone)
   private Map m_nameToBinding = new HashMap();
   private RequestBindingSet m_parentBindingSet;
   private boolean m_shouldIgnoreNamePrefixes;
      
   private class Binding
   {
      private String m_name;
      private Object m_value;
      private Object m_identifier;

      private Binding 
      (
         String name,
         Object value,
         Object identifier
      )
      {
         m_name = name;
         m_value = value;
         m_identifier = identifier;
      }
      
      private String getName()
      {
         return m_name;
      }
      
      private Object getValue()
      {
         return m_value;
      }
      
      private String getValueAsString()
      {
         return m_value.toString();
      }
      
      private Object getIdentifier()
      {
         return m_identifier;
      }
   }

   private static class MoreLinkDisplayOptions
   {
      // instance members
      private boolean suppress = true;
      private RequestBindingSetContext bindingSetContext = null;
      
      // constructors
      private MoreLinkDisplayOptions
      (
         XmlOptions options
      )
      {
         // Fields are reset here although their declarations already set the same values;
         // suppression is on by default only when a context is supplied.
         suppress = true;
         bindingSetContext = null;
         
         // derive proper options from option parameters
         if (options != null) {
            bindingSetContext 
               = (RequestBindingSetContext)
               options.get("RequestBindingSetContext");
            if (options.contains("SuppressMoreLinkBindings")) {
               suppress 
                  = options.getBoolean("SuppressMoreLinkBindings");
            }
         }
         
         // if the binding set context wasn't set, then the 
         // "super-alternate" version of this property can never work
         if (bindingSetContext == null) {
            // Without a context nothing can call isMoreLink, so suppression is forced off;
            // otherwise the walk in getSelfAndAncestors would dereference a null context.
            suppress = false; // can't determine if is special type...
         }
      }
   }   
      
   // public static final constants
   public static final CaseSensitivityEnum CASE_SENSITIVE 
      = CaseSensitivityEnum.CASE_SENSITIVE;
   
   public static final CaseSensitivityEnum CASE_INSENSITIVE 
      = CaseSensitivityEnum.CASE_INSENSITIVE;

   public static final class CaseSensitivityEnum 
   extends org.apache.commons.lang.enums.Enum
   {
      private static final CaseSensitivityEnum CASE_SENSITIVE 
         = new CaseSensitivityEnum("CaseSensitive");

      private static final CaseSensitivityEnum CASE_INSENSITIVE 
         = new CaseSensitivityEnum("CaseInsensitive");

      private CaseSensitivityEnum
      (
         String caseSenstivity
      )
      {
         super(caseSenstivity);
      }
      
      public static CaseSensitivityEnum getEnum
      (
         String caseSenstivity
      )
      {
         return (CaseSensitivityEnum)
            getEnum(CaseSensitivityEnum.class, caseSenstivity);
      }

      public static Map getEnumMap()
      {
         return getEnumMap(CaseSensitivityEnum.class);
      }

      public static List getEnumList()
      {
         return getEnumList(CaseSensitivityEnum.class);
      }

      public static Iterator iterator()
      {
         return iterator(CaseSensitivityEnum.class);
      }
   }   

   public static final CheckAncestryEnum CHECK_ANCESTORS
      = CheckAncestryEnum.CHECK_ANCESTORS;
   
   public static final CheckAncestryEnum DO_NOT_CHECK_ANCESTORS
      = CheckAncestryEnum.DO_NOT_CHECK_ANCESTORS;
   
   public static final class CheckAncestryEnum 
   extends org.apache.commons.lang.enums.Enum
   {
      private static final CheckAncestryEnum CHECK_ANCESTORS 
         = new CheckAncestryEnum("CheckAncestors");

      private static final CheckAncestryEnum DO_NOT_CHECK_ANCESTORS
         = new CheckAncestryEnum("DoNotCheckAncestors");

      private CheckAncestryEnum
      (
         String caseSenstivity
      )
      {
         super(caseSenstivity);
      }
      
      public static CheckAncestryEnum getEnum
      (
         String caseSenstivity
      )
      {
         return (CheckAncestryEnum)
            getEnum(CheckAncestryEnum.class, caseSenstivity);
      }

      public static Map getEnumMap()
      {
         return getEnumMap(CheckAncestryEnum.class);
      }

      public static List getEnumList()
      {
         return getEnumList(CheckAncestryEnum.class);
      }

      public static Iterator iterator()
      {
         return iterator(CheckAncestryEnum.class);
      }
   }   

   // constructors
   public RequestBindingSet()
   {
      this((RequestBindingSet)null);
   }
   
   public RequestBindingSet
   (
      String[] bindingNamesAndValues
   )
   {
      this();
      
      // NOTE: parameter elements are assumed to be alternating name, value
      for (int i = 0; (i + 1) < bindingNamesAndValues.length; i += 2) {
         String name = bindingNamesAndValues[i];
         String value = bindingNamesAndValues[i + 1];
         addBinding(name, value);
      }
   }
   
   public RequestBindingSet
   (
      RequestBindingSet parentBindingSet
   )
   {
      m_parentBindingSet = parentBindingSet;
   }
   
   @Override
   public Object clone()
   {
      // A new set is built with fresh Binding objects, so adding or removing bindings on the clone
      // leaves this set unchanged; the value and identifier objects are shared, and so is the
      // parent chain.
      RequestBindingSet clone = new RequestBindingSet();
      
      // clone the member map    
      Map newMap = new HashMap();
      Iterator i = m_nameToBinding.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry)i.next();
         String name = (String)entry.getKey();
         Binding binding = (Binding)entry.getValue();
         Binding newBinding 
            = new Binding
            (
               name, 
               binding.getValue(),
               binding.getIdentifier()
            );
         newMap.put(name, newBinding);
      }
      clone.m_nameToBinding = newMap;
      
      // keep reference to the same parent binding set
      clone.m_parentBindingSet = m_parentBindingSet;
      
      // set new clone's should ignore name prefixes value to match self
      clone.m_shouldIgnoreNamePrefixes = m_shouldIgnoreNamePrefixes;
         
      return clone;
   }
   
   public RequestBindingSet getParentBindingSet()
   {
      return m_parentBindingSet;
   }

   public void setShouldIgnoreNamePrefixes
   (
      boolean shouldIgnoreNamePrefixes
   )
   {
      m_shouldIgnoreNamePrefixes = shouldIgnoreNamePrefixes;
   }
   
   public boolean shouldIgnoreNamePrefixes()
   {
      return m_shouldIgnoreNamePrefixes;
   }

   public void addBinding
   (
      String name,
      Object value
   )
   {
      addBinding(name, value, null);
   }
   
   public void addBinding
   (
      String name,
      Object value,
      Object identifier
   )
   {
      addBinding(name, value, identifier, null);
   }
   
   public void addBinding
   (
      String name,
      Object value,
      Object identifier,
      String namePrefix
   )
   {
      if (namePrefix != null) {
         // A name that already carries exactly this prefix is left alone, so re-adding a prefixed
         // binding (as addBindings does when copying from a prefixed set) does not yield
         // "p.p.name".
         String existingPrefix = getPrefix(name);
         if (!existingPrefix.equals(namePrefix)) {
            // prepend given name prefix
            name = namePrefix + '.' + name;
         }
      }
 
      Binding binding = new Binding(name, value, identifier);
      // The name is the map key, so adding under an existing name replaces the old value and
      // identifier.
      m_nameToBinding.put(name, binding);
   }
   
   public void addBindings
   (
      RequestBindingSet anotherBindingSet
   )
   {
      addBindings(anotherBindingSet, false, null); // include all bindings
   }

   public void addNewBindingsOnly
   (
      RequestBindingSet anotherBindingSet
   )
   {
      addBindings(anotherBindingSet, true, null); // only add new bindings
   }

   public void addBindings
   (
      RequestBindingSet anotherBindingSet,
      String namePrefix
   )
   {
      addBindings(anotherBindingSet, false, namePrefix); // include all bindings
   }

   public void addNewBindingsOnly
   (
      RequestBindingSet anotherBindingSet,
      String namePrefix
   )
   {
      addBindings(anotherBindingSet, true, namePrefix); // only add new bindings
   }
   
   /**
    * Bindings are copied under their stored, possibly already prefixed, names. The duplicate check
    * for new-only copying uses that name after namePrefix is applied.
    */
   private void addBindings
   (
      RequestBindingSet anotherBindingSet,
      boolean newBindingsOnly,
      String namePrefix
   )
   {
      if (anotherBindingSet != null) {
         Iterator i = anotherBindingSet.m_nameToBinding.values().iterator();
         while (i.hasNext()) {
            // get binding data from the other set...
            Binding binding = (Binding)i.next();
            String name = binding.getName();
            
            // skip binding if it would be a duplicate and only new ones are wanted
            String targetName = name;
            if (namePrefix != null && !getPrefix(name).equals(namePrefix)) {
               targetName = namePrefix + '.' + name;
            }
            if (newBindingsOnly && containsBinding(targetName)) {
               continue;
            }
            
            // ...add value to receiver object
            addBinding
            (
               name, 
               binding.getValue(),
               binding.getIdentifier(),
               namePrefix
            );
         }
      }
   }
   
   public void removeBinding
   (
      String name
   )
   {
      m_nameToBinding.remove(name);
   }
   
   public Set getBindingNames()
   {
      // This returns the live key set of the map, so removing from it removes bindings from this
      // set.
      return m_nameToBinding.keySet();
   }
   
   /**
    * Different prefixes can collapse to one name here; "a.x" and "b.x" give the single entry "x".
    */
   public Set getBindingNamesWithoutPrefixes()
   {
      Set names = new HashSet();
      Iterator i = m_nameToBinding.keySet().iterator();
      while (i.hasNext()) 
      {
         String name = (String)i.next();
         String nameWithoutPrefix = getNameWithoutPrefix(name);
         names.add(nameWithoutPrefix);
      }
      
      return names;
   }
   
   public boolean containsBinding
   (
      String name
   )
   {
      // case sensitive, no ancestor check, by default 
      return containsBinding(name, CASE_SENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   public boolean containsBindingIgnoreCase
   (
      String name
   )
   {
      // case insensitive, no ancestor check 
      return containsBinding(name, CASE_INSENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   public boolean containsBinding
   (
      String name,
      CaseSensitivityEnum caseSensitivity,
      CheckAncestryEnum checkAncestry
   )
   {
      Binding binding = getBinding(name, caseSensitivity, checkAncestry);
      return binding != null;
   }
   
   public void removeAllBindings()
   {
      m_nameToBinding.clear();
   }
   
   private Binding getBinding
   (
      String name
   )
   {
      // case sensitive, no ancestor check, by default 
      return getBinding(name, CASE_SENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   private Binding getBindingIgnoreCase
   (
      String name
   )
   {
      // case insensitive, no ancestor check 
      return getBinding(name, CASE_INSENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   private Binding getBinding
   (
      String name, 
      CaseSensitivityEnum caseSensitivity,
      CheckAncestryEnum checkAncestry
   )
   {
      Binding binding = null;
      Map nameToBinding = m_nameToBinding;
      
      // modify name, if not considering name prefixes
      if (shouldIgnoreNamePrefixes()) {
         // With prefixes ignored, the looked-up name and the stored names are both stripped, so a
         // binding added as "p.x" is found by either "x" or "p.x".
         name = getNameWithoutPrefix(name);
         nameToBinding = new HashMap();
         for (Iterator i = m_nameToBinding.values().iterator(); i.hasNext();) {
            Binding storedBinding = (Binding)i.next();
            nameToBinding.put(getNameWithoutPrefix(storedBinding.getName()), storedBinding);
         }
      }
      
      // get binding
      if (caseSensitivity.equals(CASE_INSENSITIVE)) {
         // Case-insensitive lookup goes through Maps.getIgnoreCase over the whole map; when two
         // names differ only in case, which one is returned is up to that helper.
         binding = (Binding)Maps.getIgnoreCase(nameToBinding, name);
      }
      else {
         binding = (Binding)nameToBinding.get(name);
      }
      
      // check ancestory (if need to and if current attempt was unsuccessful)
      if 
      (
         binding == null 
         && checkAncestry.equals(CHECK_ANCESTORS)
         && getParentBindingSet() != null
      )
      {
         // Recursion passes the already-stripped name and the same flags up the chain; each
         // ancestor strips again only if its own ignore flag is set.
         binding = 
            getParentBindingSet().getBinding(name, caseSensitivity, checkAncestry);
      }
      
      return binding;
   }
   
   public Object getBindingValue
   (
      String name
   )
   {
      // case sensitive, no ancestor check, by default 
      return getBindingValue(name, CASE_SENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   public Object getBindingValueIgnoreCase
   (
      String name
   )
   {
      // case insensitive, no ancestor check 
      return getBindingValue(name, CASE_INSENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   public Object getBindingValue
   (
      String name, 
      CaseSensitivityEnum caseSensitivity,
      CheckAncestryEnum checkAncestry
   )
   {
      Binding binding = getBinding(name, caseSensitivity, checkAncestry);
      if (binding == null) {
         return null;
      }
      else {
         return binding.getValue();
      }
   }

   public Object getBindingIdentifier
   (
      String name
   )
   {
      // case sensitive, no ancestor check, by default 
      return getBindingIdentifier(name, CASE_SENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   public Object getBindingIdentifierIgnoreCase
   (
      String name
   )
   {
      // case insensitive, no ancestor check 
      return getBindingIdentifier(name, CASE_INSENSITIVE, DO_NOT_CHECK_ANCESTORS);
   }
   
   public Object getBindingIdentifier
   (
      String name, 
      CaseSensitivityEnum caseSensitivity,
      CheckAncestryEnum checkAncestry
   )
   {
      Binding binding = getBinding(name, caseSensitivity, checkAncestry);
      if (binding == null) {
         return null;
      }
      else {
         return binding.getIdentifier();
      }
   }
      
   public List getBindingIdentifiers()
   {
      return getBindingIdentifiers((Set)null);
   }
   
   /**
    * Bindings without an identifier are never listed. The order follows HashMap iteration and is
    * not stable.
    */
   public List getBindingIdentifiers
   (
      Set bindingIdsToExclude
   )
   {
      List identifiers = new ArrayList();
      
      // build list of identifiers
      Iterator i = m_nameToBinding.values().iterator();
      while (i.hasNext()) {
         Binding binding = (Binding)i.next();
         Object identifier = binding.getIdentifier();
         if
         (
            identifier != null 
            && 
            (
               bindingIdsToExclude == null 
               || !bindingIdsToExclude.contains(identifier)
            )
         )
         {
            identifiers.add(identifier);
         }
      }
      
      return identifiers;
   }
      
   public List getSelfAndAncestors()
   {
      return getSelfAndAncestors(false, null);
   }
   
   public List getSelfAndAncestors
   (
      XmlOptions options
   )
   {
      MoreLinkDisplayOptions moreLink
         = new MoreLinkDisplayOptions(options);
      
      return getSelfAndAncestors
      (
         moreLink.suppress, 
         moreLink.bindingSetContext
      );
   }
   
   public List getSelfAndAncestors
   (
      boolean suppressMoreLinkBindings, 
      RequestBindingSetContext bindingSetContext
   )
   {
      List list = new ArrayList();
   
      // build the list...
      RequestBindingSet bindingSet = this;
      // The chain runs from this set up to the root. If suppression is on, the context must not be
      // null, since isMoreLink is called on it for every set.
      while (bindingSet != null) {
         if 
         (
            !suppressMoreLinkBindings
            || !bindingSetContext.isMoreLink(bindingSet)
         )
         {
            list.add(bindingSet);
         }
         bindingSet = bindingSet.getParentBindingSet();
      }
     
      return list;
   }

   public RequestBindingSet getLogicalParentBindingSet
   (
      RequestBindingSetContext bindingSetContext
   )
   {
      if (bindingSetContext == null) {
         throw new FetchRuntimeException
         (
            "Cannot determine logical parent without "
            + "RequestBindingSetContext instance."
         );
      }
      
      // More-link sets are skipped, and the nearest non-more-link ancestor is returned, or null if
      // there is none. This set itself is never examined.
      RequestBindingSet bindingSet = getParentBindingSet();
      
      while 
      (
         (bindingSet != null)
         && bindingSetContext.isMoreLink(bindingSet)
      )
      {
         bindingSet = bindingSet.getParentBindingSet();
      }
      
      return bindingSet;
   }

   public RequestBindingSet getPhysicalParentBindingSet()
   {
      return getParentBindingSet();
   }
   
   public List getSelfAndAncestorBindingIdentifiers()
   {
      return getSelfAndAncestorBindingIdentifiers(false, null);
   }
   
   public List getSelfAndAncestorBindingIdentifiers
   (
      XmlOptions options
   )
   {
         MoreLinkDisplayOptions moreLink
            = new MoreLinkDisplayOptions(options);
         
         return getSelfAndAncestorBindingIdentifiers
         (
            moreLink.suppress, 
            moreLink.bindingSetContext
         );
   }
   
   public List getSelfAndAncestorBindingIdentifiers
   (
      boolean suppressMoreLinkBindings, 
      RequestBindingSetContext bindingSetContext
   )
   {
      return getSelfAndAncestorBindingIdentifiers
      (
         suppressMoreLinkBindings, bindingSetContext, true
         // true ==> repeat binding identifiers are suppressed!
      );
   }

   public List getSelfAndAncestorBindingIdentifiers
   (
      boolean suppressMoreLinkBindings, 
      RequestBindingSetContext bindingSetContext,
      boolean suppressRepeatedBindings
   )
   {
      List identifiers = new ArrayList();
      
      List bindingSetList 
         = getSelfAndAncestors(suppressMoreLinkBindings, bindingSetContext);
   
      Set bindingIdsToExclude = new HashSet();
      
      Iterator i = bindingSetList.iterator();
      while (i.hasNext()) {
         RequestBindingSet requestBindingSet = (RequestBindingSet)i.next();
         // Ancestors are walked nearest first, so with suppression on, an identifier is kept from
         // the first set that holds it (this set before its parent), and later sets holding it
         // again add nothing.
         if (suppressRepeatedBindings) {
            // pass ids of bindings in repeat parent bindings
            // to the "private context" set of ids to exclude
            List additionalIdentifiers 
               = requestBindingSet.getBindingIdentifiers(bindingIdsToExclude);
            identifiers.addAll(additionalIdentifiers);
            // Adding the identifiers only after this set is scanned means duplicates inside one
            // set are all kept; only repeats across sets are dropped.
            bindingIdsToExclude.addAll(additionalIdentifiers);
         }
         else {
            identifiers.addAll(requestBindingSet.getBindingIdentifiers());
         }
      }

      return identifiers;
   }

   // static creation methods
   public static RequestBindingSet fromXmlNode
   (
      Node xmlNode
   )
   {
      // parse parameter parameter node
      Element containerElement = null;
      // A Document is unwrapped to its root element; any other node type besides Element is
      // rejected before parsing begins.
      if (xmlNode.getNodeType() == Node.DOCUMENT_NODE) {
         // is document: get document element
         containerElement = ((Document)xmlNode).getDocumentElement(); 
      }
      else if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
         // is element: use element
         containerElement = (Element)xmlNode;
      }
      else {
         // is neither document nor element...we'll go no further
         throw new FetchRuntimeException
         (
            "Node is neither a Document nor an Element: '" 
               + Nodes.getNameAndType(xmlNode) + "'"
         );
      }
      
      RequestBindingSet bindingSet = new RequestBindingSet();
      
      // get next (first) parameter
      Node bindingNode = containerElement.getFirstChild();
      while (bindingNode != null) {
         // skip text or comment nodes between parameters (such as indentation)
         if (bindingNode.getNodeType() != Node.ELEMENT_NODE) {
            bindingNode = bindingNode.getNextSibling();
            continue;
         }
         Element bindingElement = (Element)bindingNode;
         // extract name (first 'name-value' entry in parameter)
         // (initialize allowable structure variable as true...
         //  it will be set to false if the node structure is
         //  different than it will be under more normal circumstances...)
         String bindingName = bindingElement.getNodeName();
         String bindingValue = null;
         // Empty or blank Id and NamePrefix attributes become null, so no identifier is stored and
         // no prefix is prepended.
         String id = bindingElement.getAttribute(ATTRIBUTE_ID).trim();
         String prefix = bindingElement.getAttribute(ATTRIBUTE_NAME_PREFIX).trim(); 
         if (prefix.length() == 0) {
            prefix = null;
         }
         if (id.length() == 0) {
            id = null;
         }
         boolean validStructure = true;
         
         // extract binding value (first child of parameter):
         // container used one less level of indirection
         // (it's effectively a "simple type container")
         Node bindingValueNode = bindingElement.getFirstChild();
         // skip indentation before a Value element
         if 
         (
            bindingValueNode != null 
            && bindingValueNode.getNodeType() == Node.TEXT_NODE
            && bindingValueNode.getNextSibling() != null
            && bindingValueNode.getNodeValue().trim().length() == 0
         )
         {
            bindingValueNode = bindingValueNode.getNextSibling();
         }
         if (bindingValueNode != null) {
            short bindingValueNodeType = bindingValueNode.getNodeType();
            if (bindingValueNodeType == Node.ELEMENT_NODE) {
               // is requestValue element: verify tag name
               // and pull value from it
               if 
               (
                  ((Element)bindingValueNode).getTagName()
                  .equals("Value")
               )
               {
                  // value is located at a 'value' tag...get it
                  bindingValue = Nodes.getFirstChildValue(bindingValueNode);
               }
               else {
                  // the tag is something else (we don't know about it)
                  validStructure = false;
               }
            }
            else if (bindingValueNodeType == Node.TEXT_NODE) {
               // text node: use its contents as the value
               bindingValue = bindingValueNode.getNodeValue();
            }
            else {
               // is something else: we don't know how to parse
               validStructure = false; 
            }
         }
         
         if (!validStructure) {
            // if structure unexpected, throw a tantrum
            String newline = Fetch.LINE_SEPARATOR;
            String msg = "Cannot build RequestBindingSet from XmlNode:" + newline
                         + Nodes.toString(xmlNode) + newline 
                         + "Unexpected child node: " + newline
                         + Nodes.toString(bindingValueNode);
            throw new FetchRuntimeException(msg);
         }
         
         // if couldn't get value using rules that we expect,
         // just stuff in an empty string 
         if (bindingValue == null) {
            bindingValue = "";
         }
         
         // include binding in current set
         bindingSet.addBinding(bindingName, bindingValue, id, prefix);
         
         // get next parameter node (name-or-value node)
         bindingNode = bindingNode.getNextSibling();
      }
      
      return bindingSet;
   }
   
   // Xmlizable implementations
   public org.w3c.dom.Node toXmlNode
   (
      String name,
      org.w3c.dom.Document xmlDoc
   )
   {
      // keep it really simple...
      return toXmlNode(name, xmlDoc, null);
   }
   
   @Override
   public org.w3c.dom.Node toXmlNode
   (
      String topName,
      org.w3c.dom.Document xmlDoc,
      XmlOptions options
   )
   {
      org.w3c.dom.Node xmlNode = null;
      
      // ...get special options out of MoreLinkDisplayOptions instance
      MoreLinkDisplayOptions moreLink
         = new MoreLinkDisplayOptions(options);
      
      // initialize options to their defaults
      boolean includeAncestors = false;
      // Repeat suppression only matters in the ancestor branch; the single-set branch passes no
      // exclusion set.
      boolean suppressRepeatedBindings = true;
      boolean suppressMoreLinkBindings = moreLink.suppress;
      boolean includeShouldIgnoreNamePrefixes = false;
      boolean alwaysUseValueTagAsParentOfContent = true;
      suppressMoreLinkBindings = moreLink.suppress;
      RequestBindingSetContext bindingSetContext
         = moreLink.bindingSetContext; 
      
      // derive proper options from option parameters
      if (options != null) {
         // minimum option set 
         if (options.isMinimum()) {
            includeAncestors = false;
            suppressRepeatedBindings = false;
            includeShouldIgnoreNamePrefixes = false;
         }
         else if (options.isMaximum()) {
            includeAncestors = true;
            suppressRepeatedBindings = true;
            includeShouldIgnoreNamePrefixes = true;
         }
         
         // let "super-alternate" option values override
         if (options.contains("IncludeAncestors")) {
            includeAncestors = options.getBoolean("IncludeAncestors");
         }
         if (options.contains("AlwaysUseValueTagAsParentOfContent")) {
            alwaysUseValueTagAsParentOfContent 
               = options.getBoolean
               (
                  "AlwaysUseValueTagAsParentOfContent"
               );
         }
         if (options.contains("SuppressRepeatedBindings")) {
            suppressRepeatedBindings 
               = options.getBoolean("SuppressRepeatedBindings");
         }
      }
      
      // A null top name, as passed by toString, defaults to "RequestBindingSet".
      if (topName == null) {
         topName = "RequestBindingSet";
      }
         
      if (!includeAncestors) {
         // build top-level node
         if 
         (
            suppressMoreLinkBindings 
            && bindingSetContext.isMoreLink(this)
         )
         {
            xmlNode = Nodes.newElement(xmlDoc, topName);
         }
         else {
            // build node using name-value pairs in implementing object
            xmlNode = 
               getBindingsAsSimpleXmlNode
               (
                  topName, 
                  xmlDoc,
                  alwaysUseValueTagAsParentOfContent
               );
         }
      }
      else {
         // include ancestors: build node using special format
         String middleTagName = options.getString("MiddleTagName");
         // The MiddleTagName option falls back to "Bindings" when it comes back as an empty
         // string; each set in the chain becomes one child element with this name.
         if (middleTagName.equals("")) {
            middleTagName = "Bindings";
         }
         
         // build list of self and self's ancestors
         List list 
            = getSelfAndAncestors
            (
               suppressMoreLinkBindings, 
               bindingSetContext
            );
         
         // build top-level node 
         xmlNode = Nodes.newElement(xmlDoc, topName);
         
         // if will repeat bindings, jump through some hoops to suppress them
         Set dontRepeatBindingIds = null;
         if (suppressRepeatedBindings) {
            dontRepeatBindingIds = new HashSet();
         }
         
         // go through all binding sets starting with the highest parent
         // and ending with self
         ListIterator i = list.listIterator(list.size());
         while (i.hasPrevious()) {
            RequestBindingSet bindingSet = (RequestBindingSet)i.previous();
            org.w3c.dom.Node node 
               = bindingSet.getBindingsAsSimpleXmlNode
                  (
                     middleTagName, 
                     xmlDoc,
                     alwaysUseValueTagAsParentOfContent,
                     dontRepeatBindingIds
                  );

            // mark current set's bindings (that weren't repeats)...
            // they'll be repeats for the next set...
            if (suppressRepeatedBindings) {
               // All of this set's identifiers are added here, including those just skipped; the
               // set is a HashSet, so re-adding is harmless and the next set down sees every
               // identifier above it.
               dontRepeatBindingIds.addAll(bindingSet.getBindingIdentifiers());
            }
            
            // ...append current set's bindings into our xml tree
            xmlNode.appendChild(node);
         }
      }
   
      // if was requested, include 'value getting can ignore name prefixes' flag
      if (includeShouldIgnoreNamePrefixes) {
         org.w3c.dom.Node childNode 
            = Nodes.newElement
            (
               xmlDoc, 
               "ShouldIgnoreNamePrefixes",
               String.valueOf(m_shouldIgnoreNamePrefixes)
            );
         xmlNode.appendChild(childNode);
      }
      
      return xmlNode;
   }
   
   // private support for Xmlizable
   private org.w3c.dom.Node getBindingsAsSimpleXmlNode
   (
      String name,
      org.w3c.dom.Document xmlDoc,
      boolean useValueTagAsParentOfContent,
      Set bindingIdsToExclude
   )
   {
      Element bindingsNode 
         = Nodes.newElement
         (
            xmlDoc,
            name
         );

      Iterator i = m_nameToBinding.entrySet().iterator();
      while (i.hasNext()) {

         // get binding name and value, then append in node
         Map.Entry entry = (Map.Entry)i.next();
         String bindingName = (String)entry.getKey();
         Object identifier = ((Binding)entry.getValue()).getIdentifier();
         
         // A null identifier is skipped only if the exclusion set itself contains null;
         // bindingIdsToExclude is null when nothing is excluded.
         if 
         (
            bindingIdsToExclude != null
            && bindingIdsToExclude.contains(identifier)
         )
         {
            // skip this guy...
            continue;
         }
         
         // The prefix is moved out of the element name into the NamePrefix attribute, so that
         // fromXmlNode, which passes that attribute to addBinding, rebuilds the same "prefix.name"
         // key.
         String bindingNamePrefix = getPrefix(bindingName);
         if (!bindingNamePrefix.equals("")) {
            bindingName = getNameWithoutPrefix(bindingName);
         }
         Object bindingValue = ((Binding)entry.getValue()).getValue();
         Object bindingIdentifier = ((Binding)entry.getValue()).getIdentifier();
          
         // handle special case of multiple values for single binding:
         // create a binding node for each value, paired with its identifier
         if (bindingValue instanceof java.util.ArrayList) {
            Iterator j = ((ArrayList)bindingValue).iterator();
            Iterator k = ((ArrayList)bindingIdentifier).iterator();
            while (j.hasNext()) {
               // get a value and its identifier
               Object bindingValueItem = j.next();
               Object bindingIdentifierItem = k.next();
               String bindingValueItemAsString;

               if (bindingValueItem == null) {
                  // A null item stays null; the null value is passed on to Nodes.newElement as is.
                  bindingValueItemAsString = (String)bindingValueItem;
               }
               else {
                  bindingValueItemAsString = bindingValueItem.toString();
               }
               Element bindingNode;
               if (useValueTagAsParentOfContent) {
                     bindingNode = Nodes.newElement(xmlDoc, bindingName);
                     Element valueElement = Nodes.newElement(xmlDoc, "Value", bindingValueItemAsString);
                     bindingNode.appendChild(valueElement);
               }
               else {
                  // attach value directly to binding node
                  // (a simple value container for the element)
                  bindingNode 
                     = Nodes.newElement
                     (
                        xmlDoc,
                        bindingName,
                        bindingValueItemAsString
                     );
               }
               bindingsNode.appendChild(bindingNode);
               if (bindingIdentifierItem != null) {
                  bindingNode.setAttribute(ATTRIBUTE_ID, bindingIdentifierItem.toString());
               }
               if (!bindingNamePrefix.equals("")) {
                  bindingNode.setAttribute(ATTRIBUTE_NAME_PREFIX, bindingNamePrefix);
               }
            }
         }
         else // singular value...just place under the tagName
         {
            // Only list values are handled element by element; any other value is written using
            // its toString form.
            String bindingValueAsString = bindingValue.toString();
            
            Element bindingNode;
            if (useValueTagAsParentOfContent) {
               // wrap value in a 'Value' element under the binding node
               bindingNode = Nodes.newElement(xmlDoc, bindingName);
               Element valueElement = Nodes.newElement(xmlDoc, "Value", bindingValueAsString);
               bindingNode.appendChild(valueElement);
            }
            else {
               // attach value directly to binding node
               // (a simple value container for the element)
               bindingNode 
                  = Nodes.newElement
                  (
                     xmlDoc,
                     bindingName,
                     bindingValueAsString
                  );
            }
            bindingsNode.appendChild(bindingNode);
            if (bindingIdentifier != null) {
               bindingNode.setAttribute(ATTRIBUTE_ID, bindingIdentifier.toString());
            }
            if (!bindingNamePrefix.equals("")) {
               bindingNode.setAttribute(ATTRIBUTE_NAME_PREFIX, bindingNamePrefix);
            }
         }
      }
      
      return bindingsNode;
   }
   
   private org.w3c.dom.Node getBindingsAsSimpleXmlNode
   (
      String name,
      org.w3c.dom.Document xmlDoc,
      boolean useValueTagAsParentOfContent
   )
   {
      // call method that specifies identifiers to exclude from value
      // here we exclude no ids
      return 
         getBindingsAsSimpleXmlNode
         (
            name, xmlDoc, useValueTagAsParentOfContent, null
         );
   }

   @Override
   public String toString()
   {
      // This renders this set alone, with default options: no ancestors and each value wrapped in
      // a Value tag.
      return Nodes.toString(toXmlNode(null, Nodes.newDocument()));
   }

   public static String getPrefix
   (
      String bindingName
   )
   {
      return Agent.getAgentParameterPrefix(bindingName);
   }

   public static String getNameWithoutPrefix
   (
      String bindingName
   )
   {
      return Agent.getAgentParameterNameWithoutPrefix(bindingName);
   }
}
