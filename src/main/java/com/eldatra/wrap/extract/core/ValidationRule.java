/*
 * An empty class with only the default constructor and no fields.
 */
package com.eldatra.wrap.extract.core;

public class ValidationRule {
}
