/*
 * Hierarchy node of kind "TRANSFORMATION" that loads a Transformation by id. It fetches stored XML
 * text from the AgentRepository and parses it. It then passes the root element, the repository and
 * the id to the registered TransformationFactory in an initialization map.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformationFactory;

import java.util.HashMap;
import java.util.Map;

public class TransformationNode extends DefaultNode{
      public TransformationNode(Hierarchy aHierarchy, String aName) {
         super(aHierarchy, aName, "TRANSFORMATION");
      }
      public AgentRepository getAgentRepository() {
         return (AgentRepository) getRepository();
      }
      protected RepositoryItem retrieveRepositoryItem(HierarchicalId anId) {
         String aTransformationXmlString = getAgentRepository().getTransformationXmlAsString(anId);

         // When nothing is stored for the id, null is returned instead of a transformation.
         if (aTransformationXmlString==null) {
            return null;
         }else {
             Map anInitializationMap = new HashMap();
             // These keys are literals here, not shared constants as in TheseusPlanNode, so a key
             // change on the factory side must be mirrored by hand.
             anInitializationMap.put("TransformationRepository", getAgentRepository());
             anInitializationMap.put("TransformationId", anId);
             // The factory receives the parsed document's root element, not the raw XML string.
             anInitializationMap.put("Transformation", Nodes.parse(aTransformationXmlString, true).getDocumentElement());
             TransformationFactory aFactory = (TransformationFactory) ObjectFactory.getFactory(Transformation.class);
             Transformation aTransformation = (Transformation) aFactory.buildObject(anInitializationMap);
             return aTransformation;
         }
      }


}
