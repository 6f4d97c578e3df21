/*
 * Holds what one Transformer run produced: the input as it was before the run, the recorded
 * operation results in step order, and the recorded validation results. It also keeps the two
 * flags that were in force, which tell a reader whether each list is complete or filtered.
 */
package com.eldatra.xmltransformer.data.apply;

import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformedDocument;

import java.util.List;

public class TransformationResult {

  private Transformation m_transformation;
  private TransformedDocument m_input;
  private List m_operationResults;
  private List m_validationResults;

  /**
   * Copied from the Transformer at the end of the run. When true, the operation list holds at most
   * one entry, the latest operation's result.
   */
  boolean m_includesFinalOperationOnly;
  /**
   * When true, the validation list leaves out validations that passed.
   */
  boolean m_includesFailedValidationsOnly;

  public TransformationResult(Transformation a_transformation, TransformedDocument a_input,
      List a_operationResults, List a_validationResults, boolean a_includesFinalOperationOnly,
      boolean a_includesFailedValidationsOnly) {
    m_transformation = a_transformation;
    m_input = a_input;
    m_operationResults = a_operationResults;
    m_validationResults = a_validationResults;
    m_includesFinalOperationOnly = a_includesFinalOperationOnly;
    m_includesFailedValidationsOnly = a_includesFailedValidationsOnly;
  }

  public Transformation getTransformation() {
    return m_transformation;
  }

  public TransformedDocument getInput() {
    return m_input;
  }

  public List getOperationResults() {
    return m_operationResults;
  }

  public List getValidationResults() {
    return m_validationResults;
  }

  public boolean includesFinalOperationOnly() {
    return m_includesFinalOperationOnly;
  }

  public boolean includesFailedValidationsOnly() {
    return m_includesFailedValidationsOnly;
  }

  /**
   * Returns the last recorded operation result, or the input if the transformation contained no
   * operations.
   */
  public TransformedDocument getOutput() {
    // No operation results means the steps were all validations or there were none, so the output
    // is the input unchanged.
    if (getOperationResults().isEmpty()) {
      return getInput();
    }
    OperationResult operationResult = (OperationResult)getOperationResults().get(
        getOperationResults().size() - 1);
    return operationResult.getResult();
  }

}
