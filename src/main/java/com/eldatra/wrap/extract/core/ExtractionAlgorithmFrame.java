/*
 * Shows the extraction algorithm's progress in a Swing window and lets a user step through it. The
 * algorithm's thread calls the public event methods. Each one appends lines to the rule list and
 * moves yellow highlights over character ranges in the page text. At rule, disjunct and position
 * points it calls haltIfRequested, which blocks that thread on m_haltRequestLock. Toolbar buttons,
 * running on the Swing event thread, store a request string and notify the lock, so a blocked
 * thread wakes and checks again. extractRootStarted must come first: it forces a pause and loads
 * the page text that later highlights index into.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.wrap.extract.ExtractedNode;
import com.eldatra.wrap.extract.rules.Disjunct;
import com.eldatra.wrap.extract.rules.PositionalStatement;
import com.eldatra.wrap.extract.rules.Rule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Highlighter;

/**
 * A frame for stepping through the extraction algorithm, showing the
 * applied rules and highlighting the matched ranges in the page content.
 */
public class ExtractionAlgorithmFrame extends JFrame {
    
    /**
     * Halt requests, compared by identity in shouldHalt and haltIfRequested; this works because
     * m_haltRequest is only ever assigned one of these constants, which also serve as the toolbar
     * button labels.
     */
    private static final String HALT_REQUEST_PAUSE = "Pause";
    private static final String HALT_REQUEST_RESUME = "Resume";
    private static final String HALT_REQUEST_NEXT_RULE = "Next Rule";
    private static final String HALT_REQUEST_NEXT_DISJUNCT = "Next Disjunct";
    private static final String HALT_REQUEST_NEXT_POSITION = "Next Position";

    /**
     * Points in the algorithm at which haltIfRequested is called; shouldHalt maps each request to
     * the subset of these points at which the thread blocks.
     */
    private static final int LOCATION_RULE_STARTED = 1;
    private static final int LOCATION_RULE_FINISHED = 2;
    private static final int LOCATION_DISJUNCT_STARTED = 3;
    private static final int LOCATION_DISJUNCT_FINISHED = 4;
    private static final int LOCATION_POSITION_STARTED = 5;
    private static final int LOCATION_POSITION_FINISHED = 6;

    /**
     * Which disjunct list is being applied, kept in m_disjunctType between the begin and end
     * disjunct events and read when each disjunct is labelled.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_BEGIN = 1;
    private static final int TYPE_END = 2;

    /**
     * Each instance marks one kind of highlight, because removeHighlights matches highlights by
     * painter identity.
     */
    private class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {
        public MyHighlightPainter(Color color) {
            super(color);
        }
    }

    private JToolBar m_toolBar;
    private JSplitPane m_mainSplitPane;
    private JList m_ruleList;
    private JTextPane m_textPane;
    private MyHighlightPainter m_contextHighlightPainter;
    private MyHighlightPainter m_extractionHighlightPainter;
    private DefaultListModel m_ruleListModel;
    private DefaultStyledDocument m_document;
    /**
     * Set by the begin and end disjunct events and read by applyDisjunctStarted to choose its
     * label.
     */
    private int m_disjunctType;
    /**
     * Tag of the extraction highlight added in applyDisjunctStarted, which
     * applyPositionalStatementFinished moves; null when the disjunct range was null.
     */
    private Object m_highlightTag;
    /**
     * Monitor guarding m_haltRequest; the algorithm thread waits on it and the toolbar actions
     * notify it.
     */
    private Object m_haltRequestLock;
    /**
     * Current request from the toolbar; it starts as Pause, so the first halt point blocks.
     */
    private String m_haltRequest;

    // ----------------------------------------------------------------------
    //
    // Constructors
    //
    // ----------------------------------------------------------------------

    /**
     * Create a new instance of this class.
     */
    public ExtractionAlgorithmFrame() {
        super();
        initialize();
        // Fixed initial size of 640 by 800 pixels before the frame is centred.
        this.setSize(640, 800);
        Windows.centerOnScreen(this);
    }

    private void initialize() {
        // The list and text pane are built first because buildSplitPane fetches them through the
        // getters and would otherwise get null.
        buildRuleList();
        buildTextPane();
        buildSplitPane();
        buildToolBar();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getToolBar(), BorderLayout.NORTH);
        getContentPane().add(getMainSplitPane(), BorderLayout.CENTER);

        m_disjunctType = TYPE_NONE;
        m_highlightTag = null;
        m_contextHighlightPainter = new MyHighlightPainter(Color.lightGray);
        m_extractionHighlightPainter = new MyHighlightPainter(Color.yellow);
        m_haltRequestLock = new Object();
        m_haltRequest = HALT_REQUEST_PAUSE;
    }

    // ----------------------------------------------------------------------
    //
    // GUI-building Methods
    //
    // ----------------------------------------------------------------------

    private JToolBar getToolBar() {
        return m_toolBar;
    }

    private JSplitPane getMainSplitPane() {
        return m_mainSplitPane;
    }

    private JList getRuleList() {
        return m_ruleList;
    }

    private JTextPane getTextPane() {
        return m_textPane;
    }

    private DefaultListModel getRuleListModel() {
        return m_ruleListModel;
    }

    private DefaultStyledDocument getDocument() {
        return m_document;
    }

    /**
     * Create the main toolbar.
     */
    private void buildToolBar() {
        m_toolBar = new JToolBar();

        // Each action only posts a halt request; the algorithm thread reacts at its next halt
        // point.
        Action pauseAction = new AbstractAction(HALT_REQUEST_PAUSE) {
            public void actionPerformed(ActionEvent e) {
                requestPause();
            }
        };

        Action resumeAction = new AbstractAction(HALT_REQUEST_RESUME) {
            public void actionPerformed(ActionEvent e) {
                requestResume();
            }
        };

        Action nextRuleAction = new AbstractAction(HALT_REQUEST_NEXT_RULE) {
            public void actionPerformed(ActionEvent e) {
                requestResumeToNextRule();
            }
        };

        Action nextDisjunctAction = new AbstractAction(HALT_REQUEST_NEXT_DISJUNCT) {
            public void actionPerformed(ActionEvent e) {
                requestResumeToNextDisjunct();
            }
        };

        Action nextPositionAction = new AbstractAction(HALT_REQUEST_NEXT_POSITION) {
            public void actionPerformed(ActionEvent e) {
                requestResumeToNextPosition();
            }
        };

        m_toolBar.add(new JButton(pauseAction));
        m_toolBar.addSeparator();
        m_toolBar.add(new JButton(resumeAction));
        m_toolBar.addSeparator();
        m_toolBar.add(new JButton(nextRuleAction));
        m_toolBar.add(new JButton(nextDisjunctAction));
        m_toolBar.add(new JButton(nextPositionAction));
    }

    /**
     * Create the split pane for this frame.
     */
    private void buildSplitPane() {
        // Rule log on top and page text below; a resize weight of .25 gives the top pane a quarter
        // of any extra height, so the text gets most of it.
        m_mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        m_mainSplitPane.add(new JScrollPane(getRuleList()));
        TextPaneWrapPanel wrapPanel = new TextPaneWrapPanel(getTextPane(), true);
        m_mainSplitPane.add(new JScrollPane(wrapPanel));
        m_mainSplitPane.setResizeWeight(.25);
    }

    private void buildRuleList() {
        m_ruleListModel = new DefaultListModel();
        m_ruleList = new JList(m_ruleListModel);
    }

    private void buildTextPane() {
        m_document = new DefaultStyledDocument();
        m_textPane = new JTextPane(m_document);
    }

    // ----------------------------------------------------------------------
    //
    // Private Methods
    //
    // ----------------------------------------------------------------------

    private void requestHaltAction(String action) {
        // Stores the request and wakes every thread waiting in haltIfRequested so it checks again.
        // The lock is free to take because a waiting thread releases it inside wait().
        synchronized (m_haltRequestLock) {
            m_haltRequest = action;
            m_haltRequestLock.notifyAll();
        }
    }

    private void requestPause() {
        requestHaltAction(HALT_REQUEST_PAUSE);
    }

    private void requestResume() {
        requestHaltAction(HALT_REQUEST_RESUME);
    }

    private void requestResumeToNextRule() {
        requestHaltAction(HALT_REQUEST_NEXT_RULE);
    }

    private void requestResumeToNextDisjunct() {
        requestHaltAction(HALT_REQUEST_NEXT_DISJUNCT);
    }

    private void requestResumeToNextPosition() {
        requestHaltAction(HALT_REQUEST_NEXT_POSITION);
    }

    /**
     * Blocks the calling algorithm thread while the current request says to halt at
     * currentLocation. After each wake-up only a Pause request keeps it waiting, so any other
     * button releases it, even one that would not stop at this location; the new request then
     * applies from the next halt point. An interrupt leaves shouldHalt unchanged, so the thread
     * simply waits again.
     */
    private void haltIfRequested(int currentLocation) {
        synchronized (m_haltRequestLock) {
            String originalRequest = m_haltRequest;
            boolean shouldHalt = shouldHalt(m_haltRequest, currentLocation);
            while (shouldHalt) {
                try {
                    m_haltRequestLock.wait();
                    shouldHalt = (m_haltRequest == HALT_REQUEST_PAUSE);
                } catch (InterruptedException e) {
                    // try again
                }
            }
        }
    }

    /**
     * Pause halts at every location, and Resume or any other string halts at none. Next Rule stops
     * only at rule start and finish, Next Disjunct also at disjunct start and finish, and Next
     * Position at all six locations. For example, with Next Disjunct at LOCATION_POSITION_FINISHED
     * (6) no case matches and the method returns false, so the algorithm runs on to the next
     * disjunct or rule point.
     */
    private boolean shouldHalt(String haltRequest, int currentLocation) {
        boolean shouldHalt = false;
        if (haltRequest == HALT_REQUEST_PAUSE) {
            shouldHalt = true;
        } else if (haltRequest == HALT_REQUEST_NEXT_RULE) {
            switch (currentLocation) {
            case LOCATION_RULE_STARTED:
            case LOCATION_RULE_FINISHED: {
                shouldHalt = true;
            }
                break;
            }
        } else if (haltRequest == HALT_REQUEST_NEXT_DISJUNCT) {
            switch (currentLocation) {
            case LOCATION_RULE_STARTED:
            case LOCATION_RULE_FINISHED:
            case LOCATION_DISJUNCT_STARTED:
            case LOCATION_DISJUNCT_FINISHED: {
                shouldHalt = true;
            }
                break;
            }
        } else if (haltRequest == HALT_REQUEST_NEXT_POSITION) {
            switch (currentLocation) {
            case LOCATION_RULE_STARTED:
            case LOCATION_RULE_FINISHED:
            case LOCATION_DISJUNCT_STARTED:
            case LOCATION_DISJUNCT_FINISHED:
            case LOCATION_POSITION_STARTED:
            case LOCATION_POSITION_FINISHED: {
                shouldHalt = true;
            }
                break;
            }
        }
        return shouldHalt;
    }

    /**
     * Character offsets come from ExtractionAlgorithm and token indices from the range itself;
     * each of these four getters returns -1 for a null range so callers can print or test it.
     */
    private int getRangeCharBegin(Range range) {
        if (range == null) {
            return -1;
        }
        return ExtractionAlgorithm.getBegin(range);
    }

    private int getRangeCharEnd(Range range) {
        if (range == null) {
            return -1;
        }
        return ExtractionAlgorithm.getEnd(range);
    }

    private int getRangeTokenBegin(Range range) {
        if (range == null) {
            return -1;
        }
        return range.left();
    }

    private int getRangeTokenEnd(Range range) {
        if (range == null) {
            return -1;
        }
        return range.right();
    }

    /**
     * Formats both kinds of coordinate; for a null range this gives "Tokens: -1 to -1  Chars: -1
     * to -1".
     */
    private String getRangeAsString(Range range) {
        StringBuffer sb = new StringBuffer();
        sb.append("Tokens: " + getRangeTokenBegin(range)
                + " to " + getRangeTokenEnd(range));
        sb.append("  ");
        sb.append("Chars: " + getRangeCharBegin(range)
                + " to " + getRangeCharEnd(range));
        return sb.toString();
    }

    /**
     * Highlights the range's characters and scrolls the text pane to its start, returning the
     * highlighter tag. When either offset is -1, as for a null range, it returns null without
     * highlighting. Offsets outside the document raise BadLocationException, which is rethrown
     * unchecked.
     */
    private Object addHighlight(
            Range range, Highlighter.HighlightPainter highlightPainter) {
        Highlighter highlighter = getTextPane().getHighlighter();
        try {
            int begin = getRangeCharBegin(range);
            int end = getRangeCharEnd(range);
            if (begin == -1 || end == -1) return null;
            Object tag = highlighter.addHighlight(begin, end, highlightPainter);
            Rectangle rect = getTextPane().modelToView(begin);
            getTextPane().scrollRectToVisible(rect);
            return tag;
        } catch (BadLocationException e) {
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * Moves an existing highlight to the range's character offsets and scrolls to its start; a
     * BadLocationException is rethrown unchecked.
     */
    private void changeHighlight(Object tag, Range range) {
        Highlighter highlighter = getTextPane().getHighlighter();
        try {
            int begin = getRangeCharBegin(range);
            int end = getRangeCharEnd(range);
            highlighter.changeHighlight(tag, begin, end);
            Rectangle rect = getTextPane().modelToView(begin);
            getTextPane().scrollRectToVisible(rect);
        } catch (BadLocationException e) {
            throw new FetchRuntimeException(e);
        }
    }

    private void removeHighlight(Object tag) {
        Highlighter highlighter = getTextPane().getHighlighter();
        highlighter.removeHighlight(tag);
    }

    /**
     * Clears both the context and the extraction highlights; highlights drawn by any other painter
     * stay.
     */
    private void removeHighlights() {
        removeHighlights(m_contextHighlightPainter);
        removeHighlights(m_extractionHighlightPainter);
    }

    /**
     * Removes each current highlight whose painter is this exact instance, compared by identity.
     */
    private void removeHighlights(Highlighter.HighlightPainter highlightPainter) {
        Highlighter highlighter = getTextPane().getHighlighter();
        Highlighter.Highlight[] hilights = highlighter.getHighlights();
        for (int i = 0; i < hilights.length; i++) {
            Highlighter.HighlightPainter painter = hilights[i].getPainter();
            if (painter == highlightPainter) {
                highlighter.removeHighlight(hilights[i]);
            }
        }
    }

    /**
     * Appends a line and scrolls the list so the newest entry is visible.
     */
    private void addToRulesList(String value) {
        getRuleListModel().addElement(value);
        getRuleList().ensureIndexIsVisible(getRuleListModel().size() - 1);
    }

    // ----------------------------------------------------------------------
    //
    // Extraction Algorithm Event Methods
    //
    // ----------------------------------------------------------------------

    public void extractRootStarted(EctNode rootNode, Range range, String contents) {
        // Forces a pause before anything else, so the halt below always blocks until the user
        // presses Resume or a Next button, whatever was requested during the previous run.
        requestPause();
        Windows.runOnEventThread(new Runnable() {
            public void run() {
                getRuleListModel().clear();
                String msg = "Press Resume Or Next.";
                addToRulesList(msg);
            }
        });
        // The page text is swapped in only after the user releases the halt; highlights added by
        // later events index into this text by character offset.
        haltIfRequested(LOCATION_RULE_STARTED);
        Windows.runOnEventThread(new Runnable() {
            public void run() {
                try {
                    getDocument().remove(0, getDocument().getLength());
                    getDocument().insertString(0, contents, null);
                } catch (BadLocationException e) {
                    throw new FetchRuntimeException(e);
                }
            }
        });
    }

    public void extractRootFinished(EctNode rootNode,
            Range range, String contents, ExtractedNode extractedNode) {
        // do nothing
    }

    public void extractNodeStarted(EctNode ectNode,
            Range range, String content) {
        // Each node start clears all highlights, then logs a separator and the node's name and
        // type.
        Windows.runOnEventThread(new Runnable() {
            public void run() {
                removeHighlights();
                String nodeName = "Node: " + ectNode.getName() + "   "
                    + "Type: " + ectNode.getType();
                addToRulesList("============================");
                addToRulesList(nodeName);
            }
        });
    }

    public void applyRuleStarted(Rule rule, Range range) {
        Windows.runOnEventThread(new Runnable() {
            public void run() {
                // Logs the rule's string form together with the range it is applied to.
                addToRulesList(rule + "   " + getRangeAsString(range));
            }
        });
        haltIfRequested(LOCATION_RULE_STARTED);
    }

    public void applyRuleFinished(Rule rule, Range oldRange, Range newRange) {
        Windows.runOnEventThread(new Runnable() {
            public void run() {
                // Replaces the previous extraction highlight with the rule's result, or logs that
                // none was found when newRange is null.
                removeHighlights(m_extractionHighlightPainter);
                if (newRange == null) {
                    addToRulesList("NO RANGE FOUND.");
                } else {
                    addHighlight(newRange, m_extractionHighlightPainter);
                    addToRulesList("Range Found: " + getRangeAsString(newRange));
                }
            }
        });
        haltIfRequested(LOCATION_RULE_FINISHED);
    }

    public void applyBeginDisjunctsStarted(Rule rule, Iterator disjunctsIterator, Range range) {
        // Recorded on the calling thread so applyDisjunctStarted labels the following disjuncts as
        // Begin; the matching Finished event resets it to TYPE_NONE.
        m_disjunctType = TYPE_BEGIN;
    }

    public void applyBeginDisjunctsFinished(Rule rule, Iterator disjunctsIterator,
            Range range, ExtractionAlgorithm.ApplyDisjunctsReturnValue begin) {
        m_disjunctType = TYPE_NONE;
    }

    public void applyEndDisjunctsStarted(Rule rule, Iterator disjunctsIterator, Range endRange) {
        // Same as above for the end disjuncts.
        m_disjunctType = TYPE_END;
    }

    public void applyEndDisjunctsFinished(Rule rule, Iterator disjunctsIterator,
            Range endRange, ExtractionAlgorithm.ApplyDisjunctsReturnValue end) {
        m_disjunctType = TYPE_NONE;
    }

    public void applyDisjunctStarted(Disjunct disjunct, Range range, boolean advanceRequired) {
        Windows.runOnEventThread(new Runnable() {
            public void run() {
                String type;
                // Any value other than TYPE_BEGIN, including TYPE_NONE, is labelled as an End
                // disjunct.
                if (m_disjunctType == TYPE_BEGIN) {
                    type = "    Begin Disjunct: ";
                } else {
                    type = "    End Disjunct: ";
                }
                addToRulesList(type + disjunct);
                removeHighlights(m_extractionHighlightPainter);
                // The tag is kept so positional statements can move this same highlight.
                m_highlightTag = addHighlight(range, m_extractionHighlightPainter);
            }
        });
        haltIfRequested(LOCATION_DISJUNCT_STARTED);
    }

    public void applyDisjunctFinished(Disjunct disjunct,
            Range range, boolean advanceRequired, Context context) {
        // do nothing
    }

    public void applyPositionalStatementStarted(PositionalStatement ps, Context context) {
        // do nothing
    }

    public void applyPositionalStatementFinished(PositionalStatement ps, Context context, boolean matchFound) {
        // The sub-range is read on the calling thread, so the context is queried at the time of
        // this event rather than inside the later display update.
        Range range = context.subRange();
        Windows.runOnEventThread(new Runnable() {
            public void run() {
                addToRulesList("        " + ps);
                // A match moves the disjunct's highlight onto the matched sub-range; a miss
                // removes the extraction highlights.
                if (matchFound) {
                    changeHighlight(m_highlightTag, range);
                } else {
                    removeHighlights(m_extractionHighlightPainter);
                }
            }
        });
        // Only Pause and Next Position requests stop here.
        haltIfRequested(LOCATION_POSITION_FINISHED);
    }

}
