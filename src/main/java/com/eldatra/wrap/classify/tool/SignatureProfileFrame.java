/*
 * Opens a window showing one score plot per signature profile, stacked in a vertical box, beside a
 * tree of profile, signature and n-gram nodes. The constructor walks the profiles once. In that
 * pass it builds each plot through buildPlot and adds the matching tree branch, so the tree's
 * "Profile n" titles line up with the plot titles. The static main loads an agent by key through
 * an object factory, asks it for profiles and opens the frame, stopping instead if the agent has
 * none.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.NGramClassifierMethod;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;

import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import ptolemy.plot.Plot;

/**
 * For each signature profile in a list, builds a plot of the profile,
 * and displays all of these plots, next to a tree of the signatures,
 * in one frame.
 */

public class SignatureProfileFrame extends JFrame {

// CONSTRUCTOR

public SignatureProfileFrame(List signatureProfiles) {
    m_signatureProfiles = signatureProfiles;

    int plotWidth = 800;
    int plotHeight = 400;
    // Each profile gets a 400-pixel-tall plot, so the wanted height grows with the list; three
    // profiles ask for 1200.
    int height = plotHeight * m_signatureProfiles.size();

    Box box = new Box(BoxLayout.Y_AXIS);
    Container plotContainer = box;

    //if too big, scrollbars and a smaller height
    if (height > 800) {
        // Above 800 the window is held at 800 and the box goes inside a scroll pane; exactly two
        // profiles (800) fit and get no scrollbars.
        height = 800;
        plotContainer = new JScrollPane(box);
    }

    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Profiles");

    for (int i=0; i<m_signatureProfiles.size(); i++) {
        SignatureProfile signatureProfile =
            (SignatureProfile)m_signatureProfiles.get(i);
        Plot plot = buildPlot(signatureProfile);
        plot.setBorder(BorderFactory.createLoweredBevelBorder());
        plot.setPreferredSize(new Dimension(plotWidth, plotHeight));
        // Titles are 1-based and reused for the tree node, which is how a plot and its branch are
        // matched by eye.
        String title = "Profile " + (i+1);
        plot.setTitle(title);
        box.add(plot);
        DefaultMutableTreeNode profileNode =
                  new DefaultMutableTreeNode(title);
        rootNode.add(profileNode);

        // Signatures and labels are read as parallel lists, so label j must describe signature j.
        List signatures = signatureProfile.getSignatures();
        List labels = signatureProfile.getSignatureLabels();

        for (int j=0; j<signatures.size(); j++) {
          ClassifierSignature signature =
              (ClassifierSignature)signatures.get(j);
          String label = (String) labels.get(j);
          // Only the first positive method is shown, and it must be an NGramClassifierMethod or
          // the cast fails.
          NGramClassifierMethod method =
            (NGramClassifierMethod) signature.getPositiveMethods().get(0);
          NGramSignature pattern = method.getPattern();
          String text = label + " - " + pattern.size() + " ngrams";
          DefaultMutableTreeNode signatureNode =
                  new DefaultMutableTreeNode(text);
          profileNode.add(signatureNode);

          // Sorting a new ArrayList copy leaves the pattern's own collection in its order; the
          // leaves come out in textual n-gram order.
          List ngramList = new ArrayList(pattern.getNGrams());
          Collections.sort(ngramList, NGram.getComparatorTextual());
          Iterator k = ngramList.iterator();

          while (k.hasNext()) {
            NGram ngram = (NGram) k.next();
            DefaultMutableTreeNode ngramNode = new DefaultMutableTreeNode(ngram);
            signatureNode.add(ngramNode);
          }
        }
    }

    // Tree on the left, plots (scrolled or not) on the right.
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            new JScrollPane(new JTree(rootNode)), plotContainer);

    setContentPane(splitPane);
    setSize(plotWidth, height);
    Windows.centerOnScreen(this);
}

// METHODS -- private - worker

private Plot buildPlot(SignatureProfile signatureProfile) {
    // The profile must be set before refresh, which reads it to clear and redraw every dataset.
    SignatureProfilePlot plot = new SignatureProfilePlot();
    plot.setSignatureProfile(signatureProfile);
    plot.refresh();
    return plot;
}

/**
 * Main method - connect to agent and display profiles.
 *
 * @param args contains key to specify agent to retrieve.
 */

public static void main(String args[]) {
    // The Agent class object is loaded once and cached in agentClass; later calls reuse it.
    ObjectFactory agentFactory = ObjectFactory.getFactory(
            agentClass != null ? agentClass : ( agentClass = loadClass("com.eldatra.wrap.agent.Agent")));
    // args[0] is the key the factory retrieves; running with no argument fails here with an array
    // index error.
    Agent agent = (Agent) agentFactory.retrieveObject(args[0]);
    List signatureProfiles = SignatureProfile.getProfiles(agent, 11, 21, false, true);
    // An agent with no profiles stops with a FetchRuntimeException naming the agent, rather than
    // showing an empty frame.
    if (signatureProfiles.isEmpty()) {
       throw new FetchRuntimeException("Agent '" + agent.getId() +
          "' does not have any classification.");
    }
    SignatureProfileFrame profileFrame = new SignatureProfileFrame(signatureProfiles);
    profileFrame.setVisible(true);
}

static Class agentClass;

/**
 * Turns a missing class into NoClassDefFoundError, an unchecked error, so main needs no try block.
 */
static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
}

// DATA MEMBERS

private List m_signatureProfiles;

}
