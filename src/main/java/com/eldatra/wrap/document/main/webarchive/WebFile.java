package com.eldatra.wrap.document.main.webarchive;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
* A WebFile is a object that represent a file on the internet. A webfile
* can be of type: html document with content or image file with binarycontent
* or any other type of file. A webfile can have zero, one or more child WebFiles.
* We can form a tree with several nodes that are WebFiles.
* */
public class WebFile
{

  public static final int TYPE_HTML = 1;
  public static final int TYPE_IMAGE = 2;
  public static final int TYPE_STYESHEET = 3;
  public static final int TYPE_SCRIPT = 4;
  public static final int TYPE_FRAME = 5;

  //this file type (see variable above)
  private int m_documentType;
  //the complete URL of this web file 
  private String m_url;
  //the string content of this WebFile. Can be empty is 
  //m_contentByte is not empty
  private String m_contentStr;
  //the binary content of this WebFile. Can be empty is 
  //m_contentStr is not empty
  private byte[] m_contentByte;
  //character set of this web file
  private String m_charset;
  //children webfiles mapped by their url
  private Map m_childrenUrlToWebFile;

  //constructor
  public WebFile(int a_documentType, String a_url, String a_contentStr)
  {
    m_documentType = a_documentType;
    m_url = a_url;
    m_contentStr = a_contentStr;
    // The children map is created in both constructors so the child getters never return null.
    m_childrenUrlToWebFile = new HashMap();
  }

  //constructor
  public WebFile(int a_documentType, String a_url, byte[] a_contentByte)
  {
    m_documentType = a_documentType;
    m_url = a_url;
    // The string content stays null when built with bytes, and the byte content stays null in the
    // other constructor.
    m_contentByte = a_contentByte;
    m_childrenUrlToWebFile = new HashMap();
  }

  /**
   * determine if a child WebFile exists for a given url.
   * */
  public boolean isExistingChildUrl(String a_url)
  {
    if(m_childrenUrlToWebFile.containsKey(a_url))
    {
      return true;
    }
    return false;
  }
  
  /**
   * add a new child WebFile to this tree if it is not already a child.
   * */
  public void addChildWebFile(WebFile a_childWebFile)
  {
    // The first child added for a url wins; a later child with the same url is silently ignored,
    // not replaced.
    if(!this.isExistingChildUrl(a_childWebFile.getUrl()))
    { 
      m_childrenUrlToWebFile.put(a_childWebFile.getUrl(), a_childWebFile);
    }
  }
  
  /**
   * Does this WebFile can have children WebFiles?
   * */
  public boolean canHaveChildrenWebFiles()
  {
     // Every type except an image, including scripts and stylesheets, may hold children;
     // addChildWebFile does not check this itself.
     if(this.m_documentType != TYPE_IMAGE)
     {  
      return true;
     }
     return false;
  }
  
  /**
   * Is the content of this WebFile binary (true) 
   * or not (false)?
   * */
  public boolean isBinaryFile()
  {
     // Only images count as binary, so callers should read getContentByte for images and
     // getContentStr for every other type.
     if(this.m_documentType == TYPE_IMAGE) 
     {
      return true;
     }
     return false;
  }
  
  /**
   * Determine the subtype of this WebFile
   * based on its type.
   * */
  public String getContentType()
  {
    // An unknown document type returns an empty string rather than null.
    String l_strContentType = "";
    if(this.m_documentType == TYPE_HTML ||
       this.m_documentType == TYPE_FRAME)
    {
      l_strContentType = "text/html";
      // The charset is appended only when set and not blank, giving for example text/html;
      // charset="UTF-8" with the value in double quotes.
      if(StringUtils.isNotBlank(m_charset))
      {
        l_strContentType+="; charset=\""+m_charset+"\"";
      }
    }
    else if(this.m_documentType == TYPE_IMAGE)
    {
      l_strContentType = "image/gif";
      // Only a url ending in lowercase ".jpg" maps to image/jpeg, so ".JPG" or ".jpeg" fall back
      // to image/gif; getUrl() must not be null here or this throws.
      if(this.getUrl().endsWith(".jpg")){ l_strContentType = "image/jpeg"; }
    }
    else if(this.m_documentType == TYPE_SCRIPT)
    {
      l_strContentType = "application/octet-stream";
    }
    else if(this.m_documentType == TYPE_STYESHEET)
    {
      l_strContentType = "text/css";
    }
    return l_strContentType;
  }
  
   /**
    * get a collection object hoding the children WebFile objects.
    * @return collection of WebFiles objects. Can be empty but not null. 
    * */
  public java.util.Collection getChildrenWebFiles()
  {
    // This is a live view of the map, so later additions show up in it and removing from it
    // removes the child.
    return m_childrenUrlToWebFile.values();
  }
  
   /**
    * get a set object with the children WebFile objects keys (urls).
    * @return set of urls. Can be empty but not null. 
    * */
  public java.util.Set getChildrenWebFileUrls()
  {
    // Same live view rule as the values: removing a url here drops that child from this WebFile.
    return m_childrenUrlToWebFile.keySet();
  }
  
  //accessors methods
  public String getContentStr() {return m_contentStr;}
  public void setContentStr(String a_contentStr) {m_contentStr = a_contentStr;}
  public byte[] getContentByte() {return m_contentByte;}
  public void setContentByte(byte[] a_contentByte) {m_contentByte = a_contentByte;}
  public String getCharset() { return m_charset; }
  public void setCharset( String a_charset ) { m_charset = a_charset; }
  public int getDocumentType() { return m_documentType; }
  public void setDocumentType(int a_documentType) { m_documentType = a_documentType; }
  public String getUrl() { return m_url; }
  public void setUrl( String a_url ) { m_url = a_url; }
  //END accessors methods

}
