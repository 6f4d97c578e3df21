package com.eldatra.synonymgroupmatcher.data;

import java.util.LinkedHashMap;

/**
 * The Match of each input object, keyed by the input's index (as a String), in input order.
 */
public class MatchMap extends LinkedHashMap {
}
