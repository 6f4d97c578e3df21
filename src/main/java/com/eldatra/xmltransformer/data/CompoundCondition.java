package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;

import org.w3c.dom.Node;

/**
 * A boolean combination of one or two conditions; NOT uses only the first operand and leaves the
 * second null.
 */
public class CompoundCondition
	implements Condition
	{
	public static final int NOT = 1;
	public static final int AND = 2;
	public static final int OR = 3;

	/**
	 * The operand is held by reference, so later changes to it show through this condition.
	 */
	public static CompoundCondition buildNotCondition( Condition condition )
		{
		return new CompoundCondition( condition, NOT, null );
		}

	public static CompoundCondition buildAndCondition( Condition condition1, Condition condition2 )
		{
		return new CompoundCondition( condition1, AND, condition2 );
		}

	public static CompoundCondition buildOrCondition( Condition condition1, Condition condition2 )
		{
		return new CompoundCondition( condition1, OR, condition2 );
		}

	private CompoundCondition(
		Condition		condition1,
		int				operator,
		Condition		condition2 )
		{
		m_condition1 = condition1;
		m_operator = operator;
		m_condition2 = condition2;
		}

	/**
	 *
	 * @return the clone
	 * @throws CloneNotSupportedException if the object's class does not support the <code>Cloneable</code> interface. Subclasses that override the <code>clone</code> method
	 * can also throw this exception to indicate that an instance cannot be cloned.
	 * @see java.lang.Cloneable
	 */
	public Object clone()
		throws CloneNotSupportedException
		{
		// Make deep copies of conditions (a NOT condition has no second condition)

		Condition condition1 = (Condition)getCondition1().clone();
		// A NOT condition has no second operand, so only the first is cloned unconditionally.
		Condition condition2 = getCondition2() == null ? null : (Condition)getCondition2().clone();

		// Create clone

		return new CompoundCondition( condition1, getOperator(), condition2 );
		}

	public int getOperator()
		{
		return m_operator;
		}

	public Condition getCondition1()
		{
		return m_condition1;
		}

	public Condition getCondition2()
		{
		return m_condition2;
		}

	/**
	 * Implements the Condition interface
	 */
	public boolean acceptNode( Node node )
		{
		boolean result;

		// AND and OR short-circuit: the second operand is not evaluated when the first already
		// decides the result.
		switch ( getOperator() )
			{
			case NOT:
				result = ! getCondition1().acceptNode( node );
				break;

			case AND:
				result = getCondition1().acceptNode( node ) && getCondition2().acceptNode( node );
				break;

			case OR:
				result = getCondition1().acceptNode( node ) || getCondition2().acceptNode( node );
				break;

			default:
				// The constructor is private and the factories pass only NOT, AND or OR, so this
				// is reached only if that set grows without a new case.
				throw new FetchRuntimeException( "Invalid operator: '" + getOperator() + "'" );
			}

		return result;
		}

	/**
	 * Implements the Condition interface
	 */
	public String toDisplayString()
		{
		String s;

		switch ( getOperator() )
			{
			case NOT:
				// Each operand is parenthesised, so nested compounds print unambiguously, e.g.
				// "(a) AND (NOT (b))".
				s = "NOT (" + getCondition1().toDisplayString() + ")";
				break;

			case AND:
				s = "(" + getCondition1().toDisplayString() + ")" + " AND " +
					"(" + getCondition2().toDisplayString() + ")";
				break;

			case OR:
				s = "(" + getCondition1().toDisplayString() + ")" + " OR " +
					"(" + getCondition2().toDisplayString() + ")";
				break;

			default:
				throw new FetchRuntimeException( "Invalid operator: '" + getOperator() + "'" );
			}

		return s;
		}



	private Condition m_condition1;
	private Condition m_condition2;
	private int m_operator;

	}
