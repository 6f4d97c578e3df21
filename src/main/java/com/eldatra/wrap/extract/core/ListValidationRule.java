/*
 * Declares no fields or methods; its body is empty.
 */
package com.eldatra.wrap.extract.core;

public class ListValidationRule {
}
