/*
 * Holds one filter test against a child leaf node: the node id, an operator code, a comparison
 * value and a disabled flag, as read by NodeFilterExpressionFactory. evaluate first handles the
 * two emptiness operators, which ignore the comparison value. Otherwise it resolves the comparison
 * value, possibly from an agent parameter, and dispatches on the leaf node type to a
 * case-insensitive text comparison or a comparison of parsed doubles. Date, page, row and other
 * unsupported types, and operators that do not fit the chosen comparison, raise
 * FetchRuntimeException.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.misc.RegExps;

/**
 * Expression filter to filter out not desired extracted items.
 */

public class NodeFilterExpression extends PersistentObject
{
  // ================================================================
  // Constants
  // ================================================================

  public final static int IS_EQUAL_TO = 1;
  public final static int IS_NOT_EQUAL_TO = 2;
  public final static int IS_LESS_THAN = 3;
  public final static int IS_LESS_THAN_OR_EQUAL_TO = 4;
  public final static int IS_GREATER_THAN = 5;
  public final static int IS_GREATER_THAN_OR_EQUAL_TO = 6;
  public final static int CONTAINS = 7;
  public final static int DOES_NOT_CONTAIN = 8;
  /**
   * IS_EMPTY and IS_NOT_EMPTY are tested on trimmed data before the type switch, so they work for
   * any leaf type and never read the comparison value.
   */
  public final static int IS_EMPTY = 9;
  public final static int IS_NOT_EMPTY = 10;
  public final static int CONTAINS_REGULAR_EXPRESSION = 11;

  // ================================================================
  // Members
  // ================================================================

  /** Id of the child leaf node the expression applies to. */
  private String m_childNodeId;

  /** Comparison operator. */
  private int m_operator;

  /** Comparison value. */
  private Object m_comparisonValue; // the Object can be a fetch parameter (starting with $Input) or a value

  /**
   * NodeFilter skips disabled expressions entirely; this class itself never consults the flag.
   */
  private boolean m_isDisabled;

  // ================================================================
  // Constructors
  // ================================================================

  public NodeFilterExpression(String childNodeId, int operator, Object comparisonValue)
  {
    // New expressions are enabled unless the four-argument constructor says otherwise.
    this(childNodeId, operator, comparisonValue, false);
  }

  public NodeFilterExpression(String childNodeId, int operator, Object comparisonValue, boolean isDisabled)
  {
    super();
    m_childNodeId = childNodeId;
    m_operator = operator;
    m_comparisonValue = comparisonValue;
    m_isDisabled = isDisabled;
  }

  // ================================================================
  // Methods
  // ================================================================

  public String getChildNodeId()
  {
    return m_childNodeId;
  }

  public int getOperator()
  {
    return m_operator;
  }

  public Object getComparisonValue()
  {
    return m_comparisonValue;
  }

  public boolean isDisabled()
  {
    return m_isDisabled;
  }

  @Override
  public String toString()
  {
    return "NodeFilterExpression:" + getChildNodeId() + "," + getOperator() + "," + getComparisonValue();
  }

  public String getComparisonValueResolved(AgentParameterValueContext agentParameterValueContext)
  {
    String comparisonData;
    if( getComparisonValue() == null)
    {
      comparisonData = "";
    }
    else
    {
      // get from parameter if necessary
      comparisonData = getComparisonValue().toString();
      // A null value resolves to the empty string. A value starting with "$Input" is replaced by
      // the parameter value looked up under the whole string, prefix included, so a context must
      // be supplied in that case; NodeFilter.acceptsButIgnoreParameter passes null only after
      // skipping such values.
      if( comparisonData.startsWith("$Input"))
      {
        String parameterName = comparisonData;
        comparisonData = agentParameterValueContext.getAgentParameterValueAsString( parameterName );
      }
    }
    return comparisonData;
  }

  /**
   * Compares the given data with the filter value dependent on the filter type.
   *
   * @param data
   * @param dataType Type of the LeafNode to be compared or filtered.  One of the following (see ExtractionNode):
   *                   STRING, URL, BINARY, STRING_NUMERIC
   */
  public boolean evaluate(String data, int dataType, AgentParameterValueContext agentParameterValueContext)
  {
    switch( getOperator() )
    {
      // string operations
      case IS_EMPTY:
        // Whitespace-only data counts as empty: "  " trims to length 0, so IS_EMPTY returns true.
        return data.trim().length() == 0;

      case IS_NOT_EMPTY:
        return data.trim().length() != 0;

      default:
      {
        // Resolved before the type switch, so a $Input lookup happens even for types that then
        // throw.
        String comparisonData = getComparisonValueResolved(agentParameterValueContext);
        // string and numeric operations
        switch( dataType )
        {
          case ExtractionNode.STRING : // FALLTHROUGH
          case ExtractionNode.URL : // FALLTHROUGH
          case ExtractionNode.BINARY: // fallthrough
          {
                  // BINARY and URL data are compared as text, exactly like STRING.
                  return this.evaluateString(data, comparisonData);
          }
          case ExtractionNode.STRING_NUMERIC:
          {
            try
            {
              // Both sides must parse: if data "12.5" and comparison "10" parse to 12.5 and 10,
              // IS_GREATER_THAN gives true. A NumberFormatException from either side returns false
              // instead.
              double extractedNumericData = Numbers.getDouble(data);
              double comparisonNumericData = Numbers.getDouble(comparisonData);
              return this.evaluateNumeric(extractedNumericData, comparisonNumericData);
            }
            catch(NumberFormatException e)
            {
              // The warning is printed at level 2 only when a context exists; with a null context
              // the failure is silent.
              if( agentParameterValueContext != null )
              {
                String msg = "NodeFilterExpression:\tNumeric filter specified, but either extracted data or comparison data is not numeric. " +
                             "Extraction data = '" + data + "'. " +
                             "Comparison data = '" + comparisonData + "'.";
                agentParameterValueContext.getInformant().println(msg, 2);
              }
              return false;
            }
          }
          case ExtractionNode.STRING_DATE:
          {
              throw new FetchRuntimeException("Date filters are currently not supported.");
          }
          // PAGE, ROW and every type not listed above, such as LIST or GROUP, end here.
          case ExtractionNode.PAGE: // fall through
          case ExtractionNode.ROW:
          default:
          {
            throw new FetchRuntimeException("Invalid LeafNode type: '" + dataType + "'");
          }
        }
        
      }
    }
  }

  private boolean evaluateString(String extractedData, String comparisonData)
  {
    switch( getOperator() )
    {
      case IS_EQUAL_TO:
        // Equality ignores case: "Paris" equals "PARIS".
        return extractedData.equalsIgnoreCase(comparisonData);

      case IS_NOT_EQUAL_TO:
        return !extractedData.equalsIgnoreCase(comparisonData);

      case IS_LESS_THAN:
        // Ordering is lexicographic, not numeric: "10" is less than "9" because '1' sorts before
        // '9'.
        return extractedData.compareToIgnoreCase(comparisonData) < 0;

      case IS_LESS_THAN_OR_EQUAL_TO:
        return extractedData.compareToIgnoreCase(comparisonData) <= 0;

      case IS_GREATER_THAN:
        return extractedData.compareToIgnoreCase(comparisonData) > 0;

      case IS_GREATER_THAN_OR_EQUAL_TO:
        return extractedData.compareToIgnoreCase(comparisonData) >= 0;
        
      case CONTAINS:
        // Both sides are lowercased. An empty comparison value, including a null one resolved to
        // "", is contained in any data, so CONTAINS returns true and DOES_NOT_CONTAIN returns
        // false.
        return extractedData.toLowerCase().indexOf(comparisonData.toLowerCase()) != -1;
        
      case CONTAINS_REGULAR_EXPRESSION:
          // Here the comparison data is passed as the pattern to RegExps.contains without
          // lowercasing.
          return RegExps.contains(extractedData, comparisonData);
        
      case DOES_NOT_CONTAIN:
          return extractedData.toLowerCase().indexOf(comparisonData.toLowerCase()) == -1;

      default:
      {
          // Reached by codes matching no constant, such as -999, which NodeFilterExpressionFactory
          // keeps when no Operator element was given.
          throw new FetchRuntimeException("Invalid operator type: '" + getOperator() + "'");
      }
    }
  }

  private boolean evaluateNumeric(double extractedData, double comparisonData)
  {
    switch( getOperator() )
    {
      case IS_EQUAL_TO:
        // Equality is exact on the parsed doubles, with no tolerance applied.
        return extractedData == comparisonData;

      case IS_NOT_EQUAL_TO:
        return extractedData != comparisonData;

      case IS_LESS_THAN:
        return extractedData < comparisonData;

      case IS_LESS_THAN_OR_EQUAL_TO:
        return extractedData <= comparisonData;

      case IS_GREATER_THAN:
        return extractedData > comparisonData;

      case IS_GREATER_THAN_OR_EQUAL_TO:
        return extractedData >= comparisonData;

      case CONTAINS:
          // The three text operators have no numeric meaning and throw for STRING_NUMERIC nodes.
          throw new FetchRuntimeException("Invalid filter type for numeric data: '" + getOperator() + "'");
          
      case CONTAINS_REGULAR_EXPRESSION:
          throw new FetchRuntimeException("Invalid filter type for numeric data: '" + getOperator() + "'");

      case DOES_NOT_CONTAIN:
          throw new FetchRuntimeException("Invalid filter type for numeric data: '" + getOperator() + "'");

      default:
      {
          throw new FetchRuntimeException("Invalid operator type: '" + getOperator() + "'");
      }
    }
  }

}
