package com.eldatra.common.persistence2;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;

import org.w3c.dom.Element;

/**
 * Reads the XML answers of a remote repository server: an error is the document
 * &lt;Error&gt;message&lt;/Error&gt;, a yes/no answer is &lt;Result&gt;true&lt;/Result&gt;.
 */
public class RemoteUtils
{
   private RemoteUtils()
   {
   }

   /**
    * Returns the error the response reports, or null if the response is not an Error document.
    */
   public static FetchRuntimeException buildErrorFromErrorString(String responseXml)
   {
      // This text check comes before parsing, so responses without "<Error" are never parsed.
      if (responseXml == null || responseXml.indexOf("<Error") < 0)
      {
         return null;
      }
      Element root = parseOrNull(responseXml);
      // Text that is not XML, or whose root is not Error, gives null rather than an exception.
      if (root == null || !root.getTagName().equals("Error"))
      {
         return null;
      }
      return new FetchRuntimeException(root.getTextContent().trim());
   }

   /**
    * Returns the value of a Result document; false if there is no response.
    */
   public static boolean getResultAsBoolean(String responseXml)
   {
      if (responseXml == null)
      {
         return false;
      }
      // The root tag is not checked. The text of any document is read, and anything but "true" in
      // any case gives false.
      Element root = parseOrNull(responseXml);
      if (root == null)
      {
         // Unlike a null response, text that does not parse as XML throws.
         throw new FetchRuntimeException("The response is not a Result document: " + responseXml);
      }
      return Boolean.valueOf(root.getTextContent().trim()).booleanValue();
   }

   /**
    * Returns the document element of the text, or null if the text is not XML.
    */
   private static Element parseOrNull(String xml)
   {
      try
      {
         return Nodes.parse(xml).getDocumentElement();
      }
      catch (FetchRuntimeException e)
      {
         // Only FetchRuntimeException is turned into null; other exceptions from Nodes.parse pass
         // through.
         return null;
      }
   }
}
