/*
 * Displays n-gram signatures as tables of their n-grams and displays documents as text whose
 * segments are coloured by the signatures they match. The caller first fills parallel lists
 * indexed by signature position or document position, then calls populate. Populate builds a
 * vertical split of two MultiSplitPanes and caches each one after it is first built. For each
 * document, a DocumentNGramAnalyzer splits the content into segments at text starts and gives each
 * segment a signature set, which SignatureAttributeSetMapper turns into a text style. Token lists
 * that the caller does not supply are built lazily from each document's content.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.common.util.swing.MultiSplitPane;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.document.main.Document;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class NGramSignatureViewer extends JPanel
{
	public static final String HTML_TAG = "<html>";
	public static final String COLUMN_NAME_NGRAM = "NGram";
	public static final String COLUMN_NAME_COUNT = "Count";

	public static final String NEGATIVE_SIGNATURE_PREFIX = "NEGATIVE: ";

	/**
	 * Signatures and their label lists, colours, frequency maps and negative signatures are
	 * parallel lists: getSignaturesSplitPane reads entry i of each for the signature at position
	 * i, so each list needs at least getShowSignatures() entries.
	 */
	private List m_signatures = new ArrayList();
	private List m_signatureLabelLists = new ArrayList();
	private List m_signatureColors = new ArrayList();
	private List m_signatureFrequencyMaps = new ArrayList();
	/**
	 * Has no default, so it must be set before populate whenever signatures are shown;
	 * getSignaturesSplitPane indexes it for every shown signature. An entry may be null, which
	 * adds no negative rows.
	 */
	private List m_negativeSignatures;
	private SignatureAttributeSetMapper m_signatureAttributeSetMapper = null;

	private List m_documents = new ArrayList();
	private List m_documentTokenLists = null; // may be null
	private List m_documentLabelLists = new ArrayList();

	/**
	 * How many leading signatures and documents are shown; zero leaves that half of the main split
	 * empty.
	 */
	private int m_showSignatures = 0;
	private int m_showDocuments = 0;

	private JSplitPane m_mainSplitPane = null;
	private MultiSplitPane m_signaturesSplitPlane = null;
	private MultiSplitPane m_documentsSplitPane = null;

	public NGramSignatureViewer()
	{
		setLayout(new BorderLayout());
	}

	public List getSignatures()
	{
		return m_signatures;
	}

	public void setSignatures(List signatures)
	{
		// Shows every signature in the list.
		setSignatures(signatures, signatures.size());
	}

	public void setSignatures(List signatures, int signaturesToShow)
	{
		m_signatures = signatures;
		m_showSignatures = signaturesToShow;
	}

	public List getSignatureLabelLists()
	{
		return m_signatureLabelLists;
	}

	public void setSignatureLabelLists(List signatureLabelLists)
	{
		m_signatureLabelLists = signatureLabelLists;
	}

	public List getSignatureColors()
	{
		return m_signatureColors;
	}

	public void setSignatureColors(List signatureColors)
	{
		m_signatureColors = signatureColors;
	}

	public List getSignatureFrequencyMaps()
	{
		return m_signatureFrequencyMaps;
	}

	public void setSignatureFrequencyMaps(List signatureFrequencyMaps)
	{
		m_signatureFrequencyMaps = signatureFrequencyMaps;
	}

	public List getNegativeSignatures()
	{
		return m_negativeSignatures;
	}

	public void setNegativeSignatures(List negativeSignatures)
	{
		m_negativeSignatures = negativeSignatures;
	}

	public SignatureAttributeSetMapper getSignatureAttributeSetMapper()
	{
		return m_signatureAttributeSetMapper;
	}

	public void setSignatureAttributeSetMapper(SignatureAttributeSetMapper signatureAttributeSetMapper)
	{
		m_signatureAttributeSetMapper = signatureAttributeSetMapper;
	}

	public List getDocuments()
	{
		return m_documents;
	}

	public void setDocuments(List documents)
	{
		setDocuments(documents, documents.size());
	}

	public void setDocuments(List documents, int documentsToShow)
	{
		setDocuments(documents, documentsToShow, null);
	}

	/**
	 * Passing null tokenLists makes getDocumentTokenLists tokenize each document's content on
	 * first use.
	 */
	public void setDocuments(List documents, int documentsToShow, List tokenLists)
	{
		m_documents = documents;
		m_documentTokenLists = tokenLists;
		m_showDocuments = documentsToShow;
	}

	public List getDocumentTokenLists()
	{
		// Builds and caches one token list per document, in document order, so index i here
		// matches index i of getDocuments().
		if(m_documentTokenLists == null)
		{
			m_documentTokenLists = new ArrayList(m_documents.size());
			Iterator i = m_documents.iterator();
			while(i.hasNext())
			{
				Document document = (Document) i.next();
				TokenList tokenList = buildTokenList(document.getContent());
				m_documentTokenLists.add(tokenList);
			}
		}
		return m_documentTokenLists;
	}

	public List getDocumentLabelLists()
	{
		return m_documentLabelLists;
	}

	public void setDocumentLabelLists(List documentLabelLists)
	{
		m_documentLabelLists = documentLabelLists;
	}

	public int getShowSignatures()
	{
		return m_showSignatures;
	}

	public int getShowDocuments()
	{
		return m_showDocuments;
	}

	/**
	 * The split panes are cached after their first build, so calling populate again re-adds the
	 * same components, and data set after the first build is not displayed.
	 */
	public void populate()
	{
		removeAll();
		add(getMainSplitPane(), BorderLayout.CENTER);
	}

	private JSplitPane getMainSplitPane()
	{
		if(m_mainSplitPane == null)
		{
			m_mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			// A side left unset stays empty when its show count is zero or less.
			if(getShowSignatures() > 0)
				m_mainSplitPane.setTopComponent(getSignaturesSplitPane());

			if(getShowDocuments() > 0)
				m_mainSplitPane.setBottomComponent(getDocumentsSplitPane());
		}
		return m_mainSplitPane;
	}

	private MultiSplitPane getSignaturesSplitPane()
	{
		if(m_signaturesSplitPlane == null)
		{
			m_signaturesSplitPlane = new MultiSplitPane(1);

			// Build a component for each signature
			List components = new ArrayList(getSignatures().size());
			// The loop bound is the show count, not the list size, so only the first
			// getShowSignatures() signatures get a box.
			for(int i = 0; i < getShowSignatures(); ++i)
			{
				NGramSignature signature = (NGramSignature) getSignatures().get(i);

				List labelTexts = (List) getSignatureLabelLists().get(i);
				Color color = (Color) getSignatureColors().get(i);
				Map signatureFrequencyMap = (Map) getSignatureFrequencyMaps().get(i);

				NGramSignature negativeSignature = (NGramSignature)getNegativeSignatures().get(i);
				components.add(getSignatureBox(
					signature, 
					labelTexts, 
					color, 
					signatureFrequencyMap,
					negativeSignature));
			}

			m_signaturesSplitPlane.setComponents(components);
		}
		return m_signaturesSplitPlane;
	}

	private Component getSignatureBox(
		NGramSignature signature,
		List labelTexts, 
		Color color, 
		Map signatureFrequencyMap,
		NGramSignature negativeSignature)
	{
		Box box = Box.createVerticalBox();

		Iterator i = labelTexts.iterator();
		while(i.hasNext())
		{
			String labelText = (String) i.next();
			box.add(getLabel(labelText, color));
		}

		DefaultTableModel tableModel = getSignatureTable(signature, signatureFrequencyMap, negativeSignature);
		JTable table = new JTable(tableModel);
		table.setShowGrid(false);
		Font font = table.getFont();
		// The 11-pixel row height matches the 10-point font so that long signatures stay compact.
		table.setFont(font.deriveFont(10.0f));
		table.setRowHeight(11);

		box.add(new JScrollPane(table));

		return box;
	}

	private JLabel getLabel(String labelText, Color color)
	{
		JLabel label = new JLabel(labelText);
		label.setOpaque(true);
		if(color != null)
			label.setBackground(color);

		label.setAlignmentX(Component.CENTER_ALIGNMENT);

		// The height is fixed at 12 while the maximum width is unbounded, so each label spans the
		// box width and the labels stack tightly above the table.
		label.setMinimumSize(new Dimension(10, 12));
		label.setPreferredSize(new Dimension(50, 12));
		label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));

		return label;
	}

	private DefaultTableModel getSignatureTable(
		NGramSignature signature, 
		Map nGramToFrequencyMap,
		NGramSignature negativeSignature)
	{
		// With a frequency map the table gets a Count column and unmatched n-grams are listed
		// after the matched ones. Without one the table has a single column holding every n-gram.
		boolean showFrequency = (nGramToFrequencyMap != null); 
		boolean showNegative = (negativeSignature != null);
		
		// NGram table => create 2-column table model
		Vector columnNames = new Vector(2);
		columnNames.add(COLUMN_NAME_NGRAM);
		if(showFrequency)
			columnNames.add(COLUMN_NAME_COUNT);

		int size = signature.getNGrams().size();
		if(showNegative)
			size += negativeSignature.getNGrams().size();
		// For example, signature n-grams {b, a, c}, map {a:3, c:1} and negative {x} give the rows
		// a|3, c|1, b|"0", then "NEGATIVE: x"|"".
		Vector data = new Vector(size);
		// First show the ngrams that are actually found ...
		// sort alphabetically for ease in searching
		List sortedNGrams = new ArrayList(signature.getNGrams());
		Collections.sort(sortedNGrams, NGram.getComparatorTextual());
		
		int matches = 0;
		Iterator iter = sortedNGrams.iterator();
		while(iter.hasNext())
		{
			NGram nGram = (NGram) iter.next();
			if(showFrequency)
			{
				// A missing key means the n-gram was not counted, so the first pass skips it and
				// the second pass lists it.
				Integer count = (Integer) nGramToFrequencyMap.get(nGram);
				if(count != null)
				{
					++matches;
					Vector row = new Vector(2);
					row.add(fixHtmlTag(nGram.toString()));
					row.add(count);
					data.add(row);
				}
			}
			else
			{
				Vector row = new Vector(1);
				row.add(fixHtmlTag(nGram.toString()));
				data.add(row);
			}
		}

		// Now show the ngrams NOT actually found ...
		if(showFrequency)
		{
			Iterator iter1 = sortedNGrams.iterator();
			while(iter1.hasNext())
			{
				NGram nGram = (NGram) iter1.next();
				Integer count = (Integer) nGramToFrequencyMap.get(nGram);
				if(count == null)
				{
					Vector row = new Vector(2);
					row.add(fixHtmlTag(nGram.toString()));
					// Found counts are Integer objects, while this one is the String "0"; the
					// default renderer shows both as text.
					row.add("0");
					data.add(row);
				}
			}
		}
		
		// Now show the negative signature if one is provided
		if(showNegative && negativeSignature != null)
		{
			// sort alphabetically for ease in searching
			sortedNGrams = new ArrayList(negativeSignature.getNGrams());
			Collections.sort(sortedNGrams, NGram.getComparatorTextual());
			
			Iterator iter1 = sortedNGrams.iterator();
			while(iter1.hasNext())
			{
				NGram nGram = (NGram) iter1.next();
				String nGramString = NEGATIVE_SIGNATURE_PREFIX + nGram.toString();
				Vector row;
				if(showFrequency)
				{
					row = new Vector(2);
					row.add(nGramString);
					row.add(""); // don't know the count
				}
				else
				{
					row = new Vector(1);
					row.add(nGramString);					
				}
				data.add(row);
			}
		}

		// Overriding isCellEditable makes every cell read-only.
		DefaultTableModel tableModel = new DefaultTableModel(data, columnNames)
		{
			public boolean isCellEditable(int row, int col)
			{
				return false;
			}
		};

		return tableModel;
	}

	private MultiSplitPane getDocumentsSplitPane()
	{
		if(m_documentsSplitPane == null)
		{
			m_documentsSplitPane = new MultiSplitPane(1);

			// Build a component for each document
			List components = new ArrayList(getSignatures().size());
			List signatures = getSignatures();
			for(int i = 0; i < getShowDocuments(); ++i)
			{
				Document document = (Document) getDocuments().get(i);
				// The first call may tokenize all documents, not only the shown ones.
				TokenList tokenList = (TokenList) getDocumentTokenLists().get(i);
				List labelTexts = (List) getDocumentLabelLists().get(i);

				components.add(getDocumentBox(document, tokenList, labelTexts, signatures));
			}

			m_documentsSplitPane.setComponents(components);
		}

		return m_documentsSplitPane;
	}

	private Component getDocumentBox(Document document, TokenList tokenList, List labelTexts, List nGramSignatures)
	{
		Box box = Box.createVerticalBox();

		Iterator i = labelTexts.iterator();
		while(i.hasNext())
		{
			String labelText = (String) i.next();
			box.add(getLabel(labelText, null));
		}

		// Analyze the document; determines the signatures each portion of the
		// document matches
		DocumentNGramAnalyzer analyzer = new DocumentNGramAnalyzer();
		// analyze must run after both setters, since getDocumentTextPane reads its text starts and
		// signature sets.
		analyzer.setDocument(document, tokenList);
		analyzer.setNGramSignatures(nGramSignatures);
		analyzer.analyze();

		JTextPane textPane = getDocumentTextPane(document, analyzer, getSignatureAttributeSetMapper());
		box.add(new JScrollPane(new TextPaneWrapPanel(textPane, true)));

		return box;
	}

	private JTextPane getDocumentTextPane(
		Document document, 
		DocumentNGramAnalyzer analyzer,
		SignatureAttributeSetMapper signatureAttributeSetMapper)
	{
		JTextPane textPane = new JTextPane();
		// Replaces the pane's document with a fresh default one before any text is inserted.
		textPane.setDocument(textPane.getEditorKit().createDefaultDocument());

		String content = document.getContent();
		
		IntList textStarts = analyzer.getTextStarts();
		List nGramSignatureSets = analyzer.getNGramSignatureSetsPerTextStart();
		int size = textStarts.size();
		
		for(int i = 0; i < size; ++i)
		{
			int textStart = textStarts.get(i);
			
			String text;
			// The last segment runs to the end of the content. For example, starts [0, 5, 9] on 12
			// characters give [0,5), [5,9) and [9,12).
			if(i == (size - 1))
				text = content.substring(textStart);
			else 
			{
				int nextTextStart = textStarts.get(i + 1);
				text = content.substring(textStart, nextTextStart);
			}

			// Value can be one of
			//  - null				(no signature set)
			//  - HashSet 			(more than 1 signature)
			//	- signature object
			Object nullOrNGramSignatureOrSet = nGramSignatureSets.get(i);
			// The mapper must have been set before populate when documents are shown, because it
			// is used here without a null check.
			AttributeSet attributeSet = signatureAttributeSetMapper.getAttributeSetForSignatureSet(nullOrNGramSignatureOrSet);
			try
			{
				// Inserting at textStart works because the earlier segments have already filled
				// the document up to that offset. This holds when the starts ascend from 0;
				// otherwise BadLocationException is thrown.
				textPane.getDocument().insertString(textStart, text, attributeSet);
				
				// Resetting the caret after each insert keeps the view at the top of the text.
				textPane.setCaretPosition(0);
			}
			catch(BadLocationException e)
			{
				// The checked exception is wrapped so that callers of populate need no throws
				// clause.
				throw new FetchRuntimeException(e);
			}
		}

		return textPane;
	}

	public static String fixHtmlTag(String text)
	{
		// Swing renders label and table text that begins with "<html>" (in any case) as HTML. A
		// leading space turns it into plain text, so "<HTML>x" becomes " <HTML>x". Only the first
		// character is tested before the lowercase comparison.
		if(text.charAt(0) == '<')
		{
			if(text.toLowerCase().startsWith(HTML_TAG))
				return " " + text;
		}
		return text;
	}

	private TokenList buildTokenList(String text)
	{
        // A new tokenization context is created for each document tokenized.
        TokenizationContext tokenizationContext = TokenizationContext.newInstance("Stalker", "Stalker");
        TokenList tokenList = tokenizationContext.tokenize(text);

		return tokenList;
	}
}
