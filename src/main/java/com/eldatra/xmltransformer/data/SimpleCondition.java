package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.misc.RegExps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A single comparison between values selected from a node and either a literal value or values
 * selected by a second retriever.
 */
public class SimpleCondition
	extends PersistentObject
	implements Condition, Cloneable
	{
	/**
	 * Constant values double as indexes into s_comparisonStrings, so the two must stay in the same
	 * order.
	 */
	public static final int NONE = 0;

	public static final int IS_EQUAL_TO = 1;
	public static final int IS_NOT_EQUAL_TO = 2;
	public static final int IS_LESS_THAN = 3;
	public static final int IS_LESS_THAN_OR_EQUAL_TO = 4;
	public static final int IS_GREATER_THAN = 5;
	public static final int IS_GREATER_THAN_OR_EQUAL_TO = 6;
	public static final int CONTAINS = 7;
	public static final int DOES_NOT_CONTAIN = 8;
	public static final int IS_EMPTY = 9;
	public static final int IS_NOT_EMPTY = 10;
	public static final int CONTAINS_REGULAR_EXPRESSION = 11;
	public static final int EXISTS = 12;
	public static final int DOES_NOT_EXIST = 13;

	private static final String[] s_comparisonStrings =
		{
		"", // Means none
		"Is Equal To",
		"Is Not Equal To",
		"Is Less Than",
		"Is Less Than Or Equal To",
		"Is Greater Than",
		"Is Greater Than Or Equal To",
		"Contains",
		"Does Not Contain",
		"Is Empty",
		"Is Not Empty",
		"Matches Regular Expression",
		"Exists",
		"Does Not Exist"
		};

	/**
	 * This list is backed by the array, so the two always agree and the list cannot be resized.
	 */
	private static final List s_comparisonStringList = Arrays.asList( s_comparisonStrings );

	/**
	 * Returns an array containing all of the strings associated with each comparison type. Unless you are updating a GUI, use <code>getComparisonAsString()</code> to
	 * translate a specific comparison.
	 *
	 * @return all comparison strings
	 * @see #getComparisonAsString
	 */
	public static String[] getComparisonsAsStringArray()
		{
		// The shared array is returned, so a caller writing into it changes the labels for every
		// condition.
		return s_comparisonStrings;
		}

	/**
	 * Returns a list containing all of the strings associated with each comparison type. This list cannot be resized. Unless you are updating a GUI, use
	 * <code>getComparisonAsString()</code> to translate a specific comparison.
	 *
	 * @return fixed-size List of comparison strings
	 * @see #getComparisonAsString
	 */
	public static List getComparisonsAsStringList()
		{
		return s_comparisonStringList;
		}

	/**
	 * Returns the <code>String</code> associated with the comparison type.
	 *
	 * @param comparison comparison type
	 * @return <code>String</code> associated with the comparison type.
	 */
	public static String getComparisonAsString( int comparison )
		{
		// An out-of-range comparison throws ArrayIndexOutOfBoundsException, not the project's
		// exception.
		return getComparisonsAsStringArray()[ comparison ];
		}

	/**
	 * Returns the int value of the comparison associated with the string passed in.
	 *
	 * @param comparisonString comparison type in String format
	 * @return int value representing the comparison type
	 */
	public static int getComparisonFromString( String comparisonString )
		{
		// Matching is exact and case-sensitive; the empty string maps to NONE.
		int comparison = getComparisonsAsStringList().indexOf( comparisonString );
		if ( comparison == -1 )
			{
			throw new FetchRuntimeException( "Invalid comparison string: " + comparisonString );
			}

		return comparison;
		}

	/**
	 * Creates an empty condition. This is the same as calling new SimpleCondition( null, NONE, "" ).
	 *
	 * @see #getNodeRetriever()
	 * @see #getComparison()
	 * @see #getComparisonAsString()
	 * @see #getComparisonValue()
	 * @see #getComparisonValueNodeRetriever()
	 * @see #isLiteralComparisonValue()
	 * @see #isXPathExpressionComparisonValue()
	 */
	public SimpleCondition()
		{
		this( null, NONE, "" );
		}

	/**
	 * Creates a condition whose comparison value is a literal value. This is the same as calling
	 * new SimpleCondition( null, comparison, literalComparisonValue ).
	 *
	 * If <code>comparison</code> is <code>EXISTS</code> or <code>DOES NOT EXIST</code> <code>literalComparisonValue</code> is ignored.
	 *
	 * @param comparison comparison operator
	 * @param literalComparisonValue literal value to compare
	 * @see #getNodeRetriever()
	 * @see #getComparison()
	 * @see #getComparisonAsString()
	 * @see #getComparisonValue()
	 * @see #getComparisonValueNodeRetriever()
	 * @see #isLiteralComparisonValue()
	 * @see #isXPathExpressionComparisonValue()
	 */
	public SimpleCondition( int comparison, String literalComparisonValue )
		{
		this( null, comparison, literalComparisonValue );
		}

	/**
	 * Creates a condition whose comparison value is retrieved by a node retriever. This is the same as calling
	 * new SimpleCondition( null, comparison, comparisonValueNodeRetriever ).
	 *
	 * If <code>comparison</code> is <code>EXISTS</code> or <code>DOES NOT EXIST</code> <code>comparison value node retriever</code> is ignored.
	 *
	 * @param comparison comparison operator
	 * @param comparisonValueNodeRetriever this value used as an xpath to nodes for comparison
	 * @see #getNodeRetriever()
	 * @see #getComparison()
	 * @see #getComparisonAsString()
	 * @see #getComparisonValue()
	 * @see #getComparisonValueNodeRetriever()
	 * @see #isLiteralComparisonValue()
	 * @see #isXPathExpressionComparisonValue()
	 */
	public SimpleCondition( int comparison, NodeRetriever comparisonValueNodeRetriever )
		{
		this( null, comparison, comparisonValueNodeRetriever );
		}

	/**
	 * Creates a condition whose comparison value is a literal value. This is the same as calling
	 * new SimpleCondition( nodeRetriever, comparison, true, literalComparisonValue, null ).
	 *
	 * @param nodeRetriever root of subdocument to check
	 * @param comparison comparison operator
	 * @param literalComparisonValue literal value to compare
	 * @see #getNodeRetriever()
	 * @see #getComparison()
	 * @see #getComparisonAsString()
	 * @see #getComparisonValue()
	 * @see #getComparisonValueNodeRetriever()
	 * @see #isLiteralComparisonValue()
	 * @see #isXPathExpressionComparisonValue()
	 */
	public SimpleCondition( NodeRetriever nodeRetriever, int comparison, String literalComparisonValue )
		{
		this( nodeRetriever, comparison, true, literalComparisonValue, null );
		}

	/**
	 * Creates a condition whose comparison value is an <code>XPathExpression</code>. This is the same as calling
	 * new SimpleCondition( nodeRetriever, comparison, false, null, comparisonValueNodeRetriever ).
	 *
	 * @param nodeRetriever root of subdocument to check
	 * @param comparison comparison operator
	 * @param comparisonValueNodeRetriever used as starting point for XPATH that represents document to compare for comparison value
	 * @see #getNodeRetriever()
	 * @see #getComparison()
	 * @see #getComparisonAsString()
	 * @see #getComparisonValue()
	 * @see #getComparisonValueNodeRetriever()
	 * @see #isLiteralComparisonValue()
	 * @see #isXPathExpressionComparisonValue()
	 */
	public SimpleCondition( NodeRetriever nodeRetriever, int comparison, NodeRetriever comparisonValueNodeRetriever )
		{
		this( nodeRetriever, comparison, false, null, comparisonValueNodeRetriever );
		}

	/**
	 * Creates a condition whose comparison value is either a literal value or an <code>XPathExpression</code>.
	 *
	 * @see #getNodeRetriever()
	 * @see #getComparison()
	 * @see #getComparisonAsString()
	 * @see #getComparisonValue()
	 * @see #getComparisonValueNodeRetriever()
	 * @see #isLiteralComparisonValue()
	 * @see #isXPathExpressionComparisonValue()
	 */
	public SimpleCondition(
		NodeRetriever	nodeRetriever,
		int				comparison,
		boolean			comparisonValueIsLiteral,
		String			literalComparisonValue,
		NodeRetriever	comparisonValueNodeRetriever )
		{
		super();

		m_nodeRetriever = nodeRetriever;
		m_comparison = comparison;

		// literal comparison value
		m_comparisonValueIsLiteral = comparisonValueIsLiteral;
		m_comparisonValue = literalComparisonValue;

		// value represents node retriever
		m_comparisonValueNodeRetriever = comparisonValueNodeRetriever;
		}

	/**
	 *
	 * @return the clone
	 * @throws CloneNotSupportedException if the object's class does not support the <code>Cloneable</code> interface. Subclasses that override the <code>clone</code>
	 * method can also throw this exception to indicate that an instance cannot be cloned.
	 * @see java.lang.Cloneable
	 */
	public Object clone()
		throws CloneNotSupportedException
		{
		// The shallow copy already carries every field; retrievers are then replaced by clones so
		// the copy shares no mutable retriever with this object.
		SimpleCondition simpleCondition = ( SimpleCondition ) super.clone();

		if ( getNodeRetriever() != null )
			{
			simpleCondition.setNodeRetriever( ( NodeRetriever )getNodeRetriever().clone() );
			}

		// These re-sets repeat what super.clone copied and change nothing.
		simpleCondition.setComparison( getComparison() );

		simpleCondition.setIsLiteralComparisonValue(  isLiteralComparisonValue() );
		simpleCondition.setComparisonValue( getComparisonValue() );

		if ( getComparisonValueNodeRetriever() != null )
			{
			simpleCondition.setComparisonValueNodeRetriever( ( NodeRetriever )getComparisonValueNodeRetriever().clone() );
			}

		return simpleCondition;
		}

	/**
	 * Sets the <code>NodeRetriever</code> used for comparison.
	 */
	public void setNodeRetriever( NodeRetriever nodeRetriever )
		{
		m_nodeRetriever = nodeRetriever;
		}

	/**
	 * Returns the <code>NodeRetriever</code> used for comparison.
	 *
	 * @return <code>NodeRetriever</code>
	 */
	public NodeRetriever getNodeRetriever()
		{
		return m_nodeRetriever;
		}

	/**
	 * Sets the comparison type. Comparison types are int values defined by constants e.g. <code>SimpleCondition.IS_LESS_THAN_OR_EQUAL_TO</code>.
	 *
	 * @see #getComparisonAsString()
	 */
	public void setComparison( int comparison )
		{
		m_comparison = comparison;
		}

	/**
	 * Return the comparison type. Comparison types are int values defined by constants e.g. <code>SimpleCondition.IS_LESS_THAN_OR_EQUAL_TO</code>.
	 *
	 * @return comparison int
	 * @see #getComparisonAsString()
	 */
	public int getComparison()
		{
		return m_comparison;
		}

	/**
	 * Return the comparison type as a string. This is the same as calling <code>getComparisonAsString( getComparison() )</code>. Comparison types are string values defined in a list
	 * e.g. <code>"Is Equal To"</code>.
	 *
	 * @return comparison as string
	 * @see #getComparison()
	 */
	public String getComparisonAsString()
		{
		return getComparisonAsString( m_comparison );
		}

	public void setIsLiteralComparisonValue( boolean isLiteral )
		{
		m_comparisonValueIsLiteral = isLiteral;
		}

	/**
	 * Indicates if the condition's comparison value is a literal value or an <code>XPathExpression</code>. Unless you know what you are doing, use the methods
	 * <code>getComparisonValue()</code> and <code>getComparisonValueNodeRetriever()</code> to get the comparison value information.
	 *
	 * @return true if comparison value is literal, false if <code>XPathExpression</code>
	 * @see #getComparisonValue()
	 * @see #isXPathExpressionComparisonValue()
	 */
	public boolean isLiteralComparisonValue()
		{
		return m_comparisonValueIsLiteral;
		}

	/**
	 * This method is provided to make it clearer to the programmer what is going on in the <code>if</code> statement. It returns the opposite of what is returned by
	 * <code>isLiteralComparisonValue()</code>.
	 *
	 * @return true if xpath expression comparison value, false if literal
	 * @see #isLiteralComparisonValue()
	 */
	public boolean isXPathExpressionComparisonValue()
		{
		return ! isLiteralComparisonValue();
		}

	/**
	 * Sets the literal value to be compared against. This is only used when <code>isLiteralComparisonValue()</code> returns <code>true</code>.
	 *
	 * @see #isLiteralComparisonValue()
	 */
	public void setComparisonValue( String comparisonValue )
		{
		m_comparisonValue = comparisonValue;
		}

	/**
	 * Returns the literal value to be compared against. This is only used when <code>isLiteralComparisonValue()</code> returns <code>true</code>.
	 *
	 * @see #isLiteralComparisonValue()
	 */
	public String getComparisonValue()
		{
		return m_comparisonValue;
		}

	/**
	 * Sets the node retriever which represents the value to be compared against. This is only used when <code>isLiteralComparisonValue()</code> returns
	 * <code>false</code>.
	 *
	 * @see #isLiteralComparisonValue()
	 */
	public void setComparisonValueNodeRetriever( NodeRetriever nodeRetriever )
		{
		m_comparisonValueNodeRetriever = nodeRetriever;
		}

	/**
	 * Returns the node retriever which represents the value to be compared against. This is only used when <code>isLiteralComparisonValue()</code> returns
	 * <code>false</code>.
	 *
	 * @see #isLiteralComparisonValue()
	 */
	public NodeRetriever getComparisonValueNodeRetriever()
		{
		return m_comparisonValueNodeRetriever;
		}

	/**
	 * Creates a <code>CompoundCondition</code> that is this <code>Condition</code> and the passed in <code>Condition</code>. This is the same as calling
	 * <code>CompoundCondition.buildAndCondition( this, condition )</code>.
	 *
	 * @return new condition
	 */
	public Condition and( Condition condition )
		{
		return CompoundCondition.buildAndCondition( this, condition );
		}

	/**
	 * Creates a <code>CompoundCondition</code> that is this <code>Condition</code> or the passed in <code>Condition</code>. This is the same as calling
	 * <code>CompoundCondition.buildOrCondition( this, condition )</code>.
	 *
	 * @return new condition
	 */
	public Condition or( Condition condition )
		{
		return CompoundCondition.buildOrCondition( this, condition );
		}

	/**
	 * Creates a <code>CompoundCondition</code> that is the <strong>not of this condition</strong>. This is the same as calling
	 * <code>CompoundCondition.buildNotCondition( this )</code>.
	 *
	 * @return new condition
	 */
	public Condition not()
		{
		return CompoundCondition.buildNotCondition( this );
		}

	/**
	 * Implements the Condition interface
	 */
	public boolean acceptNode( Node node )
		{
		// Both value lists are read relative to the same node, so an xpath comparison value is
		// resolved in that node's context.
		List nodeValues = Utils.getRelativeNodeValues( node, getNodeRetriever() );

		List comparisonValues;

		// A literal is wrapped in a one-element list so literal and xpath values share the same
		// evaluation path.
		if ( isLiteralComparisonValue() )
			{
			comparisonValues = new ArrayList( 1 );
			comparisonValues.add( getComparisonValue() );
			}

		else
			{
			comparisonValues = Utils.getRelativeNodeValues( node, getComparisonValueNodeRetriever() );
			}

		boolean accept = evaluate( nodeValues, comparisonValues );
		return accept;
		}

	/**
	 *
	 * @return true if numeric comparison
	 */
	private boolean canBeNumericComparison()
		{
		boolean canBeNumeric;

		switch ( getComparison() )
			{
			case IS_EQUAL_TO:
			case IS_NOT_EQUAL_TO:
			case IS_LESS_THAN:
			case IS_LESS_THAN_OR_EQUAL_TO:
			case IS_GREATER_THAN:
			case IS_GREATER_THAN_OR_EQUAL_TO:
				canBeNumeric = true;
				break;

			default:
				canBeNumeric = false;
				break;
			}

		return canBeNumeric;
		}

	/**
	 * Helper for acceptNode of type: literal or xpath
	 */
	private boolean evaluate( List nodeValues, List comparisonValues )
		{
		// NONE accepts every node; EXISTS and DOES_NOT_EXIST look only at whether any node value
		// was found.
		switch ( getComparison() )
			{
			case NONE:
				return true;

			// For these comparisons, comparison values are irrelevant
			case EXISTS:
				return ! nodeValues.isEmpty();

			case DOES_NOT_EXIST:
				return nodeValues.isEmpty();

			// Any-match semantics: the node is accepted if at least one of its values matches; an
			// empty value list never matches here.
			default:
				Iterator i = nodeValues.iterator();
				while ( i.hasNext() )
					{
					String nodeValue = (String)( i.next() );
					if ( evaluate( nodeValue, comparisonValues ) )
						{
						return true;
						}
					}

				return false;
			}
		}

	/**
	 * Helper for evaluate of type: literal or xpath
	 */
	private boolean evaluate( String nodeValue, List comparisonValues )
		{
		switch ( getComparison() )
			{
			// For these comparisons, comparison values are irrelevant
			case IS_EMPTY:
				return nodeValue.trim().length() == 0;

			case IS_NOT_EMPTY:
				return nodeValue.trim().length() != 0;

			default:
				boolean isNumericComparison = false;
				double nodeValueAsNumber = 0.0;

				// Numeric mode is chosen per node value: if it parses, numbers are compared, so
				// "10" is greater than "9" although as text it is less.
				if ( canBeNumericComparison() )
					{
					try
						{
						nodeValueAsNumber = Numbers.getDouble( nodeValue );
						isNumericComparison = true;
						}

					catch ( NumberFormatException e )
						{
						isNumericComparison = false;
						}
					}


				Iterator i = comparisonValues.iterator();
				while ( i.hasNext() )
					{
					String comparisonValue = (String)( i.next() );

					boolean accept;

					// Once the node value is numeric, non-numeric comparison values are compared
					// as text instead.
					if ( isNumericComparison )
						{
						try
							{
							double comparisonValueAsNumber = Numbers.getDouble( comparisonValue );
							accept = evaluateNumeric( nodeValueAsNumber, comparisonValueAsNumber );
							if ( accept )
								{
								return true;
								}
							}

						catch ( NumberFormatException e )
							{
							// Non-numeric comparison values are compared as text for numeric node values
							if ( evaluateString( nodeValue, comparisonValue ) )
								{
								return true;
								}
							}
						}

					else
						{
						accept = evaluateString( nodeValue, comparisonValue );
						if ( accept )
							{
							return true;
							}
						}
					}

				return false;
			}
		}


	/**
	 * Evaluates textual comparisons of type: literal or xpath
	 *
	 * @param nodeValue string value from document
	 * @param comparisonValue
	 */
	private boolean evaluateString( String nodeValue, String comparisonValue )
		{
		// Text comparisons ignore case, e.g. "abc" equals "ABC" and "apple" is less than "Banana".
		switch ( getComparison() )
			{
			case NONE:
			case IS_EMPTY:
			case IS_NOT_EMPTY:
			case EXISTS:
			case DOES_NOT_EXIST:
				throw new FetchRuntimeException( "Should not be here.  Already taken care of" );

			case IS_EQUAL_TO:
				return nodeValue.equalsIgnoreCase( comparisonValue );

			case IS_NOT_EQUAL_TO:
				// With several comparison values this accepts when any one differs, so a value
				// matching one of two candidates is still accepted.
				return ! nodeValue.equalsIgnoreCase( comparisonValue );

			case IS_LESS_THAN:
				return nodeValue.compareToIgnoreCase( comparisonValue ) < 0;

			case IS_LESS_THAN_OR_EQUAL_TO:
				return nodeValue.compareToIgnoreCase( comparisonValue ) <= 0;

			case IS_GREATER_THAN:
				return nodeValue.compareToIgnoreCase( comparisonValue ) > 0;

			case IS_GREATER_THAN_OR_EQUAL_TO:
				return nodeValue.compareToIgnoreCase( comparisonValue ) >= 0;

			case CONTAINS:
				return nodeValue.toUpperCase().indexOf( comparisonValue.toUpperCase() ) != -1;

			case DOES_NOT_CONTAIN:
				// Applied per comparison value, so this accepts when at least one candidate is
				// absent, not all of them.
				return nodeValue.toUpperCase().indexOf( comparisonValue.toUpperCase() ) == -1;

			case CONTAINS_REGULAR_EXPRESSION:
				return RegExps.contains( nodeValue, comparisonValue );

			default:
				throw new FetchRuntimeException( "Invalid comparison type: '" + getComparison() + "'" );
			}
		}


	/**
	 * Evaluates numeric comparisons of type: literal or xpath
	 *
	 * @param nodeValue - numeric value from document
	 * @param comparisonValue
	 */
	private boolean evaluateNumeric( double nodeValue, double comparisonValue )
		{
		// Uses exact double comparison, so 0.1+0.2 parsed values may not equal 0.3.
		switch ( getComparison() )
			{
			case IS_EQUAL_TO:
				return nodeValue == comparisonValue;

			case IS_NOT_EQUAL_TO:
				return nodeValue != comparisonValue;

			case IS_LESS_THAN:
				return nodeValue < comparisonValue;

			case IS_LESS_THAN_OR_EQUAL_TO:
				return nodeValue <= comparisonValue;

			case IS_GREATER_THAN:
				return nodeValue > comparisonValue;

			case IS_GREATER_THAN_OR_EQUAL_TO:
				return nodeValue >= comparisonValue;

			case CONTAINS:
			case DOES_NOT_CONTAIN:
			case CONTAINS_REGULAR_EXPRESSION:
				throw new FetchRuntimeException( "Should not be here.  Invalid comparison type for numeric data." );

			case NONE:
			case IS_EMPTY:
			case IS_NOT_EMPTY:
			case EXISTS:
			case DOES_NOT_EXIST:
				throw new FetchRuntimeException( "Should not be here.  Already taken care of" );

			default:
				throw new FetchRuntimeException( "Invalid comparison type: '" + getComparison() + "'" );
			}
		}

	/**
	 * Override of Object.toString method, which prints the short name representation of this condition.
	 *
	 * @return string representation of this condition
	 */
	public String toString()
		{
		StringBuffer sb = new StringBuffer();

		// Casts assume both retrievers are XPathNodeRetriever; any other implementation fails
		// here.
		if ( getNodeRetriever() != null )
			{
			sb.append( ( ( XPathNodeRetriever )getNodeRetriever() ).getXPathString() );
			sb.append( " " );
			}

		sb.append( getComparisonAsString() );

		if ( isLiteralComparisonValue() )
			{
			sb.append( " " );
			sb.append( getComparisonValue() );
			}

		else if ( getComparisonValueNodeRetriever() != null )
			{
			sb.append( " " );
			sb.append( ( ( XPathNodeRetriever )getComparisonValueNodeRetriever() ).getXPathString() );
			}


		return sb.toString();
		}


	/**
	 * Returns the same text as <code>toString()</code>.
	 *
	 * @return String appropriate for display in a GUI
	 */
	public String toDisplayString()
		{
		return toString();
		}



	private NodeRetriever m_nodeRetriever;

	private int m_comparison;

	private boolean m_comparisonValueIsLiteral;
	private String m_comparisonValue;
	private NodeRetriever m_comparisonValueNodeRetriever;
	}
