/*
 * Shows how a document scores against each n-gram classifier signature of a DocumentNGramModel, in
 * a vertical split: the top holds one box per signature (a name label, a score label and a table
 * of n-grams), and the bottom shows the document text styled segment by segment. refresh drops the
 * cached signature panel, tables and score labels, rebuilds them lazily through their getters with
 * the model's current signature count, reloads the text pane, and then fills the tables and
 * scores. The getters share those cached arrays by index, so table i, score label i and signature
 * box i all describe model signature i.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.NGramClassifierMethod;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;

import java.awt.Component;
import java.awt.Cursor;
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

public class DocumentNGramViewerPanel extends JSplitPane {
    /**
     * Swing labels and cell renderers treat text starting with this prefix as HTML, so
     * populateSignatureTables puts a space before any n-gram that begins with it, ignoring case.
     */
    public static final String HTML_TAG = "<html>";
    /**
     * Header for every signature table: the n-gram text, then its count in the document.
     */
    public static final Vector SIGNATURE_TABLE_COLUMN_NAMES;
    private DocumentNGramModel m_model;
    /**
     * These caches are built lazily and indexed by signature number; refresh nulls them so they
     * are rebuilt with the model's current signature count.
     */
    private Component m_signaturesPanel;
    private JTable[] m_signatureTables;
    private JLabel[] m_scoreLabels;
    private JTextPane m_documentPane;
    /**
     * Kept so that refresh builds each new text pane wrapper with the last setting chosen through
     * setWordWrap.
     */
    private boolean m_shouldWordWrap;

    static {
        SIGNATURE_TABLE_COLUMN_NAMES = new Vector();
        SIGNATURE_TABLE_COLUMN_NAMES.add("NGram");
        SIGNATURE_TABLE_COLUMN_NAMES.add("Count");
    }

    public DocumentNGramViewerPanel(DocumentNGramModel model) {
        m_model = model;
        m_shouldWordWrap = true;

        setOrientation(JSplitPane.VERTICAL_SPLIT);
        // refresh reads this initial 200-pixel divider back and restores it after swapping
        // components; a resize weight of 0.5 shares extra height equally between the tables and
        // the text.
        setDividerLocation(200);
        setResizeWeight(0.5);
        refresh();
    }

    public DocumentNGramModel getViewerModel() {
        return m_model;
    }

    public void refresh() {
        // Saved because replacing both sides can move the divider; it is restored as the last
        // step.
        int dividerLocation = getDividerLocation();

        // Clearing the caches makes the getters rebuild the panel, tables and labels, so
        // signatures added to or removed from the model show up.
        m_signaturesPanel = null;
        m_signatureTables = null;
        m_scoreLabels = null;

        setLeftComponent(getSignaturesPanel());
        // With two or more signatures the panel is a nested split pane, and its outermost divider
        // is reset to 200 pixels; with one it is a Box and with none a plain JPanel.
        if (getSignaturesPanel() instanceof JSplitPane) {
            ((JSplitPane) getSignaturesPanel()).setDividerLocation(200);
        }
        // A new wrapper is built each time around the same cached text pane, using the stored wrap
        // setting.
        setRightComponent(new JScrollPane(new TextPaneWrapPanel(getDocumentPane(), m_shouldWordWrap)));

        if (getViewerModel().isReadyForAnalysis()) {
            // First reset the document pane
            getDocumentPane().setDocument(getDocumentPane().getEditorKit().createDefaultDocument());

            // Runs before the text starts and the per-segment signature sets are read from the
            // model.
            getViewerModel().analyze();
            String content = getViewerModel().getDocument().getContent();
            IntList textStarts = getViewerModel().getTextStarts();

            List nGramSignatureSet = getViewerModel().getNGramSignatureSetsPerTextStart();

            // Each text start opens a segment that runs to the next start, or to the end of the
            // content for the last one; starts 0, 40 and 95 in 120 characters give 0-40, 40-95 and
            // 95-120.
            int size = textStarts.size();
            for (int i = 0; i < size; i++) {
                String text;
                int textStart = textStarts.get(i);
                if (i == size - 1) {
                    text = content.substring(textStart);
                } else {
                    int nextTextStart = textStarts.get(i + 1);
                    text = content.substring(textStart, nextTextStart);
                }

                // Entry i may be null, a signature or a set of them, and it chooses the style of
                // segment i; this list is indexed in step with textStarts.
                Object nullOrNGramSignatureOrSet = nGramSignatureSet.get(i);
                AttributeSet attributeSet = getViewerModel().getAttributeSetForNgramSignatureSet(nullOrNGramSignatureOrSet);

                try {
                    // Inserting at textStart appends, because the document was emptied and earlier
                    // segments fill it exactly up to that offset; this holds only when the starts
                    // begin at 0 and rise, and otherwise the BadLocationException is rethrown
                    // unchecked.
                    getDocumentPane().getDocument().insertString(textStart, text, attributeSet);
                    // Puts the caret back at the start after each insert, so the view stays at the
                    // top of the text.
                    getDocumentPane().setCaretPosition(0);
                } catch (BadLocationException e) {
                    throw new FetchRuntimeException(e);
                }
            }
        }

        // Runs even when the model is not ready for analysis, so the rebuilt tables and score
        // labels are always filled.
        populateSignatureTables();
        setDividerLocation(dividerLocation);
    }

    /**
     * Returns the cached top component: an empty JPanel for no signatures, a single box for one,
     * and otherwise the boxes joined by nested horizontal split panes.
     */
    public Component getSignaturesPanel() {
        if (m_signaturesPanel == null) {
            Component component;
            int count = getViewerModel().getSignatureCount();

            if (count == 0) {
                component = new JPanel();
            } else {
                // Add component from back to front, with inner split panes

                component = getSignatureBox(count - 1);
                // Working back from the last box, each earlier box becomes the left side of a new
                // split pane, so box 0 ends up outermost on the left.
                for (int i = count - 2; i >= 0; i--) {
                    Component leftComponent = getSignatureBox(i);
                    component = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftComponent, component);
                    // A weight of 1/(count-i) gives the left box an equal share of extra width
                    // among itself and the boxes to its right; with three boxes the inner pane
                    // uses 1/2 and the outer 1/3, so each box grows by a third.
                    double weight = 1.0 / (double) (count - i);
                    ((JSplitPane) component).setResizeWeight(weight);
                }
            }

            m_signaturesPanel = component;
        }

        return m_signaturesPanel;
    }

    public Box getSignatureBox(int index) {
        // The header shows the positive wrapper id, the method threshold as a percentage and the
        // pattern size.
        ClassifierSignature signature = getViewerModel().getClassifierSignature(index);
        NGramClassifierMethod method = getViewerModel().getClassifierMethod(index);
        String labelText = signature.getPositiveWrapper().getId() + "  (" +
                    Numbers.toPercentString(method.getThreshold()) + " of " + method.getPatternSize() + ")";

        Box box = Box.createVerticalBox();
        JLabel label = new JLabel(labelText);
        JLabel scoreLabel = getScoreLabels()[index];

        label.setOpaque(true);
        // The same index picks the colour from SignatureFrame.COLORS, so index must lie within
        // that array; the score label gets the same colour.
        label.setBackground(SignatureFrame.COLORS[index]);
        label.setAlignmentX(Box.CENTER_ALIGNMENT);
        // A fixed 12-pixel height with unbounded maximum width lets both labels span the box
        // without growing taller, which leaves the spare height to the table.
        label.setMinimumSize(new Dimension(10, 12));
        label.setPreferredSize(new Dimension(50, 12));
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));

        scoreLabel.setOpaque(true);
        scoreLabel.setBackground(SignatureFrame.COLORS[index]);
        scoreLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
        scoreLabel.setMinimumSize(new Dimension(10, 12));
        scoreLabel.setPreferredSize(new Dimension(50, 12));
        scoreLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));

        box.add(label);
        box.add(scoreLabel);
        // The score label and the table come from the shared caches, so populateSignatureTables
        // updates the very widgets shown in this box.
        box.add(new JScrollPane(getSignatureTables()[index]));
        
        return box;
    }

    public JTable[] getSignatureTables() {
        if (m_signatureTables == null) {
            // Sized from the model's signature count, like getScoreLabels and getSignaturesPanel,
            // so all indexes line up.
            int count = m_model.getSignatureCount();
            JTable[] tables = new JTable[count];
            for (int i = 0; i < tables.length; i++) {
                // Each table gets its own empty, read-only model, which populateSignatureTables
                // clears and refills.
                DefaultTableModel tableModel = new DefaultTableModel(new Vector(), SIGNATURE_TABLE_COLUMN_NAMES) {
                    public boolean isCellEditable(int row, int col) {
                        return false;
                    }
                };
                JTable table = new JTable(tableModel);
                table.setShowGrid(false);
                Font font = table.getFont();
                // A 10-point font with 11-pixel rows fits more n-grams into the short table area.
                table.setFont(font.deriveFont(10.0f));
                table.setRowHeight(11);

                tables[i] = table;
            }

            m_signatureTables = tables;
        }

        return m_signatureTables;
    }

    public JLabel[] getScoreLabels() {
        if (m_scoreLabels == null) {
            int count = m_model.getSignatureCount();
            JLabel[] labels = new JLabel[count];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = new JLabel();
            }
            m_scoreLabels = labels;
        }
        return m_scoreLabels;
    }

    public JTextPane getDocumentPane() {
        if (m_documentPane == null) {
            JTextPane textPane = new JTextPane();
            m_documentPane = textPane;
        }

        return m_documentPane;
    }

    /**
     * Stores the setting for later refreshes and applies it to the current wrapper at once,
     * showing a wait cursor meanwhile.
     */
    public synchronized void setWordWrap(boolean shouldWrap) {
        m_shouldWordWrap = shouldWrap;

        Cursor prevCursor = getCursor();
        try {
            // The cast that follows expects the text pane's parent to be the TextPaneWrapPanel
            // placed by refresh.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            ((TextPaneWrapPanel) getDocumentPane().getParent()).setWrap(shouldWrap);
        } finally {
            // Restored in finally, so the cursor comes back even if rewrapping throws.
            setCursor(prevCursor);
        }
    }

    /**
     * For each signature i, clears its table and adds three groups in order, each sorted
     * textually: n-grams found in the document with their counts, signature n-grams absent from
     * the document with count 0, and any negative-signature n-grams marked NEGATIVE with no count;
     * it then sets the score label.
     */
    private synchronized void populateSignatureTables() {
        JTable[] tables = getSignatureTables();
        JLabel[] scoreLabels = getScoreLabels();
        for (int i = 0; i < tables.length; i++) {
            JTable table = tables[i];
            DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
            tableModel.setRowCount(0);

            Map map = getViewerModel().getNGramToFrequencyMap(i);
            NGramSignature signature = getViewerModel().getNGramSignature(i);

            // Add n-grams found in the document, sorted textually
            int matches = 0;
            // matches counts each key of the frequency map that has a count, and it becomes the
            // numerator of the score.
            List sortedKeys = new ArrayList(map.keySet());
            Collections.sort(sortedKeys, NGram.getComparatorTextual());
            for (Iterator iter = sortedKeys.iterator(); iter.hasNext();) {
                NGram nGram = (NGram) iter.next();
                Integer count = (Integer) map.get(nGram);
                if (count != null) {
                    matches++;
                    String nGramString = nGram.toString();
                    // A leading space stops Swing from rendering an n-gram that starts with the
                    // HTML tag as markup; the first-character test skips lowercasing for most
                    // n-grams.
                    if ((nGramString.charAt(0) == '<') && (nGramString.toLowerCase().startsWith(HTML_TAG))) {
                        nGramString = " " + nGramString;
                    }
                    Object[] row = new Object[] {
                        nGramString, count
                    };
                    tableModel.addRow(row);
                }
            }

            // Add signature n-grams not found in the document, sorted textually
            sortedKeys = new ArrayList(signature.getNGrams());
            Collections.sort(sortedKeys, NGram.getComparatorTextual());
            for (Iterator iter = sortedKeys.iterator(); iter.hasNext();) {
                NGram nGram = (NGram) iter.next();
                Integer count = (Integer) map.get(nGram);
                // Only n-grams missing from the frequency map are added here, so no row repeats
                // one from the first group.
                if (count == null) {
                    String nGramString = nGram.toString();
                    if ((nGramString.charAt(0) == '<') && (nGramString.toLowerCase().startsWith(HTML_TAG))) {
                        nGramString = " " + nGramString;
                    }
                    Object[] row = new Object[] {
                        nGramString, "0"
                    };
                    tableModel.addRow(row);
                }
            }

            NGramSignature negSignature = getViewerModel().getNegativeNGramSignature(i);
            // A null negative signature means this classifier has none, and no NEGATIVE rows are
            // added.
            if (negSignature != null) {
                sortedKeys = new ArrayList(negSignature.getNGrams());
                Collections.sort(sortedKeys, NGram.getComparatorTextual());
                for (Iterator iter = sortedKeys.iterator(); iter.hasNext();) {
                    NGram nGram = (NGram) iter.next();
                    String nGramString = nGram.toString();
                    nGramString = "NEGATIVE: " + nGramString;
                    Object[] row = new Object[] {
                        nGramString, ""
                    };
                    tableModel.addRow(row);
                }
            }

            // Float division: 6 matches against a signature of 8 give 0.75, and with a 0.7
            // threshold POSITIVE MATCH is appended; an empty signature gives 0/0 = NaN, which
            // fails the comparison, so no match is reported.
            float pct = ((float) matches / (float) signature.size());
            String labelText = "Score: " + matches + "/" + signature.size() + " (" +
                Numbers.toPercentString(pct) + ")";
            if (pct >= getViewerModel().getClassifierMethod(i).getThreshold()) {
                labelText = labelText + "   POSITIVE MATCH";
            }
            scoreLabels[i].setText(labelText);
        }
    }
}
