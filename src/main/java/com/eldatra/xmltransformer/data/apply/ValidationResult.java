/*
 * Records the outcome of one validation step, with the transformation and the step's position in
 * its combined step list; the expected and actual values are optional extras.
 */
package com.eldatra.xmltransformer.data.apply;

import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.validation.Validation;

public class ValidationResult {

  private Transformation m_transformation;
  private int m_validationIndex;
  private boolean m_valid;
  private Object m_actualValue;
  private Object m_expectedValue;

  public ValidationResult(Transformation a_transformation, int a_validationIndex, boolean a_valid) {
    // The short form leaves the expected and actual values null, and it is the form Transformer
    // uses.
    this(a_transformation, a_validationIndex, a_valid, null, null);
  }

  public ValidationResult(Transformation a_transformation, int a_validationIndex, boolean a_valid,
      Object a_expectedValue, Object a_actualValue) {
    m_transformation = a_transformation;
    m_validationIndex = a_validationIndex;
    m_valid = a_valid;
    m_expectedValue = a_expectedValue;
    m_actualValue = a_actualValue;
  }

  public Transformation getTransformation() {
    return m_transformation;
  }

  public int getValidationIndex() {
    return m_validationIndex;
  }

  public boolean isValid() {
    return m_valid;
  }

  public Object getExpectedValue() {
    return m_expectedValue;
  }

  public Object getActualValue() {
    return m_actualValue;
  }

  public Validation getValidation() {
    // Indexes the same combined list of operations and validations as
    // OperationResult.getOperation.
    return (Validation)getTransformation().getOperations().get(getValidationIndex());
  }

}
