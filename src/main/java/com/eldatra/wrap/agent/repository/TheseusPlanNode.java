/*
 * Hierarchy node of kind "PLAN" that loads a TheseusPlan by id. It fetches the plan text from the
 * owning AgentRepository and hands it to the registered TheseusPlanFactory through an
 * initialization map.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.ObjectFactory;

import java.util.HashMap;
import java.util.Map;

public class TheseusPlanNode extends DefaultNode{
      public TheseusPlanNode(Hierarchy aHierarchy, String aName) {
         super(aHierarchy, aName, "PLAN");
      }
      public AgentRepository getAgentRepository() {
         return (AgentRepository) getRepository();
      }
      protected RepositoryItem retrieveRepositoryItem(HierarchicalId anId) {
         String aPlanString = getAgentRepository().getTheseusPlanAsString(anId);
         // When no text is stored for the id, null is returned rather than an empty plan.
         if (aPlanString==null) {
            return null;
         }else {
             Map anInitializationMap = new HashMap();
             anInitializationMap.put(TheseusPlanFactory.REPOSITORY, getAgentRepository());
             anInitializationMap.put(TheseusPlanFactory.PLAN_ID, anId);
             anInitializationMap.put(TheseusPlanFactory.PLAN_TEXT, aPlanString);
             // The factory is looked up by the TheseusPlan class, so the map keys must be the
             // TheseusPlanFactory constants that its buildObjectCustom reads.
             TheseusPlanFactory aFactory = (TheseusPlanFactory) ObjectFactory.getFactory(TheseusPlan.class);
             TheseusPlan aPlan = (TheseusPlan) aFactory.buildObject(anInitializationMap);
             return aPlan;
         }
      }

  
}
