/*
 * Pairs a ValueType with a format pattern string.
 */
package com.eldatra.xmltransformer.data.operation.restructurebyexample;

public class NodeOutputFormat
{
  private ValueType m_valueType;
  private String m_formatPattern;
  
  public NodeOutputFormat(int valueTypeConstant, String formatPattern)
  {
    // The int form resolves its constant through ValueType.getValueType before delegating.
    this(ValueType.getValueType(valueTypeConstant), formatPattern);
  }
  
  public NodeOutputFormat(ValueType valueType, String formatPattern)
  {
    m_valueType = valueType;
    m_formatPattern = formatPattern;
  }
  
  public int getValueTypeConstant() { return m_valueType.getType(); }
  public ValueType getValueType() { return m_valueType; }
  public String getFormatPattern() { return m_formatPattern; }
  @Override
  public String toString() { return getValueType().getName(); }
}
