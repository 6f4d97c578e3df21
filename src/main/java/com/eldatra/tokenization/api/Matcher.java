package com.eldatra.tokenization.api;

/**
 * One element of a rule's search pattern. Matchers that test a single token implement
 * {@link TokenMatcher}; others (such as position anchors) are handled by their users.
 */
public interface Matcher {
}
