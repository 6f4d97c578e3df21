/*
 * Records the document one operation produced, together with the transformation and the
 * operation's position in that transformation's step list.
 */
package com.eldatra.xmltransformer.data.apply;

import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.operation.Operation;

public class OperationResult {

  private Transformation m_transformation;
  private int m_operationIndex;
  private TransformedDocument m_result;

  public OperationResult(Transformation a_transformation, int a_operationIndex,
      TransformedDocument a_result) {
    m_transformation = a_transformation;
    m_operationIndex = a_operationIndex;
    m_result = a_result;
  }

  public Transformation getTransformation() {
    return m_transformation;
  }

  public int getOperationIndex() {
    return m_operationIndex;
  }

  public TransformedDocument getResult() {
    return m_result;
  }

  /**
   * Looks the operation up by position in getOperations(), which also holds validations.
   * Transformer counts both kinds of step when it assigns the index, so the cast holds for the
   * indexes it creates.
   */
  public Operation getOperation() {
    return (Operation)getTransformation().getOperations().get(getOperationIndex());
  }

}
