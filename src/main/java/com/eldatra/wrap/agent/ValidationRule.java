/*
 * Holds an ordered list of validation checks, each an Item pairing a numeric rule type with a
 * checked flag and an optional list of string values. getTypeAsString and isPrimitive accept the
 * same twelve type codes and throw FetchRuntimeException for any other. Items are created only
 * through add, which maps type 999 to 11.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ValidationRule extends ContentRule 
{
	public static String getTypeAsString(int type)
	{
		switch (type)
		{
		case 1:
			return "dont_allow_null";
		case 2:
			return "dont_allow_html";
		case 3:
			return "must_be_number";
		case 4:
			return "min_words";
		case 5:
			return "max_words";
		case 9:
			return "must_be_valid_url";
		case 10:
			return "must_be_fetchable";
		case 11:
			return "must_contain_regular_expression";
		case 19:
			return "dont_allow_empty_list";
		case 20:
			return "dont_allow_empty_group";
		case 17:
			return "min_items";
		case 18:
			return "max_items";
		default:
			throw new FetchRuntimeException("Invalid validation type: '" + type + "'");
		}
	}

	/**
	 * Codes 1 to 5, 9 and 11 are primitive; 10 and 17 to 20 are not.
	 */
	public static boolean isPrimitive(int type)
	{
		switch (type)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 9:
		case 11:
			return true;

		case 10:
		case 19:
		case 20:
		case 17:
		case 18:
			return false;

		default:
			throw new FetchRuntimeException("Invalid validation type: '" + type + "'");
		}
	}

	public class Item
	{
		private int m_type;
		private boolean m_checked;
		private List m_values;

		private Item(int type, boolean checked, List values)
		{
			//
			//  Type 999 is treated as a regular expression rule.
			//
			if (type == 999)
			{
				type = 11;
			}  

			m_type = type;
			m_checked = checked;
			m_values = values;
		}

		public boolean isPrimitive()
		{
			return ValidationRule.isPrimitive(getType());
		}

		public int getType()
		{
			return m_type;
		}

		public boolean isChecked()
		{
			return m_checked;
		}

		public List getValues()
		{
			return m_values;
		}

		public String getValuesAsString()
		{
			if (m_values == null)
			{
				return "";
			}

			return Collections.asCommaDelimitedString(m_values);
		}

		public String getStringValue(int position)
		{
			return (String)m_values.get(position);
		}

		/**
		 * Unparsable text, including a null entry, gives 0; a position outside the list still
		 * throws.
		 */
		public int getIntValue(int position)
		{
			try
			{
				return Integer.parseInt(getStringValue(position));
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}

		public double getDoubleValue(int position)
		{
			try
			{
				// Unparsable text gives 0.0.
				return Double.parseDouble(getStringValue(position));
			}
			catch (NumberFormatException e)
			{
				return 0.0;
			}
		}

		public boolean getBooleanValue(int position)
		{
			// True only for "true" in any letter case; anything else, including null, gives false.
			return Boolean.valueOf(getStringValue(position)).booleanValue();
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append(ValidationRule.getTypeAsString(m_type));
			sb.append(":");

			// A checked item with values prints the joined values, so type 4 with ["3"] gives
			// "min_words:3"; otherwise the flag is printed, as in "min_words:false".
			if (isChecked() && getValues() != null)
			{
				sb.append(getValuesAsString());
			}
			else
			{
				sb.append(isChecked());
			}

			return sb.toString();
		}
	}

	private List m_items = new ArrayList();

	public void add(int type, boolean checked, List values)
	{
		m_items.add(new Item(type, checked, values));
	}

	public List getItems()
	{
		return m_items;
	}

	public boolean hasItems()
	{
		return !m_items.isEmpty();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		boolean first = true;

		// Items appear in the order they were added, separated by a comma and two spaces.
		for (Iterator i = getItems().iterator(); i.hasNext();)
		{
			Item item = (Item)i.next();

			if (!first)
			{
				sb.append(",  ");
			}

			first = false;

			sb.append(item.toString());
		}

		return sb.toString();
	}
}
