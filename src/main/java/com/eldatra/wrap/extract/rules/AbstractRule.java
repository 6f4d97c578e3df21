package com.eldatra.wrap.extract.rules;

/**
 * Common type of the positional begin/end rules (Rule) and the rules handled by a plug-in
 * (GenericRule).
 */
public abstract class AbstractRule {
}
