/*
 * Builds named text styles for XML node parts, delimiters and the selection and highlight
 * overlays, all at one shared font size. Changing the size rebuilds every style under the same
 * names. Static helpers step up or down the FONT_SIZES ladder, which incrementFontSize and
 * decrementFontSize use.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class XmlTreePaneStyleContext extends StyleContext
{
	/**
	 * Must stay sorted ascending because the binary searches below depend on it; DEFAULT_FONT_SIZE
	 * is one of its entries.
	 */
	public static final int[] FONT_SIZES = {1, 2, 4, 6, 8, 10, 13, 16, 20, 24, 32, 48, 72};
	public static final int DEFAULT_FONT_SIZE = 13;
	private static final Color DARKER_RED = Color.RED.darker().darker();
	private static final Color DARKER_BLUE = Color.BLUE.brighter().brighter();

	private int m_fontSize;

	public XmlTreePaneStyleContext()
	{
		this(DEFAULT_FONT_SIZE);
	}

	public XmlTreePaneStyleContext(int fontSize)
	{
		super();
		m_fontSize = fontSize;
		buildStyles();
	}

	public int getFontSize()
	{
		return m_fontSize;
	}

	public void setFontSize(int fontSize)
	{
		m_fontSize = fontSize;
		buildStyles();
	}

	private void buildStyles()
	{
		buildNodeStyles();
		buildDelimiterStyles();
		buildModifyingStyles();
	}

	/**
	 * The names, styles and colour arrays are parallel, matched by index, so a new style needs an
	 * entry in each of the four.
	 */
	private void buildNodeStyles()
	{
		String[] styleNames = {
			"attributeName",
			"attributeValue",
			"cDataValue",
			"commentValue",
			"documentTypeName",
			"documentTypeValue",
			"elementNameClose",
			"elementNameOpen",
			"processingInstructionName",
			"processingInstructionValue",
			"textValue"};

		String fontName = "Verdana";
		int fontSize = getFontSize();
		int[] fontStyles = {
			Font.PLAIN, Font.BOLD, Font.PLAIN, Font.PLAIN, Font.PLAIN, Font.PLAIN,
			Font.PLAIN, Font.PLAIN, Font.PLAIN, Font.PLAIN, Font.BOLD};
		Color[] foregrounds = {
			DARKER_RED, Color.black, Color.BLACK, Color.darkGray, Color.lightGray, Color.darkGray,
			DARKER_RED, DARKER_RED, Color.blue, Color.blue, Color.BLACK};
		Color[] backgrounds = {
			Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
			Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
		
		for (int i = 0; i < styleNames.length; i++)
		{
			// Only the family, size and bold flag of this Font are copied into the style.
			Font font = new Font(fontName, fontStyles[i], fontSize);
			addStyle(styleNames[i], font, foregrounds[i], backgrounds[i]);
		}
	}

	private void buildDelimiterStyles()
	{
		String[] styleNames = {
			"attributeDelimiterEquals",
			"attributeDelimiterQuote",
			"cDataDelimiterOpen",
			"cDataDelimiterClose",
			"commentDelimiterOpen",
			"commentDelimiterClose",
			"documentTypeDelimiterOpen",
			"documentTypeDelimiterClose",
			"elementDelimiterOpenStart",
			"elementDelimiterOpenEnd",
			"elementDelimiterOpenEndEmpty",
			"elementDelimiterCloseStart",
			"elementDelimiterCloseEnd",
			"nodeDelimiterSpace",
			"processingInstructiondDelimiterOpen",
			"processingInstructiondDelimiterClose"};

		String fontName = "Verdana";
		int fontSize = getFontSize();
		int fontStyle = Font.PLAIN;
		Color foreground = Color.blue;
		Color background = Color.WHITE;

		Font font = new Font(fontName, fontStyle, fontSize);

		for (int i = 0; i < styleNames.length; i++)
		{
			addStyle(styleNames[i], font, foreground, background);
		}
	}

	private void buildModifyingStyles()
	{
		String[] styleNames = {
			"selection",
			"highlight",
			"highlight2"};

		Color[] foregrounds = {
			Color.YELLOW, Color.BLACK, Color.BLACK};
		Color[] backgrounds = {
			DARKER_RED, Color.yellow, Color.orange};

		for (int i = 0; i < styleNames.length; i++)
		{
			// A null font leaves the font attributes unset, so these styles set only the two
			// colours.
			addStyle(styleNames[i], null, foregrounds[i], backgrounds[i]);
		}
	}

	private void addStyle(String styleName, Font font, Color foreground, Color background)
	{
		// Registers the style under its name with no parent, so a rebuild after a size change
		// replaces the earlier entry of that name.
		Style style = addStyle(styleName, null);
		if (font != null)
		{
			StyleConstants.setFontFamily(style, font.getFamily());
			StyleConstants.setFontSize(style, font.getSize());
			StyleConstants.setBold(style, font.isBold());
		}
		StyleConstants.setForeground(style, foreground);
		StyleConstants.setBackground(style, background);
	}

	/**
	 * A found size moves one step up, and a missing one maps to its insertion point, which is the
	 * next larger entry. For example, 13 is at index 6 and yields 16; 14 gives binarySearch result
	 * -8, so (-8+1)*-1 = 7, which also yields 16; 72 or anything above stays 72.
	 */
	public static int getNextLargerFontSize(int fontSize)
	{
		int position = Arrays.binarySearch(FONT_SIZES, fontSize);
		if (position >= 0)
		{
			position++;
		}
		else
		{
			position = (position + 1) * -1;
		}
		if (position >= FONT_SIZES.length)
		{
			position = FONT_SIZES.length - 1;
		}

		return FONT_SIZES[position];
	}

	/**
	 * A found size moves one step down, and a missing one maps to the entry just below its
	 * insertion point. For example, 13 yields 10; 14 gives -8, so 7-1 = 6, which yields 13; 1 or
	 * anything below stays 1.
	 */
	public static int getNextSmallerFontSize(int fontSize)
	{
		int position = Arrays.binarySearch(FONT_SIZES, fontSize);
		if (position >= 0)
		{
			position--;
		}
		else
		{
			position = (position + 1) * -1 - 1;
		}
		if (position < 0)
		{
			position = 0;
		}
			
		return FONT_SIZES[position];
	}

	/**
	 * At the ends of the ladder the size does not change but the styles are still rebuilt.
	 */
	public void incrementFontSize()
	{
		setFontSize(getNextLargerFontSize(getFontSize()));
	}

	public void decrementFontSize()
	{
		setFontSize(getNextSmallerFontSize(getFontSize()));
	}
}
