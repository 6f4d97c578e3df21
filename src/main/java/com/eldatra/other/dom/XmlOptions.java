package com.eldatra.other.dom;

import java.util.HashMap;

/**
 * Named options for writing objects as XML (see Xmlizable). The presets "Minimum" and "Maximum"
 * are options too; readers check them first and let individual options override them.
 */
public class XmlOptions implements Cloneable {

   private HashMap m_options = new HashMap();

   public void put(String name, boolean value) {
      // Stored as a Boolean, so getBoolean reads it without parsing.
      m_options.put(name, Boolean.valueOf(value));
   }

   public void put(String name, String value) {
      m_options.put(name, value);
   }

   public void remove(String name) {
      m_options.remove(name);
   }

   public boolean contains(String name) {
      return m_options.containsKey(name);
   }

   /** Returns the option's value, or null when it is not set. */
   public Object get(String name) {
      return m_options.get(name);
   }

   /** Returns the option as a boolean; false when it is not set. */
   public boolean getBoolean(String name) {
      Object value = m_options.get(name);
      if (value instanceof Boolean) {
         return ((Boolean)value).booleanValue();
      }
      // A string is true only when it reads "true", in any case.
      return Boolean.valueOf((String)value).booleanValue();
   }

   /** Returns the option as an int (a number option, or a string holding one). */
   public int getInt(String name) {
      Object value = m_options.get(name);
      if (value instanceof Number) {
         return ((Number)value).intValue();
      }
      // An unset option throws NumberFormatException, as does a string that is no integer.
      return Integer.parseInt((String)value);
   }

   /** Returns the option as a string, or "" when it is not set. */
   public String getString(String name) {
      Object value = m_options.get(name);
      // A Boolean option comes back as "true" or "false".
      return (value == null) ? "" : value.toString();
   }

   /** True when the "Minimum" preset (least output) is set. */
   public boolean isMinimum() {
      return getBoolean("Minimum");
   }

   /** True when the "Maximum" preset (most output) is set. */
   public boolean isMaximum() {
      return getBoolean("Maximum");
   }

   /** Returns a copy whose options can change without changing this one's. */
   public Object clone() {
      try {
         XmlOptions copy = (XmlOptions)super.clone();
         // The map is copied so the copy's puts and removes leave this one alone; its values,
         // Boolean or String, cannot change.
         copy.m_options = (HashMap)m_options.clone();
         return copy;
      } catch (CloneNotSupportedException e) {
         throw new InternalError(e.toString());
      }
   }
}
