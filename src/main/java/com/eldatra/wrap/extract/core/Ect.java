package com.eldatra.wrap.extract.core;

/**
 * Marks the classes of the extraction control tree engine; it declares no methods.
 */
public interface Ect {
}
