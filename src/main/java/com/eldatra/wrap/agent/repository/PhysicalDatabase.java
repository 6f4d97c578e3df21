package com.eldatra.wrap.agent.repository;

/**
 *  This class represents a physical database.
 */
public abstract class PhysicalDatabase {

	//
	//  The name of the machine where this database resides.
	//
	private String m_machineName = "";

	/**
	 * The name is stored as given, with no check. setMachineName can replace it later.
	 */
	public PhysicalDatabase(String aMachineName) {

		m_machineName = aMachineName;
	}

	/**
	 *  Retrieves this machine's name.
	 */
	public String getMachineName() {

		return m_machineName;
	}

	public void setMachineName(String aMachineName) {

		m_machineName = aMachineName;
	}
}
