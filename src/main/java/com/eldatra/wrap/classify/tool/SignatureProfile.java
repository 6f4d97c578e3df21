/*
 * Puts the sample documents of several classifier signatures on one shared index axis and caches
 * each signature's score at each index. The constructor takes the wrapper order from the first
 * signature and gives each wrapper position as many slots as the largest sample count any
 * signature has there, so a global index splits into a wrapper and an offset inside it. getScore
 * computes a missing score on first request with the first positive or negative method and caches
 * null for empty slots, while setScore stores a score directly. The static getProfiles changes the
 * builder's static options and may rebuild the agent's signatures, then restores both after
 * producing the profiles.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Connector;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.ClassifierMethod;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.ClassifierSignatureBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SignatureProfile {

  /**
   * getProfiles switches only on BASIC, NEGATIVE_METHOD and REMOVE_COMMON and throws for any other
   * profile type. The show options steer how signatures are grouped into profiles.
   */
  public static final int NONE = 0;
  // CREATE SIGNATURES OPTIONS
  public static final int BASIC = 11;
  public static final int NEGATIVE_METHOD = 12;
  public static final int REMOVE_COMMON = 13;
  public static final int VARIOUS = 14;
  public static final int LIVE = 15;
  public static final int OVER_TIME = 16;
  // SHOW OPTIONS
  public static final int ONE_CHART = 21;
  public static final int ONE_CHART_PER_WRAPPER = 22;
  public static final int ONE_CHART_PER_SAMPLE_SET = 23;

  private boolean m_useNegativeScores;
  /**
   * Signatures and labels are parallel: label k belongs to signature k.
   */
  private List m_signatures;
  private List m_signatureLabels;
  /**
   * Wrapper ids in the first signature's order. m_sampleStartingIndexes holds the first global
   * index for the id at the same position.
   */
  private List m_wrapperIds;
  private int m_samplesSize;
  private IntList m_sampleStartingIndexes;
  /**
   * Maps each signature to a map from Integer sample index to Score. A present key with a null
   * value marks a slot with no sample.
   */
  private Map m_signatureToSampleIndexToScoreMap;

  /**
   * One signature's score for one global sample slot, together with the method that produced it.
   */
  public class Score {
    private ClassifierSignature m_signature;
    private ClassifierMethod m_method;
    private int m_sampleIndex;
    private float m_numericScore;

    private Score(final ClassifierSignature signature, final int sampleIndex, final ClassifierMethod method, final float numericScore) {
      m_signature = signature;
      m_method = method;
      m_sampleIndex = sampleIndex;
      m_numericScore = numericScore;
    }


    public ClassifierSignature getSignature() {
      return m_signature;
    }

    public ClassifierMethod getMethod() {
      return m_method;
    }

    public int getSampleIndex() {
      return m_sampleIndex;
    }

    public float getNumericScore() {
      return m_numericScore;
    }

    /**
     * The comparison is inclusive: with a threshold of 0.5, a score of exactly 0.5 passes.
     */
    public boolean isGreaterThanOrEqualToThreshold() {
      return getNumericScore() >= getMethod().getThreshold();
    }
  }

  public static SignatureProfile combineProfiles(final SignatureProfile profile1, final SignatureProfile profile2) {
    final List list = new ArrayList();
    list.add(profile1);
    list.add(profile2);
    return combineProfiles(list);
  }

  /**
   * Concatenates signatures and labels in list order and takes the negative-score flag from the
   * first profile only; an empty list fails at get(0). The result recomputes its layout, so every
   * signature must share the same wrapper ids or the constructor throws. Scores cached in the
   * inputs are not carried over.
   */
  public static SignatureProfile combineProfiles(final List profiles) {
    final boolean useNegativeScores = ((SignatureProfile)profiles.get(0)).useNegativeScores();
    final List signatures = new ArrayList();
    final List labels = new ArrayList();
    final Iterator i = profiles.iterator();
    while (i.hasNext()) {
      final SignatureProfile profile = (SignatureProfile)i.next();
      signatures.addAll(profile.getSignatures());
      labels.addAll(profile.getSignatureLabels());
    }
    return new SignatureProfile(signatures, labels, useNegativeScores);
  }

  public SignatureProfile(final List signatures, final List signatureLabels) {
    this(signatures, signatureLabels, false);
  }

  /**
   * The given lists are stored as they are, so later changes to them show through this profile.
   */
  public SignatureProfile(final List signatures, final List signatureLabels, final boolean useNegativeScores) {
    m_signatures = signatures;
    m_signatureLabels = signatureLabels;
    m_wrapperIds = new ArrayList();
    m_sampleStartingIndexes = new IntList();
    m_signatureToSampleIndexToScoreMap = new HashMap();
    m_useNegativeScores = useNegativeScores;

    // Build the table of sample starting indexes for each wrapper:
    // for each wrapper position take the largest sample count over all
    // signatures and use it to offset the starting index of the next wrapper
    final IntList wrapperSampleCounts = new IntList();
    for (int i = 0; i < m_signatures.size(); i++) {
      final ClassifierSignature signature = (ClassifierSignature)m_signatures.get(i);
      final List wrappersOrdered = signature.getWrappersOrdered();

      // The first signature fixes the wrapper positions and the initial sample counts.
      if (i == 0) {
        for (int j = 0; j < wrappersOrdered.size(); j++) {
          final Wrapper wrapper = (Wrapper)wrappersOrdered.get(j);
          m_wrapperIds.add(wrapper.getId());
          wrapperSampleCounts.add(wrapper.getSampleDocuments().size());
        }
      } else {
        for (int j = 0; j < wrappersOrdered.size(); j++) {
          final Wrapper wrapper = (Wrapper)wrappersOrdered.get(j);
          // Later signatures are checked only for holding known ids. Their counts are merged by
          // position j in their own ordered list, keeping the larger count at each position.
          if (!m_wrapperIds.contains(wrapper.getId()))
            throw new FetchRuntimeException("All signatures in a SignatureProfile must contain the same wrapperIds");

          final int wrapperSampleCount = wrapper.getSampleDocuments().size();
          final int maxSampleCount = wrapperSampleCounts.get(j);
          if (wrapperSampleCount > maxSampleCount)
            wrapperSampleCounts.set(j, wrapperSampleCount);
        }
      }
    }

    // Example: position counts 3, 5 and 2 give starting indexes 0, 3 and 8, and a samples size of
    // 10.
    int nextStartingIndex = 0;
    for (int i = 0; i < wrapperSampleCounts.size(); i++) {
      m_sampleStartingIndexes.add(nextStartingIndex);
      final int maxSampleCount = wrapperSampleCounts.get(i);
      nextStartingIndex += maxSampleCount;
    }

    // m_samplesSize is one past the final index
    m_samplesSize = nextStartingIndex;
  }

  public List getSignatures() {
    return m_signatures;
  }

  public List getSignatureLabels() {
    return m_signatureLabels;
  }

  public List getWrapperIds() {
    return m_wrapperIds;
  }

  public int getSamplesSize() {
    return m_samplesSize;
  }

  public IntList getSampleStartingIndexes() {
    return m_sampleStartingIndexes;
  }

  public boolean useNegativeScores() {
    return m_useNegativeScores;
  }

  public int getSampleStartingIndex(final String wrapperId) {
    // The id's position in m_wrapperIds picks the matching entry in the parallel starting-index
    // list.
    final int position = m_wrapperIds.indexOf(wrapperId);
    return m_sampleStartingIndexes.get(position);
  }

  /**
   * Finds the first starting index past sampleIndex, and the wrapper just before it owns the
   * index. With starts 0, 3 and 8, index 5 stops at 8 and returns the second wrapper, while index
   * 9 finds none and falls through to the last wrapper. A wrapper with no slots shares its start
   * with the next one and is never returned.
   */
  public String getWrapperIdOfSampleIndex(final int sampleIndex) {
    for (int i = 0; i < m_sampleStartingIndexes.size(); i++) {
      final int startingIndex = m_sampleStartingIndexes.get(i);
      if (startingIndex > sampleIndex) {
        return (String)m_wrapperIds.get(i - 1);
      }
    }

    return (String)m_wrapperIds.get(m_wrapperIds.size() - 1);
  }

  /**
   * Global index = starting index of the sample's wrapper, found by id, + the sample's position in
   * that wrapper's list. With starts 0, 3 and 8, the third sample of the second wrapper gets 3 + 2
   * = 5.
   */
  public int getSampleIndex(final SampleDocument sample) {
    final Wrapper wrapper = sample.getWrapper();
    final int wrapperIndex = wrapper.getSampleDocuments().indexOf(sample);
    return getSampleStartingIndex(wrapper.getId()) + wrapperIndex;
  }

  /**
   * Inverse of getSampleIndex: with starts 0, 3 and 8, global index 5 gives offset 5 - 3 = 2 in
   * the second wrapper.
   */
  public int getWrapperSampleIndex(final int signatureProfileSampleIndex) {
    final String wrapperId = getWrapperIdOfSampleIndex(signatureProfileSampleIndex);
    final int startingIndex = getSampleStartingIndex(wrapperId);
    return signatureProfileSampleIndex - startingIndex;
  }

  /**
   * A signature's wrapper can hold fewer samples than the slots reserved for that position.
   * Offsets past its own list return null, for example offsets 3 and 4 when it has three samples
   * in five slots.
   */
  public SampleDocument getSampleDocument(final ClassifierSignature signature, final int sampleIndex) {
    final String wrapperId = getWrapperIdOfSampleIndex(sampleIndex);
    final Wrapper wrapper = signature.getWrapper(wrapperId);
    final int wrapperSampleIndex = getWrapperSampleIndex(sampleIndex);
    final List samples = wrapper.getSampleDocuments();
    SampleDocument sample = null;
    if (wrapperSampleIndex < samples.size()) {
      sample = (SampleDocument)samples.get(wrapperSampleIndex);
    }

    return sample;
  }

  public void setScore(final ClassifierSignature signature, final ClassifierMethod method, final SampleDocument sample, final float numericScore) {
    // Overwrites whatever is cached at this index, including a cached null or a lazily computed
    // score.
    final int sampleIndex = getSampleIndex(sample);

    final Score score = new Score(signature, sampleIndex, method, numericScore);
    Map sampleIndexToScoreMap = (Map)m_signatureToSampleIndexToScoreMap.get(signature);
    if (sampleIndexToScoreMap == null) {
      sampleIndexToScoreMap = new HashMap();
      m_signatureToSampleIndexToScoreMap.put(signature, sampleIndexToScoreMap);
    }
    sampleIndexToScoreMap.put(new Integer(sampleIndex), score);
  }

  public Score getScore(final ClassifierSignature signature, final int sampleIndex) {
    // Creates the inner map on first use, as setScore does, so the containsKey check below always
    // has a map.
    Map sampleIndexToScoreMap = (Map)m_signatureToSampleIndexToScoreMap.get(signature);
    if (sampleIndexToScoreMap == null) {
      sampleIndexToScoreMap = new HashMap();
      m_signatureToSampleIndexToScoreMap.put(signature, sampleIndexToScoreMap);
    }

    // Cache a null score if no sample is found at the specified sample index
    final Integer key = new Integer(sampleIndex);
    // containsKey rather than a null check, so a cached null is not recomputed on every call.
    if (!sampleIndexToScoreMap.containsKey(key)) {
      final SampleDocument sample = getSampleDocument(signature, sampleIndex);
      final Score score;
      if (sample == null) {
        score = null;
      } else {
        final ClassifierMethod method;
        // Only the first method of the chosen list scores the sample; an empty list throws.
        if (useNegativeScores())
          method = (ClassifierMethod)signature.getNegativeMethods().get(0);
        else
          method = (ClassifierMethod)signature.getPositiveMethods().get(0);
        final float numericScore = method.getScore(sample.getDocument(), null);
        score = new Score(signature, sampleIndex, method, numericScore);
      }
      sampleIndexToScoreMap.put(key, score);
    }
    return (Score)sampleIndexToScoreMap.get(key);
  }

  /**
   * Sets the builder's static options, and for some profile types rebuilds the signatures of the
   * agent, which is shared; both are put back as they were found before this call returns.
   */
  public static List getProfiles(final Agent agent, int profileType, int presentationType, final boolean buildNegativeMethods, final boolean removeCommonNgrams) {
    // The current options and a copy of each wrapper's signature list are taken before anything
    // changes. The finally block restores from them even when building throws.
    final boolean shouldGenerateNegativeMethods = ClassifierSignatureBuilder.shouldGenerateNegativeMethods();
    final boolean shouldRemoveCommonNgrams = ClassifierSignatureBuilder.shouldRemoveCommonNgrams();
    final Map wrapperToSignatures = new HashMap();
    for (final Iterator i = agent.getWrappers().iterator(); i.hasNext();) {
      final Wrapper wrapper = (Wrapper)i.next();
      wrapperToSignatures.put(wrapper, new ArrayList(wrapper.getClassifierSignatures()));
    }
    ClassifierSignatureBuilder.setShouldGenerateNegativeMethods(buildNegativeMethods);
    ClassifierSignatureBuilder.setShouldRemoveCommonNgrams(removeCommonNgrams);

    // The rebuilds below report progress; with no window for it, the messages go to the console.
    final ClassifierSignatureBuilder builder = new ClassifierSignatureBuilder(agent, new ProgressNotifier.Process() {
      public void run() {
      }
    });

    try {
      List profiles = null;
     
      switch (profileType) {
        case BASIC:
          // BASIC and NEGATIVE_METHOD have no per-sample-set layout, so a per-sample-set request
          // falls back to one chart per wrapper.
          if (presentationType == ONE_CHART_PER_SAMPLE_SET)
            presentationType = ONE_CHART_PER_WRAPPER;
          profiles = getBasicAgentProfiles(agent, presentationType);
          break;
          
        case NEGATIVE_METHOD:
          if (presentationType == ONE_CHART_PER_SAMPLE_SET)
            presentationType = ONE_CHART_PER_WRAPPER;
          // Forces negative-method generation whatever buildNegativeMethods says, rebuilds, and
          // scores the resulting profiles with negative methods under labels ending " neg".
          ClassifierSignatureBuilder.setShouldGenerateNegativeMethods(true);
          builder.removeSignatures(false);
          builder.buildSignatures(new HashMap());
          profiles = getBasicAgentProfiles(agent, presentationType, true, " neg");
          break;
          
        case REMOVE_COMMON:
          // Per-sample-set maps to a single chart for building. A presentation type outside the
          // three show options leaves 0 here.
          int localPresentationType = 0;
          switch (presentationType) {
            case ONE_CHART:
              localPresentationType = ONE_CHART;
              break;
            case ONE_CHART_PER_WRAPPER:
              localPresentationType = ONE_CHART_PER_WRAPPER;
              break;
            case ONE_CHART_PER_SAMPLE_SET:
              localPresentationType = ONE_CHART;
              break;
          }
          // Two rebuilds in order, first with common n-grams removed and then with them kept. Each
          // profile list is gathered right after its own build, so the removed-common profiles
          // keep their signatures after the second rebuild.
          ClassifierSignatureBuilder.setShouldRemoveCommonNgrams(true);
          builder.removeSignatures(false);
          builder.buildSignatures(new HashMap());
          final List commonRemoved = getBasicAgentProfiles(agent, localPresentationType, " w/o common");
          ClassifierSignatureBuilder.setShouldRemoveCommonNgrams(false);
          builder.removeSignatures(false);
          builder.buildSignatures(new HashMap());
          final List commonNotRemoved = getBasicAgentProfiles(agent, localPresentationType);
          switch (presentationType) {
            case ONE_CHART:
            // Pairs each kept-common profile with the removed-common profile at the same position,
            // putting their signatures side by side in one chart. The pairing relies on both lists
            // having the same length and order, since j.next() is called unchecked.
            case ONE_CHART_PER_WRAPPER: {
              profiles = new ArrayList();
              Iterator i = commonNotRemoved.iterator();
              Iterator j = commonRemoved.iterator();
              while (i.hasNext()) {
                final SignatureProfile combinedProfile = SignatureProfile.combineProfiles((SignatureProfile)i.next(), (SignatureProfile)j.next());
                profiles.add(combinedProfile);
              }
              break;
            }
            // Every kept-common profile followed by every removed-common profile, each as its own
            // chart. addAll extends the freshly built commonNotRemoved list.
            case ONE_CHART_PER_SAMPLE_SET: {
              profiles = commonNotRemoved;
              profiles.addAll(commonRemoved);
              break;
            }
          }
          break;
        default:
          throw new FetchRuntimeException("Invalid profile type: '" + profileType + "'");
      }

      return profiles;
    } catch (ProgressCancelledException e) {
      throw new FetchRuntimeException(e);
    } finally {
      ClassifierSignatureBuilder.setShouldGenerateNegativeMethods(shouldGenerateNegativeMethods);
      ClassifierSignatureBuilder.setShouldRemoveCommonNgrams(shouldRemoveCommonNgrams);
      // Clears each captured wrapper's signatures and puts back its saved list, which undoes any
      // rebuild above.
      for (final Iterator i = wrapperToSignatures.entrySet().iterator(); i.hasNext();) {
        final Map.Entry entry = (Map.Entry)i.next();
        final Wrapper wrapper = (Wrapper)entry.getKey();
        wrapper.removeClassifierSignatures();
        wrapper.getClassifierSignatures().addAll((List)entry.getValue());
      }
    }
  }

  /**
   * These overloads default to positive methods and an empty label suffix.
   */
  private static List getBasicAgentProfiles(final Agent agent, final int presentationType) {
    return getBasicAgentProfiles(agent, presentationType, false, "");
  }
  
  private static List getBasicAgentProfiles(final Agent agent, final int presentationType, final boolean useNegativeMethods) {
    return getBasicAgentProfiles(agent, presentationType, useNegativeMethods, "");
  }
  
  private static List getBasicAgentProfiles(final Agent agent, final int presentationType, final String labelSuffix) {
    return getBasicAgentProfiles(agent, presentationType, false, labelSuffix);
  }

  /**
   * Only connectors targeting more than one wrapper give profiles. Each target wrapper adds the
   * signature it holds for that target list, labelled with its id plus the suffix. For a connector
   * with wrappers A and B, ONE_CHART_PER_WRAPPER gives one profile with A and one with B, and any
   * other type gives a single profile holding A and B.
   */
  private static List getBasicAgentProfiles(final Agent agent, final int presentationType, final boolean useNegativeMethods, final String labelSuffix) {
    final List signatureProfiles = new ArrayList();

    final Iterator i = agent.getAllConnectors().iterator();
    while (i.hasNext()) {
      final Connector connector = (Connector)i.next();

      if (connector.isConnectedToMultipleWrappers()) {
        List signatures = new ArrayList();
        List labels = new ArrayList();

        final List targetWrappers = connector.getTargetWrappers();
        final Iterator j = targetWrappers.iterator();
        while (j.hasNext()) {
          final Wrapper wrapper = (Wrapper)j.next();

          final ClassifierSignature signature = wrapper.getClassifierSignature(targetWrappers);
          signatures.add(signature);
          final String label = wrapper.getId();
          labels.add(label + labelSuffix);

          if (presentationType == ONE_CHART_PER_WRAPPER) {
            signatureProfiles.add(new SignatureProfile(signatures, labels, useNegativeMethods));
            signatures = new ArrayList();
            labels = new ArrayList();
          }
        }

        if (presentationType != ONE_CHART_PER_WRAPPER)
          signatureProfiles.add(new SignatureProfile(signatures, labels, useNegativeMethods));
      }
    }

    return signatureProfiles;
  }
}
