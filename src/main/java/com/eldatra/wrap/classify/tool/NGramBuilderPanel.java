/*
 * Shows, in a two-tab Swing pane, the n-gram signatures that an NGramBuilderModel builds from
 * added documents. The Signatures tab has a row of up to six read-only n-gram tables, one per
 * snapshot or range of snapshots. Below them are the most recently queued documents, whose text is
 * colored by the signature each stretch matches. The Graphs tab holds two plots fed from the
 * model's frequency-count and signature-size lists. Adding a document updates the model and, when
 * the model reports a change, rebuilds the tables and refreshes the plots; the document is then
 * queued for display. Panels are built lazily and rebuilt by nulling their cache and reinstalling
 * them; the document view reads the signatures cached while the tables were built, so the tables
 * must be built first.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.common.util.misc.IntRange;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.document.main.Document;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import ptolemy.plot.Plot;

public class NGramBuilderPanel
	extends JTabbedPane
{
	/**
	 * Caps the tables in the Signatures tab; once the model holds more snapshots than this,
	 * buildModelIndexRanges merges older snapshots into ranges.
	 */
	public static final int
		MAX_APPEARANCE_TABLES = 6;
	
	/**
	 * Size of the display queue; once it is reached, addDocumentToAnalyze drops the oldest entry.
	 */
	public static final int
		MAX_DOCUMENTS_TO_ANALYZE = 2;
	
	/**
	 * Compared against lowercased n-gram text in buildAppearanceTable.
	 */
	public static final String
		HTML_TAG = "<html>";
	
	/**
	 * Indices into m_actions, handed to getAction.
	 */
	public static final int
		ACTION_START_ANOTHER_SIGNATURE = 0;
	public static final int
		ACTION_CLEAR_ALL_SIGNATURES = 1;
	
	/**
	 * Column headers passed to each table's DefaultTableModel; the single column holds the n-gram
	 * text.
	 */
	public static final Vector
		SIGNATURE_TABLE_COLUMN_NAMES = new Vector();
	
	static {
		SIGNATURE_TABLE_COLUMN_NAMES.add("NGram");
	}
	
	private NGramBuilderModel
		m_model;
	
	private JSplitPane
		m_appearancesDocumentPane,
		m_graphPane;
	
	private Component
		m_appearancesPanel;
	/**
	 * Parallel lists indexed by GUI position, left to right. getAppearancesPanel pre-fills them
	 * with nulls so slots can be set from the last position back to the first. The signature list
	 * is also handed to the document analyzer and the attribute mapper.
	 */
	private List
		m_appearanceSignatures,
		m_appearanceBoxes,
		m_appearanceLabels,
		m_appearanceTables;
	
	private Component
		m_documentsPanel;
	/**
	 * Kept parallel with m_documentsToAnalyzeIds: both are appended and trimmed together, so the
	 * same position gives a document and its id.
	 */
	private LinkedList
		m_documentsToAnalyze;
	private LinkedList
		m_documentsToAnalyzeIds;
	
	private Plot
		m_currentPlot,
		m_historyPlot;
	
	private Action[]
		m_actions;
	
	/**
	 * Builds the actions before the tabs; the tab getters build their contents eagerly here.
	 */
	public NGramBuilderPanel(NGramBuilderModel model)
	{
		m_model = model;
		m_documentsToAnalyze = new LinkedList();
		m_documentsToAnalyzeIds = new LinkedList();
		buildActions();
		addTab("Signatures", getAppearancesDocumentPane());
		addTab("Graphs", getGraphPane());
	}
	
	/**
	 * type must be ACTION_START_ANOTHER_SIGNATURE or ACTION_CLEAR_ALL_SIGNATURES; any other value
	 * overruns the two-entry array.
	 */
	public Action getAction(int type)
	{
		return m_actions[type];
	}
	
	private void buildActions()
	{
		m_actions = new Action[2];
		m_actions[ACTION_START_ANOTHER_SIGNATURE] = new AbstractAction("Start Another Signature") {
			public void actionPerformed(ActionEvent e)
			{
				startAnotherSignature();
			}
		};
		m_actions[ACTION_CLEAR_ALL_SIGNATURES] = new AbstractAction("Clear All Signatures") {
			public void actionPerformed(ActionEvent e)
			{
				clearAllSignatures();
			}
		};
	}
	
	/**
	 * Resets the model with false and clears only the current plot, leaving the history plot as
	 * is; clearAllSignatures passes true and clears both plots.
	 */
	public void startAnotherSignature()
	{
		m_model.reset(false);
		refreshAppearancesPanel();
		clearCurrentPlot();
	}
	
	public void clearAllSignatures()
	{
		m_model.reset(true);
		refreshAppearancesPanel();
		clearCurrentPlot();
		clearHistoryPlot();
	}
	
	public NGramBuilderModel getBuilderModel()
	{
		return m_model;
	}
	
	/**
	 * The split-pane divider position is saved first and restored at the end, because replacing
	 * the pane's top and bottom components can move it. Only the last document in the list is
	 * queued for display, and ids must line up index by index with documents. An empty list queues
	 * nothing.
	 */
	public void addDocuments(List documents, List ids)
	{
		int location = getAppearancesDocumentPane().getDividerLocation();
		if ( m_model.addDocuments(documents) ) {
			refreshAppearancesPanel();
			refreshGraphPane();
		}
		int lastDoc = documents.size() - 1;
		if ( lastDoc >= 0 )
			addDocumentToAnalyze((Document)documents.get(lastDoc), (String)ids.get(lastDoc));
		getAppearancesDocumentPane().setDividerLocation(location);
	}
	
	/**
	 * Works like addDocuments for one document, except that this document is always queued for
	 * display, whether or not the model reported a change.
	 */
	public void addDocument(Document document, String id)
	{
		int location = getAppearancesDocumentPane().getDividerLocation();
		if ( m_model.addDocument(document) ) {
			refreshAppearancesPanel();
			refreshGraphPane();
		}
		addDocumentToAnalyze(document, id);
		getAppearancesDocumentPane().setDividerLocation(location);
	}
	
	/**
	 * Rebuilds the whole documents panel on every call, so each queued document is reanalyzed
	 * against the current table signatures.
	 */
	public void addDocumentToAnalyze(Document documentToAnalyze, String id)
	{
		// If we're already at max capacity, nuke that first document in the
		// queue and make room for the new one.
		if ( m_documentsToAnalyze.size() >= MAX_DOCUMENTS_TO_ANALYZE ) {
			m_documentsToAnalyze.removeFirst();
			m_documentsToAnalyzeIds.removeFirst();
		}
		
		// Add the new document to the queue.
		m_documentsToAnalyze.add(documentToAnalyze);
		m_documentsToAnalyzeIds.add(id);
		
		// Need to repaint!
		refreshDocumentsPanel();
	}
	
	/**
	 * Dropping the cached component forces getAppearancesPanel to rebuild every table and refill
	 * m_appearanceSignatures from the model.
	 */
	private void refreshAppearancesPanel()
	{
		m_appearancesPanel = null;
		getAppearancesDocumentPane().setTopComponent(getAppearancesPanel());
	}
	
	private void refreshDocumentsPanel()
	{
		m_documentsPanel = null;
		getAppearancesDocumentPane().setBottomComponent(getDocumentsPanel());
	}
	
	public JSplitPane getAppearancesDocumentPane()
	{
		// The field is assigned before the two refresh calls because each of them calls back into
		// this getter. Building the appearances panel first fills m_appearanceSignatures, which
		// the document boxes read.
		if ( m_appearancesDocumentPane == null ) {
			m_appearancesDocumentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			m_appearancesDocumentPane.setDividerLocation(200);
			m_appearancesDocumentPane.setResizeWeight(0.5);
			refreshAppearancesPanel();
			refreshDocumentsPanel();
		}
		return m_appearancesDocumentPane;
	}
	
	public JSplitPane getGraphPane()
	{
		if ( m_graphPane == null ) {
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setTopComponent(getCurrentPlot());
			splitPane.setBottomComponent(getHistoryPlot());
			splitPane.setDividerLocation(400);
			splitPane.setResizeWeight(0.5);
			m_graphPane = splitPane;
		}
		return m_graphPane;
	}
	
	/**
	 * The plot methods share the panel's monitor, so only one refresh or clear runs at a time.
	 */
	private synchronized void refreshGraphPane()
	{
		refreshCurrentPlot();
		refreshHistoryPlot();
	}
	
	private synchronized void clearCurrentPlot()
	{
		Plot plot = getCurrentPlot();
		plot.clear(false);
		plot.repaint();
	}
	
	private synchronized void clearHistoryPlot()
	{
		Plot plot = getHistoryPlot();
		plot.clear(false);
		plot.repaint();
	}
	
	private synchronized void refreshCurrentPlot()
	{
		Plot plot = getCurrentPlot();
		// The Y range only grows, because the new maximum starts at the plot's current top.
		int currentMax = (int)plot.getYRange()[1];
		int newMax = currentMax;
		List frequencyCountLists = getBuilderModel().getCurrentFrequencyCountLists();
		int maxDataSets = frequencyCountLists.size();
		int y;
		IntList frequencyCountList;
		// Only data sets the plot does not have yet are added, starting at its current count; sets
		// already drawn are left alone. Each list becomes one data set, with point j drawn at x =
		// j + 1.
		for ( int i=plot.getNumDataSets(), ii=maxDataSets; i<ii; i++ ) {
		 	frequencyCountList = (IntList)frequencyCountLists.get(i);
		 	for ( int j=0, jj=frequencyCountList.size(); j<jj; j++ ) {
				y = frequencyCountList.get(j);
		 		plot.addPoint(i, j + 1, y, true);
		 		newMax = Math.max(newMax, y);
			}
		}
		// The ticks at half and full maximum use integer division, so a maximum of 9 gives ticks
		// labeled 4 and 9.
		if ( newMax > currentMax ) {
			plot.setYRange(0, newMax);
			plot.addYTick("" + newMax / 2, newMax / 2);
			plot.addYTick("" + newMax, newMax);
		}
		plot.setXRange(0.0, maxDataSets);
		plot.addXTick("" + maxDataSets, maxDataSets);
		plot.fillPlot();
	}
	
	private synchronized void refreshHistoryPlot()
	{
		Plot plot = getHistoryPlot();
		int currentMax = (int)plot.getYRange()[1];
		int newMax = currentMax;
		List signatureSizeLists = getBuilderModel().getHistorySignatureSizeLists();
		int maxDataSets = signatureSizeLists.size();
		// The last data set already drawn is cleared and redrawn along with any new ones, since
		// the model's latest size list may have grown since the previous refresh; an empty plot
		// starts from set 0.
		int i = plot.getNumDataSets() - 1;
		if ( i < 0 )
			i = 0;
		plot.clear(i);
		int y;
		IntList signatureSizeList;
		for ( int ii=maxDataSets; i<ii; i++ ) {
		 	signatureSizeList = (IntList)signatureSizeLists.get(i);
		 	for ( int j=0, jj=signatureSizeList.size(); j<jj; j++ ) {
				y = signatureSizeList.get(j);
		 		plot.addPoint(i, j + 1, y, true);
		 		newMax = Math.max(newMax, y);
			}
		}
		if ( newMax > currentMax ) {
			plot.setYRange(0, newMax);
			plot.addYTick("" + newMax / 2, newMax / 2);
			plot.addYTick("" + newMax, newMax);
		}
		// The X axis spans the number of documents in the model.
		int maxX = getBuilderModel().getDocuments().size();
		plot.setXRange(0.0, maxX);
		plot.addXTick("" + maxX, maxX);
		plot.fillPlot();
	}
	
	public Plot getCurrentPlot()
	{
		// The plot starts with zero ranges and a single zero tick, so the growth check in
		// refreshCurrentPlot starts from 0.
		if ( m_currentPlot == null ) {
			Plot plot = new Plot();
			plot.setTitle("Frequency of current data ngram set");
			plot.setXLabel("samples");
			plot.setYLabel("ngrams");
			plot.setConnected(true);
			plot.setMarksStyle("dots");
			plot.setButtons(true);
			plot.setYRange(0, 0);
			plot.addYTick("0", 0);
			plot.setXRange(0, 0);
			plot.addXTick("0", 0);
			m_currentPlot = plot;
		}
		return m_currentPlot;
	}
	
	public Plot getHistoryPlot()
	{
		// Set up the same way as the current plot, so refreshHistoryPlot's maximum also starts
		// from 0.
		if ( m_historyPlot == null ) {
			Plot plot = new Plot();
			plot.setTitle("Historical view of frequency n");
			plot.setXLabel("samples");
			plot.setYLabel("ngrams");
			plot.setConnected(true);
			plot.setMarksStyle("dots");
			plot.setButtons(true);
			plot.setYRange(0, 0);
			plot.addYTick("0", 0);
			plot.setXRange(0, 0);
			plot.addXTick("0", 0);
			m_historyPlot = plot;
		}
		return m_historyPlot;
	}
	
	public Component getAppearancesPanel()
	{
		if ( m_appearancesPanel == null ) {
			int modelCount = getBuilderModel().getDocuments().size();
			int guiCount = Math.min(modelCount, MAX_APPEARANCE_TABLES);
			m_appearanceSignatures = new ArrayList(guiCount);
			m_appearanceBoxes = new ArrayList(guiCount);
			m_appearanceLabels = new ArrayList(guiCount);
			m_appearanceTables = new ArrayList(guiCount);
			// The nulls make each list guiCount long, so buildAppearanceBox can set entries by
			// position.
			for ( int i=0, ii=guiCount; i<ii; i++ ) {
				m_appearanceSignatures.add(null);
				m_appearanceBoxes.add(null);
				m_appearanceLabels.add(null);
				m_appearanceTables.add(null);
			}
			IntRange[] modelIndexRanges = buildModelIndexRanges(guiCount, modelCount);
			Component right;
			if ( guiCount == 0 )
				right = new JPanel();
			else {
				int guiIndex = guiCount - 1;
				IntRange modelIndexRange = modelIndexRanges[guiIndex];
				right = buildAppearanceBox(guiIndex, modelIndexRange);
				Component left;
				for ( int i=guiIndex-1; i>=0; i-- ) {
					modelIndexRange = modelIndexRanges[i];
					left = buildAppearanceBox(i, modelIndexRange);
					right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
					// A weight of 1/(guiCount - i) gives the left box an equal share of its split
					// pane. With three boxes the outer pane weighs 1/3 and the inner 1/2, so each
					// box gets a third of any extra width.
					double weight = 1.0 / (guiCount - i);
					((JSplitPane)right).setResizeWeight(weight);
				}
			}
			m_appearancesPanel = right;
		}
		return m_appearancesPanel;
	}
	
	/**
	 * Maps each of the guiCount table positions to a 1-based inclusive range of model snapshots.
	 * With as many snapshots as tables, each position gets one snapshot. Otherwise guiCount is
	 * MAX_APPEARANCE_TABLES: the last three positions take the three newest snapshots, and the
	 * first three split the rest at about the half and three-quarter marks. With 10 snapshots this
	 * gives [1-5], 6, 7, 8, 9, 10.
	 */
	private IntRange[] buildModelIndexRanges(int guiCount, int modelCount)
	{
		IntRange[] modelIndexRanges = new IntRange[guiCount];
		if ( modelCount == guiCount ) {
			for ( int i=0; i<guiCount; i++ )
				modelIndexRanges[i] = new IntRange(i + 1, i + 1);
		}
		else {
			// Figure out top three snapshots to display based on size of model.
			int remainingBottom = 1;
			int remainingTop = modelCount;
			
			// First take most recent snapshots.
			int pctTableCount = 3;
			int fixedTableCount = MAX_APPEARANCE_TABLES - pctTableCount;
			for ( int i=0; i<fixedTableCount; i++ ) {
				modelIndexRanges[guiCount - 1 - i] = new IntRange(modelCount - i, modelCount - i);
				remainingTop = modelCount - i - 1;
			}
			
			// Now try to take two snapshots by percentage after the most recent snaphots have been taken,
			// but if only one would be available then take that one and shift again.
			int halfway = 0;
			int threequarters = 0;
			halfway = (int)((double)modelCount / 2.0);
			// When half the count reaches past the snapshots still left, the first range is capped
			// at remainingTop.
			if ( halfway >= remainingTop ) {
				halfway = remainingTop;
				remainingTop = halfway - 1;
			}
			remainingBottom = halfway + 1;
			modelIndexRanges[0] = new IntRange(1, halfway);
			// With 7 snapshots, the newest take 7, 6 and 5, leaving 1 to 4. halfway is 3, so
			// position 0 gets 1 to 3. threequarters is 5, capped to 4, so position 1 gets 4 to 4
			// and nothing is left for position 2.
			if ( remainingBottom <= remainingTop ) {
				threequarters = (int)((double)modelCount * 0.75);
				if ( threequarters >= remainingTop ) {
					threequarters = remainingTop;
					remainingTop = threequarters - 1;
				}
				remainingBottom = threequarters + 1;
				modelIndexRanges[1] = new IntRange(halfway + 1, threequarters);
			}
			else {
				// Nothing remains after the first range, so its last two snapshots move into
				// positions 1 and 2 as single snapshots; the IntRange fields are changed in place.
				modelIndexRanges[2] = new IntRange(modelIndexRanges[0].end, modelIndexRanges[0].end);
				modelIndexRanges[1] = new IntRange(modelIndexRanges[0].end - 1, modelIndexRanges[0].end - 1);
				modelIndexRanges[0].end -= 2;
			}
			
			// Now see if we still have more snapshots left to take; if so take them, if not shift array back.
			if ( remainingBottom <= remainingTop )
				modelIndexRanges[2] = new IntRange(remainingBottom, remainingTop);
			else {
				// Nothing remains for position 2, so it takes the last snapshot of position 1. If
				// that leaves position 1 empty, position 1 takes the last snapshot of position 0
				// instead. In the 7-snapshot case this ends as [1-2], 3, 4, 5, 6, 7.
				modelIndexRanges[2] = new IntRange(modelIndexRanges[1].end, modelIndexRanges[1].end);
				modelIndexRanges[1].end--;
				if ( modelIndexRanges[1].end < modelIndexRanges[1].start ) {
					modelIndexRanges[1] = new IntRange(modelIndexRanges[0].end, modelIndexRanges[0].end);
					modelIndexRanges[0].end--;
				}
			}
		}
		return modelIndexRanges;
	}
	
	private NGramSignature getAppearanceSignature(int guiIndex)
	{
		return (NGramSignature)m_appearanceSignatures.get(guiIndex);
	}
	
	private Box getAppearanceBox(int guiIndex)
	{
		return (Box)m_appearanceBoxes.get(guiIndex);
	}
	
	private JLabel getAppearanceLabel(int guiIndex)
	{
		return (JLabel)m_appearanceLabels.get(guiIndex);
	}
	
	private JTable getAppearanceTable(int guiIndex)
	{
		return (JTable)m_appearanceTables.get(guiIndex);
	}
	
	private Box buildAppearanceBox(int guiPosition, IntRange modelIndexRange)
	{
		// The table is built before the label, and building it caches this position's signature in
		// m_appearanceSignatures.
		JTable table = buildAppearanceTable(guiPosition, modelIndexRange);
		JLabel label = buildAppearanceLabel(guiPosition, modelIndexRange);
		Box box = Box.createVerticalBox();
		box.add(label);
		box.add(new JScrollPane(table));
		m_appearanceBoxes.set(guiPosition, box);
		m_appearanceTables.set(guiPosition, table);
		m_appearanceLabels.set(guiPosition, label);
		return box;
	}
	
	private JTable buildAppearanceTable(int guiPosition, IntRange modelIndexRange)
	{
		// Create the read-only table model and the table itself.
		DefaultTableModel tableModel = new DefaultTableModel(new Vector(), SIGNATURE_TABLE_COLUMN_NAMES) {
			public boolean isCellEditable(int row, int col) { return false; }
		};
		JTable appearanceTable = new JTable(tableModel);
		
		// Adjust the various table settings.
		appearanceTable.setShowGrid(false);
		Font font = appearanceTable.getFont();
		appearanceTable.setFont(font.deriveFont(10.0f));
		appearanceTable.setRowHeight(11);
		
		// Get the appropriate signature.
		NGramSignature signature;
		// A single snapshot is read from the model's snapshot list at start - 1, turning the
		// 1-based range into a list index; a wider range asks the model for a combined signature.
		if ( modelIndexRange.start == modelIndexRange.end )
			signature = (NGramSignature)getBuilderModel().getAppearanceSignatures().get(modelIndexRange.start - 1);
		else
			signature = getBuilderModel().getAppearanceSignature(modelIndexRange);
		
		// Cache the signature for this GUI position.
		m_appearanceSignatures.set(guiPosition, signature);
		
		// Display sorted signature.
		tableModel.setRowCount(0);
		// The rows are the signature's n-grams, copied and sorted by text; the table is rebuilt
		// each time rather than updated.
		List sortedKeys = new ArrayList(signature.getNGrams());
		Collections.sort(sortedKeys, NGram.getComparatorTextual());
		Iterator iter = sortedKeys.iterator();
		while ( iter.hasNext() ) {
			NGram nGram = (NGram)iter.next();
			String nGramString = nGram.toString();
			// The HTML check ignores case; testing the first character first avoids lowercasing
			// most strings.
			if ( nGramString.charAt(0) == '<'
				 && nGramString.toLowerCase().startsWith(HTML_TAG) )
				nGramString = " " + nGramString;	// Else, in the table, interpreted as HTML by the renderer.
			Object[] row = new Object[1];
			row[0] = nGramString;
			tableModel.addRow(row);
		}
		return appearanceTable;
	}
	
	private JLabel buildAppearanceLabel(int guiPosition, IntRange modelIndexRange)
	{
		JLabel label = new JLabel();
		label.setOpaque(true);
		// The label's color is picked by GUI position from SignatureFrame.COLORS, the same
		// position that indexes the cached signatures.
		label.setBackground(SignatureFrame.COLORS[guiPosition]);
		label.setAlignmentX(0.5f);
		label.setMinimumSize(new Dimension(10, 12));
		label.setPreferredSize(new Dimension(50, 12));
		label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
		// The count always comes from getAppearanceSignature(range), even for a single snapshot. A
		// range of 6 to 6 is shown as "6: " plus the size; wider ranges use IntRange's toString.
		NGramSignature signature = getBuilderModel().getAppearanceSignature(modelIndexRange);
		String count = "";
		if ( modelIndexRange.start == modelIndexRange.end )
			count = "" + modelIndexRange.start;
		else
			count = modelIndexRange.toString();
		label.setText(count + ": " + signature.size() + " ngrams");
		return label;
	}
	
	public Component getDocumentsPanel()
	{
		if ( m_documentsPanel == null ) {
			int count = m_documentsToAnalyze.size();
			Component right;
			if ( count == 0 )
				right = new JPanel();
			else {
				// Uses the same right-to-left nesting and equal weights as getAppearancesPanel,
				// with the oldest queued document on the left.
				int index = count - 1;
				right = buildDocumentBox(index);
				Component left;
				for ( int i=index-1; i>=0; i-- ) {
					left = buildDocumentBox(i);
					right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
					double weight = 1.0 / (count - i);
					((JSplitPane)right).setResizeWeight(weight);
				}
			}
			m_documentsPanel = right;
		}
		return m_documentsPanel;
	}
	
	/**
	 * Colors each stretch of document text by the table signature it belongs to, using the
	 * signatures cached by the current appearances panel. When the analyzer is not ready, the box
	 * is returned empty, with no label.
	 */
	private Box buildDocumentBox(int position)
	{
		Box box = Box.createVerticalBox();
		Document document = (Document)m_documentsToAnalyze.get(position);
		String id = (String)m_documentsToAnalyzeIds.get(position);
		
		// Use a document analyzer to get the signatures.
		DocumentNGramAnalyzer analyzer = new DocumentNGramAnalyzer();
		analyzer.setDocument(document);
		analyzer.setNGramSignatures(m_appearanceSignatures);
		SignatureAttributeSetMapper attributeSetMapper = new SignatureAttributeSetMapper(m_appearanceSignatures);
		
		// Guard clause.
		if ( !analyzer.isReadyForAnalysis() )
			return box;
		
		// Actually do the analysis.
		analyzer.analyze();
		
		// Build the document pane.
		JTextPane documentPane = new JTextPane();
		documentPane.setDocument(documentPane.getEditorKit().createDefaultDocument());
		String content = document.getContent();
		IntList textStarts = analyzer.getTextStarts();
		Object nullOrNGramSignatureOrSet;
		List nGramSignatureSet = analyzer.getNGramSignatureSetsPerTextStart();
		int size = textStarts.size(), textStart, nextTextStart;
		// Each segment runs from its start to the next start, and the last one runs to the end of
		// the content: starts 0, 5 and 12 over 20 chars give 0-5, 5-12 and 12-20.
		for ( int i=0; i<size; i++ ) {
			String text;
			textStart = textStarts.get(i);
			if ( i == size - 1 )
				text = content.substring(textStart);
			else {
				nextTextStart = textStarts.get(i + 1);
				text = content.substring(textStart, nextTextStart);
			}
			nullOrNGramSignatureOrSet = nGramSignatureSet.get(i);
			// A segment's entry is null, one signature, or a HashSet of signatures. For a set, the
			// list is walked from the end, so the signature of the rightmost table in the set
			// wins.
			if ( nullOrNGramSignatureOrSet instanceof HashSet ) {
				// Use the last appearance signature that is contained in the set.
				NGramSignature currentSignature;
				ListIterator iter2 = m_appearanceSignatures.listIterator(m_appearanceSignatures.size());
				while ( iter2.hasPrevious() ) {
					currentSignature = (NGramSignature)iter2.previous();
					if ( ((HashSet)nullOrNGramSignatureOrSet).contains(currentSignature) ) {
						nullOrNGramSignatureOrSet = currentSignature;
						break;
					}
				}
			}
			AttributeSet attributeSet = attributeSetMapper.getAttributeSetForSignatureSet(nullOrNGramSignatureOrSet);
			try {
				// Segments are appended in order, so textStart equals the pane document's current
				// length when the starts ascend from zero. A bad offset raises
				// BadLocationException, which is rethrown as FetchRuntimeException.
				documentPane.getDocument().insertString(textStart, text, attributeSet);
				documentPane.setCaretPosition(0);
			}
			catch ( BadLocationException exception ) { throw new FetchRuntimeException(exception); }
		}
		
		// Build/add the document label and pane.
		String text = id;
		// A null id shows as empty text before the counts.
		if ( text == null )
			text = "";
		text += " - " + content.length() + " chars, " + analyzer.getDocumentTokenList().size() + " ngrams";
		JLabel label = new JLabel(text);
		label.setOpaque(true);
		label.setAlignmentX(0.5f);
		label.setMinimumSize(new Dimension(10, 12));
		label.setPreferredSize(new Dimension(50, 12));
		label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
		box.add(label);
		box.add(new JScrollPane(new TextPaneWrapPanel(documentPane, true)));
		return box;
	}
}
