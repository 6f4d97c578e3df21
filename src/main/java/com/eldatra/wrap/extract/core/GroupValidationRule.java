/*
 * Declares no members; NonExtractingGroupEctNode holds a field of this type.
 */
package com.eldatra.wrap.extract.core;

public class GroupValidationRule {
}
