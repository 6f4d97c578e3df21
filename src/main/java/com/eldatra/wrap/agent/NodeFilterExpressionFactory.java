/*
 * Turns a FILTER XML element into a NodeFilterExpression. It reads the optional disabled
 * attribute, then takes the node id, operator code and comparison value from the LeftOp, Operator
 * and RightOp child elements. buildDescriptor registers NodeFilterExpression as the class this
 * factory describes.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.other.dom.Nodes;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds NodeFilterExpression objects from FILTER XML elements.
 */
public class NodeFilterExpressionFactory
extends ObjectFactory
{

  public NodeFilterExpressionFactory()
  {
    super();
  }

  public ClassDescriptor buildDescriptor()
  {
    ClassDescriptor descriptor = new ClassDescriptor();

    descriptor.setDescribedClass(NodeFilterExpression.class);
    descriptor.setKeyPropertyNames(null);
    descriptor.setPersistent(true);
    descriptor.setPersistentLocation(101);
    descriptor.setPersistentFormat(201);
    return descriptor;
  }


  @Override
  public PersistentObject buildObjectCustom(Object data)
  {
    try
    {
      /* Extract document root node, and check tag name. */

      Element documentRootNode = (Element) data;
      Nodes.validateName(documentRootNode,"FILTER");

      /* Extract element children. */

      NodeList nodeList = documentRootNode.getChildNodes();
      String childNodeId = null;
      // -999 is kept when no Operator element appears; it matches no operator constant, so
      // evaluate reaches an "Invalid operator type" error whenever a text or parsed numeric
      // comparison runs.
      int    operator = -999;
      Object value = null;
      boolean isDisabled = false;


      // An absent attribute leaves the expression enabled; a present one must be exactly "yes" or
      // "no", so "Yes" or "true" throws.
      Attr isDisabledAttribute = documentRootNode.getAttributeNode("disabled");
      if(isDisabledAttribute != null)
      {
        String isDisabledValue = isDisabledAttribute.getValue();
        if(isDisabledValue.equals("yes"))
        {
          isDisabled = true;
        }
        else if(isDisabledValue.equals("no"))
        {
          isDisabled = false;
        }
        else
        {
          throw new FetchRuntimeException("Invalid disabled value: '" + isDisabledValue + "'");
        }
      }

      /* Extract filter operands and operator. */
      for( int i = 0; i < nodeList.getLength(); i++ )
      {
          Node child =  nodeList.item(i);

          if( child.getNodeType() != Node.ELEMENT_NODE )
          {
              continue;
          }

          String nodeName = child.getNodeName();

          if( nodeName.equals("LeftOp") )
          {
              // If an element repeats, the last occurrence wins; a missing LeftOp leaves the id
              // null.
              childNodeId = Nodes.getFirstChildValue( child );
          }
          else if( nodeName.equals("Operator") )
          {
              // A non-integer value makes parseInt throw NumberFormatException, which the catch
              // below wraps.
              operator = Integer.parseInt( Nodes.getFirstChildValue( child ) );
          }
          else if( nodeName.equals("RightOp") )
          {
              // Kept as a String; a missing RightOp leaves null, which evaluate treats as an empty
              // comparison value.
              value = Nodes.getFirstChildValue( child );
          }
          else
          {
            // Every child element must be one of the three names; other node types are skipped
            // above.
            throw new FetchRuntimeException("Invalid FILTER node: '" + nodeName + "'");
          }
      }

      return new NodeFilterExpression(childNodeId, operator, value, isDisabled);
    }

    /* Re-throw failures. */

    catch( Throwable e )
    {
      // Every failure, including the FetchRuntimeExceptions thrown above, is wrapped again in a
      // new FetchRuntimeException.
      throw new FetchRuntimeException(e);
    }
  }

}
