package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory for Processing Rule objects.
 */
public class ProcessingRuleFactory extends ObjectFactory {

   /**
    * Constructor.
    */
   public ProcessingRuleFactory() {
   }

   /**
    * Returns a ClassDescriptor object that describes the class being managed
    * by this factory.
    * @return ClassDescriptor object describing this class.
    */
   public ClassDescriptor buildDescriptor() {

      //
      // Define semantics of ProcessingRule object.
      //
      ClassDescriptor descriptor = new ClassDescriptor();
      descriptor.setDescribedClass(ProcessingRule.class);
      // A null key list is passed, so no properties are declared as the key for ProcessingRule
      // objects.
      descriptor.setKeyPropertyNames(null);
      descriptor.setPersistent(true);
      descriptor.setPersistentLocation(101);
      descriptor.setPersistentFormat(201);
      return descriptor;
   }

   /**
    * Custom method that builds a ProcessingRule object using the provided data
    * from a particular location and data format.
    * @param data Data to build object with.
    * @return New ProcessingRule object, or null if no processing rule is found.
    */
   public PersistentObject buildObjectCustom(Object data) {

      try {
         Element documentRootNode = (Element) data;
         // The root element must be named CRULES and each child must be named CRULE; a mismatch or
         // a failed id parse is rethrown wrapped as FetchRuntimeException.
         Nodes.validateName(documentRootNode, "CRULES");

         //
         // Process all content rules and collect the processing ones.
         //
         ProcessingRule processingRule = null;
         NodeList nodeList = documentRootNode.getChildNodes();
         for (int i = 0; i < nodeList.getLength(); i++) {

            Node node1 = nodeList.item(i);
            Nodes.validateName(node1, "CRULE");

            //
            // Obtain the rule id and ensure it is part of the processing rule
            // category.
            //
            int type = Integer.parseInt(((Element) node1).getAttribute("id"));
            // Content rules that are not processing rules are skipped, which keeps add from
            // throwing on their types.
            if (ContentRule.isProcessingRule(type)) {

               //
               // Obtain checked attribute.
               //
               boolean checked = ((Element) node1).getAttribute("checked").equals("yes");

               //
               // Obtain rule-specific values.
               //
               NodeList childNodeList = node1.getChildNodes();
               List values = null;
               // Values stays null when the CRULE element has no children, and add treats a null
               // list as empty.
               if (childNodeList.getLength() != 0) {

                  values = new ArrayList();
                  for (int j = 0; j < childNodeList.getLength(); j++) {
                     Node childNode = childNodeList.item(j);
                     values.add(Nodes.getFirstChildValue(childNode));
                  }
               }

               //
               // The first category instance of processing rule encountered
               // will cause the ProcessingRule object to be created.
               //
               if (processingRule == null) {
                  // Created lazily, so a file with no processing rules returns null instead of an
                  // object with every flag false.
                  processingRule = new ProcessingRule();
               }

               processingRule.add(type, checked, values);
            }
         }

         return processingRule;
      } catch (Throwable e) {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Custom method that builds a ProcessingRule object for earlier builds.
    * @param nodeType The type of the extraction node to use when creating the
    *                 default rule set for the extraction node.
    * @return New ProcessingRule object, or null for other node types.
    */
   public PersistentObject buildObjectCustomForBuild37AndEarlier(int nodeType) {

      ProcessingRule processingRule = null;
      // Older builds stored no processing rules, so defaults are rebuilt from the node type: type
      // 4 gets rule 7, and type 9 gets rules 7 and 8. Every other type gets no rule and returns
      // null.
      switch (nodeType) {
         case 4: {
            processingRule = new ProcessingRule();
            processingRule.add(7, true, null);
            break;
         }
         case 9: {
            processingRule = new ProcessingRule();
            processingRule.add(7, true, null);
            processingRule.add(8, true, null);
            break;
         }
         default: {
            break;
         }
      }

      return processingRule;
   }
}
