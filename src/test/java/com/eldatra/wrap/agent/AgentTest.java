package com.eldatra.wrap.agent;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.wrap.agent.plangeneration.PlanGenerator;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.classify.ClassifierSignatureBuilderTest;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.document.request.RequestDeclaration;
import com.eldatra.wrap.extract.Extractor;
import com.eldatra.wrap.extract.Idt;
import com.eldatra.wrap.transform.ExtractedDataTransformer;
import com.eldatra.wrap.transform.TransformedData;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * An agent read from an agent repository folder, as the repository loads it, validated as
 * AgentValidator.validateAgent does it, its plans written, and the data it extracts transformed.
 */
public class AgentTest extends TestCase {

   // Build 33: text values are not Base64. No whitespace between elements: the factories check
   // every child node by name. The wrapper has comments and is not flattened. The connector has
   // no link, so no target.
   private static final String AGENT_XML =
      "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
      + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\" shouldFlattenOutputData=\"false\" comments=\"yes\">"
      + "<Name>headlines</Name></WRAPPER></WRAPPERS>"
      + "<CONNECTORS><REQUEST><Name>start</Name><Url>http://127.0.0.1/news</Url></REQUEST></CONNECTORS></AGENT>";

   private static final String WRAPPER_XML =
      "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>Stalker</TokenizerId></HEADER>"
      + "<ECT><ECTNODE attr=\"1\" id=\"1\" type=\"2\"><Name>title</Name><ERULE>begin { forward(&lt;h1&gt;) } end { forward(&lt;/h1&gt;) jump(-1) }</ERULE></ECTNODE></ECT></WRAPPER>";

   private static final HierarchicalId AGENT_ID = HierarchicalId.newInstance("demo/news");

   private File m_root;
   private AgentRepositoryLocal m_repository;

   protected void setUp() throws Exception {
      m_root = File.createTempFile("agenttest", "");
      m_root.delete();
      write(new File(m_root, "demo/news/agent.xml"), AGENT_XML);
      write(new File(m_root, "demo/news/wrappers/w1/wrapper.xml"), WRAPPER_XML);
      m_repository = (AgentRepositoryLocal)ObjectFactory.getFactory(AgentRepositoryLocal.class).retrieveObject(m_root.getPath());
      m_repository.refreshHierarchy();
   }

   protected void tearDown() {
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   /** The WRAPPER's comments attribute, not its flattening flag, says whether it has comments. */
   public void testWrapperCommentsFlagComesFromCommentsAttribute() {
      Wrapper wrapper = m_repository.getAgent(AGENT_ID).getWrapper("headlines");

      assertTrue(wrapper.getHasComments());
   }

   /**
    * The validation reports the connector without targets, and its progress ends at the maximum it
    * announced, after its four checks.
    */
   public void testValidationProgressEndsAtItsMaximum() throws Throwable {
      final int[] progress = new int[2]; // maximum, current
      ProgressNotifier.Process process = new ProgressNotifier.Process() {
         public void run() {
         }
         public void setMaxProgress(int maxProgress) {
            progress[0] = maxProgress;
         }
         public void incrementCurrentProgress() {
            progress[1]++;
         }
      };

      String report = AgentValidator.validateAgent(m_repository, AGENT_ID, process);

      assertTrue(report, report.indexOf("cannot be reached") != -1);
      assertTrue(report, report.indexOf("do not have any enabled target wrappers") != -1);
      assertEquals(progress[0], progress[1]);
   }

   /** An agent's first plan makes its plans folder. */
   public void testFirstPlanIsWritten() throws Throwable {
      ClassifierSignatureBuilderTest.writeAgent(new File(m_root, "demo/shop"), 1);
      m_repository.refreshHierarchy();

      PlanGenerator.buildAndWritePlans(m_repository, HierarchicalId.newInstance("demo/shop"), "production", new ProgressNotifier.Process() {
         public void run() {
         }
      });

      assertTrue(new File(m_root, "demo/shop/plans/production.plan").isFile());
   }

   /** Data extracted from a page loaded from a file, which has no request, takes each predefined form. */
   public void testDataOfLoadedPageTransforms() throws Exception {
      File page = new File(m_root, "page.html");
      write(page, "<html><body><h1>Local news</h1></body></html>");
      Idt idt = Extractor.run(m_repository.getAgent(AGENT_ID).getWrapper("headlines"), Document.loadFromFile(page.getPath(), false));
      String[] types = {TransformedData.TYPE_EXTRACTED_DATA, TransformedData.TYPE_FLATTENED_DATA,
         TransformedData.TYPE_FLATTENED_ANCESTOR_AND_FLATTENED_DATA};

      for (int i = 0; i < types.length; i++) {
         String text = ExtractedDataTransformer.getCurrent().transform(idt, types[i], null, null, "headlines")
            .getTransformedDocument().getText();
         assertTrue(types[i] + ": " + text, text.indexOf("Local news") != -1);
      }
   }

   /** The flattened ancestor form holds the value of a prefixed binding of the page's request. */
   public void testFlattenedAncestorDataHoldsPrefixedBindingValue() throws Exception {
      File page = new File(m_root, "page.html");
      write(page, "<html><body><h1>Local news</h1></body></html>");
      RequestBindingSet bindings = new RequestBindingSet();
      bindings.addBinding("region", "north", null, "start");
      Document document = RequestDeclaration.newInstance(page.toURI().toURL().toExternalForm()).makeRequest(bindings).getDocument();
      Idt idt = Extractor.run(m_repository.getAgent(AGENT_ID).getWrapper("headlines"), document);

      String text = ExtractedDataTransformer.getCurrent().transform(idt, TransformedData.TYPE_FLATTENED_ANCESTOR_AND_FLATTENED_DATA,
         null, null, "headlines").getTransformedDocument().getText();

      assertTrue(text, text.indexOf("north") != -1);
   }

   /** A metadata set cloned from another shows that set's items. */
   public void testClonedMetadataSetShowsTheItems() {
      AgentMetadataSet original = new AgentMetadataSet();
      original.put(new AgentMetadata("author", "ann", AgentMetadata.USER_TYPED_METADATA));
      AgentMetadataSet clone = new AgentMetadataSet();

      clone.clone(original);

      assertEquals("ann", clone.get("author").getValue());
   }

   private static void write(File file, String text) throws IOException {
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
