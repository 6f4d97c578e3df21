/*
 * Holds five run limits, two as long and three as int, each starting at VALUE_NOT_SET (-1). Limits
 * can be read from and written to string maps whose keys match the property names. One set of
 * limits can be merged into another, and an unset value in the source never overwrites anything.
 * clone is a field-by-field copy, which copies everything because every field is a primitive.
 */
package com.eldatra.wrap.agent;

import java.util.HashMap;
import java.util.Map;

public class ExecutionLimits implements Cloneable {

   /**
    * Sentinel for a limit that was never assigned; merging treats it as absent.
    */
   public static final int VALUE_NOT_SET = -1;
   public static final int VALUE_NO_LIMIT = 0;

   private long m_idleTimeLimit = VALUE_NOT_SET;
   private long m_elapsedTimeLimit = VALUE_NOT_SET;
   private int m_pagesFetchedLimit = VALUE_NOT_SET;
   private int m_validationErrorsLimit = VALUE_NOT_SET;
   private int m_operationErrorsLimit = VALUE_NOT_SET;

   /**
    * Unknown keys are skipped, because the boolean returned by setValue is not checked. A
    * non-numeric value for a known key throws NumberFormatException out of this method, and no
    * instance is returned.
    */
   public static ExecutionLimits newInstanceFromNameValueMap(Map<String,String> limitsMap) {
      ExecutionLimits executionLimits = new ExecutionLimits();
      for (Map.Entry<String,String> entry : limitsMap.entrySet()) {
         String name = entry.getKey();
         String value = entry.getValue();
         executionLimits.setValue(name, value);
      }
      return executionLimits;
   }

   /**
    * Returns false for an unrecognised name and changes nothing. A known name has its value parsed
    * as a long or an int to match its field, so '5000000000' for pagesFetchedLimit throws
    * NumberFormatException because it exceeds the int range.
    */
   public boolean setValue(String name, String value) {
      boolean validParameter = true;
      if (name.equals("idleTimeLimit")) {
         long longValue = Long.parseLong(value);
         setIdleTimeLimit(longValue);
      }
      else if (name.equals("elapsedTimeLimit")) {
         long longValue = Long.parseLong(value);
         setElapsedTimeLimit(longValue);
      }
      else if (name.equals("pagesFetchedLimit")) {
         int intValue = Integer.parseInt(value);
         setPagesFetchedLimit(intValue);
      }
      else if (name.equals("validationErrorsLimit")) {
         int intValue = Integer.parseInt(value);
         setValidationErrorsLimit(intValue);
      }
      else if (name.equals("operationErrorsLimit")) {
         int intValue = Integer.parseInt(value);
         setOperationErrorsLimit(intValue);
      }
      else {
         validParameter = false;
      }
      return validParameter;
   }

   /**
    * Writes all five keys, unset ones as '-1'. Passing the result back through
    * newInstanceFromNameValueMap gives the same values.
    */
   public Map<String,String> toNameValueMap() {
      Map<String,String> map = new HashMap<String,String>();
      map.put("idleTimeLimit", String.valueOf(getIdleTimeLimit()));
      map.put("elapsedTimeLimit", String.valueOf(getElapsedTimeLimit()));
      map.put("pagesFetchedLimit", String.valueOf(getPagesFetchedLimit()));
      map.put("validationErrorsLimit", String.valueOf(getValidationErrorsLimit()));
      map.put("operationErrorsLimit", String.valueOf(getOperationErrorsLimit()));
      return map;
   }

   public Object clone() throws CloneNotSupportedException {
      Object clone = super.clone();
      return clone;
   }

   /**
    * Copies each limit that is set in the other object; when overrideExistingValues is false, only
    * fields still at VALUE_NOT_SET here are filled. Example: here elapsed 60 and idle -1, other
    * elapsed 30 and idle 10. Without override the result is elapsed 60, idle 10; with override it
    * is elapsed 30, idle 10.
    */
   public void setLimitsFromExecutionLimits(ExecutionLimits otherExecutionLimits, boolean overrideExistingValues) {
      long otherElapsedTimeLimit = otherExecutionLimits.getElapsedTimeLimit();
      if (otherElapsedTimeLimit != VALUE_NOT_SET && (overrideExistingValues || getElapsedTimeLimit() == VALUE_NOT_SET)) {
         setElapsedTimeLimit(otherElapsedTimeLimit);
      }

      long otherIdleTimeLimit = otherExecutionLimits.getIdleTimeLimit();
      if (otherIdleTimeLimit != VALUE_NOT_SET && (overrideExistingValues || getIdleTimeLimit() == VALUE_NOT_SET)) {
         setIdleTimeLimit(otherIdleTimeLimit);
      }

      int otherPagesFetchedLimit = otherExecutionLimits.getPagesFetchedLimit();
      if (otherPagesFetchedLimit != VALUE_NOT_SET && (overrideExistingValues || getPagesFetchedLimit() == VALUE_NOT_SET)) {
         setPagesFetchedLimit(otherPagesFetchedLimit);
      }

      int otherValidationErrorsLimit = otherExecutionLimits.getValidationErrorsLimit();
      if (otherValidationErrorsLimit != VALUE_NOT_SET && (overrideExistingValues || getValidationErrorsLimit() == VALUE_NOT_SET)) {
         setValidationErrorsLimit(otherValidationErrorsLimit);
      }

      int otherOperationErrorsLimit = otherExecutionLimits.getOperationErrorsLimit();
      if (otherOperationErrorsLimit != VALUE_NOT_SET && (overrideExistingValues || getOperationErrorsLimit() == VALUE_NOT_SET)) {
         setOperationErrorsLimit(otherOperationErrorsLimit);
      }
   }

   public long getIdleTimeLimit() {
      return m_idleTimeLimit;
   }

   public void setIdleTimeLimit(long timeToLive) {
      m_idleTimeLimit = timeToLive;
   }

   public long getElapsedTimeLimit() {
      return m_elapsedTimeLimit;
   }

   public void setElapsedTimeLimit(long timeLimit) {
      m_elapsedTimeLimit = timeLimit;
   }

   public int getPagesFetchedLimit() {
      return m_pagesFetchedLimit;
   }

   public void setPagesFetchedLimit(int fetchedLimit) {
      m_pagesFetchedLimit = fetchedLimit;
   }

   public int getValidationErrorsLimit() {
      return m_validationErrorsLimit;
   }

   public void setValidationErrorsLimit(int errorsLimit) {
      m_validationErrorsLimit = errorsLimit;
   }

   public int getOperationErrorsLimit() {
      return m_operationErrorsLimit;
   }

   public void setOperationErrorsLimit(int errorsLimit) {
      m_operationErrorsLimit = errorsLimit;
   }

}
