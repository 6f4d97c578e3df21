/*
 * Pairs a name pattern with an optional value pattern.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

public class NameValuePattern
{
  private String m_namePattern;
  private String m_valuePattern;
  
  /**
   * Builds a name-only pattern whose value pattern is null.
   */
  public static NameValuePattern fromString(String aString)
  {
    return new NameValuePattern(aString, null);
  }
  
  public NameValuePattern(String namePattern, String valuePattern)
  {
    m_namePattern = namePattern;
    m_valuePattern = valuePattern;
  }
  
  public String getNamePattern() { return m_namePattern; }
  public String getValuePattern() { return m_valuePattern; }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (m_namePattern != null)
    {
      sb.append(m_namePattern);
    }
    if (m_valuePattern != null)
    {
      sb.append(m_valuePattern);
    }
    return sb.toString();
  }
}
