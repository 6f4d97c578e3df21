package com.eldatra.wrap.classify.tool;

import com.eldatra.other.swingworker.SwingWorker;
import com.eldatra.wrap.classify.ClassifierSignature;

import java.awt.Cursor;
import java.util.Iterator;

/**
 * SwingWorker for building signature profiles.
 */
class SignatureFrameBuildProfileWorker extends SwingWorker {

    private final SignatureFrameBuildProfileAction action;
    /**
     * Saved so the cursor can be restored once the work is done.
     */
    Cursor originalCursor;
    /**
     * Taken from the tree selection on the event thread, when the action creates this worker.
     */
    SignatureProfile profile;

    SignatureFrameBuildProfileWorker(SignatureFrameBuildProfileAction action) {
        this.action = action;
        originalCursor = action.frame.getCursor();
        profile = action.frame.getSignatureProfile();
        // The wait cursor stays up until finished() runs, even when no signature is selected.
        action.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Runs on the worker thread and only computes the scores, which the profile caches.
     */
    public Object construct() {
        if (profile != null) {
            Iterator i = profile.getSignatures().iterator();
            while (i.hasNext()) {
                ClassifierSignature signature = (ClassifierSignature) i.next();
                for (int j = 0; j < profile.getSamplesSize(); j++) {
                    profile.getScore(signature, j);
                }
            }
        }
        return null;
    }

    /**
     * Runs on the event thread: shows the profile, fills the score columns of rows already built
     * from the same selection, and always restores the cursor.
     */
    public void finished() {
        if (profile != null) {
            action.frame.getSignaturePlot().setSignatureProfile(profile);
            action.frame.getSignaturePlot().refresh();
            action.frame.refreshDocumentTableModel(profile);
        }
        action.frame.setCursor(originalCursor);
    }

} // end of class
