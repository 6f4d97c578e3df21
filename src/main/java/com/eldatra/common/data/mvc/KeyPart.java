package com.eldatra.common.data.mvc;

/**
 * One part of the relative part of a Key: a piece of text, such as "feeds/newspaperwikifeed".
 */
public class KeyPart
{
   /** The text of the part. */
   private final String m_text;

   /**
    * Builds the part for the given text.
    */
   KeyPart(String text)
   {
      // The text is kept as given and may itself hold "/". Only this package can build parts.
      m_text = text;
   }

   /**
    * Returns the text of the part.
    */
   String getText()
   {
      return m_text;
   }

   public boolean equals(Object other)
   {
      // Texts are compared case-sensitively.
      return (other instanceof KeyPart) && m_text.equals(((KeyPart) other).m_text);
   }

   public int hashCode()
   {
      return m_text.hashCode();
   }

   public String toString()
   {
      return m_text;
   }
}
