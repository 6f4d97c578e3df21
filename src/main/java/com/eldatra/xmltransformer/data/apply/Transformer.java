/*
 * Runs a transformation's steps in order over a document. Each operation receives the previous
 * operation's output, and each validation checks the document as it stands at that point. Results
 * are gathered into a TransformationResult. The single instance from getCurrent() carries two
 * filter flags, both true by default, and later calls from every caller use whatever values they
 * were last set to.
 */
package com.eldatra.xmltransformer.data.apply;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.operation.Operation;
import com.eldatra.xmltransformer.data.validation.Validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Transformer {

  private static Transformer s_current = new Transformer();

  boolean m_includeFinalOperationOnly;
  boolean m_includeFailedValidationsOnly;

  public static Transformer getCurrent() {
    return s_current;
  }

  private Transformer() {
    init();
  }

  private void init() {
    m_includeFinalOperationOnly = true;
    m_includeFailedValidationsOnly = true;
  }

  public boolean includeFinalOperationOnly() {
    return m_includeFinalOperationOnly;
  }

  public void setIncludeFinalOperationOnly(boolean a_includeOnly) {
    m_includeFinalOperationOnly = a_includeOnly;
  }

  public boolean includeFailedValidationsOnly() {
    return m_includeFailedValidationsOnly;
  }

  public void setIncludeFailedValidationsOnly(boolean a_includeOnly) {
    m_includeFailedValidationsOnly = a_includeOnly;
  }

  public TransformationResult transform(TransformedDocument a_input, Transformation a_transformation) {
    List operationAndValidationList = a_transformation.getOperations();
    List operationResults = new ArrayList();
    List validationResults = new ArrayList();
    TransformedDocument originalInput = a_input;
    // Starts at -1 so that the increment at the top of each pass gives the step's position in the
    // combined list, validations included. Result objects use this position to look the step up
    // again.
    int index = -1;
    for (Iterator iter = operationAndValidationList.iterator(); iter.hasNext();) {
      Object operationOrValidation = iter.next();
      index++;
      if (operationOrValidation instanceof Operation) {
        Operation operation = (Operation)operationOrValidation;
        
        TransformedDocument result = operation.apply(a_input, null, null);

        OperationResult operationResult = new OperationResult(a_transformation, index, result);
        // In final-only mode the list never grows past one entry: the first result is added, and
        // each later one overwrites slot 0. After operations A, B and C, only C's result remains.
        if (!operationResults.isEmpty() && includeFinalOperationOnly()) {
          operationResults.set(0, operationResult);
        } else {
          operationResults.add(operationResult);
        }

        // Chains the steps, so the next step sees this result, while originalInput keeps the first
        // document for the result object.
        a_input = result;
      } else if (operationOrValidation instanceof Validation) {
        Validation validation = (Validation)operationOrValidation;
        boolean isValid = validation.apply(a_input, null, null);
        // Keeps the result unless it passed while failed-only filtering is on. With the flag true,
        // a passing validation is dropped and a failing one is kept; with it false, both are kept.
        if (!(isValid && includeFailedValidationsOnly())) {
          ValidationResult validationResult = new ValidationResult(a_transformation, index, isValid);
          validationResults.add(validationResult);
        }
      } else {
        throw new FetchRuntimeException("Unexpected operation type: '"
            + operationOrValidation.getClass() + "'.");
      }
    }
    TransformationResult transformationResult = new TransformationResult(a_transformation, originalInput,
        operationResults, validationResults, includeFinalOperationOnly(),
        includeFailedValidationsOnly());
    return transformationResult;
  }

}
