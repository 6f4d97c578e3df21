/*
 * Holds one stage of a sample's chain: the operation to apply, or null for the final
 * whole-transformation stage, together with the cached output document, any format error, the sets
 * of affected nodes and a validity flag. The owning Transformation marks a step stale through
 * invalidate. It recomputes operation steps with applyOperation and the final step with
 * setDocumentAfter, and both replace the node sets and set the step valid.
 */
package com.eldatra.xmltransformer.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.xmltransformer.data.operation.InvalidFormatException;
import com.eldatra.xmltransformer.data.operation.Operation;

import java.util.HashSet;
import java.util.Set;

public class TransformationStep
{
    private Sample m_sample;
    private Operation m_operation;  // null represents entire Transformation

    /**
     * These stay null or false until the step is first computed, so the getters return null before
     * then.
     */
    private transient boolean m_valid;
    private transient Throwable m_error;
    private transient TransformedDocument m_documentAfter;
    private transient Set m_nodesAffectedBefore;  // Node
    private transient Set m_nodesAffectedAfter;   // Node

    /**
     * For intermediate operations, a transformationStep must be applied
     * so it will know whether an error occured or not.
     */
    public TransformationStep(Sample sample, Operation operation)
    {
        m_sample = sample;
        m_operation = operation;
        m_valid = false;
        m_error = null;
    }

    //------------------------------------------------------------------------------
    // properties
    //------------------------------------------------------------------------------

    public Sample getSample()
    {
        return m_sample;
    }

    public Operation getOperation()
    {
        return m_operation;
    }

    public boolean isValid()
    {
        return m_valid;
    }

    public Throwable getError()
    {
        return m_error;
    }

    public TransformedDocument getDocumentAfter()
    {
        return m_documentAfter;
    }

    public Set getNodesAffectedBefore()
    {
        return m_nodesAffectedBefore;
    }

    public Set getNodesAffectedAfter()
    {
        return m_nodesAffectedAfter;
    }

    //------------------------------------------------------------------------------
    // state properties
    //------------------------------------------------------------------------------

    public boolean hasError()
    {
        return m_error != null;
    }

    //------------------------------------------------------------------------------
    // methods
    //------------------------------------------------------------------------------

    public void setDocumentAfter(TransformedDocument document)
    {
        if (!isEntireTransformation())
            throw new FetchRuntimeException("Can only set DocumentAfter for the TransformationStep representing the entire " +
                                            "transformation. Other TransformationSteps should use applyOperation() instead.");
        // The whole-transformation step applies nothing, so its affected-node sets are always
        // empty.
        m_nodesAffectedBefore = new HashSet();
        m_nodesAffectedAfter = new HashSet();
        m_documentAfter = document;
        m_valid = true;
    }

    public void invalidate()
    {
        m_valid = false;
    }

    public boolean isEntireTransformation()
    {
        return (getOperation() == null);
    }

    /**
     * A format error from the operation does not propagate. The output becomes the unchanged
     * input, the error is kept, and the step is still marked valid, so it is not retried until
     * invalidated. Any other exception propagates before m_valid is set.
     */
    synchronized void applyOperation(TransformedDocument documentBefore)
    {
        if (documentBefore == null)
            throw new FetchRuntimeException("Cannot apply operation because documentBefore is null.");
        if (isEntireTransformation())
            throw new FetchRuntimeException("Cannot apply operation to the TransformationStep representing the entire transformation.");
        // The previous error is cleared so a successful rerun reports no error.
        m_error = null;
        m_nodesAffectedBefore = new HashSet();
        m_nodesAffectedAfter = new HashSet();
        try
        {
            m_documentAfter = getOperation().apply(documentBefore, m_nodesAffectedBefore, m_nodesAffectedAfter);
        }
        catch (InvalidFormatException e)
        {
            m_documentAfter = documentBefore;
            m_error = e;
        } // catch
        m_valid = true;
    }
}
