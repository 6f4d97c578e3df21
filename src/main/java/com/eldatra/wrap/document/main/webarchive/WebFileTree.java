package com.eldatra.wrap.document.main.webarchive;

/**
* An object of type WebFileTree represent a tree that 
* holds a WebFile data object. This tree is used to
* represent multiple files related to an HTML web page
* (including the HTML page). For example a tree with a HTML
* web page at the root of the tree, and for children nodes
* this HTML page can hold the images, css and javascript files.
* Each children can have children only if the children it self is
* not an image.
* */
public class WebFileTree
{
  //web file at the root of this tree
  private WebFile m_root;

  //constructor
  public WebFileTree(WebFile a_root)
  {
    // The root may be replaced later through setRoot; nothing here stops it being null.
    m_root = a_root;
  }

  /**
   * Children are reached through the root WebFile, since the tree keeps no other nodes.
   */
  public WebFile getRoot() { return m_root; }
  public void setRoot( WebFile a_root ) { m_root = a_root; }
}
