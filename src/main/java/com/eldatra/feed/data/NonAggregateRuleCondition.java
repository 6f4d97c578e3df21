/*
 * Defines the fixed set of non-aggregate rule condition types and loads each one as a persistent
 * object keyed by its type string. getType reads the type back from the first text element of the
 * object's relative key. getDescription maps that type to a display label, which toString also
 * returns. getNonAggregateRuleConditions loads one object per entry of types, in that array's
 * order.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.persistence2.PersistentObject;

public class NonAggregateRuleCondition extends PersistentObject
{
   public static final String EQUAL_TO = "equalTo";
   public static final String NOT_EQUAL_TO = "notEqualTo";
   public static final String LESS_THAN = "lessThan";
   public static final String LESS_THAN_OR_EQUAL_TO = "lessThanOrEqualTo";
   public static final String GREATER_THAN = "greaterThan";
   public static final String GREATER_THAN_OR_EQUAL_TO = "greaterThanOrEqualTo";
   public static final String CONTAINS = "contains";
   public static final String DOES_NOT_CONTAIN = "doesNotContain";
   public static final String IS_EMPTY = "isEmpty";
   public static final String IS_NOT_EMPTY = "isNotEmpty";
   public static final String IS_UPPPER_CASE = "isUpperCase";
   public static final String IS_LOWER_CASE = "isLowerCase";
   public static final String MATCH_REGEX = "matchRegex";
   
   /**
    * The order here sets the order of getNonAggregateRuleConditions. A new type must be added both
    * here and in getDescription, which throws for anything it does not know.
    */
   public static final String[] types = new String[] {
      EQUAL_TO,
      NOT_EQUAL_TO,
      LESS_THAN,
      LESS_THAN_OR_EQUAL_TO,
      GREATER_THAN,
      GREATER_THAN_OR_EQUAL_TO,
      CONTAINS,
      DOES_NOT_CONTAIN,
      IS_EMPTY,
      IS_NOT_EMPTY,
      IS_UPPPER_CASE,
      IS_LOWER_CASE,
      MATCH_REGEX
   };
   
   private static final int ALPHA = 0;
   private static final int NUMERIC = 1;
   private static final int ALPHA_NUMERIC = 2;
    
   
   public static NonAggregateRuleCondition getNonAggregateRuleCondition(String type)
   {
      // The key is built from the class and the type string only.
      return (NonAggregateRuleCondition)Persistence.load(Key.newInstance(NonAggregateRuleCondition.class, type));    
   }
   
   public static NonAggregateRuleCondition[] getNonAggregateRuleConditions()
   {
       // The result has the same length and order as types, and whatever load returns is stored as
       // is.
       NonAggregateRuleCondition[] templates = new NonAggregateRuleCondition[types.length];
       
       for (int i = 0; i < types.length; i++)
       {
           templates[i] = getNonAggregateRuleCondition(types[i]);
       }
       
       return templates;
   }
   
   public static String getDescription(String type)
   {
      // Compares with type.equals, so a null type throws NullPointerException before any branch,
      // and an unrecognized type reaches the final throw.
      if (type.equals(EQUAL_TO))
      {
         return "Is Equal To";
      }
      else if (type.equals(NOT_EQUAL_TO))
      {
         return "Is Not Equal To";
      }
      else if (type.equals(LESS_THAN))
      {
         return "Is Less Than";
      }
      else if (type.equals(LESS_THAN_OR_EQUAL_TO))
      {
         return "Is Less Than Or Equal To";
      }
      else if (type.equals(GREATER_THAN))
      {
         return "Is Greater Than";
      }
      else if (type.equals(GREATER_THAN_OR_EQUAL_TO))
      {
         return "Is Greater Than Or Equal To";
      }
      else if (type.equals(CONTAINS))
      {
         return "Contains";
      }
      else if (type.equals(DOES_NOT_CONTAIN))
      {
         return "Does Not Contain";
      }
      else if (type.equals(IS_EMPTY))
      {
         return "Is Empty";
      }
      else if (type.equals(IS_NOT_EMPTY))
      {
         return "Is Not Empty";
      }
      else if(type.equals(IS_UPPPER_CASE))
      {
         return "Is Upper Case";
      }
      else if (type.equals(IS_LOWER_CASE))
      {
         return "Is Lower Case";
      }
      else if (type.equals(MATCH_REGEX))
      {
         return "Matches Regular Expression";
      }
      else
      {
         throw new FetchRuntimeException("Unknown type: '" + type + "'.");
      }
   }
   
   public static String getType(Key relativeKey)
   {
      // Only the first text element is used; any further elements are ignored.
      return relativeKey.toTextArray()[0];
   }
   
   public String getType()
   {
      return getType(getRelativeKey());
   }
   
   
   
   public String getDescription()
   {
      return getDescription(getType());
   }
   
   /**
    * Because toString goes through getDescription, an object whose key holds an unknown type
    * throws here too.
    */
   public String toString()
   {
      return getDescription();
   }
   
   
}
