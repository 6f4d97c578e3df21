/*
 * Wraps an existing WebArchive together with a file path that callers set and read. getByteContent
 * forwards to the wrapped archive, so it returns that archive's own array. The path is only stored
 * here; nothing in this class reads or writes a file.
 */
package com.eldatra.wrap.document.main.webarchive;

public class WebArchiver { 
  // ------------------.------------------
  // Instance Variables
  // ------------------'------------------
  private WebArchive m_webArchive;
  /**
   * Null until setFilePath is called, since the constructor takes only the archive.
   */
  private String m_filePath;
  
  /*--------------------------------------------------
   | Constructors
   | ------------------------------------------------
   */
  public WebArchiver (WebArchive a_webArchive) {
    m_webArchive = a_webArchive;
  }
  
  /*--------------------------------------------------
   | Public Accessors
   | ------------------------------------------------
   */
  public WebArchive getWebArchive() {
    return m_webArchive;
  }
  
  public String getFilePath() {
    return m_filePath;
  }
  
  /*-----------------------------------------------------
   |   M U T A T O R S                                                                                       
   | ----------------------------------------------
   */ 
  public void setFilePath(String a_filePath) {
    m_filePath = a_filePath;  
  }
  
  /*--------------------------------------------------
   | Public Methods
   | ------------------------------------------------
   */
  /**
   * Returns the bytes of the wrapped web archive.
   */
  public byte[] getByteContent() {
   // A null archive passed to the constructor surfaces here as a NullPointerException.
   WebArchive webArchive = getWebArchive();
   return webArchive.getByteContent();
  }

}
