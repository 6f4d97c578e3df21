/*
 * Writes a shop agent whose entry connector leads to a listing wrapper and a detail wrapper. It
 * builds and writes their classifier signatures through ClassifierSignatureBuilder, then
 * classifies generated pages with Classifier.getCurrent(). setUp writes seven samples per wrapper.
 * buildSignatures loads the repository once per test and keeps it, so a later build sees changes
 * made to the loaded signatures. listingPage and detailPage build pages from a seed, each with a
 * fixed frame and words picked from WORDS. Training samples (seeds 1 to 7) and the pages
 * classified later (seeds 21, 22) therefore share a frame but differ in words. The n-gram tool
 * tests reuse the public static page and agent writers.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.repository.gui.RepositoryExporterViewTest;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.document.main.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import junit.framework.TestCase;

/**
 * Builds the classifier signatures of a two-wrapper agent written by the test, and classifies
 * pages with them.
 */
public class ClassifierSignatureBuilderTest extends TestCase {

   /**
    * Sixteen words. word(index) picks index modulo 16, so seeds that differ by 16 give the same
    * word.
    */
   private static final String[] WORDS = {
      "garden", "river", "copper", "lantern", "meadow", "harbor", "violet", "timber", "falcon",
      "granite", "orchard", "velvet", "summit", "canyon", "amber", "willow"
   };

   /**
    * Folder of the temporary repository, filled by setUp and removed with all its contents by
    * tearDown.
    */
   private File m_root;
   /**
    * Null at the start of each test, since JUnit 3 creates a new test instance for every test
    * method. It is loaded on the first build only.
    */
   private AgentRepositoryLocal m_repository;

   protected void setUp() throws Exception {
      // Lower-case names only: the repository lower-cases the paths it builds.
      m_root = File.createTempFile("classifyrepo", "");
      m_root.delete();
      // Seven sample pages for each of the two wrappers.
      writeAgent(new File(m_root, "demo/shop"), 7);
   }

   protected void tearDown() {
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   /** Signatures are built and written, read back by a fresh load, and pick each page's wrapper. */
   public void testSignaturesBuiltWrittenAndUsedToClassify() throws Throwable {
      buildSignatures();
      // Building writes one signature.xml into each wrapper's folder.
      assertTrue(new File(m_root, "demo/shop/wrappers/w1/signature.xml").exists());
      assertTrue(new File(m_root, "demo/shop/wrappers/w2/signature.xml").exists());

      // A copy of the agent folder is loaded anew, so its signatures come from signature.xml.
      File copyRoot = new File(m_root.getPath() + "copy");
      // The demo tree is copied to a sibling root ending in "copy". Loading from there must read
      // signature.xml, not reuse the objects the build left loaded.
      Files.copyFolder(new File(m_root, "demo").getPath(), new File(copyRoot, "demo").getPath(), true, false);
      try {
         Agent agent = (Agent)ObjectFactory.getFactory(Agent.class).retrieveObject(new File(copyRoot, "demo/shop").getPath());
         Wrapper listing = agent.getWrapper("listing");
         // The listing wrapper's first signature is the one checked here.
         ClassifierSignature signature = (ClassifierSignature)((List)listing.getClassifierSignatures()).get(0);
         assertSame(listing, signature.getPositiveWrapper());
         // Seven training ids and seven negative ids, matching the seven samples of listing and of
         // detail.
         assertEquals(7, signature.getTrainingSampleIds().size());
         assertEquals(7, signature.getNegativeSampleIds().size());

         Classifier classifier = Classifier.getCurrent();
         // Seeds 21 and 22 lie outside the sample range 1 to 7, so neither page was trained on.
         assertSame(listing, classifier.getBestClassification(page(listingPage(21)), agent.getWrappers(), null));
         assertSame(agent.getWrapper("detail"),
               classifier.getBestClassification(page(detailPage(22)), agent.getWrappers(), null));
      }
      finally {
         Files.deleteFiles(copyRoot.getPath(), true, true);
         copyRoot.delete();
      }
   }

   public void testPageOfNoWrapperIsNotClassified() throws Throwable {
      Agent agent = buildSignatures();

      try {
         // The page has neither frame, so no wrapper wins. If the call returns normally, fail()
         // throws an Error, which the catch below does not take.
         Classifier.getCurrent().getBestClassification(page("<html><body><p>Opening hours: nine to five</p></body></html>"),
               agent.getWrappers(), null);
         fail();
      }
      catch (NoClassificationException expected) {
      }
   }

   /** A sample the user asked to test with is left out of training on the next build. */
   public void testRequestedTestingSampleKeptOutOfTraining() throws Throwable {
      Agent agent = buildSignatures();
      ClassifierSignature signature = (ClassifierSignature)((List)agent.getWrapper("listing").getClassifierSignatures()).get(0);
      // Sample ids take the form of wrapper name, a dot, then the sample file name.
      signature.addRequestedTestingSampleId("listing.page3.html");

      // Builds again with the same loaded agent, so the request just made is seen.
      agent = buildSignatures();

      signature = (ClassifierSignature)((List)agent.getWrapper("listing").getClassifierSignatures()).get(0);
      // Seven listing samples minus the one requested for testing leaves 6 for training.
      assertEquals(6, signature.getTrainingSampleIds().size());
      assertEquals(Collections.singletonList("listing.page3.html"), signature.getTestingSampleIds());
      // The requested ids are the user's to change (ClassifierPanel's Training box); the testing
      // ids of the built signature stay as they are.
      signature.removeRequestedTestingSampleId("listing.page3.html");
      // Taking the request back after the build does not shrink the built signature's testing ids,
      // which stay at one.
      assertEquals(1, signature.getTestingSampleIds().size());
   }

   /**
    * With too few samples each wrapper gets a warning, so its own row, which has no sample, is
    * listed; ticking that row's Training box changes nothing.
    */
   public void testWrapperRowTrainingCellLeftAlone() throws Throwable {
      // Rewrites the agent with only five samples per wrapper. Pages 6 and 7 stay on disk but are
      // no longer listed in wrapper.xml.
      writeAgent(new File(m_root, "demo/shop"), 5);
      Agent agent = buildSignatures();
      // A process that does nothing, since no progress needs to be shown.
      ClassifierSignatureBuilder builder = new ClassifierSignatureBuilder(agent, new ProgressNotifier.Process() {
         public void run() {
         }
      });
      builder.buildSignatures(Collections.EMPTY_MAP);
      ClassifierPanel panel = new ClassifierPanel(builder, agent);
      // The panel gets its own copy of the listing signatures.
      panel.setSignatures(new ArrayList(agent.getWrapper("listing").getClassifierSignatures()));
      panel.setHideDetails(true);
      panel.populate();
      // Finds the panel's JTable with the helper from RepositoryExporterViewTest and works on its
      // model directly.
      TableModel model = ((JTable)RepositoryExporterViewTest.find(panel, JTable.class, null)).getModel();

      // Row 0 is the wrapper's own row and column 1 its Training cell.
      model.setValueAt(Boolean.FALSE, 0, 1);

      // The cell stays empty after the write, so the wrapper row gets no training flag.
      assertNull(model.getValueAt(0, 1));
   }

   /**
    * A wrapper that two connectors lead to is scored with the tokenizer of each list's first
    * wrapper: "cart" (Stalker, listing pages) before "detail" (Basic) before "listing" (Stalker).
    */
   public void testSharedWrapperClassifiedUnderEachTokenizer() throws Throwable {
      File agentFolder = new File(m_root, "demo/shop");
      // Three wrappers and two entry connectors. start leads to listing and detail, and basket
      // leads to detail and cart, so detail is reached from both.
      write(new File(agentFolder, "agent.xml"),
            "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
            + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\"><Name>listing</Name></WRAPPER>"
            + "<WRAPPER attr=\"0\" folderid=\"w2\"><Name>detail</Name></WRAPPER>"
            + "<WRAPPER attr=\"0\" folderid=\"w3\"><Name>cart</Name></WRAPPER></WRAPPERS>"
            + "<CONNECTORS><REQUEST><Name>start</Name><Url>http://127.0.0.1/shop</Url></REQUEST>"
            + "<REQUEST><Name>basket</Name><Url>http://127.0.0.1/basket</Url></REQUEST></CONNECTORS>"
            + "<WLINKS><WLINK attr=\"0\" type=\"0\"><Source>$Entry</Source><Name>start</Name>"
            + "<TARGETS><TARGET><Name>listing</Name></TARGET><TARGET><Name>detail</Name></TARGET></TARGETS></WLINK>"
            + "<WLINK attr=\"0\" type=\"0\"><Source>$Entry</Source><Name>basket</Name>"
            + "<TARGETS><TARGET><Name>detail</Name></TARGET><TARGET><Name>cart</Name></TARGET></TARGETS></WLINK>"
            + "</WLINKS></AGENT>");
      // detail is rewritten with the Basic tokenizer. listing keeps the Stalker wrapper.xml
      // written by setUp.
      writeWrapper(new File(agentFolder, "wrappers/w2"), "detail", 7, false, "Basic");
      // cart is a new folder w3 holding listing-style pages under Stalker.
      writeWrapper(new File(agentFolder, "wrappers/w3"), "cart", 7, true, "Stalker");

      Agent agent = buildSignatures();

      Wrapper detail = agent.getWrapper("detail");
      Classifier classifier = Classifier.getCurrent();
      // With listing first in the list, detail is scored with Stalker.
      assertSame(detail, classifier.getBestClassification(page(detailPage(22)),
            Arrays.asList(new Wrapper[] {agent.getWrapper("listing"), detail}), null));
      // With detail first in the list, its Basic tokenizer is used, and detail still wins over
      // cart.
      assertSame(detail, classifier.getBestClassification(page(detailPage(22)),
            Arrays.asList(new Wrapper[] {detail, agent.getWrapper("cart")}), null));
   }

   /** Builds the signatures of the agent, which stays loaded between builds as in the tools. */
   private Agent buildSignatures() throws Throwable {
      // Loads the repository and its hierarchy on the first call only. Later calls rebuild the
      // same loaded agent.
      if (m_repository == null) {
         m_repository = (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class)
               .retrieveObject(m_root.getPath());
         m_repository.refreshHierarchy();
      }
      HierarchicalId id = HierarchicalId.newInstance("demo/shop");
      // Builds the agent's signatures and writes them to each wrapper's signature.xml; the empty
      // process gives no progress output.
      ClassifierSignatureBuilder.buildAndWriteSignatures(m_repository, id, new ProgressNotifier.Process() {
         public void run() {
         }
      });
      // Returns the agent from the kept repository, so callers see the signatures just built.
      return m_repository.getAgent(id);
   }

   //////////////
   // AGENT
   //////////////

   /**
    * Writes an agent whose entry connector leads to two wrappers, "listing" (folder w1) and
    * "detail" (folder w2), each with the given number of sample pages.
    */
   public static void writeAgent(File agentFolder, int samplesPerWrapper) throws IOException {
      // The $Entry link start targets listing and then detail, in that order.
      write(new File(agentFolder, "agent.xml"),
            "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
            + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\"><Name>listing</Name></WRAPPER>"
            + "<WRAPPER attr=\"0\" folderid=\"w2\"><Name>detail</Name></WRAPPER></WRAPPERS>"
            + "<CONNECTORS><REQUEST><Name>start</Name><Url>http://127.0.0.1/shop</Url></REQUEST></CONNECTORS>"
            + "<WLINKS><WLINK attr=\"0\" type=\"0\"><Source>$Entry</Source><Name>start</Name>"
            + "<TARGETS><TARGET><Name>listing</Name></TARGET><TARGET><Name>detail</Name></TARGET></TARGETS>"
            + "</WLINK></WLINKS></AGENT>");
      // w1 gets listing pages and w2 gets detail pages, both under the Stalker tokenizer.
      writeWrapper(new File(agentFolder, "wrappers/w1"), "listing", samplesPerWrapper, true, "Stalker");
      writeWrapper(new File(agentFolder, "wrappers/w2"), "detail", samplesPerWrapper, false, "Stalker");
   }

   private static void writeWrapper(File folder, String name, int samples, boolean listing, String tokenizerId)
         throws IOException {
      StringBuffer pages = new StringBuffer();
      // Sample ids run from 1 to samples. Page i is saved as pageI.html, with URL name + i, so
      // listing page 3 has URL listing3.html.
      for (int i = 1; i <= samples; i++) {
         pages.append("<PAGE id=\"" + i + "\"><Name>page" + i + ".html</Name>"
               + "<Url>http://127.0.0.1/" + name + i + ".html</Url></PAGE>");
         write(new File(folder, "samples/page" + i + ".html"), listing ? listingPage(i) : detailPage(i));
      }
      // Each wrapper has the same one-leaf ECT; the two wrappers differ only in their samples and
      // tokenizer.
      write(new File(folder, "wrapper.xml"),
            "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>" + tokenizerId + "</TokenizerId></HEADER>"
            + "<ECT><ECTNODE attr=\"1\" id=\"1\" type=\"2\"><Name>title</Name><ERULE>Skip to '&lt;h1&gt;'</ERULE></ECTNODE></ECT>"
            + "<SAMPLES>" + pages + "</SAMPLES></WRAPPER>");
   }

   /** A result list: a varying number of rows of varying words in a fixed frame. */
   public static String listingPage(int seed) {
      StringBuffer rows = new StringBuffer();
      // 3 + seed % 4 rows. For example seed 21 gives 3 + 1 = 4 rows and seed 3 gives 6, the same
      // number the page's "Showing" text states.
      for (int i = 0; i < 3 + seed % 4; i++) {
         // For seed 2 and row i = 0: item id 20, words word(2) and word(6) (copper and violet),
         // price $2.99.
         rows.append("<tr><td><a href=\"/item?id=" + (seed * 10 + i) + "\">" + word(seed + i) + " " + word(seed * 3 + i)
               + "</a></td><td class=\"price\">$" + (seed + i) + ".99</td></tr>");
      }
      return "<html><head><title>Search results for " + word(seed) + "</title></head><body>"
            + "<div class=\"nav\">Home | Search | Basket | Help</div>"
            + "<h1>Results</h1><p>Showing " + (3 + seed % 4) + " items matching your search. Sort by price or by name.</p>"
            + "<table class=\"results\"><tr><th>Item</th><th>Price</th></tr>" + rows + "</table>"
            + "<p class=\"pages\">Previous page | Next page</p><div class=\"foot\">Copyright shop</div></body></html>";
   }

   /** An item page: a fixed frame around a varying description. */
   public static String detailPage(int seed) {
      // For seed 22: word(22) is violet (22 mod 16 = 6) and word(27) is velvet (27 mod 16 = 11),
      // used in both the title and the heading.
      return "<html><head><title>" + word(seed) + " " + word(seed + 5) + "</title></head><body>"
            + "<div class=\"nav\">Home | Search | Basket | Help</div>"
            + "<h1>" + word(seed) + " " + word(seed + 5) + "</h1><div class=\"item\"><img src=\"/img/" + seed + ".jpg\">"
            + "<p class=\"description\">Made of " + word(seed * 7) + " and " + word(seed * 11) + ", shipped from the "
            + word(seed * 13) + " warehouse.</p><form action=\"/basket\"><input type=\"submit\" value=\"Add to basket\">"
            + "</form><h2>Reviews</h2><p>No reviews yet. Be the first to review this item.</p></div>"
            + "<div class=\"foot\">Copyright shop</div></body></html>";
   }

   private static String word(int index) {
      // Math.abs keeps the index from going negative before the modulo.
      return WORDS[Math.abs(index) % WORDS.length];
   }

   /** A fetched page, as the classifier gets it. */
   private Document page(String html) throws IOException {
      // Every call overwrites the same page.html under the root, then loads it from that file as a
      // Document.
      return Document.loadFromFile(write(new File(m_root, "page.html"), html).getPath(), false);
   }

   /**
    * Returns the written file so the caller can load it straight away.
    */
   static File write(File file, String text) throws IOException {
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
      return file;
   }
}
