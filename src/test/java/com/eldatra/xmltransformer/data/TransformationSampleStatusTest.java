/*
 * Traces the status a Transformation's sample persistence map gives each sample through updates,
 * inserts and removals after a simulated save. It also checks that an operation added after
 * samples were set directly still gets a step for every sample. The first test clears the map so
 * an earlier sample counts as stored. The second uses setSamples, not addSample, as a loaded
 * transformation would.
 */
package com.eldatra.xmltransformer.data;

import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistenceStatusMap;
import com.eldatra.xmltransformer.data.operation.Operation;
import com.eldatra.xmltransformer.data.operation.OperationFactory;
import com.eldatra.xmltransformer.data.operation.OperationType;

import java.util.ArrayList;
import java.util.Collections;

import junit.framework.TestCase;

/**
 * The sample statuses that the next save of a transformation acts on (TransformationFactory.storeObject).
 */
public class TransformationSampleStatusTest extends TestCase {

   public void testSaveSeesOnlySamplesToWriteOrDelete() {
      Transformation transformation = ((TransformationFactory)ObjectFactory.getFactory(Transformation.class)).newInstance();
      SampleFactory sampleFactory = (SampleFactory)ObjectFactory.getFactory(Sample.class);
      Sample stored = sampleFactory.newInstance(transformation, "1", null, "<a/>");
      Sample draft = sampleFactory.newInstance(transformation, "2", null, "<b/>");
      transformation.addSample(stored);
      PersistenceStatusMap statusMap = transformation.getSamplePersistenceStatusMap();
      // After the clear, stored counts as already persisted, so its next change is recorded as an
      // update rather than an insert.
      statusMap.clear();  // as after a save

      transformation.sampleWasModified(stored);
      assertEquals("UPDATED", statusMap.getStatus(stored));
      // Added after the clear, draft is new, so its first modification is recorded as INSERTED.
      transformation.addSample(draft);
      transformation.sampleWasModified(draft);
      assertEquals("INSERTED", statusMap.getStatus(draft));
      // The draft was never stored, so there is nothing to delete.
      transformation.removeSample(draft);
      // Removing the persisted sample turns its UPDATED status into DELETED. Removing the INSERTED
      // draft earlier returned it to UNCHANGED.
      transformation.removeSample(stored);

      assertEquals("DELETED", statusMap.getStatus(stored));
      assertEquals("UNCHANGED", statusMap.getStatus(draft));
      // Only stored is left in the map's object list, so a save would delete it and write nothing
      // for draft.
      assertEquals(Collections.singletonList(stored), new ArrayList(statusMap.getObjectsSortedByInsertionOrder()));
   }

   public void testOperationAddedToALoadedTransformationGetsOneStepPerSample() {
      Transformation transformation = ((TransformationFactory)ObjectFactory.getFactory(Transformation.class)).newInstance();
      Sample sample = ((SampleFactory)ObjectFactory.getFactory(Sample.class)).newInstance(transformation, "1", null, "<a/>");
      // The sample bypasses addSample here, so addOperation itself must create the step for the
      // existing sample.
      transformation.setSamples(new ArrayList(Collections.singletonList(sample)));  // as TransformationFactory loads it
      Operation operation = ((OperationFactory)ObjectFactory.getFactory(Operation.class)).newInstance(
            OperationType.getOperationType(OperationType.ID_NO_OPERATION), null, null);

      transformation.addOperation(operation);

      assertSame(operation, transformation.getTransformationStep(sample, operation).getOperation());
      // The step looked up with a null operation is the sample's one without any operation,
      // distinct from the step just created.
      assertNull(transformation.getTransformationStep(sample, null).getOperation());
   }
}
