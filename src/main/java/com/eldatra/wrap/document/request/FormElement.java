package com.eldatra.wrap.document.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * One input of an HTML form as an agent declares it: its type, its name and value, each either
 * literal or given by an alias (a request piece expression resolved against bindings), and the
 * options of a SELECT.
 */
public class FormElement {

   /**
    * One OPTION of a SELECT: the text shown and the value sent.
    */
   public static class Option {

      private final String m_optionName;
      private final String m_optionValue;

      Option(String optionName, String optionValue) {
         m_optionName = optionName;
         m_optionValue = optionValue;
      }

      public String getOptionName() {
         return m_optionName;
      }

      public String getOptionValue() {
         return m_optionValue;
      }
   }

   private final int m_type;
   private final String m_name;
   private final String m_nameAlias;
   /**
    * Not final, because setValueIfNull may fill it in later.
    */
   private String m_value;
   private final String m_valueAlias;
   private final List m_options = new ArrayList();

   /**
    * @param type the input type code, e.g. RequestInput.IMAGE or RequestInput.SELECT
    */
   public FormElement(int type, String name, String nameAlias, String value, String valueAlias) {
      m_type = type;
      m_name = name;
      m_nameAlias = nameAlias;
      m_value = value;
      m_valueAlias = valueAlias;
   }

   public int getType() {
      return m_type;
   }

   public String getName() {
      return m_name;
   }

   public String getNameAlias() {
      return m_nameAlias;
   }

   public String getValue() {
      return m_value;
   }

   public String getValueAlias() {
      return m_valueAlias;
   }

   /** A non-blank alias wins over the literal name. */
   public boolean nameIsAlias() {
      // A null, empty or white-space-only alias falls back to the literal name.
      return StringUtils.isNotBlank(m_nameAlias);
   }

   /** A non-blank alias wins over the literal value. */
   public boolean valueIsAlias() {
      // The same blank rule as for the name.
      return StringUtils.isNotBlank(m_valueAlias);
   }

   public void addOption(String optionName, String optionValue) {
      // Duplicates are kept, and options are stored whatever the element's type.
      m_options.add(new Option(optionName, optionValue));
   }

   /** The options in the order they were added. */
   public Collection getOptions() {
      // Returns the live list, not a copy.
      return m_options;
   }

   /**
    * Gives a missing value the one a browser would send: the first option's, or "".
    */
   public void setValueIfNull() {
      if (m_value == null) {
         // Only null is replaced, and an empty string is kept as it is. Example: options (One, 1)
         // then (Two, 2) give the value 1.
         m_value = m_options.isEmpty() ? "" : ((Option) m_options.get(0)).getOptionValue();
      }
   }
}
