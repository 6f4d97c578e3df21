/*
 * Draws a signature profile as a ptolemy plot: the x axis runs over sample positions and the y
 * axis over scores scaled to 0–100. Each signature gets one dataset, and dataset 0 holds vertical
 * impulse lines where a new wrapper's samples begin. The caller sets the profile and optionally a
 * signature-to-dataset mapping, then calls refresh, which rebuilds everything from the profile
 * each time.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.wrap.classify.ClassifierSignature;

import java.util.Iterator;
import java.util.List;

import ptolemy.plot.Plot;

/**
 * Plots the scores of a signature profile, one dataset per signature.
 */

public class SignatureProfilePlot extends Plot {

// CONSTRUCTOR

public SignatureProfilePlot() {
    super();

    setXLabel("samples");
    setYLabel("score");
    // Fixed 0–100 range matches refresh, which multiplies each numeric score by 100.
    setYRange(0, 100);
    addYTick("0", 0);
    addYTick("10", 10);
    addYTick("20", 20);
    addYTick("30", 30);
    addYTick("40", 40);
    addYTick("50", 50);
    addYTick("60", 60);
    addYTick("70", 70);
    addYTick("80", 80);
    addYTick("90", 90);
    addYTick("100", 100);

    setConnected(true);
    setMarksStyle("dots");
    setButtons(true);
}

// METHODS -- public

public SignatureProfile getSignatureProfile() {
    return m_signatureProfile;
}

/**
 * Sets datasets to use.  Indexed by signature id.
 */

public void setDatasetsToUse(int[] datasetsToUse) {
    m_datasetsToUse = datasetsToUse;
}

/**
 * Gets datasets to use.  Indexed by signature id.
 */

public int[] getDatasetsToUse() {
    return m_datasetsToUse;
}

public void setSignatureProfile(SignatureProfile signatureProfile) {
    m_signatureProfile = signatureProfile;
}

/**
 * Calculates scores and generates plot.
 */

public synchronized void refresh() {
    SignatureProfile signatureProfile = getSignatureProfile();
    List signatureLabels = signatureProfile.getSignatureLabels();

    // Every call starts from an empty plot, so calling refresh again on the same plot does not
    // stack old points or legends.
    clear(false);

    //also clear each dataset individually
    for (int i=0; i<getNumDataSets(); i++) {
        clear(i);
    }

    clearLegends();

    if (signatureLabels != null) {
        for (int i=0; i<signatureLabels.size(); i++) {
            String label = (String)signatureLabels.get(i);
            // Signature ids are 1-based, so label i belongs to signature i+1; this assumes labels
            // come in the same order as getSignatures.
            int dataset = getDatasetFromSignatureId(i+1);
            addLegend(dataset, label);
        }
    }

    int samplesSize = signatureProfile.getSamplesSize();
    setXRange(0, samplesSize);
    List wrapperIds = signatureProfile.getWrapperIds();
    IntList startingIndexes = signatureProfile.getSampleStartingIndexes();

    // wrapperIds and sample starting indexes are parallel; each tick marks where that wrapper's
    // samples start.
    for (int i=0; i<wrapperIds.size(); i++) {
        String wrapperId = (String)wrapperIds.get(i);
        int startingIndex = startingIndexes.get(i);
        addXTick(wrapperId + " -->", startingIndex);
    }

    //display wrapper breaks as impulses (by using dataset 0)
    int dataset = 0;
    setImpulses(true, dataset);
    setMarksStyle("none", dataset);

    for (int i=0; i<startingIndexes.size(); i++) {
        int startingIndex = startingIndexes.get(i);
        // A break at index 0 is skipped, since the first wrapper starts at the left edge; each
        // other break is drawn as a spike up to 100.
        if (startingIndex > 0) {
            addPoint(dataset, startingIndex, 100, false);
        }
    }

    //generate points into the datasets.
    // dataset is derived from signatureId
    int signatureId = 1;
    Iterator i = signatureProfile.getSignatures().iterator();
    while (i.hasNext()) {
        dataset = getDatasetFromSignatureId(signatureId);
        ClassifierSignature signature = (ClassifierSignature) i.next();
        SignatureProfile.Score previousScore = null;

        for (int j=0; j<signatureProfile.getSamplesSize(); j++) {
            SignatureProfile.Score score = signatureProfile.getScore(signature, j);
            if (score != null) {
                // A point joins the line only when the sample just before it also had a score;
                // with scores at 0, 1 and 3 but none at 2, the point at 3 starts a new segment.
                boolean connected = previousScore != null;
                addPoint(dataset, j, score.getNumericScore() * 100, connected);
            }
            previousScore = score;
        }
        signatureId++;
    }

    fillPlot();
}

/**
 * With no mapping, signature id n uses dataset n, which, as ids start at 1, never lands on the
 * impulse dataset 0. With a mapping such as {4, 2}, signature 1 goes to dataset 4 and signature 2
 * to dataset 2, so the array needs an entry for every signature.
 */
private int getDatasetFromSignatureId(int signatureId) {
    if (getDatasetsToUse() == null) {
      return signatureId;
    }
    else {
      return getDatasetsToUse()[signatureId-1];
    }
}

// DATA MEMBERS

private SignatureProfile m_signatureProfile = null;
private int[] m_datasetsToUse = null;

}
