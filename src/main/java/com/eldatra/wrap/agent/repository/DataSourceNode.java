package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.util.misc.Tracer;

import java.io.File;

public class DataSourceNode extends LeafNode
{

	/**
	 * Defaults to an SqlServerDatabase with empty arguments until a database is set.
	 */
	private PhysicalDatabase m_physicalDatabase = new SqlServerDatabase("", "");
	private String m_userComments = "";
	private VirtualDatabase m_virtualDatabase = new VirtualDatabase();

  public DataSourceNode(Hierarchy aHierarchy, String aName)
  {
    super(aHierarchy, aName, "DATASOURCE");
  }

  /**
   * @return The physical database.
   */
  public PhysicalDatabase getPhysicalDatabase()
  {
    return m_physicalDatabase;
  }

  /**
   * @return The text that will be displayed to the user when the
   * mouse is hovered over the icon that represents the node.
   */
  public String getToolTipText()
  {
    return "This is a data source";
  }

  /**
   * @see Node#getUserComments()
   */
  public String getUserComments()
  {
    return m_userComments;
  }

  /**
   * @return The virtual database.
   */
  public VirtualDatabase getVirtualDatabase()
  {
    return m_virtualDatabase;
  }

  /**
   * @param aPhysicalDatabase The physical database.
   */
  public void setPhysicalDatabase(PhysicalDatabase aPhysicalDatabase)
  {
    m_physicalDatabase = aPhysicalDatabase;
  }

  /**
   * @param aVirtualDatabase The virtual database.
   */
  public void setVirtualDatabase(VirtualDatabase aVirtualDatabase)
  {
    m_virtualDatabase = aVirtualDatabase;
  }

  /**
   * @param someUserComments The string provide by the user as a description of the node.
   */
  public void setUserComments(String someUserComments)
  {
    m_userComments = someUserComments;
  }


  /**
   * Only traces the call; no XML file is written.
   *
   * @param anXmlFile The file for the physical and virtual database definition data.
   */
  public void writeXml(File anXmlFile)
  {
    final String aMethodName = "writeXml";
    Tracer.verbose(getClass(), aMethodName, "");
  }

@Override
protected RepositoryItem retrieveRepositoryItem(HierarchicalId anId) {
	// A data source node has no repository item, so lookups through it always yield null.
	return null;
}
}
