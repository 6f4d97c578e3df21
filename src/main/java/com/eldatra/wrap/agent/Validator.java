package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.javax.URLs;
import com.eldatra.common.util.misc.Html;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.wrap.extract.ExtractedNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class for validating data according to a {@link com.eldatra.wrap.agent.ContentRule ContentRule}.
 * 
 * @see com.eldatra.wrap.agent.ValidationRule
 * @see com.eldatra.wrap.agent.ContentRule
 *
 */
public class Validator {
  /**
   * Single shared instance; Validator keeps no fields besides this one.
   */
  private static Validator s_current = new Validator();


  /**
   * Returns the shared <code>Validator</code> instance.
   * 
   * This method always returns the same instance. <code>Validator</code> holds no state,
   * so it can be used by several threads concurrently.  
   * 
   * @return the shared <code>Validator</code> instance
   */
  public static Validator getCurrent() {
    return s_current;
  }


  /**
   * Shortcut method for {@link #getCurrent()}.{@link Validator#validateValue(ExtractionNode, ExtractedNode) validateValue}.
   */
  public static List validate(ExtractionNode enode, ExtractedNode enodeInstance) {
    return getCurrent().validateValue(enode, enodeInstance);
  }

  
  /**
   * Shortcut method for {@link #getCurrent()}.{@link Validator#validateValue(ExtractionNode, String) validateValue}.
   */
  public static List validate(ExtractionNode enode, String value) {
    return getCurrent().validateValue(enode, value);
  }

  
  /**
   * Validates a <code>ExtractedNode</code> instance according to the validation rules
   * set in the given <code>ExtractionNode</code> instance.
   *    
   * @param enode        <code>ExtractionNode</code> that holds the validation rules
   * @param enodeInstance <code>ExtractedNode</code> that holds the value / node structure to be validated 
   * @return a List of the validation rules that were violated
   *         or <code>null</code> if all rules were validated successfully
   */
  public List validateValue(ExtractionNode enode, ExtractedNode enodeInstance) {
    return validateValue(enode, enodeInstance, null);
  }


  /**
   * Validates a value according to the validation rules of the given <code>ExtractionNode</code> instance.
   *    
   * @param enode <code>ExtractionNode</code> that holds the validation rules
   * @param value String to be validated
   * @return a List of the validation rules that were violated
   *         or <code>null</code> if all rules were validated successfully
   */
  public List validateValue(ExtractionNode enode, String value) {
    return validateValue(enode, null, value);
  }
  
  
  /**
   * Shared implementation: when an ExtractedNode is given its content replaces the value argument.
   */
  private List validateValue(ExtractionNode enode, ExtractedNode enodeInstance, String value) {
    ValidationRule vr = enode.getValidationRule();
    if (enodeInstance != null)
      value = enodeInstance.getContent();
    // Stays null until the first failure, so callers get null rather than an empty list when
    // everything passes.
    List failedRuleItems = null;
    
    for (Iterator i = vr.getItems().iterator(); i.hasNext();) {
      ValidationRule.Item item = (ValidationRule.Item) i.next();
      
      // Rule types that only need the String value are checked directly, the others
      // require an ExtractedNode and are skipped when there is none.
      if (item.isPrimitive()) {
        if (!isValidPrimitive(item, value)) {
          if (failedRuleItems == null)
            failedRuleItems = new ArrayList();
          failedRuleItems.add(item);
        }
      } else {
      	// Without an ExtractedNode the advanced items are skipped and count as passed.
      	if (enodeInstance != null && !isValidAdvanced(item, enode, enodeInstance)) {
          if (failedRuleItems == null)
            failedRuleItems = new ArrayList();
          failedRuleItems.add(item);
      	}
      }
    }
    
    return failedRuleItems;
  }
  

  private boolean isValidPrimitive(ValidationRule.Item item, String value) {
    boolean result;
    // Types 4 and 5 read the first value as an int, type 11 reads it as a pattern; the types
    // handled here must match what isPrimitive reports, otherwise the default throws.
    switch (item.getType()) {
    case 1:
      result = validateDontAllowNull(value, item);
      break;
    case 2:
      result = validateDontAllowHtml(value, item);
      break;
    case 4:
      result = validateMinWords(value, item);
      break;
    case 5:
      result = validateMaxWords(value, item);
      break;
    case 3:
      result = validateMustBeNumber(value, item);
      break;
    case 9:
      result = validateMustBeValidUrl(value, item);
      break;
    case 11:
      result = validateMustContainRegularExpresion(value, item);
      break;
    default:
      throw new FetchRuntimeException("Invalid validation type: '" + item.getType() + "'");
    }
    return result;
  }
  
  
  private boolean isValidAdvanced(ValidationRule.Item item, ExtractionNode enode, ExtractedNode enodeInstance) {
  	// The checked test is done once here for all advanced types, though each helper repeats it.
  	if (!item.isChecked())
  	  return true;
  	
    boolean result;
    switch (item.getType()) {
    case 19:
      result = validateDontAllowEmptyList(enodeInstance, item);
      break;
    case 20:
      result = validateDontAllowEmptyGroup(enodeInstance, item);
      break;
    case 17:
      result = validateMinItems(enodeInstance, item);
      break;
    case 18:
      result = validateMaxItems(enodeInstance, item);
      break;
    case 10:
      // Type 10 is the implicit rule the factory adds for content rule type 9.
      result = !enodeInstance.hasPostProcessingException(); 
      break;
    default:
      throw new FetchRuntimeException("Invalid validation type: '" + item.getType() + "'");
    }
    return result;
  }
  
  
  // Primitive checks (take a simple String parameter)
  
  private boolean validateDontAllowNull(String param, ValidationRule.Item validationData) {
    if (!validationData.isChecked())
      return true;
    else
      return !isValueNull(param);
  }
  
  
  private boolean validateDontAllowHtml(String param, ValidationRule.Item validationData) {
    if (validationData.isChecked() && !isValueNull(param))
      return !Html.containsHtml(param);
    else
      return true;
  }

  
  private boolean validateMinWords(String param, ValidationRule.Item validationData) {
    // Empty values skip the word-count limits, so min_words 1 does not reject an empty string;
    // type 1 covers that case.
    if (validationData.isChecked() && !isValueNull(param)) {
      int min = validationData.getIntValue(0);
      return getWordCount(param) >= min;
    } else
      return true;
  }

  
  private boolean validateMaxWords(String param, ValidationRule.Item validationData) {
    if (validationData.isChecked() && !isValueNull(param)) {
      int max = validationData.getIntValue(0);
      return getWordCount(param) <= max;
    } else
      return true;
  }

  
  private boolean validateMustBeNumber(String param, ValidationRule.Item validationData) {
    if (validationData.isChecked() && !isValueNull(param))
      return Numbers.isNumber(param);
    else
      return true;
  }

  
  private boolean validateMustBeValidUrl(String param, ValidationRule.Item validationData) {
    if (validationData.isChecked() && !isValueNull(param))
      return URLs.isValidUrl(param);
    else
      return true;
  }
  
  
  private boolean validateMustContainRegularExpresion(String param, ValidationRule.Item validationData) {
    if (validationData.isChecked() && !isValueNull(param)) {
      String reg = validationData.getStringValue(0);
      return RegExps.contains(param, reg);
    } else
      return true;
  }
    
  
  // Advanced checks (take an ExtractedNode)
  
  private boolean validateDontAllowEmptyList(ExtractedNode enode, ValidationRule.Item validationData) {
    return validateDontAllowEmpty(enode, validationData);
  }
  
  
  private boolean validateDontAllowEmptyGroup(ExtractedNode enode, ValidationRule.Item validationData) {
    return validateDontAllowEmpty(enode, validationData);
  }
  
  
  private boolean validateDontAllowEmpty(ExtractedNode enode, ValidationRule.Item validationData) {
    if (!validationData.isChecked())
      return true;
    else
      return !isChildrenNull(enode);
  }
  
  
  private boolean validateMinItems(ExtractedNode enode, ValidationRule.Item validationData) {
    // An empty child list passes min and max item checks; only the empty-list and empty-group
    // rules reject it.
    if (validationData.isChecked() && !isChildrenNull(enode)) {
      int min = validationData.getIntValue(0);
      return enode.getChildren().size() >= min;
    } else
      return true;
  }


  private boolean validateMaxItems(ExtractedNode enode, ValidationRule.Item validationData) {
    if (validationData.isChecked() && !isChildrenNull(enode)) {
      int max = validationData.getIntValue(0);
      return enode.getChildren().size() <= max;
    } else
      return true;
  }
  
  
  // Some little helper methods
  
  private boolean isValueNull(String value) {
    // Empty string counts as null for every check.
    return value == null || value.length() == 0;
  }
  
  
  private boolean isChildrenNull(ExtractedNode enode) {
    return enode.getChildren().isEmpty();
  }
  
  
  private int getWordCount(String value) {
    // Counts tokens split on whitespace, e.g. "a  b\tc" gives 3; punctuation stays part of a word.
    return new StringTokenizer(value).countTokens();
  }
  
  
  // Test
  
  public static void main(String[] args) {
    ValidationRule vr = new ValidationRule();
    vr.add(1, true, null);
    vr.add(2, true, null);
    ArrayList values;
    values = new ArrayList();
    values.add("1");
    vr.add(4, true, values);
    values = new ArrayList();
    values.add("3");
    vr.add(5, true, values);
    vr.add(3, true, null);
    vr.add(9, true, null);

    for (int i = 0; i < args.length; i++) {
      String value = args[i];
      System.out.println("======================================");
      System.out.println("Value: " + value);
      System.out.println("--------------------------------------");
      for (Iterator j = vr.getItems().iterator(); j.hasNext();) {
        ValidationRule.Item item = (ValidationRule.Item) j.next();
        boolean isValid = Validator.getCurrent().isValidPrimitive(item, value);
        String test = ValidationRule.getTypeAsString(item.getType());
        if (item.getValues() != null)
          test += " " + item.getValuesAsString();
        System.out.println(test + ":   " + isValid);
      }
      System.out.println("======================================");
    }
  }
  
}
