package com.eldatra.wrap.classify;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.misc.Html;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;
import com.eldatra.wrap.classify.tool.NGramSignatureViewer;
import com.eldatra.wrap.classify.tool.SignatureAttributeSetMapper;
import com.eldatra.wrap.classify.tool.SignatureProfile;
import com.eldatra.wrap.classify.tool.SignatureProfilePlot;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.extract.ExtractedNode;
import com.eldatra.wrap.extract.FlattenedData;
import com.eldatra.wrap.extract.FlattenerException;
import com.eldatra.wrap.extract.Idt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ptolemy.plot.Plot;

/**
 * Panel for browsing Classifier Signatures.
 */
public class ClassifierPanel extends JPanel {

    public static final int RENDER_HTML = 0;
    public static final int SHOW_SIGNATURES = 1;
    public static final int SHOW_FREQUENCY = 2;
    public static final int SHOW_DIFFERENCES = 3;
    public static final int SHOW_CONSTRUCTION_DIFFERENCES = 4;

    // Pre-allocate up to 10 plot datasets for coloration of wrapper signatures.
    //
    public static final Color PLOT_COLORS[] = {
            new Color(255),       // Blue
            new Color(16753920),  // Orange
            new Color(9454125),
            new Color(1376020),
            new Color(43690),
            new Color(16744272),
            new Color(5473931),
            new Color(4565791),
            new Color(10526880),  // Gray
            new Color(0)              // Black
    };
    /**
     * These entries are plot dataset numbers, one per signature position. The order matches
     * PLOT_COLORS.
     */
    public static final int PLOT_DATASETS[] = {1, 4, 8, 10, 2, 6, 5, 7, 9, 3};

    // Constant: colors for rendering wrapper signatures.
    //
    public static final Color SIGNATURE_COLORS[] = {
            Color.cyan, Color.orange, Color.green,
            Color.pink, Color.yellow, Color.magenta, Color.blue
    };
    public static final Color LIGHT_YELLOW = new Color(255, 255, 191);
    public static final Color LIGHT_CYAN = new Color(191, 255, 255);
    public static final Color LIGHT_ORANGE = new Color(255, 208, 155);

    // The underlying document classifier signature builder.
    //
    private ClassifierSignatureBuilder m_builder;

    // The agent incorporating the classifiers.
    //
    private Agent m_agent;

    // The signatures per wrapper within the builder that are browsable.
    //
    private List m_signatures;

    // Profile of signature scores over all possible documents.
    //
    private SignatureProfile m_signatureProfile;

    // Maps classifer signatures to ngram construction.
    //
    private Map m_signatureToConstructionMap;

    // Common signature across all ngram signatures.
    //
    private NGramSignature m_commonSignature;

    // List of actions used by menus.
    //
    private Action m_actions[] = new Action[5];

    // Once busy, we block during population to prevent side effects.
    //
    private boolean m_busy = false;

    // Whether to hide all but those samples with warnings.
    //
    private boolean m_hideDetails = true;

    // Split panes for main views.
    //
    private JSplitPane m_mainSplitPane;
    private JSplitPane m_plotSplitPane;
    private JTabbedPane m_constructionTabbedPane;

    // Profile plot showing signature scores against every possible document.
    //
    private SignatureProfilePlot m_profilePlot;

    // Table of scores.
    //
    private JTable m_scoreTable;
    private ScoreTableModel m_scoreTableModel;

    // Menu items/popups shown based on current selection.
    //
    private JMenuItem m_firstSignatureMenuItem;
    private JPopupMenu m_scoreTablePopupMenu;
    private JPopupMenu m_constructionTreePopupMenu;

    // Selected SampleDocument's used by actions.
    //
    private List m_selectedSampleDocuments;
    private JTree m_selectedConstructionSampleTree;     // Tree whose popup was last shown.

    /**
     * Construction tree node referencing a sample document.
     *
     * For efficiency, we assume that every node is a ConstructionSampleNode.
     */
    private static class ConstructionSampleNode extends DefaultMutableTreeNode {

        private static Comparator s_comparatorByIndex;

        // Sample training order.
        //
        private int m_sampleIndex;

        // The sample document associated with the node.
        //
        private SampleDocument m_sampleDocument;

        /**
         * Construct on an sample document and the given training order.
         *
         * @param sampleDocument The sample document associated with the node.
         * @param sampleIndex Sample training order.
         */
        private ConstructionSampleNode(SampleDocument sampleDocument, int sampleIndex) {
            super();
            m_sampleIndex = sampleIndex;
            m_sampleDocument = sampleDocument;
        }

        /**
         * Get the training order of the sample.
         */
        public int getSampleIndex() {
            return (m_sampleIndex);
        }

        /**
         * Get the sample document associated with the node.
         */
        public SampleDocument getSampleDocument() {
            return (m_sampleDocument);
        }

        /**
         * Super-impose order and file name.
         */
        public String toString() {
            // The displayed order is 1-based, while m_sampleIndex is 0-based.
            return ((m_sampleIndex + 1) + ": " + m_sampleDocument.getFileName());
        }

        /**
         * Get a comparator that sorts by index.
         */
        public static Comparator getComparatorByIndex() {

            // The comparator is created lazily and shared. It casts without checking, so every
            // element being sorted must be a ConstructionSampleNode.
            if (s_comparatorByIndex == null) {
                s_comparatorByIndex = new Comparator() {
                    public int compare(Object first, Object second) {
                        int indexA = ((ConstructionSampleNode) first).getSampleIndex();
                        int indexB = ((ConstructionSampleNode) second).getSampleIndex();
                        // Sample indexes are small, non-negative positions in the construction
                        // list, so the subtraction cannot overflow.
                        return (indexA - indexB);
                    }
                };
            }
            return (s_comparatorByIndex);
        }
    }

    /**
     * Table model presenting the application of classifiers to sample documents.
     */
    private class ScoreTableModel extends AbstractTableModel {

        private List m_rows = new ArrayList();
        public List m_columnNames = new ArrayList();

        /**
         * Constructor.
         */
        public ScoreTableModel() {

            // Define the columns.
            //
            m_columnNames = new ArrayList();
            m_columnNames.add("Sample");
            m_columnNames.add("Training");
            // The per-wrapper score columns exist only in expanded mode. Problem and Suggested
            // Action are always the last two columns, so getProblemColumn and getActionColumn
            // count back from the end.
            if (m_hideDetails == false) {
                for (Iterator i = getSignatures().iterator(); i.hasNext(); ) {
                    Wrapper wrapper = ((ClassifierSignature) i.next()).getPositiveWrapper();
                    m_columnNames.add(wrapper.getId());
                }
            }
            m_columnNames.add("Problem");
            m_columnNames.add("Suggested Action");

            // Populate the table.
            //
            Map warningsMap = getBuilder().getSampleToWarningsMap(getSignatures());
            for (Iterator i = getSignatures().iterator(); i.hasNext(); ) {
                ClassifierSignature signature = (ClassifierSignature) i.next();
                Wrapper wrapper = signature.getPositiveWrapper();
                // A wrapper row has a null sample. It carries no scores, and getValueAt shows only
                // its display string in column 0.
                ScoreTableRow scoreTableRow = new ScoreTableRow(signature, wrapper, null, false);
                List warnings = (List) warningsMap.get(wrapper);
                if (warnings != null) {
                    scoreTableRow.addWarnings(warnings);
                }
                addRow(scoreTableRow);
                for (Iterator j = wrapper.getSampleDocuments().iterator(); j.hasNext(); ) {
                    SampleDocument sample = (SampleDocument) j.next();
                    boolean isTraining = signature.getTrainingSampleIds().contains(sample.getFileNameWithWrapper());
                    scoreTableRow = new ScoreTableRow(signature, wrapper, sample, isTraining);
                    warnings = (List) warningsMap.get(sample);
                    if (warnings != null) {
                        scoreTableRow.addWarnings(warnings);
                    }
                    // One score is added per signature, in getSignatures() order, so score index i
                    // matches column i + 2. Only the first positive method of each signature is
                    // scored.
                    for (Iterator k = getSignatures().iterator(); k.hasNext(); ) {
                        ClassifierSignature tempSignature = (ClassifierSignature) k.next();
                        ClassifierMethod method = (ClassifierMethod) tempSignature.getPositiveMethods().get(0);
                        float score = tempSignature.getSampleScore(method, sample.getFileNameWithWrapper());
                        scoreTableRow.addScore(score, method.getThreshold());
                    }
                    addRow(scoreTableRow);
                }
            }
        }

        /**
         * Add a row to the table.
         */
        private void addRow(ScoreTableRow scoreTableRow) {

            // Don't add row if 'hiding details' and row has no warnings.
            //
            if (getHideDetails() && scoreTableRow.getWarnings() == null) {
                return;
            }
            m_rows.add(scoreTableRow);
        }

        /**
         * Get the number of rows in the table model.
         */
        public int getRowCount() {
            return (m_rows.size());
        }

        /**
         * Get the number of columns in the table model.
         */
        public int getColumnCount() {
            return (m_columnNames.size());
        }

        /**
         * Get the class of the indicated column.
         */
        public Class getColumnClass(int columnIndex) {

            // Only definitive answer requested.
            //
            switch (columnIndex) {
                case 1:
                    return (Boolean.class);
                default:
                    return (Object.class);
            }
        }

        /**
         * Get the name of the indicated column.
         */
        public String getColumnName(int columnIndex) {
            return ((String) m_columnNames.get(columnIndex));
        }

        /**
         * Get the action column.
         */
        public int getActionColumn() {
            return (getColumnCount() - 1);
        }

        /**
         * Get the problem column.
         */
        public int getProblemColumn() {
            return (getColumnCount() - 2);
        }

        /**
         * Get the value of the indicated cell.
         */
        public Object getValueAt(int row, int column) {

            Object value = null;
            ScoreTableRow scoreTableRow = getScoreTableRow(row);
            int problemColumn = getProblemColumn();
            int actionColumn = getActionColumn();
            // For a wrapper row, the Training column falls into this branch and yields null rather
            // than a Boolean.
            if (column < problemColumn) {
                if (scoreTableRow.isWrapperRow()) {
                    if (column == 0)
                        value = scoreTableRow.getWrapper().toDisplayString();
                    else
                        value = null;
                } else {
                    if (column == 0) {
                        value = scoreTableRow.getSampleDocument().toDisplayString();
                    } else if (column == 1) {
                        value = scoreTableRow.isTrainingDocument();
                    } else if (column >= 2 && column < problemColumn) {
                        // Score columns start at 2, after Sample and Training. That is why the
                        // score index is column - 2.
                        return (scoreTableRow.getScoreAsPercentString(column - 2));
                    }
                }
            } else if (column == problemColumn || column == actionColumn) {
                String valueAsString;
                if (scoreTableRow.getWarnings() == null) {
                    valueAsString = null;
                } else if (scoreTableRow.getWarnings().size() == 1) {
                    ClassifierSignatureBuilder.Warning warning = (ClassifierSignatureBuilder.Warning) scoreTableRow
                            .getWarnings().get(0);
                    if (column == problemColumn) {
                        valueAsString = warning.getProblem();
                    } else {
                        valueAsString = warning.getSuggestedAction();
                    }
                } else {
                    // When there are several warnings, they are joined into an HTML list so the
                    // cell shows one item per line. getRowHeight gives such rows 16 pixels per
                    // warning.
                    valueAsString = "<HTML>";
                    for (Iterator i = scoreTableRow.getWarnings().iterator(); i.hasNext(); ) {
                        ClassifierSignatureBuilder.Warning warning = (ClassifierSignatureBuilder.Warning) i.next();
                        valueAsString += "<LI>";
                        if (column == problemColumn) {
                            valueAsString += warning.getProblem();
                        } else {
                            valueAsString += warning.getSuggestedAction();
                        }
                    }
                    valueAsString += "</HTML>";
                }
                value = valueAsString;
            } else {
                throw (new FetchRuntimeException("Invalid column: '" + column + "'"));
            }
            return (value);
        }

        /**
         * Set the value of the indicated cell.
         */
        public void setValueAt(Object value, int row, int column) {

            // Only the Training column is editable, which matches isCellEditable. Toggling it
            // records the sample as a requested testing sample on the row's signature, or removes
            // it from that list. The value column is not recomputed here.
            if (column == 1 && !getScoreTableRow(row).isWrapperRow()) {
                boolean shouldBeTraining = ((Boolean) value).booleanValue();
                ScoreTableRow scoreTableRow = (ScoreTableRow) m_rows.get(row);
                scoreTableRow.setIsTrainingDocument((Boolean) value);
                fireTableCellUpdated(row, column);
                // A wrapper row has no sample document, so its Training cell is not edited.
                String sampleId = scoreTableRow.getSampleDocument().getFileNameWithWrapper();
                if (shouldBeTraining) {
                    scoreTableRow.getSignature().removeRequestedTestingSampleId(sampleId);
                } else {
                    scoreTableRow.getSignature().addRequestedTestingSampleId(sampleId);
                }
            }
        }

        /**
         * Get the minimum height of the given row.
         *
         * This is driven by the number of warnings attached to the row.
         */
        public int getRowHeight(int row) {
            ScoreTableRow scoreTableRow = getScoreTableRow(row);
            if (scoreTableRow.getWarnings() == null) {
                // A row with one warning gets 16 pixels, the same as a row with none. Three
                // warnings give 48 pixels.
                return (16);   // Default one row height in pixels
            } else {
                return (16 * scoreTableRow.getWarnings().size());
            }
        }

        /**
         * Get the target background color for the given cell.
         */
        public Color getBackgroundColor(int row, int column) {

            Color color = null;
            ScoreTableRow scoreTableRow = getScoreTableRow(row);
            int problemColumn = getProblemColumn();
            int actionColumn = getActionColumn();
            // Columns 0 and 1 and the two warning columns are tinted by the highest warning
            // severity: yellow for 1, red for 2. Any other severity leaves the default background.
            if (column <= 1 || column >= problemColumn) {
                switch (scoreTableRow.getMaxWarningSeverity()) {
                    case 1:
                        color = Color.yellow;
                        break;
                    case 2:
                        color = Color.red;
                        break;
                }
            } else {
                // A score cell turns light gray when that signature's score reaches its threshold.
                // Wrapper rows have no scores, so they are excluded.
                if (!scoreTableRow.isWrapperRow() && scoreTableRow
                        .scoreIsGreaterThanOrEqualToThreshold(column - 2)) {
                    color = Color.lightGray;
                }
            }
            return (color);
        }

        /**
         * Override to make the training column editable.
         */
        public boolean isCellEditable(int row, int col) {
            return (col == 1);
        }

        /**
         * Get the ScoreTableRow object at a row of the model.
         */
        public ScoreTableRow getScoreTableRow(int row) {
            return ((ScoreTableRow) m_rows.get(row));
        }
    }

    /**
     * The data model for a single row in a score table.
     */
    private class ScoreTableRow {

        private ClassifierSignature m_signature;
        private Wrapper m_wrapper;
        private SampleDocument m_sampleDocument;
        private Boolean m_isTrainingDocument;
        private List m_scores;
        private List m_thresholds;
        private List m_warnings;

        /**
         * Private constructor.
         * 
         * @param signature ClassifierSignature associated with this row.
         * @param wrapper Positive wrapper.
         * @param sample Current sample document (null for wrapper row)
         * @param isTrainingDocument True if sample used for training.
         */
        private ScoreTableRow(ClassifierSignature signature, Wrapper wrapper, SampleDocument sample,
                boolean isTrainingDocument) {
            m_signature = signature;
            m_wrapper = wrapper;
            m_sampleDocument = sample;
            // The training flag is boxed so that getValueAt can return it directly for the
            // Boolean-typed column 1.
            m_isTrainingDocument = new Boolean(isTrainingDocument);
            m_scores = new ArrayList(3);
            m_thresholds = new ArrayList(3);
            m_warnings = null;
        }

        /**
         * Indicates whether the row is a wrapper row, bearing no sample document.
         */
        public boolean isWrapperRow() {
            return (getSampleDocument() == null);
        }

        /**
         * Get associated signature.
         */
        public ClassifierSignature getSignature() {
            return (m_signature);
        }

        /**
         * Get associated wrapper.
         */
        public Wrapper getWrapper() {
            return (m_wrapper);
        }

        /**
         * Get the associated sample document.
         */
        public SampleDocument getSampleDocument() {
            return (m_sampleDocument);
        }

        /**
         * Indicates whether the sample was used for training purposes.
         */
        public Boolean isTrainingDocument() {
            return (m_isTrainingDocument);
        }

        public void setIsTrainingDocument(Boolean value) {
            m_isTrainingDocument = value;
        }

        /**
         * Get list of scores per column.
         */
        public List getScores() {
            return (m_scores);
        }

        /**
         * Get the list of thresholds per column.
         */
        public List getThresholds() {
            return (m_thresholds);
        }

        /**
         * Add a test result to the lists.
         */
        public void addScore(float score, float threshold) {
            m_scores.add(new Float(score));
            m_thresholds.add(new Float(threshold));
        }

        /**
         * Get the list of warnings (null if none).
         */
        public List getWarnings() {
            return (m_warnings);
        }

        /**
         * Add a warning.
         */
        public void addWarning(ClassifierSignatureBuilder.Warning warning) {
            if (m_warnings == null) {
                m_warnings = new ArrayList();
            }
            m_warnings.add(warning);
        }

        /**
         * Add a list of warnings.
         */
        public void addWarnings(List warnings) {
            for (Iterator i = warnings.iterator(); i.hasNext(); ) {
                addWarning((ClassifierSignatureBuilder.Warning) i.next());
            }
        }

        /**
         * Get the score at the indicated column as a percent string.
         */
        public String getScoreAsPercentString(int index) {
            float score = ((Float) getScores().get(index)).floatValue();
            return (Numbers.toPercentString(score));
        }

        /**
         * Indiciates whether the score is greater than or equal to the detection threshold.
         */
        public boolean scoreIsGreaterThanOrEqualToThreshold(int index) {
            float score = ((Float) getScores().get(index)).floatValue();
            float threshold = ((Float) getThresholds().get(index)).floatValue();
            return (score >= threshold);
        }

        /**
         * Get the maximum warning severity within the row.
         *
         * Returns 0 if no warnings defined.
         */
        public int getMaxWarningSeverity() {
            int maxSeverity = 0;
            if (getWarnings() != null) {
                for (Iterator i = getWarnings().iterator(); i.hasNext(); ) {
                    ClassifierSignatureBuilder.Warning warning = (ClassifierSignatureBuilder.Warning) i.next();
                    maxSeverity = Math.max(maxSeverity, warning.getSeverity());
                }
            }
            return (maxSeverity);
        }
    }

    //
    // Constructors.
    // 

    /**
     * Construct for the given builder and agent.
     */
    public ClassifierPanel(ClassifierSignatureBuilder builder, Agent agent) {

        // Assign local references.
        //
        m_builder = builder;
        m_agent = agent;

        // Build action list.
        //
        buildActions();

        setLayout(new BorderLayout());
    }

    /**
     * Get the classifier signature builder.
     */
    public ClassifierSignatureBuilder getBuilder() {
        return (m_builder);
    }

    /**
     * Get the agent incorporating the classifiers.
     */
    public Agent getAgent() {
        return (m_agent);
    }

    /**
     * Get the signatures assigned to this panel.
     */
    public List getSignatures() {
        return (m_signatures);
    }

    /**
     * Set the signatures assigned to this panel (prior to population).
     */
    public void setSignatures(List signatures) {
        m_signatures = signatures;
    }

    /**
     * Indicate whether we should hide all but those samples with warnings.
     */
    public void setHideDetails(boolean hideDetails) {
        m_hideDetails = hideDetails;
    }

    /**
     * Indicates whether we should hide all but those samples with warnings.
     */
    public boolean getHideDetails() {
        return (m_hideDetails);
    }

    /**
     * Get the classifier method type determined to be the positive method.
     *
     * Presumes all ClassifierPanel signatures at least have the same positive method type.
     */
    public ClassifierMethodType getClassifierMethodType() {
        ClassifierSignature signature = (ClassifierSignature) getSignatures().get(0);
        return ((ClassifierMethodType) signature.getPositiveMethodTypes().get(0));
    }

    /**
     * Get the signature profile.
     */
    public synchronized SignatureProfile getSignatureProfile() {

        if (m_signatureProfile == null) {

            // Build the signature profile against the signatures.
            //
            List signatures = getSignatures();
            List labels = new ArrayList();
            for (Iterator i = signatures.iterator(); i.hasNext(); ) {
                ClassifierSignature signature = (ClassifierSignature) i.next();
                labels.add(signature.getPositiveWrapper().toDisplayString());
            }
            m_signatureProfile = new SignatureProfile(signatures, labels);

            // For now, assume, for each test, that all signatures have been tuned with the same
            // ClassifierMethod types.
            //
            for (Iterator i = signatures.iterator(); i.hasNext(); ) {

                ClassifierSignature signature = (ClassifierSignature) i.next();

                // Assume we are only looking at the first (and likely only) positive method.
                //
                ClassifierMethod method = (ClassifierMethod) signature.getPositiveMethods().get(0);
                float sampleScores[] = method.getSampleScores();
                // Scores are read from one flat array in a fixed order: training samples, then
                // testing samples, then negative samples. The offset walks across these blocks,
                // and changing the order here misaligns every score after the first block.
                int offset = 0;

                // First, the training samples.
                //
                List sampleIds = signature.getTrainingSampleIds();
                for (int j = 0; j < sampleIds.size(); j++) {
                    String sampleId = (String) sampleIds.get(j);
                    SampleDocument sample = m_builder.getSampleDocument(sampleId);
                    // Index = offset + j. With 3 training and 2 testing ids, the first testing
                    // sample reads sampleScores[3] and the first negative one reads
                    // sampleScores[5].
                    float sampleScore = sampleScores[offset + j];
                    m_signatureProfile.setScore(signature, method, sample, sampleScore);
                }
                // The offset is not advanced after the negative block because nothing is read
                // after it.
                offset += sampleIds.size();

                // Next, the testing samples.
                //
                sampleIds = signature.getTestingSampleIds();
                for (int j = 0; j < sampleIds.size(); j++) {
                    String sampleId = (String) sampleIds.get(j);
                    SampleDocument sample = m_builder.getSampleDocument(sampleId);
                    float sampleScore = sampleScores[offset + j];
                    m_signatureProfile.setScore(signature, method, sample, sampleScore);
                }
                offset += sampleIds.size();

                // Next, the negative samples used.
                //
                sampleIds = signature.getNegativeSampleIds();
                for (int j = 0; j < sampleIds.size(); j++) {
                    String sampleId = (String) sampleIds.get(j);
                    SampleDocument sample = m_builder.getSampleDocument(sampleId);
                    float sampleScore = sampleScores[offset + j];
                    m_signatureProfile.setScore(signature, method, sample, sampleScore);
                }
            }
        }
        return (m_signatureProfile);
    }

    /**
     * Get a list of the assigned signatures' positive wrappers.
     */
    private List getPositiveWrappers() {

        List wrapperList = new ArrayList();
        for (Iterator i = getSignatures().iterator(); i.hasNext(); ) {
            ClassifierSignature signature = (ClassifierSignature) i.next();
            wrapperList.add(signature.getPositiveWrapper());
        }
        return (wrapperList);
    }

    /**
     * Get a map of the ngram construction per ClassifierSignature.
     */
    private Map getSignatureToConstructionMap() {
        return (m_signatureToConstructionMap);
    }

    /**
     * Get the ngram construction for the given signature.
     */
    private NGramSignatureConstruction getNGramSignatureConstruction(ClassifierSignature signature) {
        return (m_builder.getNGramSignatureConstruction(signature));
    }

    /**
     * Get the sample document associated with a sample id.
     */
    private SampleDocument getSampleDocument(String sampleId) {
        return (m_builder.getSampleDocument(sampleId));
    }

    /**
     * Retrieve the indexed action.
     */
    public Action getAction(int type) {
        return (m_actions[type]);
    }

    /**
     * Build the list of actions used by the panel.
     */
    private void buildActions() {

        // Render HTML.
        //
        m_actions[RENDER_HTML] = new AbstractAction("Render HTML...") {
            public void actionPerformed(ActionEvent e) {
                for (Iterator i = getSelectedSampleDocuments().iterator(); i.hasNext(); ) {
                    SampleDocument sample = (SampleDocument) i.next();
                    Html.viewHtml(sample.getDocument().getContent());
                }
            }
        };

        // Show Signatures.
        //
        m_actions[SHOW_SIGNATURES] = new AbstractAction("Show Signatures...") {
            public void actionPerformed(ActionEvent e) {
                showSignatures();
            }
        };

        // Show NGram Frequency (incomplete).
        //
        m_actions[SHOW_FREQUENCY] = new AbstractAction("Show NGram Frequency...") {
            public void actionPerformed(ActionEvent e) {
                showFrequency();
            }
        };

        // Show Differences.
        //
        m_actions[SHOW_DIFFERENCES] = new AbstractAction("Show Differences...") {
            public void actionPerformed(ActionEvent e) {
                showDifferences();
            }
        };

        // Show Construction Differences.
        //
        m_actions[SHOW_CONSTRUCTION_DIFFERENCES] = new AbstractAction("Show Construction Differences...") {
            public void actionPerformed(ActionEvent e) {
                showConstructionDifferences();
            }
        };
    }

    /**
     * Set the currently selected set of sample documents.
     */
    private synchronized void setSelectedSampleDocuments(List sampleDocuments) {
        m_selectedSampleDocuments = sampleDocuments;
    }

    /**
     * Get the currently selected set of sample documents.
     */
    private List getSelectedSampleDocuments() {
        return (m_selectedSampleDocuments);
    }

    /**
     * Populate all components of the browser.
     */
    public void populate() {

        // Populate all panes.
        //
        populateContentPane();
    }

    /**
     * Rebuild the contents of the content pane.
     */
    private void populateContentPane() {

        // Short circuit if we are currently busy.
        // 
        if (m_busy) {
            return;
        }
        m_busy = true;
        Cursor originalCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Clear out all state information.
        //
        m_signatureProfile = null;
        m_signatureToConstructionMap = new HashMap();
        m_selectedSampleDocuments = new ArrayList();
        m_selectedConstructionSampleTree = null;

        // Clear out all views.
        //
        m_mainSplitPane = null;
        m_plotSplitPane = null;
        m_constructionTabbedPane = null;
        m_profilePlot = null;
        m_scoreTable = null;
        m_scoreTableModel = null;

        // Rebuild main view.
        //
        try {
            removeAll();
            // This call builds every view lazily: the score table, and in expanded mode also the
            // profile plot and the construction tabs.
            add(getMainSplitPane(), BorderLayout.CENTER);
            validate();
        }
        finally {
            setCursor(originalCursor);
            m_busy = false;
        }
    }

    /**
     * Reset all divider locations to their half-way point..
     *
     * Presumes the panel is fully inflated on screen.
     */
    public void resetSplitPaneDividerLocations() {

        getMainSplitPane().setDividerLocation(getHeight() / 2);
        // The plot split pane is sized from the main pane's width. In collapsed mode it is never
        // added, but calling this still creates it.
        getPlotSplitPane().setDividerLocation(getMainSplitPane().getWidth() / 2);
    }

    /**
     * Get the top level split pane.
     */
    private JSplitPane getMainSplitPane() {

        if (m_mainSplitPane == null) {

            JSplitPane splitPane = new JSplitPane();
            splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            splitPane.setTopComponent(new JScrollPane(getScoreTable()));

            // Show score table only in collapsed mode.
            //
            if (m_hideDetails) {
                splitPane.setBottomComponent(null);
                splitPane.setResizeWeight(1.0f);
            } else {
                // Show all details in expanded mode.
                //
                splitPane.setBottomComponent(getPlotSplitPane());
                splitPane.setResizeWeight(0.5f);
            }
            m_mainSplitPane = splitPane;
        }
        return (m_mainSplitPane);
    }

    /**
     * Get the plot split pane.
     */
    private JSplitPane getPlotSplitPane() {

        if (m_plotSplitPane == null) {
            JSplitPane splitPane = new JSplitPane();
            splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            splitPane.setLeftComponent(getProfilePlot());
            splitPane.setRightComponent(getConstructionTabbedPane());
            splitPane.setResizeWeight(0.5f);
            m_plotSplitPane = splitPane;
        }
        return (m_plotSplitPane);
    }

    /**
     * Get construction pane.
     */
    private JTabbedPane getConstructionTabbedPane() {

        if (m_constructionTabbedPane == null) {
            JTabbedPane tabbedPane = new JTabbedPane();
            for (int i = 0; i < getSignatures().size(); i++) {

                // Get the classifier signature and method type.
                //
                ClassifierSignature signature = (ClassifierSignature) getSignatures().get(i);
                ClassifierMethodType methodType = (ClassifierMethodType) signature.getPositiveMethodTypes().get(0);

                // Need a way is determining the construction pane for each method type.
                //
                Component constructionPane = null;
                // Only ngram signatures have a construction to plot. Every other method type falls
                // back to the extracted-node validation table.
                if (methodType.equals(ClassifierMethodType.getInstance("ngram"))) {
                    constructionPane = getConstructionPane(signature);
                } else {
                    constructionPane = getValidationPane(signature);
                }

                // Add the pane with the signature as the tool tip
                //
                tabbedPane.addTab(signature.getPositiveWrapper().toDisplayString(),
                        null, constructionPane, signature.toDisplayString());
            }
            m_constructionTabbedPane = tabbedPane;
        }
        return (m_constructionTabbedPane);
    }

    /**
     * Get the construction pane for the given classifier signature.
     */
    private JSplitPane getConstructionPane(ClassifierSignature signature) {

        // Build a tree containing the samples in the order of construction.
        //
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(signature.getPositiveWrapper().toDisplayString());
        NGramSignatureConstruction construction = getNGramSignatureConstruction(signature);
        List ids = construction.getDocumentIds();
        for (int i = 0; i < ids.size(); i++) {
            String sampleId = (String) ids.get(i);
            SampleDocument sample = getSampleDocument(sampleId);
            ConstructionSampleNode sampleNode = new ConstructionSampleNode(sample, i);
            root.add(sampleNode);
        }

        // Use this tree to build a tree component.
        //
        final JTree tree = new JTree(root);
        tree.setCellRenderer(getConstructionTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        MouseAdapter adapter = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    m_selectedConstructionSampleTree = tree;
                    setSelectedSampleDocuments(getSelectedConstructionTreeSampleDocuments(tree));
                    enableDisableMenuItems(getConstructionTreePopupMenu());
                    getConstructionTreePopupMenu().show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        tree.addMouseListener(adapter);

        // Build the construction plot from the ngram signature sizes.
        //
        Plot constructionPlot = new Plot();
        constructionPlot.setXLabel("Samples");
        constructionPlot.setYLabel("ngram size");
        constructionPlot.setConnected(true);
        constructionPlot.setColor(true);
        constructionPlot.setMarksStyle("dots");
        constructionPlot.setButtons(true);
        // A signature's dataset and colour follow its position in getSignatures(). PLOT_DATASETS
        // has 10 entries, so an 11th signature would index past the end.
        int dataset = PLOT_DATASETS[getSignatures().indexOf(signature)];
        int topY = 0;
        int maxY = 0;
        // If the construction has only one signature, minY stays Integer.MAX_VALUE and maxY stays
        // 0, so the y range and ticks below are meaningless.
        int minY = Integer.MAX_VALUE;
        List nGramSignatures = construction.getNGramSignatures();
        int x = 1;
        for (Iterator j = nGramSignatures.iterator(); j.hasNext(); ) {
            NGramSignature nGramSignature = (NGramSignature) j.next();
            int y = nGramSignature.size();
            // The first point starts a new line and sets topY. It is kept out of the min/max, so
            // the y range covers only the later, shrinking signatures.
            if (x == 1) {
                topY = y;
                constructionPlot.addPoint(dataset, x, y, false);
            } else {
                maxY = Math.max(y, maxY);
                minY = Math.min(y, minY);
                constructionPlot.addPoint(dataset, x, y, true);
            }
            constructionPlot.addXTick("" + x, x);
            x++;
        }
        Vector xTicks = constructionPlot.getXTicks()[0];
        // The last x tick is the number of signatures plotted. If there were none, xTicks would be
        // empty and this would fail.
        int maxX = ((Double) xTicks.get(xTicks.size() - 1)).intValue();
        constructionPlot.setXRange(1, maxX);

        // Build y ticks.
        //
        int increment = (maxY - minY) / 10;
        increment = Math.max(10, increment);
        for (int i = minY; i < maxY; i += increment) {
            constructionPlot.addYTick("" + i, i);
        }
        constructionPlot.addYTick("0", 0);
        constructionPlot.addYTick("" + minY / 2, minY / 2);
        constructionPlot.addYTick("" + maxY, maxY);
        // This tick sits halfway between the largest later size and the first size. With maxY 400
        // and topY 1000, it is at 700.
        int tempY = maxY + (topY - maxY) / 2;
        constructionPlot.addYTick("" + tempY, tempY);
        constructionPlot.addYTick("" + topY, topY);
        constructionPlot.setYRange(minY, maxY);

        // Plot on the left, sample tree on the right.
        //
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(constructionPlot);
        splitPane.setRightComponent(new JScrollPane(tree));
        splitPane.setResizeWeight(0.5f);
        splitPane.setDividerLocation(300);
        return (splitPane);
    }

    /**
     * Get a tree cell renderer for the construction tree.
     */
    public TreeCellRenderer getConstructionTreeCellRenderer() {

        DefaultTreeCellRenderer renderer =
                new DefaultTreeCellRenderer() {

                    public Component getTreeCellRendererComponent(JTree tree,
                                                                  Object value,
                                                                  boolean selected,
                                                                  boolean expanded,
                                                                  boolean leaf,
                                                                  int row,
                                                                  boolean hasFocus) {

                        DefaultTreeCellRenderer component =
                                (DefaultTreeCellRenderer) super.getTreeCellRendererComponent(tree,
                                        value, selected, expanded, leaf, row, hasFocus);
                        Color color = Color.black;
                        if (selected) {
                            color = Color.white;
                        }
                        component.setForeground(color);
                        return (component);
                    }
                };
        return (renderer);
    }

    /**
     * Get the FlattenedData object for the given signature and sample.
     */
    private FlattenedData getFlattenedData(ClassifierSignature signature, SampleDocument sample) {

        // Convert the document's content into an IDT with all loop rules active.
        //
        Idt idt = m_builder.getIdt(signature, sample);
        try {
            return (FlattenedData.flatten(idt));
        }
        catch (FlattenerException e) {
            throw (new FetchRuntimeException(e));
        }
    }

    /**
     * Get the validation pane.
     *
     * For non-NGram construction, just lays out the Samples (wrapper+file name) and the
     * Extracted Nodes associated with the positive and negative wrapper signatures.
     */
    private Component getValidationPane(ClassifierSignature signature) {

        // Build up column names and rows.
        //
        Vector columnNames = null;
        Vector rows = new Vector();
        // Training and testing samples ordered by wrapper.
        //
        for (Iterator i = signature.getWrappersOrdered().iterator(); i.hasNext(); ) {
            Wrapper wrapper = (Wrapper) i.next();
            for (Iterator j = wrapper.getSampleDocuments().iterator(); j.hasNext(); ) {
                SampleDocument sample = (SampleDocument) j.next();
                FlattenedData flattenedData = getFlattenedData(signature, sample);
                // Column names come from the first sample's flattened data. Later samples are read
                // with the same attribute names, so a sample with no samples before it would leave
                // columnNames null at line 1221.
                if (columnNames == null) {
                    columnNames = new Vector(flattenedData.getEctAttributes());
                }
                // Build up one row per tuple.
                //
                List tuples = flattenedData.getTuples();
                // A sample with no tuples still gets a row, filled with nulls. The renderer paints
                // null cells yellow so missing extractions stand out.
                if (tuples.isEmpty()) {
                    // The initial capacity is one short, since the sample is added in front. The
                    // Vector grows as needed.
                    Vector row = new Vector(columnNames.size());
                    row.add(sample);
                    row.addAll(Collections.nCopies(columnNames.size(), null));
                    rows.add(row);
                } else {
                    for (Iterator k = tuples.iterator(); k.hasNext(); ) {
                        FlattenedData.Tuple tuple = (FlattenedData.Tuple) k.next();
                        Vector row = new Vector(columnNames.size());
                        row.add(sample);
                        for (Iterator m = columnNames.iterator(); m.hasNext(); ) {
                            String attribute = (String) m.next();
                            row.add(tuple.getNode(attribute));
                        }
                        rows.add(row);
                    }
                }
            }
        }

        // The first column name holds the sample (wrapper+file name), while the others bear
        // the attribute annotations, if any.
        //
        Vector tempColumnNames = new Vector();
        tempColumnNames.add("Sample");
        tempColumnNames.addAll(columnNames);
        JTable table = new JTable(new DefaultTableModel(rows, tempColumnNames));
        table.setDefaultRenderer(Object.class, getValidationPaneTableCellRenderer());
        return (new JScrollPane(table));
    }

    /**
     * Get the Validation Pane table cell renderer.
     */
    private DefaultTableCellRenderer getValidationPaneTableCellRenderer() {

        // Create a custom renderer that superimposes foreground/background colors as a
        // function of the value.
        //
        final Color defaultForeground = Color.black;
        final Color defaultBackground = Color.white;
        DefaultTableCellRenderer renderer =
                new DefaultTableCellRenderer() {

                    public Component getTableCellRendererComponent(JTable table,
                                                                   Object value,
                                                                   boolean isSelected,
                                                                   boolean hasFocus,
                                                                   int row,
                                                                   int column) {

                        String text;
                        Color foreground = defaultForeground;
                        Color background = defaultBackground;

                        // Column 0 holds the SampleDocument itself; the other columns hold
                        // ExtractedNodes or null. Any other value type is rejected.
                        if (value instanceof SampleDocument) {
                            text = ((SampleDocument) value).getFileNameWithWrapper();
                        } else if (value instanceof ExtractedNode) {
                            ExtractedNode node = (ExtractedNode) value;
                            text = node.getContent();
                            // Nodes that failed extraction rules are shown white on red.
                            if (node.hasFailedRules()) {
                                foreground = Color.white;
                                background = Color.red;
                            }
                        } else if (value == null) {
                            text = "";
                            background = Color.yellow;
                        } else if (value instanceof String) {
                            text = (String) value;
                        } else {
                            throw (new FetchRuntimeException("Unexpected value: '" + value + "'"));
                        }
                        DefaultTableCellRenderer component =
                                (DefaultTableCellRenderer) super.getTableCellRendererComponent(table,
                                        value, isSelected, hasFocus, row, column);
                        component.setOpaque(true);
                        component.setText(text);
                        component.setForeground(foreground);
                        component.setBackground(background);
                        return (component);
                    }
                };
        return (renderer);
    }

    /**
     * Get the signature profile plot.
     */
    private SignatureProfilePlot getProfilePlot() {

        if (m_profilePlot == null) {
            SignatureProfilePlot profilePlot = new SignatureProfilePlot();
            // The profile plot uses the same dataset numbers as each construction plot, so a
            // signature keeps one dataset number across the views.
            profilePlot.setDatasetsToUse(PLOT_DATASETS);
            profilePlot.setSignatureProfile(getSignatureProfile());
            profilePlot.refresh();
            m_profilePlot = profilePlot;
        }
        return (m_profilePlot);
    }

    /**
     * Get the score table.
     */
    private JTable getScoreTable() {

        if (m_scoreTable == null) {

            // Build the score table.
            //
            m_scoreTable = new JTable(getScoreTableModel());
            m_scoreTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            ListSelectionModel selectionModel = m_scoreTable.getSelectionModel();
            m_scoreTable.setDefaultRenderer(Number.class, null);      // Uses default
            m_scoreTable.setDefaultRenderer(Object.class, getScoreTableCellRenderer());
            MouseAdapter adapter = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    maybeShowPopup(e);
                }

                public void mouseReleased(MouseEvent e) {
                    maybeShowPopup(e);
                }

                private void maybeShowPopup(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        setSelectedSampleDocuments(getSelectedScoreTableSampleDocuments());
                        enableDisableMenuItems(getScoreTablePopupMenu());
                        getScoreTablePopupMenu().show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            };
            m_scoreTable.addMouseListener(adapter);

            // Listen to score table selection changes.
            //
            ListSelectionListener listener =
                    new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent listSelectionEvent) {
                            if (listSelectionEvent.getValueIsAdjusting()) {
                                return;
                            }
                        }
                    };
            selectionModel.addListSelectionListener(listener);
        }
        return (m_scoreTable);
    }

    /**
     * Get the list of sample documents corresponding to the selected score table rows.
     *
     * Only returns sample documents for those selected rows that bear them.
     */
    private List getSelectedScoreTableSampleDocuments() {

        List selectedSamples = new ArrayList();
        ScoreTableModel tableModel = getScoreTableModel();
        ListSelectionModel selectionModel = getScoreTable().getSelectionModel();

        if (!selectionModel.isSelectionEmpty()) {
            int minIndex = selectionModel.getMinSelectionIndex();
            // This scans from the lowest to the highest selected index and skips gaps, so
            // discontiguous selections are handled. Wrapper rows are dropped because they have no
            // sample.
            int maxIndex = selectionModel.getMaxSelectionIndex();
            for (int i = minIndex; i <= maxIndex; i++) {
                if (selectionModel.isSelectedIndex(i)) {
                    ScoreTableRow scoreTableRow = tableModel.getScoreTableRow(i);
                    SampleDocument sample = scoreTableRow.getSampleDocument();
                    if (sample != null) {
                        selectedSamples.add(sample);
                    }
                }
            }
        }
        return (selectedSamples);
    }

    /**
     * Get the list of tree path nodes corresponding to the selected construction tree nodes.
     *
     * Only returns nodes bearing sample documents.  This list is in training document order.
     */
    private List getSelectedConstructionTreeNodes(JTree constructionTree) {

        List selectedNodes = new ArrayList();
        TreePath paths[] = constructionTree.getSelectionPaths();
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                TreePath path = paths[i];
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                // The root node is a plain DefaultMutableTreeNode, so selecting it adds nothing.
                if (node instanceof ConstructionSampleNode) {
                    selectedNodes.add(node);
                }
            }
        }

        // Sort into training sample order.
        //
        Collections.sort(selectedNodes, ConstructionSampleNode.getComparatorByIndex());
        return (selectedNodes);
    }

    /**
     * Get the list of sample documents corresponding to the selected construction tree nodes.
     *
     * Only returns nodes bearing sample documents.  The order of the documents is in the order
     * of training.
     */
    private List getSelectedConstructionTreeSampleDocuments(JTree constructionTree) {

        List selectedNodes = getSelectedConstructionTreeNodes(constructionTree);
        List selectedSamples = new ArrayList(selectedNodes.size());
        for (Iterator i = selectedNodes.iterator(); i.hasNext(); ) {
            ConstructionSampleNode node = (ConstructionSampleNode) i.next();
            selectedSamples.add(node.getSampleDocument());
        }
        return (selectedSamples);
    }

    /**
     * Get the score table model.
     */
    private ScoreTableModel getScoreTableModel() {

        if (m_scoreTableModel == null) {
            m_scoreTableModel = new ScoreTableModel();
        }
        return (m_scoreTableModel);
    }

    /**
     * Get a table cell renderer to be used by the score table.
     */
    private DefaultTableCellRenderer getScoreTableCellRenderer() {

        // Create a custom renderer that superimposes foreground/background colors as a
        // function of the value.
        //
        final Color defaultForeground = new DefaultTableCellRenderer().getForeground();
        final Color defaultBackground = new DefaultTableCellRenderer().getBackground();
        DefaultTableCellRenderer renderer =
                new DefaultTableCellRenderer() {

                    public Component getTableCellRendererComponent(JTable table,
                                                                   Object value,
                                                                   boolean isSelected,
                                                                   boolean hasFocus,
                                                                   int row,
                                                                   int column) {

                        ScoreTableModel scoreTableModel = (ScoreTableModel) table.getModel();
                        int rowHeight = scoreTableModel.getRowHeight(row);
                        // The renderer grows rows to fit multi-line warning cells. It only ever
                        // raises the height, so it never shrinks a row another column needed.
                        if (rowHeight > table.getRowHeight(row)) {
                            table.setRowHeight(row, rowHeight);
                        }
                        DefaultTableCellRenderer component =
                                (DefaultTableCellRenderer) super.getTableCellRendererComponent(table,
                                        value, isSelected, hasFocus, row, column);
                        component.setOpaque(true);
                        Color foreground;
                        Color background;

                        // Color selections always win.
                        //
                        if (isSelected) {
                            foreground = Color.white;
                            background = Color.blue;
                        } else {
                            // Color based on document/wrapper assignments and warnings.
                            //
                            foreground = defaultForeground;
                            background = scoreTableModel.getBackgroundColor(row, column);
                            if (background == null) {
                                background = defaultBackground;
                            }
                        }
                        component.setForeground(foreground);
                        component.setBackground(background);
                        return (component);
                    }
                };
        return (renderer);
    }

    /**
     * Get the score table popup menu.
     */
    private JPopupMenu getScoreTablePopupMenu() {

        if (m_scoreTablePopupMenu == null) {
            JPopupMenu popup = new JPopupMenu();

            // Create the popup.
            //
            popup = new JPopupMenu();
            popup.add(new JMenuItem(getAction(RENDER_HTML)));
            popup.addSeparator();
            popup.add(new JMenuItem((getAction(SHOW_SIGNATURES))));
            popup.add(new JMenuItem((getAction(SHOW_FREQUENCY))));
            popup.addSeparator();
            popup.add(new JMenuItem((getAction(SHOW_DIFFERENCES))));
            m_scoreTablePopupMenu = popup;
        }
        return (m_scoreTablePopupMenu);
    }

    /**
     * Get the construction tree popup menu.
     */
    private JPopupMenu getConstructionTreePopupMenu() {

        if (m_constructionTreePopupMenu == null) {
            JPopupMenu popup = new JPopupMenu();

            // Create the popup.
            //
            popup = new JPopupMenu();
            popup.add(new JMenuItem(getAction(RENDER_HTML)));
            popup.addSeparator();
            popup.add(new JMenuItem((getAction(SHOW_SIGNATURES))));
            popup.add(new JMenuItem((getAction(SHOW_FREQUENCY))));
            popup.addSeparator();
            popup.add(new JMenuItem((getAction(SHOW_DIFFERENCES))));
            popup.add(new JMenuItem((getAction(SHOW_CONSTRUCTION_DIFFERENCES))));
            m_constructionTreePopupMenu = popup;
        }
        return (m_constructionTreePopupMenu);
    }

    /**
     * Enable/disable menu items based on current document selections.
     */
    private void enableDisableMenuItems(JPopupMenu menu) {

        // For Show Differences and Show Construction Differences menu items, enable
        // the menu item only if there are two or more sample documents.
        //
        boolean enableDifferences = (getSelectedSampleDocuments().size() > 1);

        MenuElement menuElements[] = menu.getSubElements();
        for (int i = 0; i < menuElements.length; i++) {
            MenuElement menuElement = menuElements[i];
            if (menuElement instanceof JMenuItem) {
                Action action = ((JMenuItem) menuElement).getAction();
                // getAction() can return null for a menu item without an action, but every item in
                // these popups is built from an action.
                if (action.equals(getAction(SHOW_DIFFERENCES)) || action.equals(getAction(SHOW_CONSTRUCTION_DIFFERENCES))) {
                    ((JMenuItem) menuElement).setEnabled(enableDifferences);
                }
                if (action.equals(getAction(SHOW_FREQUENCY))) {
                    ((JMenuItem) menuElement).setEnabled(false);
                }
            }
        }
    }

    /**
     * Show the set of signatures overlaid onto the selected set of samples.
     */
    private void showSignatures() {

        // Build up document and label lists.
        //
        int count = getSelectedSampleDocuments().size();
        List documents = new ArrayList(count);
        List documentLabelLists = new ArrayList(count);
        for (Iterator i = getSelectedSampleDocuments().iterator(); i.hasNext(); ) {
            SampleDocument sample = (SampleDocument) i.next();
            documents.add(sample.getDocument());
            List labels = new ArrayList();
            String labelText = sample.getFileNameWithWrapper();
            labels.add(labelText);
            documentLabelLists.add(labels);
        }

        // Build up the signature, signatureLabel and signatureFrequencyMap lists.
        //
        count = getSignatures().size();
        List nGramSignatures = new ArrayList(count);
        List nGramSignatureLabelLists = new ArrayList(count);
        List nGramSignatureColors = new ArrayList(count);
        List nGramSignatureFrequencyMaps = new ArrayList(count);
        List negativeNGramSignatures = new ArrayList(count);
        for (int index = 0; index < count; index++) {
            ClassifierSignature classifierSignature = (ClassifierSignature) getSignatures().get(index);
            Wrapper wrapper = classifierSignature.getPositiveWrapper();
            //
            // Get the ngram signature and score, if present.
            //
            ClassifierMethodType nGramType = ClassifierMethodType.getInstance("ngram");
            // This casts without checking, so every signature must have an ngram positive method.
            // A signature with no negative ngram method gets a null placeholder, keeping the lists
            // aligned by index.
            NGramClassifierMethod method =
                    (NGramClassifierMethod) classifierSignature.getPositiveMethod(nGramType);
            NGramClassifierMethod negativeMethod =
                    (NGramClassifierMethod) classifierSignature.getNegativeMethod(nGramType);

            nGramSignatures.add(method.getPattern());
            List labels = new ArrayList();
            String labelText = wrapper.getId() + "  (" + Numbers.toPercentString(method.getThreshold()) +
                    " of " + method.getPatternSize() + ")";
            labels.add(labelText);
            if (!documents.isEmpty()) {
                // The score shown is always against the first selected document only. matches =
                // round(score × size); for example, 0.75 of 40 gives 30/40.
                float score = method.getScore((Document) documents.get(0));
                int matches = Math.round(score * method.getPatternSize());
                labelText = "Score: " + matches + "/" + method.getPatternSize() + " (" +
                        Numbers.toPercentString(score) + ")";
                if (score >= method.getThreshold()) {
                    labelText += "   POSITIVE MATCH";
                }
                labels.add(labelText);
            }
            nGramSignatureLabelLists.add(labels);
            // SIGNATURE_COLORS has 7 entries, so more than 7 signatures would index past the end.
            nGramSignatureColors.add(SIGNATURE_COLORS[index]);
            nGramSignatureFrequencyMaps.add(null);

            if (negativeMethod == null) {
                negativeNGramSignatures.add(null);
            } else {
                negativeNGramSignatures.add(negativeMethod.getPattern());
            }
        }

        // Add the common signature as the last signature.
        //
        NGramSignature commonSignature = getCommonNGramSignature();
        // The common signature is appended last, after its colour. Its label list is not added,
        // and line 1637 passes its position, size - 1, to the viewer.
        nGramSignatures.add(commonSignature);
        nGramSignatureColors.add(LIGHT_YELLOW);

        // Add an attribute set mapper that manages overlapping tiles.  Note the use of priorities to
        // ensure proper color precedence between signatures and the common signature.
        //
        SignatureAttributeSetMapper mapper = new SignatureAttributeSetMapper(nGramSignatures,
                nGramSignatureColors, 5);
        for (Iterator i = nGramSignatures.iterator(); i.hasNext(); ) {
            // All signatures, including the common one, are first set to priority 10. The next
            // line then lowers the common one to 5 so the per-wrapper colours win where they
            // overlap.
            mapper.setSignaturePriority(i.next(), 10);
        }
        mapper.setSignaturePriority(commonSignature, 5);

        // Build the dialog title from the title of the first classifier signature.
        //
        ClassifierSignature classifierSignature = (ClassifierSignature) getSignatures().get(0);
        String title = classifierSignature.toDisplayString();

        // Display the signatures overlaid onto the samples.
        //
        NGramSignatureViewer viewer = new NGramSignatureViewer();
        viewer.setSignatures(nGramSignatures, nGramSignatures.size() - 1);
        viewer.setSignatureLabelLists(nGramSignatureLabelLists);
        viewer.setSignatureColors(nGramSignatureColors);
        viewer.setSignatureFrequencyMaps(nGramSignatureFrequencyMaps);
        viewer.setNegativeSignatures(negativeNGramSignatures);
        viewer.setSignatureAttributeSetMapper(mapper);
        viewer.setDocuments(documents);
        viewer.setDocumentLabelLists(documentLabelLists);
        viewer.populate();
        Frame frame = JOptionPane.getFrameForComponent(this);
        JDialog dialog = new JDialog(frame, title);
        dialog.getContentPane().add(viewer);
        dialog.setSize(1000, 800);
        Windows.centerOnScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Show the ngram frequency for the selected set of sample documents.
     */
    private void showFrequency() {
    }

    /**
     * Show the signatures differences overlaid onto the selected pair of samples.
     */
    private void showDifferences() {

        List samples = getSelectedSampleDocuments();

        // Build up document and label lists.
        //
        List documents = new ArrayList(2);
        List documentLabelLists = new ArrayList(2);
        // This expects at least two selections, which enableDisableMenuItems ensures through the
        // menu. Any extra selections are ignored.
        SampleDocument sample1 = (SampleDocument) samples.get(0);
        TokenList sample1TokenList = buildTokenList(sample1);
        documents.add(sample1.getDocument());
        List labels = new ArrayList();
        String labelText = sample1.getFileNameWithWrapper();
        labels.add(labelText);
        documentLabelLists.add(labels);
        SampleDocument sample2 = (SampleDocument) samples.get(1);
        TokenList sample2TokenList = buildTokenList(sample2);
        documents.add(sample2.getDocument());
        labels = new ArrayList();
        labelText = sample2.getFileNameWithWrapper();
        labels.add(labelText);
        documentLabelLists.add(labels);

        // Display the differences with or without the assist to exclude IDT signatures,
        // depending upon whether the two samples hail from the same wrapper.
        //
        List nGramSignatures;
        List colors;
        String key;
        SignatureAttributeSetMapper mapper;
        // Two samples from the same wrapper share one signature, which gives four layers. Samples
        // from different wrappers give five layers, with one wrapper-only layer each. The colour
        // lists, keys and priorities must match those layer counts in the same order.
        if (sample1.getWrapper().equals(sample2.getWrapper())) {
            nGramSignatures = getDifferenceSignatures(sample1.getWrapper(),
                    sample1TokenList, sample2TokenList);
            colors = new ArrayList(4);
            colors.add(SIGNATURE_COLORS[0]);
            colors.add(SIGNATURE_COLORS[1]);
            colors.add(Color.yellow);
            colors.add(LIGHT_YELLOW);
            key = "Cyan: left sample only" +
                    "   Orange: right sample" +
                    "   Yellow: signature" +
                    "   Light Yellow: all samples (including negative)";
            mapper = new SignatureAttributeSetMapper(nGramSignatures, colors, 5);
            mapper.setSignaturePriority(nGramSignatures.get(0), 10);
            mapper.setSignaturePriority(nGramSignatures.get(1), 10);
            mapper.setSignaturePriority(nGramSignatures.get(2), 5);
            // Lower priority draws underneath. Each document's own tiles (10) beat the wrapper
            // layer (5), which beats the common layer (2).
            mapper.setSignaturePriority(nGramSignatures.get(3), 2);
        } else {
            nGramSignatures = getDifferenceSignatures(sample1.getWrapper(), sample2.getWrapper(),
                    sample1TokenList, sample2TokenList);
            colors = new ArrayList(5);
            colors.add(SIGNATURE_COLORS[0]);
            colors.add(SIGNATURE_COLORS[1]);
            colors.add(LIGHT_CYAN);
            colors.add(LIGHT_ORANGE);
            colors.add(LIGHT_YELLOW);
            key = "Cyan: left sample only" +
                    "   Orange: right sample only" +
                    "   Light Cyan: left signature only" +
                    "   Light Orange: right signature only" +
                    "   Light Yellow: all samples (including negative)";
            mapper = new SignatureAttributeSetMapper(nGramSignatures, colors, 5);
            mapper.setSignaturePriority(nGramSignatures.get(0), 10);
            mapper.setSignaturePriority(nGramSignatures.get(1), 10);
            mapper.setSignaturePriority(nGramSignatures.get(2), 5);
            mapper.setSignaturePriority(nGramSignatures.get(3), 5);
            mapper.setSignaturePriority(nGramSignatures.get(4), 2);
        }

        // Build the dialog title.
        //
        String title = sample1.getFileNameWithWrapper() + "," +
                sample2.getFileNameWithWrapper() +
                "    [" + key + "]";

        // Display the signature differences overlaid onto the samples.
        //
        NGramSignatureViewer viewer = new NGramSignatureViewer();
        viewer.setSignatures(nGramSignatures, 0);
        viewer.setSignatureColors(colors);
        viewer.setSignatureAttributeSetMapper(mapper);
        viewer.setDocuments(documents);
        viewer.setDocumentLabelLists(documentLabelLists);
        viewer.populate();
        Frame frame = JOptionPane.getFrameForComponent(this);
        JDialog dialog = new JDialog(frame, title);
        dialog.getContentPane().add(viewer);
        dialog.setSize(1000, 800);
        Windows.centerOnScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Show the construction signatures differences overlaid onto the selected pair of samples.
     */
    private void showConstructionDifferences() {

        // The selected sample documents is implicitly ordered according to the construction
        // tree, while the ngram construction is ordered according to its training documents.
        // Hence, we manage the two separately.
        //
        List nodes = getSelectedConstructionTreeNodes(m_selectedConstructionSampleTree);
        ConstructionSampleNode sampleNode1 = (ConstructionSampleNode) nodes.get(0);
        ConstructionSampleNode sampleNode2 = (ConstructionSampleNode) nodes.get(1);

        // Build up document and label lists.
        //
        List documents = new ArrayList(2);
        List documentLabelLists = new ArrayList(2);
        SampleDocument sample1 = sampleNode1.getSampleDocument();
        TokenList sample1TokenList = buildTokenList(sample1);
        documents.add(sample1.getDocument());
        List labels = new ArrayList();
        String labelText = sample1.getFileNameWithWrapper();
        labels.add(labelText);
        documentLabelLists.add(labels);
        SampleDocument sample2 = sampleNode2.getSampleDocument();
        TokenList sample2TokenList = buildTokenList(sample2);
        documents.add(sample2.getDocument());
        labels = new ArrayList();
        labelText = sample2.getFileNameWithWrapper();
        labels.add(labelText);
        documentLabelLists.add(labels);

        // Get the difference signatures.
        //
        NGramSignatureConstruction construction =
                getNGramSignatureConstruction(getClassifierSignature(sample1.getWrapper()));
        List nGramSignatures = getConstructionDifferenceSignatures(construction, sampleNode1.getSampleIndex(),
                sample1TokenList, sample2TokenList);

        // Display the difference signatures overlaid onto the samples.
        //
        List colors = new ArrayList(4);
        colors.add(Color.red);
        colors.add(Color.pink);
        colors.add(Color.yellow);
        colors.add(LIGHT_YELLOW);
        String key = "Red: left sample only" +
                "   Pink: both samples, but not final" +
                "   Yellow: final signature" +
                "   Light Yellow: all samples (including negative)";
        String title = sample1.getFileNameWithWrapper() + "," +
                sample2.getFileNameWithWrapper() +
                "    [" + key + "]";

        // Add an attribute set mapper over the difference signatures.
        //
        SignatureAttributeSetMapper mapper = new SignatureAttributeSetMapper(nGramSignatures,
                colors, 3);

        // Display the signature differences overlaid onto the samples.
        //
        NGramSignatureViewer viewer = new NGramSignatureViewer();
        viewer.setSignatures(nGramSignatures, 0);
        viewer.setSignatureColors(colors);
        viewer.setSignatureAttributeSetMapper(mapper);
        viewer.setDocuments(documents);
        viewer.setDocumentLabelLists(documentLabelLists);
        viewer.populate();
        Frame frame = JOptionPane.getFrameForComponent(this);
        JDialog dialog = new JDialog(frame, title);
        dialog.getContentPane().add(viewer);
        dialog.setSize(1000, 800);
        Windows.centerOnScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Returns ngram signatures that distiniguish between two samples within an ngram signature construction.
     *
     * The first signature represents the construction tiles found only in doc1, the second those
     * also found in doc2, the third those belonging only to the final construction signature, and
     * the last the common signature across documents.
     */
    private List getConstructionDifferenceSignatures(NGramSignatureConstruction nGramSignatureConstruction,
                                                     int sample1Index,
                                                     TokenList sample1TokenList, TokenList sample2TokenList) {

        // Begin with the common NGram signature.
        //
        NGramSignature commonSignature = getCommonNGramSignature();

        // Build a signature containing all tiles in the last NGram signature in the construction except those in the
        // common signature.
        //
        NGramSignature constructionOnlySignature = new NGramSignature(nGramSignatureConstruction.getLastNGramSignature());
        constructionOnlySignature.removeAll(commonSignature);

        // Take the construction's signature through the first sample, excluding tiles in the common and
        // final signatures.
        //
        NGramSignature constructionThroughSample1Signature =
                new NGramSignature((NGramSignature) nGramSignatureConstruction.getNGramSignatures().get(sample1Index));
        constructionThroughSample1Signature.removeAll(commonSignature);
        constructionThroughSample1Signature.removeAll(constructionOnlySignature);

        // Build a signature of all tiles within the second sample document that are also in the subsignature of the
        // construction that encompasses the first sample document.
        //
        NGramSignature bothDocsSignature = NGramSignature.newInstance(sample2TokenList);
        // This keeps the tiles of the second document that the construction already had at the
        // first sample. Tiles of the first document in that set, minus these, make up the
        // left-only layer.
        bothDocsSignature.retainAll(constructionThroughSample1Signature);

        // Construct a signature containing all tiles in the first document that do not also appear in the second
        // document.
        //
        NGramSignature doc1OnlySignature = NGramSignature.newInstance(sample1TokenList);
        doc1OnlySignature.retainAll(constructionThroughSample1Signature);
        doc1OnlySignature.removeAll(bothDocsSignature);

        List nGramSignatures = new ArrayList(4);
        nGramSignatures.add(doc1OnlySignature);
        nGramSignatures.add(bothDocsSignature);
        nGramSignatures.add(constructionOnlySignature);
        nGramSignatures.add(commonSignature);
        return (nGramSignatures);
    }

    /**
     * Returns ngram signatures required to depict the difference of two samples with an assist from
     * the common IDT signatures to avoid too much clutter.
     *
     * The first two signatures represent the difference between doc1 and doc2 (wrapper tiles
     * excluded), the third signature those tiles unique to the given wrapper, and the last signature
     * the tiles in common across documents.
     */
    private List getDifferenceSignatures(Wrapper wrapper, TokenList sample1TokenList, TokenList sample2TokenList) {

        // Convenient access to the NGramClassifierMethod and its wrapper NGramSignature.
        //
        ClassifierMethodType nGramType = ClassifierMethodType.getInstance("ngram");
        NGramClassifierMethod method =
                (NGramClassifierMethod) getClassifierSignature(wrapper).getPositiveMethod(nGramType);
        NGramSignature wrapperSignature = method.getPattern();
        //
        // Get the common pattern across all positive and negative NGramClassifierMethods.
        //
        NGramSignature commonSignature = getCommonNGramSignature();

        // First, build a signature that isolates difference between the positive wrapper's signature
        // and that common to all wrappers.
        //
        NGramSignature wrapperOnlySignature = new NGramSignature(wrapperSignature);
        wrapperOnlySignature.removeAll(commonSignature);
        // Next, rebuild signature 1 and 2 with the wrapper information filtered out.
        //
        NGramSignature doc1OnlySignature = NGramSignature.newInstance(sample1TokenList);
        doc1OnlySignature.removeAll(commonSignature);
        doc1OnlySignature.removeAll(wrapperOnlySignature);
        NGramSignature doc2OnlySignature = NGramSignature.newInstance(sample2TokenList);
        doc2OnlySignature.removeAll(commonSignature);
        doc2OnlySignature.removeAll(wrapperOnlySignature);
        // Next, compile the signature of the tiles in common across the two documents.
        //
        NGramSignature bothDocsOnlySignature = new NGramSignature(doc1OnlySignature);
        bothDocsOnlySignature.retainAll(doc2OnlySignature);
        doc1OnlySignature.removeAll(bothDocsOnlySignature);
        doc2OnlySignature.removeAll(bothDocsOnlySignature);

        // Build the array.
        //
        List nGramSignatures = new ArrayList(4);
        nGramSignatures.add(doc1OnlySignature);
        nGramSignatures.add(doc2OnlySignature);
        nGramSignatures.add(wrapperOnlySignature);
        nGramSignatures.add(commonSignature);
        return (nGramSignatures);
    }

    /**
     * Returns ngram signatures required to depict the difference between two different wrappers'
     * signatures given sample data from each.
     *
     * The first two signatures represent the difference between doc1 and doc2 (wrapper tiles
     * excluded), the third and fourth signatures those tiles of each document unique to its
     * wrapper, and the last signature the tiles in common across documents.
     */
    private List getDifferenceSignatures(Wrapper wrapper1, Wrapper wrapper2,
                                         TokenList sample1TokenList, TokenList sample2TokenList) {

        // Convenient access to the NGramClassifierMethods and their wrapper NGramSignature.
        //
        ClassifierMethodType nGramType = ClassifierMethodType.getInstance("ngram");
        NGramClassifierMethod method =
                (NGramClassifierMethod) getClassifierSignature(wrapper1).getPositiveMethod(nGramType);
        NGramSignature wrapper1Signature = method.getPattern();
        method = (NGramClassifierMethod) getClassifierSignature(wrapper2).getPositiveMethod(nGramType);
        NGramSignature wrapper2Signature = method.getPattern();
        //
        // Get the common pattern across all NGramClassifierMethods.
        //
        NGramSignature commonSignature = getCommonNGramSignature();

        // Build up signatures excluding common tiles.
        //
        NGramSignature doc1OnlySignature = NGramSignature.newInstance(sample1TokenList);
        doc1OnlySignature.removeAll(commonSignature);
        NGramSignature doc2OnlySignature = NGramSignature.newInstance(sample2TokenList);
        doc2OnlySignature.removeAll(commonSignature);
        // Next, compile the signature of the tiles in common across the two documents.
        //
        NGramSignature bothDocsOnlySignature = new NGramSignature(doc1OnlySignature);
        bothDocsOnlySignature.retainAll(doc2OnlySignature);
        doc1OnlySignature.removeAll(bothDocsOnlySignature);
        doc2OnlySignature.removeAll(bothDocsOnlySignature);
        // Build up pattern representing tiles unique to the first wrapper across the two samples.
        //
        NGramSignature wrapper1OnlySignature = new NGramSignature(wrapper1Signature);
        // The wrapper-only layers take from the doc-only sets after shared tiles are removed. So a
        // tile shared by both documents never lands in a wrapper layer.
        wrapper1OnlySignature.retainAll(doc1OnlySignature);
        doc1OnlySignature.removeAll(wrapper1OnlySignature);
        NGramSignature wrapper2OnlySignature = new NGramSignature(wrapper2Signature);
        wrapper2OnlySignature.retainAll(doc2OnlySignature);
        doc2OnlySignature.removeAll(wrapper2OnlySignature);
        // Build the array.
        //
        List nGramSignatures = new ArrayList(5);
        nGramSignatures.add(doc1OnlySignature);
        nGramSignatures.add(doc2OnlySignature);
        nGramSignatures.add(wrapper1OnlySignature);
        nGramSignatures.add(wrapper2OnlySignature);
        nGramSignatures.add(commonSignature);
        return (nGramSignatures);
    }

    /**
     * Get the NGramSignature that represents the common signature across the signatures.
     */
    private NGramSignature getCommonNGramSignature() {

        if (m_commonSignature == null) {
            ClassifierSignature signature = (ClassifierSignature) getSignatures().get(0);
            // This is cached from the first signature's ordered wrappers and kept until the panel
            // is discarded. populateContentPane does not clear it, so new signatures reuse the old
            // value.
            // Without common n-grams removed by the builder there is none, and an empty one is used.
            m_commonSignature = new NGramSignature(m_builder.getCommonTrainingNGramSignature(signature.getWrappersOrdered()));
        }
        return (m_commonSignature);
    }

    /**
     * Get the classifier signature associated with the given wrapper.
     */
    private ClassifierSignature getClassifierSignature(Wrapper wrapper) {

        for (Iterator i = getSignatures().iterator(); i.hasNext(); ) {
            ClassifierSignature signature = (ClassifierSignature) i.next();
            if (signature.getPositiveWrapper().equals(wrapper)) {
                return (signature);
            }
        }

        // No signature for the given wrapper.
        //
        return (null);
    }

    /**
     * Tokenize the sample with the Stalker tokenization context.
     */
    private TokenList buildTokenList(SampleDocument sample) {
        // Both difference views tokenize with this same context, so tiles from the two samples are
        // comparable.
        return (sample.getTokenList(TokenizationContext.newInstance("Stalker", "Stalker")));
    }

}
