/*
 * Gathers the positive sample documents of every selected classifier signature as candidates, asks
 * an n-gram auto builder to group them with the strategy of the menu item that fired, and loads
 * each grouping into the frame's builder panel as a new signature. With no signature selected, it
 * shows an alert and builds nothing.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.informant.Informant;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

/**
 * One action serves three auto-generate menu items. The item that fired is matched by identity
 * against the references given to the constructor, and that match picks the grouping strategy.
 */
class SignatureFrameAutoGenerateAction extends AbstractAction {
  private final SignatureFrame frame;
  private final JMenuItem randomItem;
  private final JMenuItem smallestItem;
  private final JMenuItem mostSimilarItem;

  SignatureFrameAutoGenerateAction(final SignatureFrame frame, final JMenuItem randomItem, final JMenuItem smallestItem, final JMenuItem mostSimilarItem) {
    this.frame = frame;
    this.randomItem = randomItem;
    this.smallestItem = smallestItem;
    this.mostSimilarItem = mostSimilarItem;
  }

  public void actionPerformed(final ActionEvent e) {
    final AutoNGramBuilder autoBuilder = new AutoNGramBuilder();

    final List signatures = frame.getSelectedSignatures();
    if (signatures.isEmpty()) {
      Informant.alert("Please select one or more Classifier Signatures to specify the candidate documents.");
    } else {
      // These are parallel lists, so the id at position k names the document at position k.
      // Samples are appended signature by signature with no duplicate check, so a document shared
      // by two selected signatures is offered twice.
      List documentIds = new ArrayList();
      List documents = new ArrayList();
      final Iterator signatureIterator = signatures.iterator();
      while (signatureIterator.hasNext()) {
        final ClassifierSignature signature = (ClassifierSignature)signatureIterator.next();
        final Iterator sampleIterator = signature.getPositiveWrapper().getSampleDocuments().iterator();
        while (sampleIterator.hasNext()) {
          final SampleDocument sample = (SampleDocument)sampleIterator.next();
          documentIds.add(sample.getFileNameWithWrapper());
          documents.add(sample.getDocument());
        }
      }

      autoBuilder.addCandidateDocuments(documentIds, documents);

      // Random asks for five builds; smallest and most similar for one each.
      if (e.getSource() == randomItem) {
        autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
        autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
        autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
        autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
        autoBuilder.addBuildType(AutoNGramBuilder.RANDOM, 15);
      } else if (e.getSource() == smallestItem) {
        autoBuilder.addBuildType(AutoNGramBuilder.SMALLEST_TO_LARGEST, 15);
      } else if (e.getSource() == mostSimilarItem) {
        autoBuilder.addBuildType(AutoNGramBuilder.MOST_TO_LEAST_SIMILAR, 15);
      }

      autoBuilder.build();

      final List constructions = autoBuilder.getNGramSignatureConstructions();

      final Iterator constructionIterator = constructions.iterator();
      while (constructionIterator.hasNext()) {
        final NGramSignatureConstruction construction = (NGramSignatureConstruction)constructionIterator.next();
        // The candidate list variable is reused here and from now on holds only this
        // construction's documents.
        documents = construction.getDocuments();

        // Starting a fresh signature before each add keeps every construction in its own
        // signature. The second argument is a list of one null per document, the same length as
        // the document list.
        frame.getBuilderPanel().startAnotherSignature();
        frame.getBuilderPanel().addDocuments(documents, Collections.nCopies(documents.size(), null));
      }
    }
  }
}
