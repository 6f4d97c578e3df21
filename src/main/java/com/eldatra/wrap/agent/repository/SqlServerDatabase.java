/*
 * Physical database on a named machine, which the superclass holds, with its own database name
 * kept here and changeable.
 */
package com.eldatra.wrap.agent.repository;

public class SqlServerDatabase
    extends PhysicalDatabase
{
    // Fields
    private String m_name = "";

    // Constructors
    public SqlServerDatabase(
        String aMachineName,
        String aName
    ) {
        super(aMachineName);
        m_name = aName;
    }
    // Accessor Methods
    public String getName()
    {
        return m_name;
    }

    public void setName(String aName)
    {
        m_name = aName;
    }
}
