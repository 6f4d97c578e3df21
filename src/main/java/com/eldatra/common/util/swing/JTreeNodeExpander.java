package com.eldatra.common.util.swing;

import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Expands tree nodes in the background, one scheduled expansion after the other, so that large
 * trees open without blocking the caller. An expansion is done on the event thread. While the
 * expander is disabled (as it is at first), scheduled expansions are ignored.
 */
public class JTreeNodeExpander
{
   /** The pending expansions. */
   private final LinkedList m_pending = new LinkedList();

   /** Whether expansions are scheduled. */
   private boolean m_enabled;

   /** Whether an expansion is being done. */
   private boolean m_expanding;

   /** The thread that does the pending expansions, or null. */
   private Thread m_thread;

   /**
    * Builds a disabled expander.
    */
   public JTreeNodeExpander()
   {
   }

   /**
    * Sets whether expansions are scheduled.
    */
   public synchronized void setEnabled(boolean enabled)
   {
      m_enabled = enabled;
   }

   /**
    * Schedules the expansion of node and its descendants down to maxDepth levels below it (-1:
    * all). type 1 expands breadth first, 2 depth first. immediate expands now instead of in the
    * background; scrollToVisible then scrolls the node into view.
    */
   public void scheduleExpansion(JTree tree, DefaultMutableTreeNode node, int maxDepth, int type,
      boolean immediate, boolean scrollToVisible)
   {
      Expansion expansion = new Expansion(tree, node, maxDepth, type, scrollToVisible);
      synchronized (this)
      {
         if (!m_enabled)
         {
            return;
         }
         if (!immediate)
         {
            m_pending.add(expansion);
            if (m_thread == null)
            {
               m_thread = new Thread(new Runnable()
               {
                  public void run()
                  {
                     expandPending();
                  }
               }, "JTreeNodeExpander");
               m_thread.setDaemon(true);
               m_thread.start();
            }
            notifyAll();
            return;
         }
      }
      Windows.runOnEventThread(expansion);
   }

   /**
    * Drops the expansions not yet begun.
    */
   public synchronized void clearPendingExpansions()
   {
      m_pending.clear();
      notifyAll();
   }

   /**
    * Waits until no expansion is pending or being done. Must not be called on the event thread.
    */
   public synchronized void waitUntilNotExpanding()
   {
      while (m_expanding || !m_pending.isEmpty())
      {
         try
         {
            wait();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return;
         }
      }
   }

   /**
    * Drops the pending expansions and ends the background thread.
    */
   public synchronized void releaseResources()
   {
      m_pending.clear();
      if (m_thread != null)
      {
         m_thread.interrupt();
         m_thread = null;
      }
      notifyAll();
   }

   /**
    * The loop of the background thread.
    */
   private void expandPending()
   {
      Thread self = Thread.currentThread();
      while (true)
      {
         Expansion expansion;
         synchronized (this)
         {
            while (m_thread == self && m_pending.isEmpty())
            {
               try
               {
                  wait();
               }
               catch (InterruptedException e)
               {
                  // m_thread tells whether to go on
               }
            }
            if (m_thread != self)
            {
               return;
            }
            expansion = (Expansion) m_pending.removeFirst();
            m_expanding = true;
         }
         try
         {
            if (m_enabled)
            {
               Windows.runOnEventThread(expansion);
            }
         }
         finally
         {
            synchronized (this)
            {
               m_expanding = false;
               notifyAll();
            }
         }
      }
   }

   /**
    * One scheduled expansion.
    */
   private static class Expansion implements Runnable
   {
      private JTree m_tree;
      private DefaultMutableTreeNode m_node;
      private int m_maxDepth;
      private boolean m_depthFirst;
      private boolean m_scrollToVisible;

      Expansion(JTree tree, DefaultMutableTreeNode node, int maxDepth, int type, boolean scrollToVisible)
      {
         m_tree = tree;
         m_node = node;
         m_maxDepth = maxDepth;
         m_depthFirst = type == 2;
         m_scrollToVisible = scrollToVisible;
      }

      public void run()
      {
         // Nodes to expand with their depth below m_node, taken from the front.
         LinkedList nodes = new LinkedList();
         nodes.add(new Object[] { m_node, Integer.valueOf(0) });
         while (!nodes.isEmpty())
         {
            Object[] entry = (Object[]) nodes.removeFirst();
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) entry[0];
            int depth = ((Integer) entry[1]).intValue();
            if (node.isLeaf())
            {
               continue;
            }
            m_tree.expandPath(new TreePath(node.getPath()));
            if (m_maxDepth >= 0 && depth >= m_maxDepth)
            {
               continue;
            }
            LinkedList children = new LinkedList();
            for (Enumeration e = node.children(); e.hasMoreElements();)
            {
               children.add(new Object[] { e.nextElement(), Integer.valueOf(depth + 1) });
            }
            if (m_depthFirst)
            {
               nodes.addAll(0, children);
            }
            else
            {
               nodes.addAll(children);
            }
         }
         if (m_scrollToVisible)
         {
            m_tree.scrollPathToVisible(new TreePath(m_node.getPath()));
         }
      }
   }
}
