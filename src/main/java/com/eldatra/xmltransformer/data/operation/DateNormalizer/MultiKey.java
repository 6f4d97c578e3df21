package com.eldatra.xmltransformer.data.operation.DateNormalizer;

import java.util.Arrays;

/**
 * Lookup key holding several aliases for one value, stored sorted and lower-cased so that a
 * one-word probe key finds its entry.
 */
public class MultiKey {
  private String[] m_keys;

  public MultiKey(String[] a_keys) {
    this.m_keys = a_keys;
    // The array is sorted in place before lower-casing, and the caller's array is kept, not
    // copied, so later changes to it also change this key.
    Arrays.sort(getKeys());
    String[] keys = getKeys();
    for(int i=0;i<keys.length;i++)
      keys[i] = keys[i].toLowerCase();
  }
  private String[] getKeys() { return this.m_keys; }

  // Matches when this key's first entry is one of the other key's entries
  public boolean equals(Object a_obj) {
    // Asymmetric: a one-alias probe equals a stored key when its word is among that key's aliases,
    // which is what map lookups need.
    if ((a_obj instanceof MultiKey) 
        && (Arrays.binarySearch(((MultiKey)a_obj).getKeys(), getKeys()[0]) >= 0)) {
      return true;
    }
    else
      return false;
  }
  // Hashes on the first three letters so that all aliases share a bucket
  public int hashCode() {
    // A first key shorter than three characters is hashed whole.
    String str = getKeys()[0];
    str = str.substring(0,Math.min(3, str.length())).toLowerCase();
    return str.hashCode();
  }
}
