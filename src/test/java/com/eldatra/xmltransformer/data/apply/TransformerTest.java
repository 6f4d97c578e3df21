/*
 * Checks that transforming with an empty transformation hands back the very input object as the
 * output; assertSame compares identity, so a copy would fail.
 */
package com.eldatra.xmltransformer.data.apply;

import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformationFactory;
import com.eldatra.xmltransformer.data.TransformedDocument;

import junit.framework.TestCase;

/**
 * Transformer runs a transformation's steps in turn; the result's output is the last step's.
 */
public class TransformerTest extends TestCase {

   public void testTransformationWithoutOperationsGivesItsInput() {
      Transformation transformation = ((TransformationFactory)ObjectFactory.getFactory(Transformation.class)).newInstance();
      TransformedDocument input = new TransformedDocument(Nodes.parse("<Root><Row>a</Row></Root>"));

      assertSame(input, Transformer.getCurrent().transform(input, transformation).getOutput());
   }
}
