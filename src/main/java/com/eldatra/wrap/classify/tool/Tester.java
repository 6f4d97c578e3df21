/*
 * Runs a batch experiment over a folder of agents. For every pair of an agent's wrappers it takes
 * a fixed number of samples from each, orders their n-gram signatures with a sorter and feeds them
 * to a signature construction. It then logs where wrapper changes fall relative to plateaus in the
 * sequence of signature sizes, one pipe-separated row per test under the header the constructor
 * writes. The static flag set in main decides whether drops are compared as n-gram counts or as
 * fractions, so it must be set before the constructor, which does all the work, runs. A separate
 * path builds a colored viewer comparing two samples against the construction.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.informant.InformantFrame;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.common.util.misc.IntRange;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;
import com.eldatra.wrap.classify.ngram.NGramSignatureSorter;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

public class Tester {


/**
 * With no log file, rows go to an on-screen informant window and the console; with one, they go
 * only to the file.
 */
public Tester(String agentRootFolder, String logFileName) {
    Informant informant = new Informant();
    if (logFileName == null) {
      InformantFrame frame = new InformantFrame(true, false);
      frame.setSize(1000, 800);
      Windows.centerOnScreen(frame);
      frame.setVisible(true);
      informant.setDestinationToInformantFrame(frame);
      informant.setDisplayOnConsole(true);
      informant.setWriteToFile(false);
    }
    else {
      informant.setLogFile(logFileName);
      informant.setWriteToFile(true);
      informant.setDisplayOnConsole(false);
    }

    // Column names match, in order, the twelve fields testAgent appends to each row.
    informant.println("BreakCount|PlateauCount|BreakPositionInPlateaus|Agent|AgentFolder|Classification|Wrapper1|Wrapper2|Samples|SignatureSizes|Breaks|Plateaus");

    // SAMPLE1_COUNTS and SAMPLE2_COUNTS are read at the same index, so they must have equal
    // length; agents are reloaded from the folder for each pair of counts.
    for (int i=0; i<SAMPLE1_COUNTS.length; i++) {
      List agents = NGramTestFrame.getAgents(new File(agentRootFolder));
      testAgents(agents, SAMPLE1_COUNTS[i], SAMPLE2_COUNTS[i], informant);
      agents = null;
    }
}

public void testAgents(List agents, int sampleCount1, int sampleCount2, Informant informant) {

    Iterator i = agents.iterator();
    while (i.hasNext()) {
      Agent agent = (Agent) i.next();
      List wrappers = Wrapper.getWrappersOrdered(agent.getWrappers());
      List signatures = agent.getClassifierSignatures();
      for (int j=0; j<wrappers.size(); j++) {
          Wrapper wrapper1 = (Wrapper) wrappers.get(j);
          // k starts at j+1, so each unordered wrapper pair is tested once, in the order
          // getWrappersOrdered gives.
          for (int k=j+1; k<wrappers.size(); k++) {
              Wrapper wrapper2 = (Wrapper) wrappers.get(k);
              boolean isClassification = isClassification(signatures, wrapper1, wrapper2);
              testAgent(agent, wrapper1, sampleCount1, wrapper2, sampleCount2, isClassification, informant);
              // With unequal counts the pair is tested again with the counts swapped, e.g. 15 from
              // wrapper1 and 5 from wrapper2, then 5 and 15.
              if (sampleCount1 != sampleCount2) {
                testAgent(agent, wrapper1,  sampleCount2, wrapper2, sampleCount1, isClassification, informant);
              }
          }
      }
    }
}

public void testAgent(Agent agent, Wrapper wrapper1, int sampleCount1, Wrapper wrapper2, int sampleCount2, boolean isClassification, Informant informant) {
  List samples1 = wrapper1.getSampleDocuments();
  List samples2 = wrapper2.getSampleDocuments();

  // A wrapper with fewer samples than asked for makes the pair return early, so no row is logged
  // for it.
  if ((samples1.size() < sampleCount1) || (samples2.size() < sampleCount2)) {
    return;
  }

  //narrow to just the samples we want.
  samples1 = samples1.subList(0, sampleCount1);
  samples2 = samples2.subList(0, sampleCount2);

  // wrapper1's samples come first, then wrapper2's, before the sorter reorders them.
  List allSamples = new ArrayList(samples1.size() + samples2.size());
  allSamples.addAll(samples1);
  allSamples.addAll(samples2);

  NGramSignatureSorter sorter = new NGramSignatureSorter();
  Iterator j = allSamples.iterator();
  while (j.hasNext()) {
    SampleDocument sample = (SampleDocument) j.next();
    // Every sample, from either wrapper, is tokenized with wrapper1's tokenizer id.
    TokenizationContext tokenizationContext = TokenizationContext.newInstance(wrapper1.getTokenizerId(), "Basic");
    sorter.addSignature(sample.getNGramSignature(tokenizationContext),
      sample.getFileNameWithWrapper());
  }

  sorter.sort(1);

  NGramSignatureConstruction construction = new NGramSignatureConstruction(true);
  // addDocuments takes a second list as long as the id list; here each of its entries is null.
  List nulls = Collections.nCopies(sorter.getSortedIds().size(), null);

  construction.addDocuments(sorter.getSortedIds(), nulls, sorter.getSortedSignatures());

  //find breaks
  List breaksAndPlateaus = getBreaksAndPlateaus(construction);
  IntList breaks = (IntList) breaksAndPlateaus.get(0);
  List plateaus = (List) breaksAndPlateaus.get(1);

  //if one break then check location.

  String breakPositionInPlateaus = null;

  // Only a single break is placed among the plateaus; any other count, including zero, is logged
  // as MultipleBreaks.
  if (breaks.size() == 1) {
    int breakPosition = breaks.get(0);
    int plateauIndex = Integer.MIN_VALUE;

    int plateauCount = plateaus.size();
    // The first plateau starting at or after the break places it before plateau i+1 of the count,
    // and a plateau containing it gives InPlateau. With plateaus 2–4 and 7–9, a break at 6 gives
    // 2/2, and a break at 8 gives InPlateau2 when contains covers 8.
    for (int i=0; i<plateauCount; i++) {
      IntRange plateau = (IntRange) plateaus.get(i);
      if (plateau.start >= breakPosition) {
        breakPositionInPlateaus = "" + (i+1) + "/" + plateaus.size();
        break;
      }

      if (plateau.start == breakPosition) {
        breakPositionInPlateaus = "" + (i+1) + "/" + plateaus.size();
        break;
      }

      if (plateau.contains(breakPosition)) {
        breakPositionInPlateaus = "InPlateau" + (i+1);
        break;
      }
    }

    // No plateau at or after the break and none containing it puts the break past the last
    // plateau, written as count+1 over count, e.g. 3/2.
    if (breakPositionInPlateaus == null) {
      //not found.  break must be after last plateau.
      if (plateauCount > 0 && breakPosition == ((IntRange) plateaus.get(plateauCount -1)).end + 1) {
        breakPositionInPlateaus = "" + (plateauCount+1) + "/" + plateaus.size();
      }
      else {
        breakPositionInPlateaus = "" + (plateauCount+1) + "/" + plateaus.size();
      }
    }
  }
  else {
    breakPositionInPlateaus = "MultipleBreaks";
  }

  StringBuffer sb = new StringBuffer();
  char delmiter = '|';
  sb.append(breaks.size()).append(delmiter);
  sb.append(plateaus.size()).append(delmiter);
  sb.append(breakPositionInPlateaus).append(delmiter);
  sb.append(agent.toDisplayString()).append(delmiter);
  sb.append(agent.getRepositoryAndIdAsString()).append(delmiter);
  sb.append(isClassification).append(delmiter);
  sb.append(wrapper1.toDisplayString() + " (" + samples1.size() + " samples)").append(delmiter);
  sb.append(wrapper2.toDisplayString() + " (" + samples2.size() + " samples)").append(delmiter);
  // Document ids and signature sizes are logged in construction order, the order that breaks and
  // plateaus index.
  sb.append(construction.getDocumentIds()).append(delmiter);
  sb.append(construction.getNGramSignatureSizes()).append(delmiter);
  sb.append(breaks).append(delmiter);
  sb.append(plateaus);

  informant.println(sb.toString());
}

/**
 * Returns a list holding the breaks (an IntList) and the plateaus
 * (a List of IntRange).
 */

public List getBreaksAndPlateaus(NGramSignatureConstruction construction) {
  List plateauRanges = new ArrayList(); // of IntRange

  //find plateaus

  //minimum of 3 signatures to find a plateau, so loop always has at least
  //3 signatures, so always good to access i-2, i-1 and i below.
  int currentPlateauStart = Integer.MIN_VALUE;
  boolean inPlateau = false;
  List signatures = construction.getNGramSignatures();

  //start at 2 rather than 0, since we will be looking at i-2
  for (int i=2; i<signatures.size(); i++) {
    // The loop needs at least three signatures; with fewer it does not run and no plateau is
    // found.
    NGramSignature previousprevious = (NGramSignature) signatures.get(i-2);
    NGramSignature previous = (NGramSignature) signatures.get(i-1);
    NGramSignature current = (NGramSignature) signatures.get(i);

    // A plateau opens at the middle signature of the first triple whose second drop is zero or
    // smaller than the first, and closes before the first triple where that fails. With sizes 100,
    // 60, 50, 45, 20, drops 40, 10, 5 keep it open from index 1, and the drop of 25 at index 4
    // closes it at index 3.
    if (currentDropIsLessThanPreviousDrop(previousprevious, previous, current)) {
      if (!inPlateau) {
        inPlateau = true;
        currentPlateauStart = i-1;
      }
    }
    else {
      if (inPlateau) {
        inPlateau = false;
        int end = i-1;
        // Ranges are stored 1-based, so the example above is recorded as 2 to 4, the same
        // numbering breaks use.
        plateauRanges.add(new IntRange(currentPlateauStart + 1, end + 1));
        currentPlateauStart = Integer.MIN_VALUE;
      }
    }
  }

  // A plateau still open after the loop runs to the last signature.
  if (inPlateau) {
    int end = signatures.size() - 1;
    plateauRanges.add(new IntRange(currentPlateauStart + 1, end + 1));
  }

  //find breaks

  IntList breaks = new IntList();
  List documentIds = construction.getDocumentIds();
  // A break is recorded at the 1-based position of the first document whose page type differs from
  // the one before; ids a.1, a.2, b.1 give a break at 3.
  for (int i=1; i<documentIds.size(); i++) {
      String prevDocumentId = (String) documentIds.get(i-1);
      String documentId = (String) documentIds.get(i);
      if (!isSamePageType(documentId, prevDocumentId)) {
        breaks.add(i+1);
      }
  }

  List results = new ArrayList();
  results.add(breaks);
  results.add(plateauRanges);

  return results;
}

private boolean currentDropIsLessThanPreviousDrop(NGramSignature previousprevious, NGramSignature previous, NGramSignature current) {
  if (s_measureDropByAbsoluteNumber) {
    int currentDrop = getDrop(previous, current);
    int previousDrop = getDrop(previousprevious, previous);
    // A zero drop always counts as flat, whatever the previous drop was.
    return currentDrop == 0 || currentDrop < previousDrop;
  }
  else {
    float currentDrop = getPctDrop(previous, current);
    float previousDrop = getPctDrop(previousprevious, previous);
    return currentDrop == 0 || currentDrop < previousDrop;
  }
}

private int getDrop(NGramSignature sig1, NGramSignature sig2) {
  // Positive when sig2 is smaller than sig1.
  return sig1.size() - sig2.size();
}

private float getPctDrop(NGramSignature sig1, NGramSignature sig2) {
  int drop = getDrop(sig1, sig2);
  // Float division by the first signature's size: going from 100 to 60 gives 0.4. A first
  // signature of size zero yields NaN or an infinity rather than an exception.
  return (float) drop / sig1.size();
}

private boolean isSamePageType(String id1, String id2) {
    // Page type is the text before the first dot; an id with no dot makes indexOf return -1 and
    // substring throw.
    int dot1 = id1.indexOf('.');
    String wrapper1 = id1.substring(0, dot1);
    int dot2 = id2.indexOf('.');
    String wrapper2 = id2.substring(0, dot2);
    return wrapper1.equals(wrapper2);
}

/**
 * True as soon as one classifier signature's wrapper list holds both wrappers; an empty signature
 * list gives false.
 */
private boolean isClassification(List signatures, Wrapper wrapper1, Wrapper wrapper2) {
  Iterator i = signatures.iterator();
  while (i.hasNext()) {
    ClassifierSignature signature = (ClassifierSignature) i.next();
    List wrappers = signature.getWrappers();
    if (wrappers.contains(wrapper1) && wrappers.contains(wrapper2)) {
      return true;
    }
  }
  return false;
}

private void showConstructionDifferences(NGramSignatureConstruction construction, int sample1Index, SampleDocument sample1, SampleDocument sample2) {
    List documents = new ArrayList(2);
    List documentLabelLists = new ArrayList(2);

    TokenList sample1TokenList = buildTokenList(sample1.getDocument().getContent());
    documents.add(sample1.getDocument());
    List labels = new ArrayList();
    String labelText = sample1.getFileNameWithWrapper();
    labels.add(labelText);
    documentLabelLists.add(labels);

    TokenList sample2TokenList = buildTokenList(sample2.getDocument().getContent());
    documents.add(sample2.getDocument());
    labels = new ArrayList();
    labelText = sample2.getFileNameWithWrapper();
    labels.add(labelText);
    documentLabelLists.add(labels);

    // The three signatures come back in red, pink, yellow order, matching the colors list and the
    // key in the title.
    List nGramSignatures = getConstructionDifferenceSignatures(construction, sample1Index, sample1TokenList, sample2TokenList);

    List colors = new ArrayList(3);
    colors.add(Color.red);
    colors.add(Color.pink);
    colors.add(Color.yellow);

    String key = "Red: left sample only   Pink: both samples, but not final   Yellow: final signature";

    String title = sample1.getFileNameWithWrapper() + "," + sample2.getFileNameWithWrapper()
         + "    [" + key + "]";

    SignatureAttributeSetMapper mapper = new SignatureAttributeSetMapper(nGramSignatures, colors, 3);

    NGramSignatureViewer viewer = new NGramSignatureViewer();
    viewer.setSignatures(nGramSignatures, 0);
    viewer.setSignatureColors(colors);
    viewer.setSignatureAttributeSetMapper(mapper);

    viewer.setDocuments(documents);
    viewer.setDocumentLabelLists(documentLabelLists);

    viewer.populate();

    JFrame frame = new JFrame(title);
    frame.getContentPane().add(viewer);
    frame.setSize(1000, 800);
    Windows.centerOnScreen(frame);
    frame.setVisible(true);
}

private List getConstructionDifferenceSignatures(NGramSignatureConstruction nGramSignatureConstruction, int sample1Index, TokenList sample1TokenList, TokenList sample2TokenList) {
    // Copy of the construction's last signature, the final one drawn in yellow.
    NGramSignature constructionOnlySignature = new NGramSignature(nGramSignatureConstruction.getLastNGramSignature());

    // Signature at sample1Index with the final n-grams removed; removeAll acts on the object the
    // construction's list returns.
    NGramSignature constructionThroughSample1Signature = (NGramSignature) nGramSignatureConstruction.getNGramSignatures().get(sample1Index);
    constructionThroughSample1Signature.removeAll(constructionOnlySignature);

    // N-grams of sample2 that remain in the trimmed signature: present in both samples but not in
    // the final signature.
    NGramSignature bothDocsSignature = NGramSignature.newInstance(sample2TokenList);
    bothDocsSignature.retainAll(constructionThroughSample1Signature);

    // Sample1's n-grams in the trimmed signature, minus those also in sample2, leaves the
    // left-sample-only n-grams.
    NGramSignature doc1OnlySignature = NGramSignature.newInstance(sample1TokenList);
    doc1OnlySignature.retainAll(constructionThroughSample1Signature);
    doc1OnlySignature.removeAll(bothDocsSignature);

    List nGramSignatures = new ArrayList(3);
    nGramSignatures.add(doc1OnlySignature);
    nGramSignatures.add(bothDocsSignature);
    nGramSignatures.add(constructionOnlySignature);

    return nGramSignatures;
}

private TokenList buildTokenList(String text) {
    TokenizationContext tokenizationContext = TokenizationContext.newInstance("Stalker", "Stalker");
    return tokenizationContext.tokenize(text);
}

public static void main(String[] args) {
    // Usage is printed when fewer than two arguments are given or the second is neither NUM nor
    // PCT, compared ignoring case.
    if (args.length < 2 || (!args[1].equalsIgnoreCase("NUM") && !args[1].equalsIgnoreCase("PCT"))) {
      Informant.debug("Usage: Tester <agentFolderRoot> <NUM|PCT> logFile");
      Informant.debug("   <agentFolderRoot> = root folder of agents");
      Informant.debug("   NUM|PCT = measure drop by number or pct");
      Informant.debug("   <logFile> = name of logFile");
      Fetch.exitSystem(-1);
    }

    // Only NUM turns on absolute drops; PCT, accepted above, keeps fractional drops.
    s_measureDropByAbsoluteNumber = args[1].equalsIgnoreCase("NUM");

    String logFileName = null;
    // The log file is optional; without it the constructor opens an informant window.
    if (args.length > 2) {
      logFileName = args[2];
    }

    new Tester(args[0], logFileName);
}

/**
 * Read by index together with SAMPLE2_COUNTS: 15 samples from one wrapper paired with 5 from the
 * other, and then the reverse.
 */
public static final int[] SAMPLE1_COUNTS = { 15 };
public static final int[] SAMPLE2_COUNTS = { 5 };
public static final Color LIGHT_YELLOW = new Color(255, 255, 191);
public static final Color LIGHT_CYAN = new Color(191, 255, 255);
public static final Color LIGHT_ORANGE = new Color(255, 208, 155);
/**
 * Read by currentDropIsLessThanPreviousDrop; main sets it from the command line before any test
 * runs.
 */
public static boolean s_measureDropByAbsoluteNumber = false;
}
