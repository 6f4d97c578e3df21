/*
 * Builds Swing tree nodes that mirror a DOM subtree. Each node wraps an XmlNodeAspect and
 * registers itself in the model's aspect-to-node map as soon as it is constructed. Children are
 * created in document order. When an element's content is not shown inline, it gets a separate
 * closing-tag node placed as the sibling directly after its opening node. Every insertion goes
 * through the model's insertNodeInto, so the model decides whether tree model events are fired.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;

public class XmlTreePaneNode extends DefaultMutableTreeNode {

    private XmlTreePaneModel m_model;
    private XmlNodeAspect m_xmlNodeAspect;


    public XmlTreePaneNode( XmlTreePaneModel model, XmlNodeAspect nodeAspect, boolean recursivelyBuildChildren ) {
        m_model = model;
        m_xmlNodeAspect = nodeAspect;

        // The node is registered before its children are built, so the map already holds this node
        // before any child lookup runs. Registration happens whether or not children are built.
        model.setXmlNodeAspectToXmlTreePaneNodeMapping( nodeAspect, this );

        if ( recursivelyBuildChildren ) {
            // Each child is created with the same flag, so passing true builds the whole subtree.
            buildChildren( recursivelyBuildChildren );
        }
    }

    public XmlTreePaneModel getModel() {
        return m_model;
    }

    public XmlNodeAspect getXmlNodeAspect() {
        return m_xmlNodeAspect;
    }


    @Override
    public String toString() {
        return getXmlNodeAspect().toString();
    }


    private synchronized void buildChildren( boolean recursivelyBuildChildren ) {
        XmlNodeAspect xmlNodeAspect = getXmlNodeAspect();
        // A closing-tag aspect wraps the same element as its opening tag, so building children
        // here would duplicate the element's content.
        if ( !xmlNodeAspect.getAspect().equals( "elementNameClose" ) ) {      // A closing tag gets no children of its own.

            Node childXmlNode = xmlNodeAspect.getXmlNode().getFirstChild();
            while ( childXmlNode != null ) {
                // No parent check is needed because every child comes from getFirstChild or
                // getNextSibling of this node.
                XmlTreePaneNode childTreePaneNode = buildAndAddChild( childXmlNode, recursivelyBuildChildren, false );
                if ( childTreePaneNode != null ) {
                    // The closing tag is added before the next sibling is processed. For example,
                    // a child element at index 2 gets its closing tag at index 3, and the next
                    // sibling is then appended at 4.
                    childTreePaneNode.buildAndAddElementCloseTagIfNeeded();
                }
                childXmlNode = childXmlNode.getNextSibling();
            }
        }
    }

    /**
     * This public overload never checks that childXmlNode belongs to this node's XML node.
     */
    public XmlTreePaneNode buildAndAddChild( Node childXmlNode, boolean recursivelyBuildChildren ) {
        return buildAndAddChild( childXmlNode, recursivelyBuildChildren, false );
    }

    // A XML node has been added, so update the GUI components as necessary
    // to show it to the user.
    private synchronized XmlTreePaneNode buildAndAddChild( Node childXmlNode, boolean recursivelyBuildChildren, boolean checkValidityOfParent ) {
        if ( checkValidityOfParent && ( ( childXmlNode.getParentNode() == null ) ||
                                        ( childXmlNode.getParentNode() != getXmlNodeAspect().getXmlNode() ) ) ) {
            throw new FetchRuntimeException( "childXMLNode is not a child of this XML node: " + childXmlNode.getNodeName() );
        }


        XmlTreePaneModel model = getModel();
        XmlNodeAspect childNodeAspect = null;
        switch ( childXmlNode.getNodeType() ) {
            case Node.ELEMENT_NODE:
                childNodeAspect = new XmlNodeAspect( childXmlNode, "elementNameOpen" );
                break;

            case Node.TEXT_NODE: {
                // Text is handled inline when this node is an elementNameOpen whose only child is
                // that text. For example, in <a>hi</a> no tree node is made for "hi" and this
                // method returns null.
                boolean handlesChildTextNodeDisplay = XmlTreePaneModel.nodeHandlesDisplayOfNodeType( getXmlNodeAspect(), "textValue" );
                if ( !handlesChildTextNodeDisplay ) {
                    childNodeAspect = new XmlNodeAspect( childXmlNode, "textValue" );
                }
                break;
            }

            case Node.CDATA_SECTION_NODE:
                childNodeAspect = new XmlNodeAspect( childXmlNode, "cDataValue" );
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                childNodeAspect = new XmlNodeAspect( childXmlNode, "processingInstructionName" );
                break;

            case Node.COMMENT_NODE:
                childNodeAspect = new XmlNodeAspect( childXmlNode, "commentValue" );
                break;

            case Node.DOCUMENT_TYPE_NODE:
                childNodeAspect = new XmlNodeAspect( childXmlNode, "documentTypeName" );
                break;

            case Node.NOTATION_NODE:
            case Node.ENTITY_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.DOCUMENT_NODE:
            case Node.ATTRIBUTE_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            // Every other node type stops the build with a runtime exception.
            default: {
                String message = "NODE TYPE NOT SUPPORTED: '" + childXmlNode.getClass() + "'   NAME: '" + childXmlNode.getNodeName() + "'";
                throw new FetchRuntimeException( message );
            }

        }

        XmlTreePaneNode childXmlTreePaneNode = null;
        if ( childNodeAspect != null ) {
            // The child and its whole subtree are built first, then appended at the current end of
            // this node's children.
            childXmlTreePaneNode = new XmlTreePaneNode( model, childNodeAspect, recursivelyBuildChildren );
            model.insertNodeInto( childXmlTreePaneNode, this, getChildCount() );
        }

        return childXmlTreePaneNode;
    }


    public synchronized XmlTreePaneNode buildAndAddElementCloseTagIfNeeded() {
        XmlTreePaneNode newXmlTreePaneNode = null;
        if ( getXmlNodeAspect().getAspect().equals( "elementNameOpen" ) ) {

            // If this node doesn't handle the display of children, then it needs to be shown
            // with its own separate closing tag.
            if ( !XmlTreePaneModel.nodeHandlesDisplayOfChildrenNodes( getXmlNodeAspect() ) ) {
                XmlTreePaneModel model = getModel();
                XmlNodeAspect nodeAspect = new XmlNodeAspect( getXmlNodeAspect().getXmlNode(), "elementNameClose" );
                newXmlTreePaneNode = new XmlTreePaneNode( model, nodeAspect, false );
                // This node must already be inserted under a parent before this method is called.
                XmlTreePaneNode parent = (XmlTreePaneNode)getParent();

                int index = parent.getIndex( this ) + 1;         // want to be a sibling, directly after this node.
                model.insertNodeInto( newXmlTreePaneNode, parent, index );
            }
        }

        // Returns null when this is not an opening tag, or when its content is shown inline.
        return newXmlTreePaneNode;
    }

}
