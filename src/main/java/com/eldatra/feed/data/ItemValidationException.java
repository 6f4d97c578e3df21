/*
 * Carries the details of a failed item validation: the rule, the table and record it failed on,
 * the row number, and the values of the rule's variables. getDetailsAsXmlNode turns these into an
 * XML element with a ValidationRule child and, when a table name is known, a Table child.
 */
package com.eldatra.feed.data;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An exception that is thrown if an item validation fails.
 */
public class ItemValidationException extends FetchCheckedException {

  private ItemValidation m_itemValidation;
  private String m_tableName;
  private String m_recordId;
  private int m_rowNumber;
  private Map m_variableToValues;

  public ItemValidationException(String s, ItemValidation itemValidation, String tableName, String recordId, int rowNumber, Map variableToValues) {
    super(s);
    m_itemValidation = itemValidation;
    m_tableName = tableName;
    m_recordId = recordId;
    m_rowNumber = rowNumber;
    m_variableToValues = variableToValues;
  }//end constructor

  public ItemValidation getItemValidation() {
    return m_itemValidation;
  }//end getItemValidation

  public String getRecordId() {
    return m_recordId;
  }//end getRecordId

  public int getRowNumber() {
    return m_rowNumber;
  }//end getRowNumber

  public String getVariableValues() {
    if (m_variableToValues != null) {
      // The usual collection toString prints the values as "[a, b]". Stripping the first and last
      // character gives "a, b", and an empty map's "[]" gives an empty string.
      String values = m_variableToValues.values().toString();
      if (values.length() > 1) {
        values = values.substring(1, values.length()-1);
      }//end if
      return values;
    } else {
      // Without a map the values are an empty string, so the XML still gets an empty
      // VariableValues element.
      return "";
    }//end if
  }//end getVariableValues

  protected Node getDetailsAsXmlNode(String nodeName, Document xmlDoc, XmlOptions options) {
    if (nodeName == null) {
      // A null node name falls back to "Details" as the root element's name.
      nodeName = "Details";
    }//end if

    Element rootNode = xmlDoc.createElement(nodeName);

    // m_itemValidation must be non-null here, since its id and rule are read.
    Element ruleElm = Nodes.newElement(xmlDoc, "ValidationRule", new String[] {"id"}, new String[] {String.valueOf(m_itemValidation.getId())});
    ruleElm.appendChild( Nodes.newElement(xmlDoc, "Rule", m_itemValidation.getRule()) );
    ruleElm.appendChild( Nodes.newElement(xmlDoc, "VariableValues", getVariableValues()) );
    rootNode.appendChild(ruleElm);

    // The Table element, with the record id inside it, is added only when a table name was given.
    if (m_tableName != null) {
      Element tableElm = Nodes.newElement(xmlDoc, "Table", new String[] {"name"}, new String[] {m_tableName});
      tableElm.appendChild( Nodes.newElement(xmlDoc, "RecordId", m_recordId) );
      rootNode.appendChild(tableElm);
    }//end if

    return rootNode;
  }//end getDetailsAsXmlNode

}//end class ItemValidationException
