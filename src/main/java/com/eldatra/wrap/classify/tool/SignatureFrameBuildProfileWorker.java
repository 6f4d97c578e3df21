package com.eldatra.wrap.classify.tool;

import com.eldatra.other.swingworker.SwingWorker;

import java.awt.Cursor;

/**
 * SwingWorker for building signature profiles.
 */
class SignatureFrameBuildProfileWorker extends SwingWorker {

    private final SignatureFrameBuildProfileAction action;
    /**
     * Saved so the cursor can be restored once the work is done.
     */
    Cursor originalCursor;

    SignatureFrameBuildProfileWorker(SignatureFrameBuildProfileAction action) { this.action = action; }

    public Object construct() {
        // Read before the wait cursor is set, so finished() puts back the cursor from before this
        // build.
        originalCursor = action.frame.getCursor();
        // The wait cursor stays up until finished() runs, even when no signature is selected.
        action.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // A null profile leaves the plot and the table as they were.
        SignatureProfile profile = action.frame.getSignatureProfile();
        if (profile != null) {
            action.frame.getSignaturePlot().setSignatureProfile(profile);
            action.frame.getSignaturePlot().refresh();
            // Fills the score columns of rows already built from the same selection.
            action.frame.refreshDocumentTableModel(profile);
        }
        // The result is unused, since finished() does not read it.
        return null;
    }

    public void finished() {
        // Always restores the cursor, including when no profile was built.
        action.frame.setCursor(originalCursor);
    }

} // end of class
