/*
 * Drives the export dialog end to end. setUp mounts a fresh temporary folder and writes a small
 * repository into it. The test loads that repository, builds a RepositoryExporter and a
 * RepositoryExporterView on it, and shows the view in a frame. It then checks that the view shows
 * the model, that its check box and buttons change the model, and that Export writes a zip. Each
 * Swing step goes through invokeAndWait, so assertions run after the event thread has finished
 * that step; the static find helper is shared with RepositoryViewsTest.
 */
package com.eldatra.repository.gui;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.javax.Files;
import com.eldatra.repository.data.HierarchyNode;
import com.eldatra.repository.data.Repository;
import com.eldatra.repository.data.RepositoryExporter;
import com.eldatra.repository.gui.tree.RepositoryTree;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * The export dialog opened on its model, as RepositoryExporterView.main opens it: it shows the
 * model, follows its property changes, and its controller's actions change the model and export.
 * A GUI test (run under xvfb-run).
 */
public class RepositoryExporterViewTest extends TestCase
{
   private File m_root;
   private String m_mountPointName;
   private JFrame m_frame;

   protected void setUp() throws IOException
   {
      // The nanoTime suffix gives each run its own folder, so files left by an earlier failed run
      // do not collide with this one.
      m_root = new File(System.getProperty("java.io.tmpdir"), "exporterview" + System.nanoTime());
      // The mount-point name is "$" plus the folder name, and it is the name the repository Key in
      // the test refers to.
      m_mountPointName = "$" + m_root.getName();
      FileSystemPersistenceManager.getCurrent().addMountPoint(
         MountPoint.getInstance(m_mountPointName, m_root.getPath()));
      // The plan file is what the tree later selects and the export zip must contain.
      write("repo/plans/daily.plan", "PLAN TEXT");
      write("repo/_schedule", "<schedule/>");
   }

   protected void tearDown() throws Exception
   {
      // m_frame stays null when the test fails before the frame is built, and then there is
      // nothing to dispose.
      if (m_frame != null)
      {
         SwingUtilities.invokeAndWait(new Runnable()
         {
            public void run()
            {
               m_frame.dispose();
            }
         });
      }
      // The mount point is removed before its folder is deleted, so no later lookup resolves into
      // a folder that is gone.
      FileSystemPersistenceManager.getCurrent().removeMountPoint(m_mountPointName);
      Files.deleteFiles(m_root.getPath(), true, true);
      m_root.delete();
   }

   public void testViewShowsModelAndRunsActions() throws Exception
   {
      Repository repository = (Repository) Persistence.load(
         Key.newInstance(Repository.class, m_mountPointName, null, "repo"));
      final RepositoryExporter exporter = new RepositoryExporter();
      exporter.setRepository(repository);
      File destination = new File(m_root, "export.zip");
      // The destination lies inside m_root, so tearDown deletes the zip along with the repository.
      exporter.setFileDestination(destination);

      final RepositoryExporterView view = new RepositoryExporterView(exporter);
      // invokeAndWait returns only after the frame is packed and visible, so the components exist
      // when find searches them.
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            m_frame = new JFrame("RepositoryExporterViewTest");
            m_frame.getContentPane().add(view);
            m_frame.pack();
            m_frame.setVisible(true);
         }
      });

      // The view shows the model's values.
      JTextField fileField = (JTextField) find(view, JTextField.class, destination.getAbsolutePath());
      // find matches the text field by its text, so it returns null unless the view shows the
      // destination's absolute path.
      assertNotNull(fileField);
      assertFalse(view.getIncludeRepositoryCheckBox().isSelected());
      assertTrue(view.getIncludeAgentsOfExportedFeedsCheckBox().isEnabled());

      // A check box runs its controller action, which sets the model.
      click(view.getIncludeRepositoryCheckBox());
      // click waits on the event thread, so the check box's action has already set the model when
      // this runs.
      assertTrue(exporter.isIncludeRepositoryObject());

      // The view follows property changes of the model.
      exporter.setIncludeAllRepositoryItems(true);
      // The setter is called off the event thread and checked right away, so this relies on the
      // view updating during the property change itself.
      assertFalse(view.getIncludeAgentsOfExportedFeedsCheckBox().isEnabled());
      exporter.setIncludeAllRepositoryItems(false);
      File other = new File(m_root, "other.zip");
      exporter.setFileDestination(other);
      // fileField is the component found earlier, so its new text shows that the view updated the
      // existing field.
      assertEquals(other.getAbsolutePath(), fileField.getText());
      // The destination is put back so the final Export writes the export.zip that is opened at
      // the end.
      exporter.setFileDestination(destination);

      // Selecting a tree node enables "-->" (a controller property), which adds it to the model.
      final HierarchyNode planNode = repository.getHierarchy().getRoot().getChildNode(
         HierarchicalId.newInstance("plans")).getChildNode(HierarchicalId.newInstance("plans/daily.plan"));
      // A null text makes find return the first RepositoryTree in the view.
      final RepositoryTree tree = (RepositoryTree) find(view, RepositoryTree.class, null);
      AbstractButton addButton = (AbstractButton) find(view, AbstractButton.class, "-->");
      // "-->" stays disabled until a node is selected in the tree.
      assertFalse(addButton.isEnabled());
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            // The tree model turns the repository node into the TreePath that the tree selects.
            tree.setSelectionPath(tree.getRepositoryTreeModel().getTreePathFromRepositoryNode(planNode));
         }
      });
      assertTrue(addButton.isEnabled());
      click(addButton);
      assertTrue(exporter.getNodes().contains(planNode));
      // The chosen-items list shows exactly one entry, the plan just added.
      assertEquals(1, ((JList) find(view, JList.class, null)).getModel().getSize());

      // Export writes the chosen items.
      click((AbstractButton) find(view, AbstractButton.class, "Export"));
      // Opening the zip right after the click relies on the export finishing within the button's
      // action.
      ZipFile zip = new ZipFile(destination);
      // The entry name keeps the repository folder "repo" as its prefix.
      assertNotNull(zip.getEntry("repo/plans/daily.plan"));
      zip.close();
   }

   /**
    * Runs doClick on the event thread and waits for its actions to finish.
    */
   private static void click(final AbstractButton button) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            button.doClick();
         }
      });
   }

   /** Finds the first component of the class (and the text, for buttons and fields). */
   public static Component find(Container container, Class cls, String text)
   {
      Component[] children = container.getComponents();
      for (int i = 0; i < children.length; i++)
      {
         Component child = children[i];
         // A component matches when it is an instance of cls and either text is null or it is a
         // button or text field whose text equals text; any other component never matches a
         // non-null text.
         if (cls.isInstance(child) && (text == null
            || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
            || (child instanceof JTextField && text.equals(((JTextField) child).getText()))))
         {
            return child;
         }
         // Every child that is a Container is searched depth first, so a match inside an earlier
         // child wins over a later sibling.
         if (child instanceof Container)
         {
            Component found = find((Container) child, cls, text);
            if (found != null)
            {
               return found;
            }
         }
      }
      // Callers cast the result directly, so a failed search shows up as a null in their
      // assertions.
      return null;
   }

   private void write(String path, String text) throws IOException
   {
      File file = new File(m_root, path);
      // Parent folders are created first, since the paths have nested folders below m_root.
      file.getParentFile().mkdirs();
      Files.replaceContents(file, text.getBytes("UTF-8"));
   }
}
