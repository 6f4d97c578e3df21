/*
 * Turns an ECT XML element into an Ect whose extraction-node tree mirrors the ECTNODE entries.
 * buildPersistentDataFromString parses XML text into the map that buildObjectCustom reads, holding
 * DocumentRootNode, a null Wrapper and the Base64 flag. buildObjectCustom creates a type-6 root
 * node and attaches top-level FILTER entries to it. It then builds one node per ECTNODE and links
 * that node under its parent by decoding the node's id. Because placement depends on nodes that
 * already exist, ECTNODE entries must come parent before child, with siblings in ascending
 * position order.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.other.dom.Nodes;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EctFactory extends ObjectFactory {

   /**
    * Bit tested in an ECTNODE's attr value, with other bits ignored: attr 3 gives an enabled node,
    * attr 2 a disabled one.
    */
   public static final int ENABLED = 1;

   public ClassDescriptor buildDescriptor() {
      ClassDescriptor descriptor = new ClassDescriptor();
      descriptor.setDescribedClass(Ect.class);
      descriptor.setKeyPropertyNames(null);  // no persistent identity
      descriptor.setPersistent(true);
      descriptor.setPersistentLocation(101);
      descriptor.setPersistentFormat(201);
      return descriptor;
   }

   public PersistentObject buildObjectCustom(Object data) {
      try {
         Wrapper wrapper = (Wrapper)((Map)data).get("Wrapper");
         // Maps from buildPersistentDataFromString hold a null Wrapper, so both agent and the root
         // node name are null on that path.
         Agent agent = (wrapper == null) ? null : wrapper.getAgent();
         boolean doesNotIncludeBase64AndIsUTF16 = true;
         // An explicit flag in the map takes precedence over asking AgentFactory about the agent.
         // When the flag is true, IRULE and ERULE text is used as it is; otherwise it is
         // Base64-decoded.
         if (((Map)data).containsKey("DoesNotIncludeBase64AndIsUTF16")) {
            doesNotIncludeBase64AndIsUTF16 = ((Boolean)((Map)data).get("DoesNotIncludeBase64AndIsUTF16")).booleanValue();
         }
         else {
            doesNotIncludeBase64AndIsUTF16 = AgentFactory.agentXmlDoesNotIncludeBase64AndIsUTF16(agent);
         }

         String rootNodeName = (wrapper == null) ? null : wrapper.getId();
         // The root always has type 6, which makes it a NonLeafNode, and an empty id. Top-level
         // ECTNODE ids with no underscore resolve to that empty parent id.
         NonLeafNode ectRootNode = (NonLeafNode)buildNewExtractionNode(6, "", rootNodeName, null, null, null, null, false);
         Element documentRootNode = (Element)((Map)data).get("DocumentRootNode");
         Nodes.validateName(documentRootNode, "ECT");
         NodeFilter rootNodeFilter = null;
         ObjectFactory nodeFilterExpressionFactory = ObjectFactory.getFactory(NodeFilterExpression.class);
         NodeList nodeList = documentRootNode.getChildNodes();
         // Every child of ECT must be named FILTER or ECTNODE. Any other node throws, including a
         // whitespace text node, whose DOM name is #text.
         for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            String nodeName = item.getNodeName();
            if (nodeName.equals("FILTER")) {
               // The root filter is created on the first FILTER only; later FILTER entries add
               // expressions to the same filter.
               if (rootNodeFilter == null) {
                  rootNodeFilter = new NodeFilter();
                  ectRootNode.setFilter(rootNodeFilter);
               }
               NodeFilterExpression nodeFilterExpression =
                  (NodeFilterExpression)nodeFilterExpressionFactory.buildObjectCustom(item);
               rootNodeFilter.addExpression(nodeFilterExpression);
            }
            else if (nodeName.equals("ECTNODE")) {
               // attr and type are required: a missing attribute reads as an empty string, so
               // Integer.parseInt throws, and the outer catch wraps the error.
               int attr = Integer.parseInt(((Element)item).getAttribute("attr"));
               boolean enabled = ((attr & ENABLED) == ENABLED);
               String id = ((Element)item).getAttribute("id");
               int type = Integer.parseInt(((Element)item).getAttribute("type"));
               // a missing attribute means the node counts as used for manual classification
               boolean usedForManualClassification = true;
               Attr attributeNode = ((Element)item).getAttributeNode("usedForManualClassification");
               if (attributeNode != null) {
                  usedForManualClassification = Boolean.valueOf(attributeNode.getValue()).booleanValue();
               }
               // These stay null unless a child element supplies them; buildNewExtractionNode
               // replaces null rules with empty ones.
               String ectNodeName = null;
               String iterationRule = null;
               String itemRule = null;
               ProcessingRule processingRule = null;
               ValidationRule validationRule = null;
               NodeFilter nodeFilter = null;
               NodeList childNodeList = item.getChildNodes();
               for (int j = 0; j < childNodeList.getLength(); j++) {
                  Node childNode = childNodeList.item(j);
                  String childNodeName = childNode.getNodeName();
                  // A repeated child overwrites the value taken from an earlier one, except
                  // FILTER, whose expressions accumulate.
                  if (childNodeName.equals("Name")) {
                     ectNodeName = Nodes.getFirstChildValue(childNode);
                  }
                  else if (childNodeName.equals("FILTER")) {
                     if (nodeFilter == null) {
                        nodeFilter = new NodeFilter();
                     }
                     NodeFilterExpression nodeFilterExpression =
                        (NodeFilterExpression)nodeFilterExpressionFactory.buildObjectCustom(childNode);
                     nodeFilter.addExpression(nodeFilterExpression);
                  }
                  else if (childNodeName.equals("IRULE")) {
                     iterationRule = Nodes.getFirstChildValue(childNode);
                     if (!doesNotIncludeBase64AndIsUTF16) {
                        iterationRule = EncodeUtil.decodeBase64(iterationRule);
                     }
                  }
                  else if (childNodeName.equals("ERULE")) {
                     itemRule = Nodes.getFirstChildValue(childNode);
                     if (!doesNotIncludeBase64AndIsUTF16) {
                        itemRule = EncodeUtil.decodeBase64(itemRule);
                     }
                  }
                  else if (childNodeName.equals("CRULES")) {
                     // CRULES gives both the validation rule and the processing rule, each built
                     // from the same element by the factory registered for its class.
                     ObjectFactory factory = ObjectFactory.getFactory(ValidationRule.class);
                     validationRule = (ValidationRule)factory.buildObjectCustom(childNode);
                     factory = ObjectFactory.getFactory(ProcessingRule.class);
                     processingRule = (ProcessingRule)factory.buildObjectCustom(childNode);
                  }
                  else if (childNodeName.equals("VRULE")) {
                     ValidationRuleFactory validationRuleFactory =
                        (ValidationRuleFactory)ObjectFactory.getFactory(ValidationRule.class);
                     // For VRULE the validation rule is built from the element together with the
                     // node type, and the processing rule from the type alone.
                     validationRule = (ValidationRule)validationRuleFactory.buildObjectCustomFromVRULE(childNode, type);
                     ProcessingRuleFactory processingRuleFactory =
                        (ProcessingRuleFactory)ObjectFactory.getFactory(ProcessingRule.class);
                     processingRule =
                        (ProcessingRule)processingRuleFactory.buildObjectCustomForBuild37AndEarlier(type);
                  }
                  else if (childNodeName.equals("RULE")) {
                     String msg = "'RULE' is no longer a valid ECTNODE child node. ";
                     msg += Fetch.LINE_SEPARATOR;
                     msg += "Please open and save the agent in the latest version of Agent Builder to update the Agent file.";
                     // A RULE child stops the whole load instead of being skipped.
                     throw new FetchRuntimeException(msg);
                  }
                  else if (childNodeName.equals("ItemBlacklist")) {
                     // blacklisted items/iterations are ignored
                  }
                  else {
                     throw new FetchRuntimeException("Invalid ECTNODE child node: '" + childNodeName + "'");
                  }
               }
               ExtractionNode newExtractionNode =
                  buildNewExtractionNode(type, id, ectNodeName, itemRule, iterationRule, processingRule, validationRule, usedForManualClassification);
               // A node whose ENABLED bit is clear is still attached as disabled and still takes a
               // position, because placement counts getElementsIncludeDisabled.
               newExtractionNode.setDisabled(!enabled);
               // Only non-leaf nodes keep a filter; FILTER children of a leaf ECTNODE are parsed
               // and then dropped.
               if (newExtractionNode instanceof NonLeafNode) {
                  ((NonLeafNode)newExtractionNode).setFilter(nodeFilter);
               }
               addNodeUsingAgentBuilderId(ectRootNode, newExtractionNode);
            }
            else {
               throw new FetchRuntimeException("Invalid ECT node: '" + nodeName + "'");
            }
         }
         // The Ect is created with a null name; a caller that needs one must call setName.
         Ect ect = new Ect(null, ectRootNode);
         return ect;
      }
      catch (Throwable e) {
         throw new FetchRuntimeException(e);
      }
   }

   public Object buildPersistentDataFromString(String xmlString) {
      // Build number 28 is passed to AgentFactory, which picks the Base64 flag for the map.
      return buildPersistentDataFromString(xmlString, 28);
   }

   public Object buildPersistentDataFromString(String xmlString, int buildNumber) {
      try {
         Map map = new HashMap();
         DOMParser parser = new DOMParser();
         // do not resolve external entities or DTDs
         parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         parser.parse(new InputSource(new StringReader(xmlString)));
         map.put("Wrapper", null);  // Dummy value only
         map.put("DocumentRootNode", parser.getDocument().getDocumentElement());
         // The flag is stored explicitly so that buildObjectCustom never needs an agent to decide
         // how to read rule text.
         map.put("DoesNotIncludeBase64AndIsUTF16", new Boolean(AgentFactory.agentXmlDoesNotIncludeBase64AndIsUTF16(buildNumber)));
         return map;
      }
      catch (Throwable e) {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Types 0, 1 and 6 become NonLeafNode and keep the iteration rule. Types 2 to 5 and 9 become
    * LeafNode, whose constructor takes no iteration rule, so an IRULE on a leaf is discarded. Any
    * other type throws. Rules left null are replaced with fresh empty objects, so every node has
    * both.
    */
   private ExtractionNode buildNewExtractionNode(int type,
                                                 String id,
                                                 String name,
                                                 String itemRule,
                                                 String iterationRule,
                                                 ProcessingRule processingRule,
                                                 ValidationRule validationRule,
                                                 boolean usedForManualClassification) {
      if (validationRule == null) {
         validationRule = new ValidationRule();
      }
      if (processingRule == null) {
         processingRule = new ProcessingRule();
      }
      ExtractionNode newNode = null;
      switch (type) {
         case 0:
         case 1:
         case 6:
            newNode = new NonLeafNode(type, id, name, itemRule, processingRule, validationRule, iterationRule, usedForManualClassification);
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 9:
            newNode = new LeafNode(type, id, name, itemRule, processingRule, validationRule, usedForManualClassification);
            break;
         default:
            throw new FetchRuntimeException("Extraction nodes of type '" + type + "' not yet supported.");
      }
      return newNode;
   }

   /**
    * Splits an id at its last underscore: '2_3' gives parent id '2' and one-based position 3,
    * stored as index 2. An id with no underscore, such as '1', has the root's empty id as parent.
    */
   private void addNodeUsingAgentBuilderId(NonLeafNode ectRootNode, ExtractionNode newNode) {
      String nodeId = newNode.getId();
      String parentId;  // effectively final
      String positionString;
      int lastUnderscore = nodeId.lastIndexOf('_');
      if (lastUnderscore == -1) {
         parentId = "";
         positionString = nodeId;
      }
      else {
         parentId = nodeId.substring(0, lastUnderscore);
         positionString = nodeId.substring(lastUnderscore + 1);
      }
      int position;
      try {
         // A non-numeric tail throws, and so does an empty one, as in the id '2_'.
         position = Integer.parseInt(positionString) - 1;
      }
      catch (NumberFormatException e) {
         throw new FetchRuntimeException("Invalid EctNode id: '" + nodeId + "'");
      }
      // The search includes disabled nodes, so children listed under a disabled node can still be
      // attached.
      ExtractionNodeDetector parentFinder = new ExtractionNodeDetector() {
         public boolean detect(ExtractionNode node) {
            if (node.getId().equals(parentId)) {
               return true;
            }
            return false;
         }
      };
      // If the matched id belongs to a leaf, this cast throws ClassCastException, which
      // buildObjectCustom's catch wraps.
      NonLeafNode parentNode = (NonLeafNode)(ectRootNode.detectSelfAndDescendentsIncludeDisabled(parentFinder));
      if (parentNode == null) {
         throw new FetchRuntimeException("Cannot find parent node of: '" + nodeId + "'");
      }
      // The node must fill the next free slot. With two children already under '2', only '2_3'
      // (index 2) is accepted, so ids must arrive in order, with no gaps or duplicates.
      if (parentNode.getElementsIncludeDisabled().size() == position) {
         parentNode.addChildNode(position, newNode);
      }
      else {
         throw new FetchRuntimeException("Cannot add node '" + nodeId + "' at position " + position);
      }
   }

}
