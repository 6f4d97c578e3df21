/*
 * Mutable pair of a query name and its SQL text. Both fields start empty, but the constructor
 * replaces them with its arguments, which may be null. toDisplayString shows only the name.
 */
package com.eldatra.wrap.agent.repository;

public class SqlQuery
{
    // Fields
    private String m_name = "";
    private String m_queryString = "";

    // Constructors
    public SqlQuery(
        String aName,
        String aQueryString
    ) {
        m_name = aName;
        m_queryString = aQueryString;
    }
    // Accessor Methods
    public String getName()
    {
        return m_name;
    }
    public String getQueryString()
    {
        return m_queryString;
    }

    public void setName(String aName)
    {
        m_name = aName;
    }
    public void setQueryString(String aQueryString)
    {
        m_queryString = aQueryString;
    }

    public String toDisplayString()
    {
        return this.getName();
    }
}
