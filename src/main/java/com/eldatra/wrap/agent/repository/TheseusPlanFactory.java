/*
 * Builds TheseusPlan objects for the persistence layer. buildDescriptor describes the class to
 * ObjectFactory, and newInstance makes a plan from text alone. buildObjectCustom assembles a
 * stored plan from an initialization map whose keys are the three public constants.
 * TheseusPlanNode fills that map with the repository, the hierarchical id and the plan text.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;

import java.util.Map;

public class TheseusPlanFactory extends ObjectFactory {
   public static final String REPOSITORY = "AgentRepository";
   public static final String PLAN_ID = "PlanId";
   public static final String PLAN_TEXT = "PlanText";
   public TheseusPlanFactory() {
   }
   public ClassDescriptor buildDescriptor() {
      ClassDescriptor aDescriptor = new ClassDescriptor();
      aDescriptor.setDescribedClass(TheseusPlan.class);
      aDescriptor.setKeyPropertyNames(null);
      aDescriptor.setPersistent(true);
      aDescriptor.setPersistentLocation(101);
      aDescriptor.setPersistentFormat(201);
      return aDescriptor;
   }
   /**
    * Sets only the text, so the plan gets no repository or id here, unlike in buildObjectCustom.
    */
   public TheseusPlan newInstance(String aPlanText) {
      TheseusPlan aTheseusPlan = new TheseusPlan();
      aTheseusPlan.setText(aPlanText);
      return aTheseusPlan;
   }
   @Override
   public PersistentObject buildObjectCustom(Object anInitializationObject) {
      try {
         // Any failure is rethrown as FetchRuntimeException, such as a ClassCastException from a
         // non-Map argument or a value of the wrong type. A missing key only leaves that field
         // null.
         AgentRepository aRepository = (AgentRepository)((Map)anInitializationObject).get(REPOSITORY);
         HierarchicalId anId = (HierarchicalId)((Map)anInitializationObject).get(PLAN_ID);
         String aPlanText = (String)((Map)anInitializationObject).get(PLAN_TEXT);
         TheseusPlan aPlan = new TheseusPlan();
         aPlan.setAgentRepository(aRepository);
         aPlan.setId(anId);
         aPlan.setText(aPlanText);
         return aPlan;
      }catch (Throwable aThrowable){
         throw new FetchRuntimeException(aThrowable);
      }
   }
}
