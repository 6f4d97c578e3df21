/*
 * GUI tests of the feed editor, each building its own repository on disk. setUp writes an agent
 * with one input and one wrapper under a fresh mount point, then saves two feeds and unloads
 * everything so that each test reads them back from disk. Tests either open the editor through
 * FeedView.main or build single views, then click buttons on the event thread and wait for the
 * dialogs the clicks open. The find, click, clickLater and waitForWindow helpers look components
 * up by class, by text prefix or by action. tearDown disposes the windows that are still showing,
 * removes the mount point and deletes the files.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.feed.data.Feed;
import com.eldatra.feed.data.Field;
import com.eldatra.feed.data.Input;
import com.eldatra.feed.data.ItemValidation;
import com.eldatra.feed.data.NavigationBehavior;
import com.eldatra.feed.data.NavigationExpression;
import com.eldatra.feed.data.Table;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.gui.tree.RepositoryTree;
import com.eldatra.schedule.data.Schedule;
import com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * The feed editor as FeedView.main opens it, driven through its buttons and dialogs. A GUI test
 * (run under xvfb-run).
 */
public class FeedViewTest extends TestCase
{
   // No whitespace between elements: the agent factories check every child node by name.
   private static final String AGENT_XML =
      "<AGENT><Version>2.0</Version><Build>33</Build><HEADER><LiveAccess>no</LiveAccess></HEADER>"
      + "<INPUTS><INPUT attr=\"0\" type=\"0\"><Name>city</Name><DefValue>Oslo</DefValue></INPUT></INPUTS>"
      + "<WRAPPERS><WRAPPER attr=\"0\" folderid=\"w1\"><Name>headlines</Name></WRAPPER></WRAPPERS></AGENT>";

   /**
    * The wrapper has one extraction node, named title; the first test expects that name as a key
    * in the saved feed.xml.
    */
   private static final String WRAPPER_XML =
      "<WRAPPER><Version>2.0</Version><Build>33</Build><HEADER><TokenizerId>Stalker</TokenizerId></HEADER>"
      + "<ECT><ECTNODE attr=\"1\" id=\"1\" type=\"2\"><Name>title</Name><ERULE>Skip to '&lt;h1&gt;'</ERULE></ECTNODE></ECT>"
      + "<SAMPLES></SAMPLES></WRAPPER>";

   /**
    * The temporary folder behind the mount point; System.nanoTime in its name keeps one run's
    * files apart from another's.
    */
   private File m_root;
   /**
    * The root folder's name with a leading "$"; it is passed to FeedView.main and used in every
    * repository key.
    */
   private String m_mountPointName;
   /**
    * The key of the repository at "repo" under the mount point; loadFeed and the agent lookup use
    * it as the parent key.
    */
   private Key m_repositoryKey;

   protected void setUp() throws IOException
   {
      // The folder is not created here; write creates it through the parent folders of the first
      // file.
      m_root = new File(System.getProperty("java.io.tmpdir"), "feedview" + System.nanoTime());
      m_mountPointName = "$" + m_root.getName();
      // The mount point is registered before any file is written or loaded, so that Persistence
      // resolves keys on m_mountPointName to m_root.
      FileSystemPersistenceManager.getCurrent().addMountPoint(MountPoint.getInstance(m_mountPointName, m_root.getPath()));
      write("repo/agents/news/agent.xml", AGENT_XML);
      write("repo/agents/news/wrappers/w1/wrapper.xml", WRAPPER_XML);
      m_repositoryKey = Key.newInstance(Repository.class, m_mountPointName, null, "repo");
      Repository repository = (Repository) Persistence.load(m_repositoryKey);
      // feeds/news gets "select 1", the constant input region and a validation rule; the tests
      // check these on the tabs.
      Feed feed = saveFeed(repository, "feeds/news", "select 1");
      feed.getInputPhase().addInput(new Input("region", Input.SOURCE_CONSTANT, "north"));
      feed.getValidation().addItemValidation(new ItemValidation(1, ItemValidation.TYPE_NON_AGGREGATE, "t", "isNotEmpty($title$)"));
      feed.saveOrUpdate();
      // Unloaded, so that they are read back from their feed.xml.
      Persistence.unload(feed, true);
      Persistence.unload(saveFeed(repository, "feeds/other", "select 2"), true);
      Persistence.unload(repository, true);
   }

   protected void tearDown() throws Exception
   {
      // Windows are disposed on the event thread, and the runnable has returned before the mount
      // point is removed and the files are deleted.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
            {
               if (windows[i].isShowing())
               {
                  // The start's frame ends the program when it closes.
                  WindowListener[] listeners = windows[i].getWindowListeners();
                  for (int j = 0; j < listeners.length; j++)
                  {
                     windows[i].removeWindowListener(listeners[j]);
                  }
                  windows[i].dispose();
               }
            }
         }
      });
      // The mount point goes before its files, so later tests cannot resolve keys into the deleted
      // folder.
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testStartOpensFeedGeneratesSavesAndWritesPlan() throws Exception
   {
      // The arguments are the mount point name, its path, the repository folder and the feed id;
      // main returns once the frame is up, and the frame is then found among all frames.
      FeedView.main(new String[] {m_mountPointName, m_root.getPath(), "repo", "feeds/news"});
      Frame frame = null;
      Frame[] frames = Frame.getFrames();
      for (int i = 0; i < frames.length; i++)
      {
         // The last showing frame that holds a FeedView wins; a frame without one leaves the
         // earlier choice unchanged.
         frame = frames[i].isShowing() && find(frames[i], FeedView.class, null) != null ? frames[i] : frame;
      }
      FeedView view = (FeedView) find(frame, FeedView.class, null);
      Feed feed = view.getFeed();

      // The tabs show the feed.
      assertEquals("select 1", view.getInputPhaseView().getSqlStatementTextArea().getText());
      // Row 0, column 0 of the input table is expected to hold the name of the constant input
      // added in setUp.
      assertEquals("region", ((JTable) find(view.getInputPhaseView(), JTable.class, null)).getValueAt(0, 0));
      assertEquals("isNotEmpty($title$)", ((JTable) find(view.getValidationView(), JTable.class, null)).getValueAt(0, 2));
      // The data-storage Generate From Agent button stays disabled until an agent is chosen; the
      // next assertion checks that.
      AbstractButton generateTables = (AbstractButton) find(view.getDataStorageView(), AbstractButton.class, "Generate From Agent");
      assertFalse(generateTables.isEnabled());

      // Choosing the agent enables generating the inputs and the tables from it.
      chooseInDialog((AbstractButton) find(view, AbstractButton.class, "..."), "agents/news", feed);
      // The chosen agent is checked by its relative key, written without the mount point.
      assertEquals("agents/news", feed.getAgentWrapperForNewRepository().getRelativeKey().toStringRelativeOnly());
      assertTrue(generateTables.isEnabled());
      click((AbstractButton) find(view.getInputPhaseView(), AbstractButton.class, "Generate From Agent"));
      click(generateTables);

      // Save, on the tool bar, writes feed.xml.
      AbstractButton save = (AbstractButton) find(frame, AbstractButton.class, null, view.getController().getAction(FeedController.ACTION_SAVE_FEED));
      assertEquals("Save...", save.getText());
      // Queued without waiting: the click shows a modal dialog, and click would only return after
      // that dialog is closed, which only this thread does.
      clickLater(save);
      click((AbstractButton) find(waitForWindow("Feed saved."), AbstractButton.class, "OK"));
      String feedXml = Files.contentsAsString(new File(m_root, "repo/feeds/news/feed.xml"), "UTF-8");
      assertTrue(feedXml.indexOf("key=\"agents/news\"") > 0);
      assertTrue(feedXml.indexOf("key=\"city\"") > 0);
      // The constant input region must not appear as a key in the file, whereas the agent's input
      // city must.
      assertTrue(feedXml.indexOf("key=\"region\"") < 0);
      assertTrue(feedXml.indexOf("key=\"feeds_news_headlines\"") > 0);
      assertTrue(feedXml.indexOf("key=\"title\"") > 0);

      // Generate Plan writes the plan file in the background.
      click((AbstractButton) find(view, AbstractButton.class, "Generate Plan"));
      // A window counts only once it shows a button or label starting with Close, so the plan file
      // is read after that.
      click((AbstractButton) find(waitForWindow("Close"), AbstractButton.class, "Close"));
      assertTrue(Files.contentsAsString(new File(m_root, "repo/feeds/news/plans/feed.plan"), "UTF-8").startsWith("PLAN feed"));
   }

   /** Opening another feed (the end of the Open... action) in a repository with no schedule. */
   public void testOpeningAnotherFeedShowsIt() throws Exception
   {
      // Built without a frame; only the controller's setFeed and the text it leaves in the SQL
      // area are checked.
      final FeedView view = new FeedView(loadFeed("feeds/news"));
      final Feed other = loadFeed("feeds/other");
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            // setFeed runs on the event thread, and invokeAndWait returns only after it ends, so
            // the text read next is the new feed's.
            view.getFeedController().setFeed(other);
         }
      });
      // "select 2" is the SQL that setUp saved with feeds/other.
      assertEquals("select 2", view.getInputPhaseView().getSqlStatementTextArea().getText());
   }

   /** Edits on the Navigation and Job tabs, saved with the feed and shown again when it is reopened. */
   public void testNavigationAndJobTabEditsAreSavedWithTheFeed() throws Exception
   {
      Repository repository = (Repository) Persistence.load(m_repositoryKey);
      // Unlike the other tests, this repository gets a schedule, which is saved and unloaded with
      // the feed.
      Schedule schedule = new Schedule();
      repository.addRepositoryItem(schedule);
      repository.setSchedule(schedule);
      Feed feed = loadFeed("feeds/news");
      NavigationBehavior behavior = new NavigationBehavior(feed.getNavigation(), "headlines", "next");
      behavior.addExpression(new NavigationExpression(behavior, "title", NavigationExpression.NONE, "t", "f"));
      feed.getNavigation().addBehavior(behavior);
      FeedView view = new FeedView(feed);
      // Column 2 of the first expression row is edited through the table, so the value has to
      // reach the behavior through the view's model.
      navigationTab(view).getExpressionListView().getNavigationExpressionTable().setValueAt("stories", 0, 2);
      view.getJobView().getJob().setCronExpression("0 6 * * *");

      // The view is in no frame, so a new button is made from the save action and clicked the same
      // way as on the tool bar.
      clickLater(new JButton(view.getController().getAction(FeedController.ACTION_SAVE_FEED)));
      click((AbstractButton) find(waitForWindow("Feed saved."), AbstractButton.class, "OK"));
      // The feed, schedule and repository are all unloaded, so the reopened view reads all three
      // back from disk.
      Persistence.unload(feed, true);
      Persistence.unload(schedule, true);
      Persistence.unload(repository, true);
      FeedView reopened = new FeedView(loadFeed("feeds/news"));
      assertEquals("stories", navigationTab(reopened).getExpressionListView().getNavigationExpressionTable().getValueAt(0, 2));
      assertEquals("0 6 * * *", reopened.getJobView().getJob().getCronExpression());
   }

   /** Choosing a folder as the feed's agent. */
   public void testChoosingSomethingElseThanAnAgentIsRefused() throws Exception
   {
      Feed feed = loadFeed("feeds/news");
      FeedView view = new FeedView(feed);
      // "feeds" is a folder, not an agent; the dialog that refuses it is found by the start of its
      // message.
      chooseInDialog((AbstractButton) find(view, AbstractButton.class, "..."), "feeds", feed);
      click((AbstractButton) find(waitForWindow("Selected item is not a"), AbstractButton.class, "OK"));
      // After a refusal the feed still has no agent.
      assertNull(feed.getAgentWrapperForNewRepository());
   }

   /** An agent of another repository, as FeedTest gives one, kept when its unchanged field loses the focus. */
   public void testAgentFieldLosingFocusKeepsAnAgentOfAnotherRepository()
   {
      new File(m_root, "repo/temp").mkdirs();
      // A second repository at repo/temp; the agent comes from the first one, through
      // m_repositoryKey as its parent key.
      Repository repository = (Repository) Persistence.load(Key.newInstance(Repository.class, m_mountPointName, null, "repo/temp"));
      Feed feed = new Feed(repository);
      feed.setRelativeKey(Key.newInstance(Feed.class, "feeds/news"));
      feed.setAgentWrapperForNewRepository((AgentWrapperForNewRepository) Persistence.load(
         Key.newInstance(AgentWrapperForNewRepository.class, null, m_repositoryKey, "agents/news")));
      // The wrapper's initial format is set before the focus is lost; the last assertion checks
      // that it survives.
      feed.getTransformation().putWrapperInitialFormat("headlines", "extractedData");
      JTextField field = (JTextField) find(new DataSourceView(feed), JTextField.class, null);
      FocusListener[] listeners = field.getFocusListeners();
      for (int i = 0; i < listeners.length; i++)
      {
         // Each focus listener is called directly with a FOCUS_LOST event, which works without a
         // shown window or real focus.
         listeners[i].focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
      }
      assertNotNull(feed.getAgent());
      assertEquals("extractedData", feed.getTransformation().getWrapperInitialFormat("headlines"));
   }

   /** The navigation table's leaf-node column, which holds the leaf node's name. */
   public void testNavigationLeafNodeColumnShowsAndEditsTheName()
   {
      // The behavior has no navigation parent; the table alone is enough for this test.
      NavigationBehavior behavior = new NavigationBehavior(null, "headlines", "next");
      behavior.addExpression(new NavigationExpression(behavior, "title", NavigationExpression.NONE, "t", "f"));
      JTable table = new NavigationExpressionListView(behavior).getNavigationExpressionTable();
      // prepareRenderer on cell (0, 0) returns the component that paints that cell; it is expected
      // to be a label with the node's name.
      assertEquals("title", ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getText());
      assertTrue(table.editCellAt(0, 0));
   }

   /** Choosing a folder as a step of the input phase's transformation pipeline. */
   public void testChoosingSomethingElseThanATransformationIsRefused() throws Exception
   {
      Feed feed = loadFeed("feeds/news");
      FeedView view = new FeedView(feed);
      chooseInDialog((AbstractButton) find(view.getInputPhaseView().getTransformationPipelineView(), AbstractButton.class, "Add..."), "feeds", feed);
      click((AbstractButton) find(waitForWindow("Selected item is not a"), AbstractButton.class, "OK"));
      assertEquals(0, feed.getInputPhase().getTransformationPipeline().size());
   }

   /** Add... on the validation rules, cancelled; the view is not shown, so no painting renumbers the rules. */
   public void testCancelledAddRuleKeepsTheRuleIds() throws Exception
   {
      Feed feed = loadFeed("feeds/news");
      Table table = new Table("t");
      table.addField(new Field("title", 1, 200, 0, true, 0));
      feed.getDataStorage().addTable(table);
      // Rule id 2 follows the id 1 rule from setUp; the assertions check that ids 1 and 2 are
      // still in that order.
      feed.getValidation().addItemValidation(new ItemValidation(2, ItemValidation.TYPE_NON_AGGREGATE, "t", "isNotEmpty($link$)"));
      ValidationView view = new ValidationView(feed.getValidation());
      // Row 0 is selected before Add... is clicked.
      view.getRuleTable().setRowSelectionInterval(0, 0);
      clickLater((AbstractButton) find(view, AbstractButton.class, "Add..."));
      click((AbstractButton) find(waitForWindow("Cancel"), AbstractButton.class, "Cancel"));
      assertEquals(1, ((ItemValidation) feed.getValidation().getItemValidationList().get(0)).getId());
      assertEquals(2, ((ItemValidation) feed.getValidation().getItemValidationList().get(1)).getId());
   }

   /** A rule value typed and confirmed without leaving its field reaches the controller. */
   public void testRuleValueTypedWithoutLeavingTheFieldIsKept() throws Exception
   {
      Feed feed = loadFeed("feeds/news");
      Table table = new Table("t");
      table.addField(new Field("title", 1, 200, 0, true, 0));
      feed.getDataStorage().addTable(table);
      final ValidationRuleChooserView chooser = new ValidationRuleChooserView(feed.getDataStorage());
      // showDialog is queued without waiting, as the dialog blocks until OK; this thread then sets
      // the field and clicks OK.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            chooser.showDialog(null, "Add");
         }
      });
      Window dialog = waitForWindow("OK");
      // The text is set from the test thread, and OK is clicked without the field losing focus.
      chooser.getValueTextField().setText("42");
      click((AbstractButton) find(dialog, AbstractButton.class, "OK"));
      // Polls every 50 ms, 100 times (about 5 seconds), until the controller holds a value.
      for (int i = 0; i < 100 && chooser.getValidationRuleChooserController().getValue() == null; i++)
      {
         Thread.sleep(50);
      }
      assertEquals("42", chooser.getValidationRuleChooserController().getValue());
   }

   /** A shown rule of more lines than its table name settles on one row height. */
   public void testRowOfALongRuleSettlesOnOneHeight() throws Exception
   {
      Feed feed = loadFeed("feeds/news");
      // The rule text has three lines, more than its table name, so the row needs more height than
      // one line.
      feed.getValidation().replaceItemValidation(0, new ItemValidation(1, ItemValidation.TYPE_NON_AGGREGATE, "t",
         "isNotEmpty($title$) and\nisNotEmpty($link$) and\nisNotEmpty($description$)"));
      final ValidationView view = new ValidationView(feed.getValidation());
      final JFrame frame = new JFrame();
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            frame.getContentPane().add(view);
            frame.setSize(500, 300);
            frame.setVisible(true);
         }
      });
      // One second lets the first layout and painting settle before sampling.
      Thread.sleep(1000);
      java.util.Set heights = new java.util.HashSet();
      // Twenty samples, 25 ms apart, cover about half a second; a height that alternates between
      // values shows up as more than one set entry.
      for (int i = 0; i < 20; i++)
      {
         Thread.sleep(25);
         heights.add(Integer.valueOf(view.getRuleTable().getRowHeight(0)));
      }
      frame.dispose();
      // The message lists the heights seen, e.g. two values when the row keeps resizing.
      assertEquals(heights.toString(), 1, heights.size());
   }

   /** The view on the Navigation tab, with its first behavior selected. */
   private static NavigationView navigationTab(FeedView view)
   {
      NavigationView navigationView = (NavigationView) view.getMainTabbedPane().getComponentAt(view.getMainTabbedPane().indexOfTab("Navigation"));
      // Selecting the first behavior makes the expression list show that behavior's expressions.
      navigationView.getBehaviorTable().setRowSelectionInterval(0, 0);
      return navigationView;
   }

   private Feed saveFeed(Repository repository, String id, String sql)
   {
      Feed feed = new Feed(repository);
      feed.setRelativeKey(Key.newInstance(Feed.class, id));
      // The feed is added to the repository before it is saved.
      repository.addRepositoryItem(feed);
      feed.getInputPhase().setSqlStatement(sql);
      feed.saveOrUpdate();
      return feed;
   }

   private Feed loadFeed(String id)
   {
      // A null mount point with m_repositoryKey as parent keys the feed under the repository, e.g.
      // "feeds/news" becomes repo/feeds/news.
      return (Feed) Persistence.load(Key.newInstance(Feed.class, null, m_repositoryKey, id));
   }

   /** Opens the repository chooser with the button, selects the node of the id and presses OK. */
   private static void chooseInDialog(AbstractButton button, String id, Feed feed) throws Exception
   {
      clickLater(button);
      // With null text, waitForWindow takes the first shown dialog that holds a RepositoryTree.
      Window dialog = waitForWindow(null);
      final RepositoryTree tree = (RepositoryTree) find(dialog, RepositoryTree.class, null);
      // The tree gets its model in the background.
      while (tree.getModel().getRoot() == null)
      {
         Thread.sleep(50);
      }
      HierarchyNode node = feed.getRepository().getHierarchy().getRoot();
      // Walks down one path prefix at a time. For "agents/news": slash is 6, so the child "agents"
      // is taken; then slash is -1, so the child "agents/news" is taken, whose id ends the loop.
      for (int slash = id.indexOf('/'); !node.getId().equals(id); slash = id.indexOf('/', slash + 1))
      {
         node = node.getChildNode(HierarchicalId.newInstance(slash < 0 ? id : id.substring(0, slash)));
      }
      final HierarchyNode chosen = node;
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            // The selection is set on the event thread through the tree model's path for the
            // hierarchy node.
            tree.setSelectionPath(tree.getRepositoryTreeModel().getTreePathFromRepositoryNode(chosen));
         }
      });
      click((AbstractButton) find(dialog, AbstractButton.class, "OK"));
      // The button's action goes on once the modal dialog is closed.
      click(new JButton());
   }

   /** Waits for a shown dialog holding a RepositoryTree (text null), or a label or button of the text. */
   private static Window waitForWindow(String text) throws InterruptedException
   {
      // Tries 200 times, 50 ms apart (about 10 seconds), before failing.
      for (int n = 0; n < 200; n++)
      {
         Window[] windows = Window.getWindows();
         for (int i = 0; i < windows.length; i++)
         {
            // Frames are skipped, so the editor's own frame and its buttons never match.
            if (!(windows[i] instanceof Frame) && windows[i].isShowing()
               && find(windows[i], text == null ? RepositoryTree.class : Component.class, text) != null)
            {
               return windows[i];
            }
         }
         Thread.sleep(50);
      }
      throw new AssertionError("no window with " + text);
   }

   private static void clickLater(final AbstractButton button)
   {
      // Returns at once; used when the click opens a modal dialog that this thread must then
      // answer.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            button.doClick();
         }
      });
   }

   private static void click(final AbstractButton button) throws Exception
   {
      // Returns only after doClick and everything it ran on the event thread have finished.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            button.doClick();
         }
      });
   }

   private static Component find(Container container, Class cls, String text)
   {
      return find(container, cls, text, null);
   }

   /** Finds the first component of the class whose text starts with the text, or whose action is the action. */
   private static Component find(Container container, Class cls, String text, Object action)
   {
      // Depth first, in component order: a match on a child wins over anything in later siblings.
      Component[] children = container.getComponents();
      for (int i = 0; i < children.length; i++)
      {
         Component child = children[i];
         String childText = child instanceof AbstractButton ? ((AbstractButton) child).getText()
            : child instanceof JLabel ? ((JLabel) child).getText() : null;
         // With an action, only a button holding that same action object matches and the text is
         // ignored; otherwise null text matches any component of the class.
         if (cls.isInstance(child) && (action != null ? child instanceof AbstractButton && ((AbstractButton) child).getAction() == action
            : text == null || (childText != null && childText.startsWith(text))))
         {
            return child;
         }
         if (child instanceof Container)
         {
            Component found = find((Container) child, cls, text, action);
            if (found != null)
            {
               return found;
            }
         }
      }
      return null;
   }

   private void write(String path, String text) throws IOException
   {
      File file = new File(m_root, path);
      file.getParentFile().mkdirs();
      // The text is written as UTF-8 bytes, matching the UTF-8 reads of feed.xml in the first
      // test.
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
