/*
 * Draws each XML tree row as a styled JTextPane, reusing the pane that XmlTreePane keeps per node
 * and refilling it only when that pane is flagged for a rebuild. A refill turns the node into an
 * ordered list of aspects (delimiters, names and values) and inserts each aspect's text into the
 * pane's document. Each aspect is styled from the pane's style context, with selection and
 * highlight styles laid on top. While inserting, text is split at line breaks, or at a maximum
 * character count when wrapping is on. Every aspect tied to an XML node gets a chain of
 * DisplayInfo records (character offset, length, pixel rectangle), one per line, stored in the
 * tree pane. The widest line and the summed line heights become the pane's preferred size.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Strings;
import com.eldatra.other.dom.Nodes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;
import javax.swing.tree.TreeCellRenderer;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlTreePaneCellRenderer implements TreeCellRenderer
{
    /**
     * Empty bodies: the renderer is not itself a component, and the component it returns is the
     * MyTextPane.
     */
    public void validate() {}
    public void revalidate() {}
    protected void firePropertyChange( String propertyName , Object oldValue, Object newValue) {}
    public void firePropertyChange(String propertyName , boolean oldValue, boolean newValue) {}
    public void repaint(long tm, int x, int y, int width, int height) {}
    public void repaint(Rectangle r) {}
    public void firePropertyChange( String propertyName , byte oldValue, byte newValue) {}
    public void firePropertyChange( String propertyName , char oldValue, char newValue) {}
    public void firePropertyChange( String propertyName , short oldValue, short newValue) {}
    public void firePropertyChange( String propertyName , int oldValue, int newValue) {}
    public void firePropertyChange( String propertyName , long oldValue, long newValue) {}
    public void firePropertyChange( String propertyName , float oldValue, float newValue) {}
    public void firePropertyChange( String propertyName , double oldValue, double newValue) {}
    
    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean selected,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) 
    {
    	// Both casts require the tree to be an XmlTreePane.Tree and the value an XmlTreePaneNode.
    	// Selection and focus come from the tree pane per aspect, not from the selected and
    	// hasFocus arguments.
    	XmlTreePane xmlTreePane = ((XmlTreePane.Tree)tree).getXmlTreePane();
    	XmlTreePaneNode xmlTreePaneNode = (XmlTreePaneNode)value;
		MyTextPane textPane = xmlTreePane.getTextPane(xmlTreePaneNode);
		
    	// Repeated paints reuse the filled document until something sets the flag back to true;
    	// clearing it after populating keeps the rebuild to once per change.
    	if (textPane.getNeedsToBeRebuilt())
    	{
			XmlTreePaneDisplayOptions displayOptions = xmlTreePane.getDisplayOptions();
			XmlTreePaneStyleContext styleContext = xmlTreePane.getStyleContext();
			populateTextPane( textPane, xmlTreePane, xmlTreePaneNode, displayOptions, styleContext );
			textPane.setNeedsToBeRebuilt( false );
        }

		return textPane;
	}
    
    /**
     * Returns the aspects in display order; a document node yields an empty list and so an empty
     * pane.
     */
    private List buildXmlNodeAspectList( XmlTreePaneNode xmlTreePaneNode, XmlTreePaneDisplayOptions displayOptions ) 
    {
		List list = new LinkedList();
    	
    	XmlNodeAspect xmlNodeAspect = xmlTreePaneNode.getXmlNodeAspect();
    	
		Node node = xmlNodeAspect.getXmlNode();
		
		switch ( node.getNodeType() )
		{
			case Node.DOCUMENT_NODE:
				break;

			case Node.ELEMENT_NODE:
			{
				Element element = (Element)node;
				// For element a with attribute x and both options on, the list is
				// elementDelimiterOpenStart, the name aspect, nodeDelimiterSpace, attributeName,
				// attributeDelimiterEquals, attributeDelimiterQuote, attributeValue,
				// attributeDelimiterQuote and finally an open-end delimiter.
				if (xmlNodeAspect.getAspect().equals("elementNameOpen"))
				{
                    list.add( XmlNodeAspect.newInstance( "elementDelimiterOpenStart") );
					list.add( xmlNodeAspect );
					if (displayOptions.showAttributes())
					{
						// Attribute order comes from Nodes.sortNamedNodeMap, not from the DOM
						// map's own order.
						List attributes = Nodes.sortNamedNodeMap(element.getAttributes());
						for (Iterator i = attributes.iterator(); i.hasNext();)
						{
							Attr attribute = (Attr)i.next();
	                        list.add( XmlNodeAspect.newInstance( "nodeDelimiterSpace") );
	                        list.add( XmlNodeAspect.newInstance( "attributeName", attribute ) );
	                        list.add( XmlNodeAspect.newInstance( "attributeDelimiterEquals") );
	                        list.add( XmlNodeAspect.newInstance( "attributeDelimiterQuote") );
					         // With values hidden, the two quote aspects are still added back to
					         // back, so the attribute keeps its delimiters.
					         if (displayOptions.showNodeValues())
					         {
					             list.add( XmlNodeAspect.newInstance("attributeValue", attribute) );
					         }
					         list.add( XmlNodeAspect.newInstance( "attributeDelimiterQuote") );
					    }
					}
					// When the model says this element shows its children itself, the whole
					// element is drawn on one row: an empty-tag end, or open tag, text and close
					// tag.
					if (XmlTreePaneModel.nodeHandlesDisplayOfChildrenNodes(xmlNodeAspect))
					{
						Node child = element.getFirstChild();
						if (child == null)
						{
							list.add( XmlNodeAspect.newInstance( "elementDelimiterOpenEndEmpty") );
						}
						else
						{
							// Only the first child is examined, and it must be text; any other
							// node type there throws.
							if (child.getNodeType() != Node.TEXT_NODE)
							{
								throw new FetchRuntimeException("Shouldn't be here. element = " + element + "      child = " + child);
							}
							list.add( XmlNodeAspect.newInstance( "elementDelimiterOpenEnd") );
	
			                if (displayOptions.showNodeValues())
			                {
			                    list.add( XmlNodeAspect.newInstance( "textValue", child) );
			                }
                        	list.add( XmlNodeAspect.newInstance( "elementDelimiterCloseStart") );
							list.add( XmlNodeAspect.newInstance( "elementNameClose", element) );
							list.add( XmlNodeAspect.newInstance( "elementDelimiterCloseEnd") );
						}
					}
					else
					{
						// The close tag is not part of this row; it is drawn from a separate
						// elementNameClose aspect.
						list.add( XmlNodeAspect.newInstance( "elementDelimiterOpenEnd") );
					}
					
				}
				else if (xmlNodeAspect.getAspect().equals("elementNameClose"))
				{
					list.add( XmlNodeAspect.newInstance("elementDelimiterCloseStart") );
					list.add( xmlNodeAspect );
					list.add( XmlNodeAspect.newInstance( "elementDelimiterCloseEnd") );
				}
				else
				{
					// An element aspect named anything other than the open or close name is
					// rejected.
					throw new FetchRuntimeException("Shouldn't be here.");
				}
				break;
			}
			
			case Node.TEXT_NODE:
			{
                // With values hidden, a text node yields no aspects and its row is empty.
                if (displayOptions.showNodeValues())
                {
					list.add( XmlNodeAspect.newInstance( "textValue", node) );
				}
				break;
			}
			
			case Node.CDATA_SECTION_NODE:
			{
                if (displayOptions.showNodeValues())
                {
					list.add( XmlNodeAspect.newInstance( "cDataDelimiterOpen") );
					list.add( XmlNodeAspect.newInstance( "cDataValue", node) );
					list.add( XmlNodeAspect.newInstance( "cDataDelimiterClose") );
                }
				break;
			}
			
			// Processing instructions, comments and doctypes are always shown, whatever
			// showNodeValues says.
			case Node.PROCESSING_INSTRUCTION_NODE:
			{
				list.add( XmlNodeAspect.newInstance("processingInstructiondDelimiterOpen") );
	   			list.add( XmlNodeAspect.newInstance("processingInstructionName", node) );
                list.add( XmlNodeAspect.newInstance("nodeDelimiterSpace") );
	   			list.add( XmlNodeAspect.newInstance("processingInstructionValue", node) );
				list.add( XmlNodeAspect.newInstance("processingInstructiondDelimiterClose") );
				break;
			}
			
			case Node.COMMENT_NODE:
			{
				list.add( XmlNodeAspect.newInstance("commentDelimiterOpen") );
	   			list.add( XmlNodeAspect.newInstance("commentValue", node) );
				list.add( XmlNodeAspect.newInstance("commentDelimiterClose") );
				break;
			}
			
			case Node.DOCUMENT_TYPE_NODE:
			{
				list.add( XmlNodeAspect.newInstance("documentTypeDelimiterOpen") );
	   			list.add( XmlNodeAspect.newInstance("documentTypeName", node) );
				list.add( XmlNodeAspect.newInstance("documentTypeValue", node) );
				list.add( XmlNodeAspect.newInstance("documentTypeDelimiterClose") );
				break;
			}
			
          	// Any other node type, such as an entity reference, throws with the node's class and
          	// name.
          	default:
          	{
				String msg = new StringBuffer() 
					.append( "NODE TYPE NOT SUPPORTED: '" ).append(xmlNodeAspect.getXmlNode().getClass()) 
					.append( "'   NAME: '" ).append(xmlNodeAspect.getXmlNode().getNodeName()) 
					.append( "'" ) 
					.toString();
				throw new FetchRuntimeException(msg);
			}
        }

		return list;
    }


	/**
	 * Synchronized on the renderer, so two rows never fill panes at the same time through this
	 * instance.
	 */
	private synchronized void populateTextPane( 
		MyTextPane textPane, 
		XmlTreePane treePane, 
		XmlTreePaneNode treePaneNode,
		XmlTreePaneDisplayOptions displayOptions,
		XmlTreePaneStyleContext styleContext ) 
	{
		List xmlNodeAspectList = buildXmlNodeAspectList(treePaneNode, displayOptions);
		Document textDocument = textPane.getDocument();
        try
        {
			textDocument.remove(0, textDocument.getLength() );
        }
        catch (BadLocationException e)
        {
			throw new FetchRuntimeException(e);
		}
		boolean shouldWrapLines = displayOptions.wrapLines();
		int wrapLinesMaxCharLength = displayOptions.getWrapLinesMaxCharLength();
		int characterOffset = 0;
		int lineLength = 0;
		int lineWidth = 0;
		int totalHeight = 0;
		int maxWidth = 0;
		int maxHeight = 0;
		String extraText = null;
		int textWidth = 0;
		int textHeight = 0;
		DisplayInfo displayInfo = null;

		// DisplayInfo entries for this node are dropped first, so rectangles from an earlier
		// layout never survive a rebuild.
		treePane.clearXmlNodeAspectToDisplayInfoMap(treePaneNode);

		for (Iterator i = xmlNodeAspectList.iterator(); i.hasNext();)
		{
			XmlNodeAspect xmlNodeAspect = (XmlNodeAspect)i.next();
			
			String text = xmlNodeAspect.getText();
			Node xmlNode = xmlNodeAspect.getXmlNode();
			
			Style style = getCombinedStyle(styleContext, xmlNodeAspect, treePane);
			Font font = styleContext.getFont(style);
			FontMetrics fm = styleContext.getFontMetrics(font);

			// Delimiters with no XML node, and aspects with empty text, get no DisplayInfo; their
			// text is still inserted and still moves the offsets and widths.
			if (xmlNode == null || text == null || text.length() == 0)
			{
				displayInfo = null;
			}
			else
			{
				displayInfo = treePane.getDisplayInfo(treePaneNode, xmlNodeAspect);
				if (displayInfo == null)
				{
					displayInfo = new DisplayInfo();
					treePane.putDisplayInfo(treePaneNode, xmlNodeAspect, displayInfo);
				}
				else
				{
					// Continue from the last segment of an already wrapped DisplayInfo chain.
					displayInfo = displayInfo.getFinalDisplayInfo();
				}
			}
			
			// Each pass inserts one segment; when a wrap happens, the rest waits in extraText and
			// becomes the next pass's text on a new line.
			while (text != null && text.length() > 0)
			{
				boolean needToWrapLine = false;
				if (shouldWrapLines)
				{
					// Wraps at the maximum line length, not at word boundaries.
					String[] linebreaks = {"\n", "\r"};
					int firstLineBreak = StringUtils.indexOfAny( text, linebreaks );
					int wordWrapStartsAt = -1;
					// With a limit of 10, a current line length of 6 and text "abcdefgh",
					// extraCharCount is 6 + 8 - 10 = 4 and the wrap point is 8 - 4 = 4, so "abcd"
					// ends this line.
					int extraCharCount = lineLength + text.length() - wrapLinesMaxCharLength;
					if (extraCharCount > 0)
					{
						wordWrapStartsAt = text.length() - extraCharCount;
					}
							
					// When both a line break and a wrap point exist, the earlier one wins, and a
					// tie goes to the line break. For example, a break at 2 beats a wrap at 4.
					if (firstLineBreak != -1 && wordWrapStartsAt != -1)
					{
						if (firstLineBreak <= wordWrapStartsAt)
						{
							wordWrapStartsAt = -1;
						}
						else
						{
							firstLineBreak = -1;
						}
					}
					if (firstLineBreak == -1 && wordWrapStartsAt == -1)
					{
						// Do nothing
					}
					else if (firstLineBreak == -1 && wordWrapStartsAt != -1)
					{
						needToWrapLine = true;
						extraText = text.substring( wordWrapStartsAt );
						// A newline is added so the document breaks where the measured line ends.
						text = text.substring( 0, wordWrapStartsAt ) + "\n";
					}
					else if (firstLineBreak != -1 && wordWrapStartsAt == -1)
					{
						needToWrapLine = true;
						// The line break stays at the end of this segment, and the text after it
						// starts the next line.
						extraText = text.substring( firstLineBreak + 1);
						text = text.substring( 0, firstLineBreak + 1);
					}
					
				}
				else
				{
					// Remove posible carriage return's.
					text = Strings.replaceNewLinesAndCarriageReturnsWithBlanks(text);
				}						
				lineLength += text.length();
				// Width is measured with this aspect's own font, and textHeight tracks the tallest
				// font seen on the current line.
				textWidth = SwingUtilities.computeStringWidth( fm, text );
				if (fm.getHeight() > textHeight)
				{
					textHeight = fm.getHeight();
				}
				lineWidth += textWidth;
				if (maxWidth < lineWidth)
				{
					maxWidth = lineWidth;
				}
				if (maxHeight < textHeight)
				{
					maxHeight = textHeight;
				}
	           	try
	        	{
	        		textDocument.insertString( characterOffset, text, style);
	        	}
	            catch (BadLocationException e)
	            {
					throw new FetchRuntimeException(e);
				}
				if (displayInfo != null)
				{
					displayInfo.charOffset = characterOffset;
					displayInfo.length = text.length();
					// x is the segment's left edge, found by subtracting its width from the
					// running line width. y is the top of the current line, and the height is the
					// tallest font seen so far on that line.
					int x = lineWidth - textWidth;
					int y = totalHeight;
					displayInfo.rectangle = new Rectangle(x, y, textWidth, textHeight);
				}
				characterOffset += text.length();
				// After a wrap, y moves down by the finished line's height, and the line counters
				// restart at zero.
				if (needToWrapLine)
				{
					totalHeight += textHeight;
					text = extraText;
					textHeight = 0;
					lineLength = 0;
					lineWidth = 0;
					if (displayInfo != null)
					{
						// A fresh record is linked onto the chain, so an aspect spanning three
						// lines ends with three linked rectangles.
						DisplayInfo existingDisplayInfo = displayInfo;
						displayInfo = new DisplayInfo();
						existingDisplayInfo.extraDisplayInfo = displayInfo;
					}
				}
				else
				{
					text = null;
				}
			}
		}

		// The last line never passed through the wrap branch, so its height is added here.
		totalHeight += textHeight;
		Dimension preferredSize = textPane.getPreferredSize();
		// This changes the stored Dimension in place, because MyTextPane returns its own field
		// from getPreferredSize. The extra 4 adds width to the widest line.
		preferredSize.setSize( maxWidth + 4, totalHeight );
	}

	
	private Style getCombinedStyle( StyleContext styleContext, XmlNodeAspect xmlNodeAspect, XmlTreePane treePane )
	{
		Style style = getBaseStyle(styleContext, xmlNodeAspect);

		List additionalStyles = getAdditionalStyles( styleContext, xmlNodeAspect, treePane );
		if (additionalStyles != null)
		{
			// A new unnamed style whose parent is the base style takes the overlays. Later
			// overlays override earlier ones, so highlight attributes beat selection attributes
			// where both set the same key.
			style = styleContext.addStyle( null, style );
			for (Iterator i = additionalStyles.iterator(); i.hasNext();)
			{
				Style additionalStyle = (Style)i.next();
				style.addAttributes( additionalStyle );
			}
		}
		
		return style;
	}
	
	private Style getBaseStyle( StyleContext styleContext, XmlNodeAspect xmlNodeAspect )
	{
		// Base styles are looked up by the aspect name itself, such as attributeName.
		return styleContext.getStyle(xmlNodeAspect.getAspect());
	}
	
	private List getAdditionalStyles( StyleContext styleContext, XmlNodeAspect xmlNodeAspect, XmlTreePane treePane )
	{
		List styles = null;
		
		// Only aspects tied to a node can be selected or highlighted. The method returns null
		// rather than an empty list when no overlay applies.
		if (xmlNodeAspect.getXmlNode() != null)
		{
			if (treePane.isSelected(xmlNodeAspect))
			{
				styles = new LinkedList();
				styles.add( styleContext.getStyle("selection") );
			}
			if (treePane.isHighlighted(xmlNodeAspect))
			{
				if (styles == null)
				{
					styles = new LinkedList();
				}
				styles.add( styleContext.getStyle("highlight") );
			}
		}
		
		return styles;
	}
	
	static class MyTextPane extends JTextPane
	{
		/**
		 * Starts true, so a newly made pane is filled on its first render.
		 */
		boolean m_needsToBeRebuilt = true;
		Dimension m_preferredSize = new Dimension();
	
		public MyTextPane()
		{
			setBorder( BorderFactory.createEmptyBorder() );
		}
		
		/**
		 * A null size is ignored. The given object is kept as is, so a later change to it changes
		 * the pane's preferred size.
		 */
		public void setPreferredSize( Dimension d )
		{
			if (d != null)
			{
				m_preferredSize = d;
			}
		}
		
		public Dimension getPreferredSize()
		{
			return m_preferredSize;
		}
		
		public void setNeedsToBeRebuilt( boolean needsToBeRebuilt )
		{
			m_needsToBeRebuilt = needsToBeRebuilt;
		}
		
		public boolean getNeedsToBeRebuilt()
		{
			return m_needsToBeRebuilt;
		}
		
		public void setBackground(Color color) 
		{
        	// A look-and-feel colour is turned into null, so the pane takes its parent's
        	// background instead of keeping that default.
        	if (color instanceof ColorUIResource)
        	{
            	color = null;
        	}
        	super.setBackground(color);
    	}

		/**
		 * Foreground and background come from the tree colours in UIManager, with the selection
		 * pair or the plain text pair chosen by isSelected.
		 */
		public void setSelect(boolean isSelected)
		{
			Color fColor;
			Color bColor;

			if (isSelected)
			{
				fColor = UIManager.getColor("Tree.selectionForeground");
				bColor = UIManager.getColor("Tree.selectionBackground");
			}
			else
			{
				fColor = UIManager.getColor("Tree.textForeground");
				bColor = UIManager.getColor("Tree.textBackground"); 
			}
			
			super.setForeground(fColor);
			super.setBackground(bColor);
		}

    	public void setFocus(boolean hasFocus)
    	{
    		if (hasFocus)
    		{
    			Color lineColor = UIManager.getColor("Tree.selectionBorderColor");
    			setBorder(BorderFactory.createLineBorder(lineColor));
    		}
    		else
    		{
    			// Without focus, the pane gets a one-pixel empty border on each side.
    			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    		}
    	}
	}
	
	/**
	 * One inserted segment of an aspect; longer aspects continue through extraDisplayInfo, one
	 * record per line.
	 */
	static class DisplayInfo
	{
		public int charOffset;
		public int length;
		public Rectangle rectangle;
		public DisplayInfo extraDisplayInfo;
		
		public boolean contains( int x, int y )
		{
			// The chain is checked segment by segment, and the walk stops at the first record with
			// no rectangle.
			DisplayInfo displayInfo = this;
			while (displayInfo != null && displayInfo.rectangle != null)
			{
				if (displayInfo.rectangle.contains(x, y))
				{
					return true;
				}
				displayInfo = displayInfo.extraDisplayInfo;
			}
			return false;
		}
		
		public DisplayInfo getFinalDisplayInfo()
		{
			// Follows extraDisplayInfo to the last record; it returns this when nothing is linked.
			DisplayInfo finalDisplayInfo = null;
			DisplayInfo displayInfo = this;
			while (displayInfo != null)
			{
				finalDisplayInfo = displayInfo;
				displayInfo = displayInfo.extraDisplayInfo;
			}
			return finalDisplayInfo;
		}
		
		public String toString()
		{
			return "DisplayInfo[" + charOffset + "," + length + "," + rectangle + "]";
		}
	}
	
}
