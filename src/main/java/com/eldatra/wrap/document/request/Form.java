package com.eldatra.wrap.document.request;

import com.eldatra.common.persistence.PersistentObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An HTML form as an agent declares it: name (or an alias resolved against bindings), method,
 * encoding type and its inputs. Built by {@link FormFactory}.
 */
public class Form extends PersistentObject {

   /**
    * Method codes. Any other int, such as -1, means no method was declared.
    */
   private static final int GET = 1;
   private static final int POST = 2;

   private final String m_name;
   private final String m_alias;
   private final int m_method;
   private final List m_requestInputs;
   private final String m_encodingType;

   /**
    * @param method GET, POST, or -1 when not declared
    * @param elements FormElement instances, in form order
    * @param encodingType "multipart/form-data", or null for URL encoding
    */
   public Form(String name, String nameAlias, int method, List elements, String encodingType) {
      m_name = name;
      m_alias = nameAlias;
      m_method = method;
      m_encodingType = encodingType;
      // Converted once here, so later changes to the list passed in do not reach this form.
      m_requestInputs = new ArrayList(elements.size());
      for (Iterator i = elements.iterator(); i.hasNext();) {
         m_requestInputs.add(RequestInput.newInstance((FormElement) i.next()));
      }
   }

   /** GET or POST, in any case; -1 for anything else. */
   public static int getMethodFromString(String methodString) {
      // A null string gives -1, because equalsIgnoreCase on a literal returns false for null.
      if ("GET".equalsIgnoreCase(methodString)) {
         return GET;
      } else if ("POST".equalsIgnoreCase(methodString)) {
         return POST;
      }
      return -1;
   }

   /** "GET", "POST", or "" for an unknown method. */
   public static String getMethodAsString(int method) {
      switch (method) {
      case GET:
         return "GET";
      case POST:
         return "POST";
      default:
         // So -1 turns into an empty string, not into a method name.
         return "";
      }
   }

   public String getName() {
      return m_name;
   }

   public String getAlias() {
      return m_alias;
   }

   public int getMethod() {
      return m_method;
   }

   public String getMethodAsString() {
      return getMethodAsString(m_method);
   }

   /** One RequestInput per element, in form order. */
   public List getRequestInputs() {
      // The field itself is returned, so a change made through this list changes the form.
      return m_requestInputs;
   }

   public boolean isMultiPartEncoded() {
      // The comparison is case sensitive. Any other value, null included, means URL encoding.
      return "multipart/form-data".equals(m_encodingType);
   }
}
