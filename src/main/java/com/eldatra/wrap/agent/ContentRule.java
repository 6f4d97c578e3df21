/*
 * Declares integer codes for content rules and splits them into two disjoint groups, answered by
 * the two static classifiers. For every code listed in a switch, the two methods return opposite
 * results, and both throw FetchRuntimeException for any value not listed. The codes are not
 * contiguous, so the classifiers switch on each value and do not test ranges. The abstract class
 * adds no fields to PersistentObject.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;

abstract public class ContentRule extends PersistentObject {

   public static final int DONT_ALLOW_NULL = 1;
   public static final int DONT_ALLOW_HTML = 2;
   public static final int MUST_BE_NUMBER = 3;
   public static final int MIN_WORDS = 4;
   public static final int MAX_WORDS = 5;
   public static final int MUST_BE_VALID_URL = 9;
   public static final int MIN_ITEMS = 17;
   public static final int MAX_ITEMS = 18;
   public static final int DONT_ALLOW_EMPTY_LIST = 19;
   public static final int DONT_ALLOW_EMPTY_GROUP = 20;

   public static final int MUST_BE_FETCHABLE = 10;
   public static final int MUST_CONTAIN_REGEX = 11;
   /**
    * 999 appears in neither switch, so passing it to isValidationRule or isProcessingRule throws.
    */
   public static final int TEMPORARY_MUST_CONTAIN_REGEX = 999;

   public static final int STRIP_HTML = 6;
   public static final int QUALIFY_URL = 7;
   public static final int FETCH_BINARY = 8;
   public static final int DECODE_URL = 12;
   public static final int DECODE_HTML = 13;
   public static final int DECODE_XML = 14;
   public static final int APPLY_REG_EXPR = 15;
   public static final int POSTPROCESS_CUSTOM = 16;

   /**
    * Returns true for the twelve codes in the first case list and false for the eight in the
    * second. It throws for anything else, for example 0, 21 or TEMPORARY_MUST_CONTAIN_REGEX.
    */
   public static boolean isValidationRule(int ruleType) {
      switch (ruleType) {
         case DONT_ALLOW_NULL:
         case DONT_ALLOW_EMPTY_LIST:
         case DONT_ALLOW_EMPTY_GROUP:
         case DONT_ALLOW_HTML:
         case MUST_BE_NUMBER:
         case MIN_WORDS:
         case MAX_WORDS:
         case MUST_BE_FETCHABLE:
         case MUST_BE_VALID_URL:
         case MUST_CONTAIN_REGEX:
         case MIN_ITEMS:
         case MAX_ITEMS:
            return true;
         case STRIP_HTML:
         case DECODE_HTML:
         case DECODE_XML:
         case DECODE_URL:
         case FETCH_BINARY:
         case APPLY_REG_EXPR:
         case POSTPROCESS_CUSTOM:
         case QUALIFY_URL:
            return false;
         default:
            throw new FetchRuntimeException("Invalid content rule type: '" + ruleType + "'");
      }
   }

   /**
    * Uses the same case lists as isValidationRule with the results swapped. A new code must be
    * added to both switches, or the switch without it will throw for it.
    */
   public static boolean isProcessingRule(int ruleType) {
      switch (ruleType) {
         case DONT_ALLOW_NULL:
         case DONT_ALLOW_EMPTY_LIST:
         case DONT_ALLOW_EMPTY_GROUP:
         case DONT_ALLOW_HTML:
         case MUST_BE_NUMBER:
         case MIN_WORDS:
         case MAX_WORDS:
         case MUST_BE_FETCHABLE:
         case MUST_BE_VALID_URL:
         case MUST_CONTAIN_REGEX:
         case MIN_ITEMS:
         case MAX_ITEMS:
            return false;
         case STRIP_HTML:
         case DECODE_HTML:
         case DECODE_XML:
         case DECODE_URL:
         case FETCH_BINARY:
         case APPLY_REG_EXPR:
         case POSTPROCESS_CUSTOM:
         case QUALIFY_URL:
            return true;
         default:
            throw new FetchRuntimeException("Invalid content rule type: '" + ruleType + "'");
      }
   }

}
