/*
 * A Swing tree node that carries one repository Node and displays that node's name in a JTree.
 */
package com.eldatra.wrap.agent.repository.gui.tree;

import com.eldatra.wrap.agent.repository.Node;

import javax.swing.tree.DefaultMutableTreeNode;

public class RepositoryTreeNode extends DefaultMutableTreeNode
{
  private Node m_repositoryNode;
  
  public RepositoryTreeNode(Node repositoryNode)
  {
    m_repositoryNode = repositoryNode;
  }
  
  public Node getRepositoryNode()
  {
    return m_repositoryNode;
  }
  
  public String toString()
  {
    return getRepositoryNode().getName();
  }

}
