/*
 * Serializes the given MimeMessage once, in the constructor, into its full MIME byte form with
 * writeTo and keeps those bytes. Any failure becomes a FetchRuntimeException, and later changes to
 * the message are not reflected in the stored bytes.
 */
package com.eldatra.wrap.document.main.webarchive;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.ByteArrayOutputStream;

import javax.mail.internet.MimeMessage;

public class WebArchive { 
  private MimeMessage m_mimeMessage;
  private byte[] m_byteContent;

  /*--------------------------------------------------
   | Constructors
   | ------------------------------------------------
   */
  public WebArchive (MimeMessage a_mimeMessage) {
    m_mimeMessage = a_mimeMessage;

    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      m_mimeMessage.writeTo(os); 
      m_byteContent = os.toByteArray();
    } catch (Exception e) {
      throw new FetchRuntimeException(e.toString());
    }
  }
  /*--------------------------------------------------
   | Public Accessors
   | ------------------------------------------------
   */
  public byte[] getByteContent() {
    // Returns the stored array itself, not a copy, so changes made by a caller alter the archive's
    // content.
    return m_byteContent;
  }
}
