/*
 * Holds a transformation as an ordered list of samples and an ordered list of operations, and
 * caches for each sample a chain of TransformationStep objects: one step per operation in list
 * order, then a final step with a null operation that stands for the whole transformation. The
 * methods that change samples or operations keep every chain aligned with the operation list. They
 * also set the dirty flag, record sample changes in the persistence status map, and invalidate the
 * steps from the changed point onward. Result documents are computed only on request.
 * ensureTransformationStepIsValid first validates earlier steps, then feeds each step either the
 * previous step's output or the sample's own transformed document.
 */
package com.eldatra.xmltransformer.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.persistence.PersistenceStatusMap;
import com.eldatra.wrap.agent.repository.AbstractRepositoryItem;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.xmltransformer.data.operation.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Transformation
    extends AbstractRepositoryItem
{
    private String m_version = null;             // saved
    private List m_samples;                      // saved
    private List m_operations;                   // saved
    private String m_encoding;                   // saved

    /**
     * Set to true by every mutator in this class and reset to false by
     * TransformationFactory.storeObject once everything is written.
     */
    private transient boolean m_dirty = false;

    private transient String m_id;

    // keep track of sample modifications (not saved to db or filesystem)
    private transient PersistenceStatusMap m_samplePersistenceStatusMap;

    // cache transformationSteps for each sample (not saved to db or filesystem)
    private transient Map m_sampleToTransformationStepsMap;

    /**
     * Package-private; the samples and operations lists stay null until setSamples and
     * setOperations are called, as newInstance and buildObjectCustom in the factory do, so the
     * step cache cannot be built before then.
     */
    Transformation()
    {
        m_samples = null;               // list of Sample objects
        m_operations = null;            // list of Operation objects
        m_encoding = null;

        m_samplePersistenceStatusMap = new PersistenceStatusMap();
        // Left null so the step chains are built lazily on first use, after the lists have been
        // set.
        m_sampleToTransformationStepsMap = null;
    }

    /**
     * Package-private wrapper so the factory in this package can assign the repository when
     * loading, inserting or moving a transformation.
     */
    void setAgentRepository(AgentRepository repository)
    {
        super.setRepository(repository);
    }

    /**
     * Overridden so that classes in this package, such as the factory, can call setId.
     */
    @Override
    protected void setId(HierarchicalId id)
    {
        super.setId(id);
    }

    void setDirty(boolean dirty)
    {
        m_dirty = dirty;
    }

    void setVersion(String version)
    {
        m_version = version;
    }

    void setSamples(List samples)
    {
        m_samples = samples;
    }

    void setOperations(List operations)
    {
        m_operations = operations;
    }

    public void setEncoding(String encoding)
    {
        m_encoding = encoding;
    }

    PersistenceStatusMap getSamplePersistenceStatusMap()
    {
        return m_samplePersistenceStatusMap;
    }

    public AgentRepository getAgentRepository()
    {
        return (AgentRepository)super.getRepository();
    }

    public String getVersion()
    {
        return m_version;
    }

    public boolean isDirty()
    {
        return m_dirty;
    }

    public List getSamples()
    {
        return m_samples;
    }

    public List getOperations()
    {
        return m_operations;
    }

    public String getEncoding()
    {
        return m_encoding;
    }

    /**
     * Every chain has operations.size() + 1 entries, and the entry at index k belongs to operation
     * k. For example, 2 samples and 3 operations give two lists of 4 steps, with index 3 being the
     * whole-transformation step.
     */
    private Map getSampleToTransformationStepsMap()
    {
        if (m_sampleToTransformationStepsMap == null)
        {
            // Key=Sample, Value=list of TransformationSteps (documentAfter for each operation)
            Map map = new HashMap();
            Iterator i = getSamples().iterator();
            while (i.hasNext())
            {
                Sample sample = (Sample)i.next();
                List steps = new ArrayList();
                Iterator j = getOperations().iterator();
                while (j.hasNext())
                {
                    Operation operation = (Operation)j.next();
                    steps.add(new TransformationStep(sample, operation));
                } // while
                steps.add(new TransformationStep(sample, null));
                map.put(sample, steps);
            } // while
            m_sampleToTransformationStepsMap = map;
        } // if
        return m_sampleToTransformationStepsMap;
    }

    public int getSampleIndex(Sample sample)
    {
        return getSamples().indexOf(sample);
    }

    public void addSample(Sample sample)
    {
        addSample(getSamples().size(), sample);
    }

    /**
     * The sample goes into the list before the cache is fetched. If the cache is first built here,
     * it already holds a chain for this sample, and the put below replaces it with an identical
     * fresh chain.
     */
    public void addSample(int index, Sample sample)
    {
        setDirty(true);

        m_samplePersistenceStatusMap.setStatusInserted(sample);
        getSamples().add(index, sample);

        List steps = new ArrayList();
        Iterator i = getOperations().iterator();
        while (i.hasNext())
        {
            Operation operation = (Operation)i.next();
            steps.add(new TransformationStep(sample, operation));
        } // while
        steps.add(new TransformationStep(sample, null));
        getSampleToTransformationStepsMap().put(sample, steps);
    }

    /**
     * The DELETED status lets a later store or delete remove the sample's stored file, even though
     * the sample is no longer in the list.
     */
    public void removeSample(Sample sample)
    {
        setDirty(true);

        m_samplePersistenceStatusMap.setStatusDeleted(sample);
        getSamples().remove(sample);
        getSampleToTransformationStepsMap().remove(sample);
    }

    /**
     * Every step of this sample's chain depends on the sample's input document, so the whole chain
     * is invalidated, not just one step.
     */
    public void sampleWasModified(Sample sample)
    {
        setDirty(true);

        m_samplePersistenceStatusMap.setStatusUpdated(sample);

        // mark this sample's transformation steps as updated
        List steps = getTransformationStepsDependentOn(sample);
        Iterator i = steps.iterator();
        while (i.hasNext())
        {
            TransformationStep step = (TransformationStep)i.next();
            step.invalidate();
        } // while
    }

    /**
     * Sample ids are parsed as decimal integers, so a non-numeric id throws NumberFormatException.
     * For example, ids "1", "4", "2" give "5", and an empty sample list gives "1".
     */
    public String getNextAvailableSampleId()
    {
        int max = 0;
        Iterator i = getSamples().iterator();
        while (i.hasNext())
        {
            Sample sample = (Sample)i.next();
            max = Math.max(max, Integer.parseInt(sample.getId()));
        } // while
        return String.valueOf(max + 1);
    }

    public int getOperationIndex(Operation operation)
    {
        return getOperations().indexOf(operation);
    }

    public void addOperation(Operation operation)
    {
        addOperation(getOperations().size(), operation);
    }

    /**
     * The cache is fetched before the operation is inserted. Built after the insert, it would
     * already contain a step for the new operation, and the loop would add a second one. Example:
     * operations [A, B] with C inserted at index 1 give chains [A, C, B, whole];
     * operationWasModified(C) then invalidates C, B and the whole step.
     */
    public void addOperation(int index, Operation operation)
    {
        setDirty(true);

        Map stepsMap = getSampleToTransformationStepsMap();
        getOperations().add(index, operation);

        // update all samples
        Iterator i = stepsMap.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            Sample sample = (Sample)entry.getKey();
            List transformationSteps = (List)entry.getValue();
            transformationSteps.add(index, new TransformationStep(sample, operation));
        } // while
        operationWasModified(operation);
    }

    public void removeOperation(Operation operation)
    {
        setDirty(true);

        // The index is taken before removal, and the cache is fetched before removal, so every
        // chain still has the step at that index to drop. The operation must be present, or the
        // index is -1.
        int index = getOperationIndex(operation);
        Map stepsMap = getSampleToTransformationStepsMap();
        getOperations().remove(operation);

        // update all samples
        Iterator i = stepsMap.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            Sample sample = (Sample)entry.getKey();
            List transformationSteps = (List)entry.getValue();
            transformationSteps.remove(index);
        } // while
        // The operation that moved into the removed slot, and everything after it, needs
        // recomputing. Example: removing C from [A, B, C] leaves index 2, which is not below the
        // new size 2, so only the whole-transformation steps are invalidated through null.
        if (index < getOperations().size())
        {
            operation = (Operation) getOperations().get(index);
            operationWasModified(operation);
        } // if
        else
            operationWasModified(null);
    }

    /**
     * The old operation's step is replaced by a fresh, unapplied step at the same index, and the
     * following steps are invalidated through operationWasModified.
     */
    public void replaceOperation(Operation oldOperation, Operation newOperation)
    {
        setDirty(true);

        int index = getOperationIndex(oldOperation);
        getOperations().set(index, newOperation);

        // update all samples
        Iterator i = getSampleToTransformationStepsMap().entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            Sample sample = (Sample)entry.getKey();
            List transformationSteps = (List)entry.getValue();
            transformationSteps.set(index, new TransformationStep(sample, newOperation));
        } // while
        operationWasModified(newOperation);
    }

    /**
     * Invalidates the given operation's step and every later step in all samples' chains. A null
     * operation maps to index operations.size(), so only the whole-transformation steps are
     * invalidated.
     */
    public void operationWasModified(Operation operation)
    {
        setDirty(true);

        // mark all samples' transformation steps as updated
        List steps = getTransformationStepsDependentOn(operation);
        Iterator i = steps.iterator();
        while (i.hasNext())
        {
            TransformationStep step = (TransformationStep)i.next();
            step.invalidate();
        } // while
    }

    /**
     * A null operation selects the last entry of the chain. With 3 operations that is index 3, the
     * whole-transformation step.
     */
    public TransformationStep getTransformationStep(Sample sample, Operation operation)
    {
        if (sample == null)
            return null;

        List transformationSteps = (List)getSampleToTransformationStepsMap().get(sample);
        int index;
        if (operation == null)
            index = getOperations().size();
        else
            index = getOperationIndex(operation);
        return (TransformationStep)transformationSteps.get(index);
    }

    public int getTransformationStepIndex(TransformationStep transformationStep)
    {
        List transformationSteps = (List)getSampleToTransformationStepsMap().get(transformationStep.getSample());
        return transformationSteps.indexOf(transformationStep);
    }

    /**
     * With before set, the result is the step's input: the previous step's output after validating
     * it, or the sample's own document for the first step, which needs no validation. Example: for
     * chain [A, B, whole], before on B returns A's validated documentAfter.
     */
    public TransformedDocument getDocument(TransformationStep transformationStep, boolean before)
    {
        if (transformationStep == null)
            return null;

        if (before)
        {
            TransformationStep previousStep = getPreviousTransformationStep(transformationStep);
            if (previousStep == null)
                return transformationStep.getSample().getTransformedDocument();
            transformationStep = previousStep;
        } // if
        ensureTransformationStepIsValid(transformationStep);
        return transformationStep.getDocumentAfter();
    }

    public TransformationStep getPreviousTransformationStep(TransformationStep transformationStep)
    {
        if (transformationStep == null)
            return null;
        int index = getTransformationStepIndex(transformationStep);
        // The first step has no predecessor; its input is the sample's document.
        if (index == 0)
            return null;
        List transformationSteps = (List)getSampleToTransformationStepsMap().get(transformationStep.getSample());
        return (TransformationStep)transformationSteps.get(index - 1);
    }

    public void ensureTransformationStepIsValid(Sample sample, Operation operation)
    {
        TransformationStep transformationStep = getTransformationStep(sample, operation);
        ensureTransformationStepIsValid(transformationStep);
    }

    /**
     * Recursion validates the step at index - 1 first, down to index 0, so every earlier step has
     * a current documentAfter. A step that is still valid is not recomputed even if an earlier one
     * was. Correct results therefore depend on the mutators invalidating all downstream steps.
     */
    public void ensureTransformationStepIsValid(TransformationStep transformationStep)
    {
        Sample sample = transformationStep.getSample();
        int index = getTransformationStepIndex(transformationStep);

        Operation previousOperation = null;
        // ensure previous steps are valid
        if (index > 0)
        {
            // For the whole-transformation step, index equals operations.size(), so
            // previousOperation is the last operation.
            previousOperation = (Operation)getOperations().get(index - 1);
            ensureTransformationStepIsValid(sample, previousOperation);
        } // if

        if (!transformationStep.isValid())
        {
            // The whole-transformation step applies nothing itself. It reuses the last operation
            // step's output, or the sample's document when there are no operations.
            if (transformationStep.isEntireTransformation())
            {
                if (getOperations().isEmpty())
                    transformationStep.setDocumentAfter(sample.getTransformedDocument());
                else
                {
                    TransformationStep previousStep = getTransformationStep(sample, previousOperation);
                    transformationStep.setDocumentAfter(previousStep.getDocumentAfter());
                }
            } // if
            else
            {
                TransformedDocument documentBefore;
                if (index == 0)
                    documentBefore = sample.getTransformedDocument();
                else
                {
                    TransformationStep previousStep = getTransformationStep(sample, previousOperation);
                    documentBefore = previousStep.getDocumentAfter();
                } // else
                // applyOperation marks the step valid and records a format error on the step
                // instead of throwing it.
                transformationStep.applyOperation(documentBefore);
            } // else
        } // if
    }

    /**
     * Returns a copy, so callers can invalidate or iterate while the cached chain changes. An
     * unknown sample gives an empty list.
     */
    public List getTransformationStepsDependentOn(Sample sample)
    {
        List dependentSteps = (List)getSampleToTransformationStepsMap().get(sample);
        if (dependentSteps == null)
            return new ArrayList(0);
        return new ArrayList(dependentSteps);
    }

    /**
     * Collects, from every sample's chain, the steps from the operation's index to the end.
     * Example: 2 samples, 3 operations, operation at index 1 give 3 steps per sample, 6 in total.
     * The subList views are copied into a new list.
     */
    public List getTransformationStepsDependentOn(Operation operation)
    {
        int index;
        if (operation == null)
            index = getOperations().size();
        else
            index = getOperationIndex(operation);

        List dependentSteps = new ArrayList();
        Iterator i = getSampleToTransformationStepsMap().values().iterator();
        while (i.hasNext())
        {
            List tranformationSteps = (List)i.next();
            tranformationSteps = tranformationSteps.subList(index, tranformationSteps.size());
            dependentSteps.addAll(tranformationSteps);
        } // while
        return dependentSteps;
    }

    /**
     * Same as the operation overload, but only for one sample's chain; an unknown sample gives an
     * empty list.
     */
    public List getTransformationStepsDependentOn(Sample sample, Operation operation)
    {
        List tranformationSteps = (List)getSampleToTransformationStepsMap().get(sample);
        if (tranformationSteps == null)
            return new ArrayList(0);

        int index;
        if (operation == null)
            index = getOperations().size();
        else
            index = getOperationIndex(operation);
        return new ArrayList(tranformationSteps.subList(index, tranformationSteps.size()));
    }
}
