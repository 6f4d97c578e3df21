package com.eldatra.xmltransformer.data.operation;

/**
 * Marker base type used to group operations; it adds no behaviour.
 */
public abstract class AbstractAlterNodeOperation extends Operation {
  // Intended to be abstract.
}
