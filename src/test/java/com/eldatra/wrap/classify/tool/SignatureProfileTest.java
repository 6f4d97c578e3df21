/*
 * Builds signatures for one written agent in setUp, then checks the profiles that
 * SignatureProfile.getProfiles makes from them. setUp writes the agent under a temporary root,
 * opens that root as a local repository, and refreshes its hierarchy before building signatures.
 * It then writes the signatures and reads the agent back by id. The tests compare basic and
 * remove-common profiles, check that a remove-common run leaves the stored signatures and builder
 * switches as they were, and check the plots a profile frame draws.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.ClassifierSignatureBuilder;
import com.eldatra.wrap.classify.ClassifierSignatureBuilderTest;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * Profiles of an agent's signatures, as SignatureProfileFrame and ClassifierTesterFrame make them.
 */
public class SignatureProfileTest extends TestCase {

   private File m_root;
   private Agent m_agent;

   protected void setUp() throws Exception {
      m_root = File.createTempFile("profilerepo", "");
      // Only the unique name is kept, so writeAgent can create the agent folder under it.
      m_root.delete();
      ClassifierSignatureBuilderTest.writeAgent(new File(m_root, "demo/shop"), 6);
      AgentRepositoryLocal repository = (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class)
            .retrieveObject(m_root.getPath());
      // The agent folder was written after the repository was opened, so the hierarchy is reread
      // before the agent is looked up by id.
      repository.refreshHierarchy();
      HierarchicalId id = HierarchicalId.newInstance("demo/shop");
      try {
         ClassifierSignatureBuilder.buildAndWriteSignatures(repository, id, new ProgressNotifier.Process() {
            public void run() {
            }
         });
      }
      catch (Throwable e) {
         // buildAndWriteSignatures may throw any Throwable, while setUp declares only Exception,
         // so the error is wrapped.
         throw new Exception(e);
      }
      m_agent = repository.getAgent(id);
   }

   protected void tearDown() {
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   /** The connector's two signatures, scored over the samples of both wrappers. */
   public void testBasicProfile() {
      List profiles = SignatureProfile.getProfiles(m_agent, SignatureProfile.BASIC, SignatureProfile.ONE_CHART, false, true);

      assertEquals(1, profiles.size());
      SignatureProfile profile = (SignatureProfile)profiles.get(0);
      assertEquals(Arrays.asList(new String[] {"listing", "detail"}), profile.getSignatureLabels());
      // Twelve samples: six for each of the connector's two wrappers.
      assertEquals(12, profile.getSamplesSize());
      // Each signature passes its threshold on its own wrapper's six samples only.
      for (int i = 0; i < 2; i++) {
         ClassifierSignature signature = (ClassifierSignature)profile.getSignatures().get(i);
         int matches = 0;
         for (int j = 0; j < profile.getSamplesSize(); j++) {
            if (profile.getScore(signature, j).isGreaterThanOrEqualToThreshold()) {
               matches++;
            }
         }
         assertEquals(6, matches);
      }
   }

   /** Remove Common NGrams rebuilds the signatures both ways and shows the two side by side. */
   public void testRemoveCommonProfileHoldsBothBuilds() {
      // With REMOVE_COMMON, the one profile carries the two stored signatures followed by the two
      // rebuilt without common n-grams, giving four labels.
      List profiles = SignatureProfile.getProfiles(m_agent, SignatureProfile.REMOVE_COMMON, SignatureProfile.ONE_CHART, false, true);

      assertEquals(1, profiles.size());
      assertEquals(Arrays.asList(new String[] {"listing", "detail", "listing w/o common", "detail w/o common"}),
            ((SignatureProfile)profiles.get(0)).getSignatureLabels());
   }

   /** A profile of another kind leaves the stored signatures and the builder's switches as it found them. */
   public void testBasicProfileAfterRemoveCommonPlotsStoredSignatures() {
      // Read before the REMOVE_COMMON run, so the equality below shows that the run changed
      // neither the stored signatures nor their order.
      List stored = ((SignatureProfile)SignatureProfile.getProfiles(m_agent, SignatureProfile.BASIC,
            SignatureProfile.ONE_CHART, false, true).get(0)).getSignatures();
      SignatureProfile.getProfiles(m_agent, SignatureProfile.REMOVE_COMMON, SignatureProfile.ONE_CHART, false, true);

      assertEquals(stored, ((SignatureProfile)SignatureProfile.getProfiles(m_agent, SignatureProfile.BASIC,
            SignatureProfile.ONE_CHART, false, true).get(0)).getSignatures());
      // Both builder switches read true after the REMOVE_COMMON run.
      assertTrue(ClassifierSignatureBuilder.shouldGenerateNegativeMethods());
      assertTrue(ClassifierSignatureBuilder.shouldRemoveCommonNgrams());
   }

   /** The frame of SignatureProfileFrame's main: a plot per profile (GUI test, needs a display). */
   public void testFrameDrawsEachProfile() {
      List profiles = SignatureProfile.getProfiles(m_agent, SignatureProfile.BASIC,
            SignatureProfile.ONE_CHART_PER_WRAPPER, false, true);
      SignatureProfileFrame frame = new SignatureProfileFrame(profiles);
      try {
         List plots = findPlots(frame.getContentPane(), new ArrayList());
         assertEquals(2, plots.size());
         // Data set 0 holds the line at the wrapper boundary, data set 1 the signature's scores.
         assertEquals(2, ((SignatureProfilePlot)plots.get(0)).getNumDataSets());
      }
      finally {
         frame.dispose();
      }
   }

   private static List findPlots(Container container, List plots) {
      Component[] components = container.getComponents();
      for (int i = 0; i < components.length; i++) {
         // Unlike SignatureFrameTest.find, this does not search inside a plot once found, and it
         // never matches the top container.
         if (components[i] instanceof SignatureProfilePlot) {
            plots.add(components[i]);
         }
         else if (components[i] instanceof Container) {
            findPlots((Container)components[i], plots);
         }
      }
      return plots;
   }
}
