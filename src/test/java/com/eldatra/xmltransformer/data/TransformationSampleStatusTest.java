package com.eldatra.xmltransformer.data;

import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistenceStatusMap;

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
      statusMap.clear();  // as after a save

      transformation.sampleWasModified(stored);
      assertEquals("UPDATED", statusMap.getStatus(stored));
      transformation.addSample(draft);
      transformation.sampleWasModified(draft);
      assertEquals("INSERTED", statusMap.getStatus(draft));
      // The draft was never stored, so there is nothing to delete.
      transformation.removeSample(draft);
      transformation.removeSample(stored);

      assertEquals("DELETED", statusMap.getStatus(stored));
      assertEquals("UNCHANGED", statusMap.getStatus(draft));
      assertEquals(Collections.singletonList(stored), new ArrayList(statusMap.getObjectsSortedByInsertionOrder()));
   }
}
