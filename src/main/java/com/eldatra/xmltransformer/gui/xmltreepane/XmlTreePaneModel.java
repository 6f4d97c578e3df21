package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.xmltransformer.data.TransformedDocument;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a Swing tree over the DOM of a TransformedDocument and keeps a map from each displayed
 * XmlNodeAspect to its tree node for reverse lookup.
 */
public class XmlTreePaneModel {

    private TransformedDocument m_transformedDocument;


    private TreeModel m_treeModel;
    /**
     * Keys are XmlNodeAspect values, so lookups depend on their equals and hashCode; a node mapped
     * twice under an equal aspect keeps only the last entry.
     */
    private Map m_xmlNodeAspectToTreeNodeMap;


    private boolean m_shouldGenerateTreeModelEvents;


    public XmlTreePaneModel( TransformedDocument transformedDocument ) {
        init( transformedDocument );
    }

    public XmlTreePaneModel( XmlTreePaneModel otherXmlTreeModel ) {
        try {
            // The copy constructor works on a clone of the document so the new model does not
            // share DOM state with the other model; a failed clone becomes an unchecked exception.
            TransformedDocument newTransformedDocument = (TransformedDocument)otherXmlTreeModel.getTransformedDocument().clone();
            init( newTransformedDocument );
        } catch ( CloneNotSupportedException e ) {
            throw new FetchRuntimeException( e );
        }
    }

    private void init( TransformedDocument transformedDocument ) {
        m_transformedDocument = transformedDocument;
        m_xmlNodeAspectToTreeNodeMap = new HashMap();
        buildTreeModel();
    }

    public boolean shouldGenerateTreeModelEvents() {
        return m_shouldGenerateTreeModelEvents;
    }


    // controls whether the treeModel sends events when XMLTreeNodes are added to the tree.
    public void setShouldGenerateTreeModelEvents( boolean shouldGenerate ) {
        m_shouldGenerateTreeModelEvents = shouldGenerate;
    }

    public TransformedDocument getTransformedDocument() {
        return m_transformedDocument;
    }

    public TreeModel getTreeModel() {
        return m_treeModel;
    }


    public StyledDocument getStyledDocument() {
        return getTransformedDocument().getStyledDocument();
    }

    public String getText() {
        return getTransformedDocument().getText();
    }

    public XmlTreePaneNode getRootTreePaneNode() {
        XmlNodeAspect nodeAspect = new XmlNodeAspect( getTransformedDocument().getXmlDocument() );
        return getMatchingXmlTreePaneNode( nodeAspect );
    }

    /**
     * The root's first child is the document element's opening-tag node and its second the
     * separate closing-tag node; returns null when that child does not exist, for example when the
     * element shows its children inline and has no closing node.
     */
    public XmlTreePaneNode getDocumentElementTreePaneNode( boolean openingTag ) {
        XmlTreePaneNode root = getRootTreePaneNode();
        if ( openingTag && ( root.getChildCount() > 0 ) ) {
            return (XmlTreePaneNode)root.getChildAt( 0 );
        } else if ( !openingTag && root.getChildCount() > 1 ) {
            return (XmlTreePaneNode)root.getChildAt( 1 );
        } else {
            return null;
        }
    }

    private Map getXmlNodeAspectToTreeNodeMap() {
        return m_xmlNodeAspectToTreeNodeMap;
    }


    public void setXmlNodeAspectToXmlTreePaneNodeMapping( XmlNodeAspect xmlNodeAspect, XmlTreePaneNode xmlTreePaneNode ) {
        getXmlNodeAspectToTreeNodeMap().put( xmlNodeAspect, xmlTreePaneNode );
    }


    // Given a node from the XML Document, return its XMLTreeNode in the treeModel.
    // Note, this only returns the node if the XML node handles its own display.
    // The node may actually be a sibling or ancestor that handles the display of this XML node.
    public XmlTreePaneNode getMatchingXmlTreePaneNode( XmlNodeAspect xmlNodeAspect ) {
        return (XmlTreePaneNode)getXmlNodeAspectToTreeNodeMap().get( xmlNodeAspect );
    }


    // Given a specific node from the XML Document, return its XMLTreeNode in the treeModel.
    // If not found and the return treeNode will handle if this node's display,
    // return the tree node that handles it's display.
    // For example, common cases are if the XML node is a attribute, textValue or elementNameClose.
    // Failing to find a matching containing node is an error condition.
    public XmlTreePaneNode getContainingXmlTreePaneNode( XmlNodeAspect xmlNodeAspect ) {
        Node xmlNode = xmlNodeAspect.getXmlNode();
        if ( xmlNode == null ) {
            return null;
        }

        XmlTreePaneNode containingTreePaneNode = getMatchingXmlTreePaneNode( xmlNodeAspect );
        if ( containingTreePaneNode != null ) {
            return containingTreePaneNode;
        }


        // Move up the chain of ancestors, looking if any of them are an ancestor of the node in question.
        // Since text, comments, attributes and other nodes are all shown within their parent, they
        // can potentially be handled by an ancestor of their direct parent.
        XmlNodeAspect ancestorNodeAspect = null;
        Node ancestorNode;
        // An attribute has no DOM parent, so its owner element is where the search must start.
        if ( xmlNode.getNodeType() == Node.ATTRIBUTE_NODE ) {
            ancestorNode = ( (Attr)xmlNode ).getOwnerElement();
        } else if ( xmlNodeAspect.getAspect().equals( "elementNameClose" ) ) {
            // If a element's closing tag exists, by using this node as the top of the search
            // we force the lookup to find the XMLTreeNode that handles the display of the entire element
            // and its closing tag, instead of finding the separate XMLTreeNode of the child.
            ancestorNode = xmlNode;
        } else {
            ancestorNode = xmlNode.getParentNode();
        }


        // Counts how many levels were climbed; only a match at the first level is accepted below,
        // since text or attributes belong to the nearest element and a higher ancestor never
        // displays them.
        int ancestorCount = 1;
        while ( ( ancestorNode != null ) && ( containingTreePaneNode == null ) ) {
            ancestorNodeAspect = new XmlNodeAspect( ancestorNode );
            containingTreePaneNode = getMatchingXmlTreePaneNode( ancestorNodeAspect );

            if ( containingTreePaneNode == null ) {
                ancestorNode = ancestorNode.getParentNode();
                ancestorCount++;
            }
        }

        // There must have been an error, otherwise the root node would have matched.
        if ( containingTreePaneNode == null ) {
            throw new FetchRuntimeException( "Can't find containing node." );
        }


        // Make sure the matching containing node actually handles the display of the child node.
        if ( ( ancestorCount == 1 ) &&
             ( nodeHandlesDisplayOfNodeType( ancestorNodeAspect, xmlNodeAspect.getAspect() ) ) ) {
            return containingTreePaneNode;
        } else {
            String msg = "Can't find containing node." +
                         "   xmlNodeAspect: " + xmlNodeAspect.toDebugString() +
                         "   containingNode: " + containingTreePaneNode.getXmlNodeAspect().toDebugString() +
                         "   ancestorCount: " + ancestorCount;
            throw new FetchRuntimeException( msg );
        }

    }


    /**
     * When the document is not in format 3, no tree is built and getTreeModel returns null.
     */
    private synchronized void buildTreeModel() {
        if ( getTransformedDocument().isFormat( 3 ) ) {
            // disable model events while the new tree is being built
            m_shouldGenerateTreeModelEvents = false;
            XmlNodeAspect xmlNodeAspect = new XmlNodeAspect( getTransformedDocument().getXmlDocument(), "document" );

            XmlTreePaneNode treeRoot = new XmlTreePaneNode( this, xmlNodeAspect, true );
            m_treeModel = new DefaultTreeModel( treeRoot );
            m_shouldGenerateTreeModelEvents = true;
        } else {
            m_treeModel = null;
        }
    }


    public void insertNodeInto( final XmlTreePaneNode childXmlTreePaneNode, final XmlTreePaneNode parentXmlTreePaneNode, final int index ) {
        if ( !shouldGenerateTreeModelEvents() ) {
            parentXmlTreePaneNode.insert( childXmlTreePaneNode, index );
        } else {

            final DefaultTreeModel treeModel = (DefaultTreeModel)getTreeModel();
            // Tree-model events must reach listeners on the Swing event thread; other threads
            // block until the insert has run there.
            if ( SwingUtilities.isEventDispatchThread() ) {
                treeModel.insertNodeInto( childXmlTreePaneNode, parentXmlTreePaneNode, index );
            } else {
                Runnable runnable = new Runnable() {
                    public void run() {
                        treeModel.insertNodeInto( childXmlTreePaneNode, parentXmlTreePaneNode, index );
                    }
                };
                try {
                    // Interruption or an exception inside the insert is swallowed, so the caller
                    // gets no sign that the node may be missing from the tree.
                    SwingUtilities.invokeAndWait( runnable );
                } catch ( InterruptedException e ) {
                    // ignore
                } catch ( InvocationTargetException e ) {
                    // ignore
                }
            }
        }
    }

    /**
     * An open tag shows its content inline only when it has no children or exactly one text child,
     * for example <a>text</a>; any other content needs separate tree nodes and a closing-tag node.
     */
    static boolean nodeHandlesDisplayOfChildrenNodes( XmlNodeAspect parentNodeAspect ) {
        if ( !parentNodeAspect.getAspect().equals( "elementNameOpen" ) ) {
            return false;
        }

        NodeList childNodes = parentNodeAspect.getXmlNode().getChildNodes();
        if ( childNodes.getLength() > 1 ) {
            return false;
        }

        return ( ( childNodes.getLength() == 0 ) ||
                 ( childNodes.item( 0 ).getNodeType() == Node.TEXT_NODE ) );
    }

    static boolean nodeHandlesDisplayOfNodeType( XmlNodeAspect parentNodeAspect, String childAspectType ) {
        if ( !parentNodeAspect.getAspect().equals( "elementNameOpen" ) ) {
            return false;
        }

        if ( childAspectType.equals( "attributeName" ) ) {
            return true;
        } else if ( childAspectType.equals( "attributeValue" ) ) {
            return true;
        } else if ( childAspectType.equals( "textValue" ) ||
                    childAspectType.equals( "elementNameClose" ) ) {
            // Text and the closing tag are only handled here if the element shows its children inline
            return nodeHandlesDisplayOfChildrenNodes( parentNodeAspect );
        } else {
            return false;
        }

    }

}
