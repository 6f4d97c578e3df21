/*
 * Turns a column, a condition and a value into a rule string of the form type($column$, "value").
 * The value part is dropped for the four conditions that test the column alone.
 */
package com.eldatra.feed.data;

import org.apache.commons.lang.StringUtils;

public class NonAggregateRuleBuilder
{
    public static String buildRule(String columnName, NonAggregateRuleCondition condition, String value)
    {    
        // An empty or null column yields an empty rule.
        if (StringUtils.isEmpty(columnName))
        {
            return "";
        }
        
        String function = condition.getType();
        
        if (StringUtils.isEmpty(value)) value = "";
                        
        String rule = function + "($" + columnName + "$";
        
        // Example: price, greaterThan and 10 give greaterThan($price$, "10"); price with isEmpty
        // gives isEmpty($price$).
        if (!isFunctionWithNoValue(function))
        {
            rule += ", " + "\"" + value + "\"";
        }
        
        rule += ")";

        return rule;

    }

    private static boolean isFunctionWithNoValue(String conditionType)
    {       
        if (conditionType.equals(NonAggregateRuleCondition.IS_EMPTY) ||
            conditionType.equals(NonAggregateRuleCondition.IS_NOT_EMPTY) ||
            conditionType.equals(NonAggregateRuleCondition.IS_UPPPER_CASE) ||
            conditionType.equals(NonAggregateRuleCondition.IS_LOWER_CASE))
        {
            return true;
        }
        return false;
    }    
}
