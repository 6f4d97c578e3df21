/*
 * Replaces or copies a node's value using the string returned by a user class loaded by name.
 * applyToNode gets that string through makeExternalCall. It then either inserts a new element
 * carrying the result before the node (copy mode) or overwrites the node's own text (in-place
 * mode). Nothing happens when no class name is set.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Classes;
import com.eldatra.common.util.javax.reflection.ReflectionUtils;
import com.eldatra.other.dom.Nodes;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ApplyCustomOperation extends AbstractAlterStructureOperation {

  /**
   * Holds the class name returned by getClassName; a name without a dot is looked up in
   * DEFAULT_CUSTOM_FUNCTION_PACKAGE.
   */
  private String m_cnm;
  /**
   * Holds the name returned by getNewNodeName. It is used only in copy mode, and in-place mode
   * rejects a non-blank value.
   */
  private String m_nnn;

  private boolean m_copy;

  public static final String DEFAULT_CUSTOM_FUNCTION_PACKAGE = 
      "com.eldatra.xmltransformer.data.operation.customfunction";
  
  private static final String ERR_INVOKE = "Error invoking external function: ";

  public ApplyCustomOperation() {
    setClassName(null);
    setCopy(false);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    ApplyCustomOperation operation = (ApplyCustomOperation)super.clone();
    return operation;
  }

  public String getClassName() {
    return m_cnm;
  }

  public void setClassName(String a_className) {
    m_cnm = a_className;
    fireChangeEventOccurred();
  }

  public String getNewNodeName() {
    return m_nnn;
  }

  public void setNewNodeName(String a_newNodeName) {
    m_nnn = a_newNodeName;
    fireChangeEventOccurred();
  }

  public boolean isCopy() {
    return m_copy;
  }

  public void setCopy(boolean a_copy) {
    m_copy = a_copy;
    fireChangeEventOccurred();
  }

  @Override
  protected void applyToNode(Node a_node, Operation.Context a_ctx) {

    String newName = getNewNodeName();
    Document xmlDoc = a_node.getOwnerDocument();

    String result = null;
    String cName = getClassName();
    if (cName != null) {
      result = makeExternalCall(cName, (Element)a_node);
      if (isCopy()) {
        // A blank name falls back to the original node's name, so the copy becomes a same-named
        // sibling.
        if ((newName == null) || newName.equals("")) {
          newName = a_node.getNodeName();
        }
        Element newNode = Nodes.newElement(xmlDoc, newName, result);
        // The new element goes before the original, which stays in place.
        a_node.getParentNode().insertBefore(newNode, a_node);
        a_ctx.addToNodesAffectedAfter(newNode);
      } else {
        // In-place mode only writes a single text value, so it needs a leaf element and no rename.
        if (!Nodes.isLeafXmlElement(a_node)) {
          String msg = "Cannot apply custom function to non-leaf element if not copying.";
          throw new FetchRuntimeException(msg);
        }
        if (!StringUtils.isBlank(newName)) {
          String msg = "Cannot change node name if not copying.";
          throw new FetchRuntimeException(msg);
        }
        Text textNode = (Text)a_node.getFirstChild();
        // An empty leaf has no child, so a text node is created to hold the result.
        if (textNode == null) {
          textNode = xmlDoc.createTextNode(result);
          a_node.appendChild(textNode);
        } else {
          textNode.setNodeValue(result);
        }
        a_ctx.addToNodesAffectedAfter(a_node);
      }
    }
  }

  private String makeExternalCall(String a_cName, Element a_element) {
    String result = null;
    String newMsg = null;

    // For example, "Upper" becomes DEFAULT_CUSTOM_FUNCTION_PACKAGE + ".Upper", while any name
    // containing a dot is used as given.
    if (!StringUtils.contains(a_cName, ".")) {
      a_cName = DEFAULT_CUSTOM_FUNCTION_PACKAGE + "." + a_cName;
    }

    Class theClass = null;
    try {
      theClass = Class.forName(a_cName);
    } catch (ClassNotFoundException e) {
      String errMsg = "The class does not exist.";
      throw new FetchRuntimeException(errMsg, e);
    }
    // The class must pass the CustomFunction check and have an apply(Element) method; each failed
    // check ends in a FetchRuntimeException with its own message.
    if (Classes.isSubclassOf(theClass, CustomFunction.class)) {
      Class[] parameterTypes = { Element.class };
      Object[] args = { a_element };
      Method method = ReflectionUtils.getMethod(theClass, "apply", parameterTypes, true);
      if (method != null) {
        try {
          // Invoked with a null target object. Any exception here, including one from calling
          // toString on a null return, is wrapped together with the class name.
          result = ReflectionUtils.invokeMethod(method, null, args).toString();
          return result;
        } catch (Exception e) {
          throw new FetchRuntimeException(ERR_INVOKE + a_cName, e);
        }
      } else {
        String errMsg = "Class does not have a apply(Element) method";
        throw new FetchRuntimeException(errMsg);
      }
    } else {
      String errMsg = "The class does not implement interface CustomFunction.";
      throw new FetchRuntimeException(errMsg);
    }
  }

}
