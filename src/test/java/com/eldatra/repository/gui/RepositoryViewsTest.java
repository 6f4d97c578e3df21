/*
 * Checks RepositoryItemChooser and RepositoryExporterView against a small repository that setUp
 * writes into a fresh temporary mount point: a plan file and an agent folder, loaded as
 * m_repository before each test. Choosers are built inside invokeAndWait, as on the event thread,
 * and their components are located with RepositoryExporterViewTest.find. The tests cover a
 * preselected node, a chooser without a repository, Refresh after folders appear on disk, and the
 * exporter list showing a feed with its agent. tearDown removes the mount point and deletes the
 * folder.
 */
package com.eldatra.repository.gui;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.feed.data.Feed;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryExporter;
import com.eldatra.repository.data.RepositoryItemChooserModel;
import com.eldatra.repository.gui.tree.RepositoryTree;
import com.eldatra.repository.gui.tree.RepositoryTreeNode;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * The item chooser as the feed editor opens it (on the event thread, with or without a
 * repository), and the exporter's list of chosen items. A GUI test (run under xvfb-run).
 */
public class RepositoryViewsTest extends TestCase
{
   private File m_root;
   private String m_mountPointName;
   /**
    * Loaded in setUp after both files exist, so each test starts from the same two top-level
    * folders, agents and plans.
    */
   private Repository m_repository;

   protected void setUp() throws IOException
   {
      m_root = new File(System.getProperty("java.io.tmpdir"), "repositoryviews" + System.nanoTime());
      m_mountPointName = "$" + m_root.getName();
      FileSystemPersistenceManager.getCurrent().addMountPoint(
         MountPoint.getInstance(m_mountPointName, m_root.getPath()));
      write("repo/plans/daily.plan", "PLAN TEXT");
      // A minimal agent document with an empty WRAPPERS element, enough for "agents/news" to load
      // as an agent in the feed test.
      write("repo/agents/news/agent.xml", "<AGENT><Version>2.0</Version><Build>33</Build>"
         + "<HEADER><LiveAccess>no</LiveAccess></HEADER><WRAPPERS></WRAPPERS></AGENT>");
      m_repository = (Repository) Persistence.load(
         Key.newInstance(Repository.class, m_mountPointName, null, "repo"));
   }

   protected void tearDown()
   {
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   /** A chooser built on the event thread shows the node its model preselects. */
   public void testChooserOnEventThreadShowsPreselectedNode() throws Exception
   {
      // Child nodes are looked up by their full id, so the plan is "plans/daily.plan" under
      // "plans" and not just "daily.plan".
      final HierarchyNode planNode = m_repository.getHierarchy().getRoot().getChildNode(
         HierarchicalId.newInstance("plans")).getChildNode(HierarchicalId.newInstance("plans/daily.plan"));
      // A one-element array carries the result out of the Runnable, since the anonymous class can
      // only use final locals.
      final HierarchyNode[] shown = new HierarchyNode[1];
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            RepositoryItemChooserModel model = new RepositoryItemChooserModel();
            model.setSelectedRepository(m_repository);
            // The node is preselected in the model before the chooser exists, so the chooser must
            // pick the selection up while it is being built.
            model.addSelectedNode(planNode);
            RepositoryItemChooser chooser = new RepositoryItemChooser(model);
            shown[0] = ((RepositoryTree) RepositoryExporterViewTest.find(chooser, RepositoryTree.class, null)).getSelectedRepositoryNode();
         }
      });
      // assertSame requires the tree to select the very node object, not an equal copy.
      assertSame(planNode, shown[0]);
   }

   /** With no feed loaded, the feed editor's "Open..." builds a chooser with no repository. */
   public void testChooserWithoutRepositoryOpens() throws Exception
   {
      final RepositoryTree[] tree = new RepositoryTree[1];
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            // An empty model has no repository set, as with no feed loaded.
            RepositoryItemChooser chooser = new RepositoryItemChooser(new RepositoryItemChooserModel());
            tree[0] = (RepositoryTree) RepositoryExporterViewTest.find(chooser, RepositoryTree.class, null);
         }
      });
      assertNull(tree[0].getRepository());
   }

   /** After folders are added on disk, the chooser's Refresh shows them in the tree. */
   public void testRefreshShowsFoldersAddedOnDisk() throws Exception
   {
      // Only the chooser is built on the event thread; the model is filled beforehand on the test
      // thread.
      final RepositoryItemChooserModel model = new RepositoryItemChooserModel();
      model.setSelectedRepository(m_repository);
      final RepositoryItemChooser[] chooser = new RepositoryItemChooser[1];
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            chooser[0] = new RepositoryItemChooser(model);
         }
      });
      final RepositoryTree tree = (RepositoryTree) RepositoryExporterViewTest.find(chooser[0], RepositoryTree.class, null);
      // Before the disk changes the root has two children, agents and plans.
      assertEquals(2, tree.getModel().getChildCount(tree.getModel().getRoot()));
      // Both changes happen after the chooser is built, so the tree can show them only after
      // Refresh.
      new File(m_root, "repo/reports").mkdirs();
      write("repo/agents/weather/agent.xml", "<AGENT/>");

      // find with JButton and a null text takes the first JButton in the chooser, which this test
      // relies on being Refresh.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            ((JButton) RepositoryExporterViewTest.find(chooser[0], JButton.class, null)).doClick();
         }
      });

      Object root = tree.getModel().getRoot();
      // The new reports folder appears beside the existing ones, listed as agents, plans, reports.
      assertEquals("[agents, plans, reports]", childNames(root));
      // Child 0 of the root is agents; its children use full ids such as "agents/weather".
      assertEquals("[agents/news, agents/weather]", childNames(tree.getModel().getChild(root, 0)));
   }

   /** A feed added to the export is listed with its agent, indented below it. */
   public void testExporterListsFeedWithItsAgent() throws Exception
   {
      Feed feed = new Feed(m_repository);
      // The feed's key is relative to the repository, at "feeds/news".
      feed.setRelativeKey(Key.newInstance(Feed.class, "feeds/news"));
      m_repository.addRepositoryItem(feed);
      // The agent is loaded by its relative id "agents/news" under the repository's absolute key.
      feed.setAgentWrapperForNewRepository((AgentWrapperForNewRepository) Persistence.load(
         Key.newInstance(AgentWrapperForNewRepository.class, null, m_repository.getAbsoluteKey(), "agents/news")));
      // Saving gives the feed a stored hierarchy node, which is loaded and added to the export
      // below.
      feed.saveOrUpdate();
      RepositoryExporter exporter = new RepositoryExporter();
      exporter.setRepository(m_repository);
      // The view is built before the model changes, so the list has to follow them as property
      // changes.
      RepositoryExporterView view = new RepositoryExporterView(exporter);

      // The flag is set before addNode, so adding the feed also lists the agent it uses.
      exporter.setIncludeAgentsOfExportedFeeds(true);
      exporter.addNode((HierarchyNode) Persistence.load(feed.getHierachyNodeAbsoluteKey()));

      JList list = (JList) RepositoryExporterViewTest.find(view, JList.class, null);
      // Two entries: the feed first, then its agent.
      assertEquals(2, list.getModel().getSize());
      HierarchyNode agentNode = (HierarchyNode) list.getModel().getElementAt(1);
      // The renderer is asked directly for row 1, neither selected nor focused.
      JLabel label = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, agentNode, 1, false, false);
      // The agent's id is shown with three leading spaces, which indent it below its feed.
      assertEquals("   agents/news", label.getText());
   }

   /** Returns the ids of the nodes below the tree node, in tree order. */
   private static String childNames(Object treeNode)
   {
      List names = new ArrayList();
      RepositoryTreeNode node = (RepositoryTreeNode) treeNode;
      for (int i = 0; i < node.getChildCount(); i++)
      {
         names.add(((RepositoryTreeNode) node.getChildAt(i)).getRepositoryNode().getId());
      }
      // List.toString gives the "[a, b]" form the assertions compare against.
      return names.toString();
   }

   /** Finds the first component of the class. */

   private void write(String path, String text) throws IOException
   {
      File file = new File(m_root, path);
      // Parent folders are made first, since paths such as "repo/agents/weather" are nested.
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
