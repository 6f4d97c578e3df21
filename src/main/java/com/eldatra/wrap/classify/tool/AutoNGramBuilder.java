/*
 * Builds n-gram signature constructions from a set of candidate documents, using negative
 * documents to strip n-grams that every sample shares. Callers add candidate and negative
 * documents, set the string-valued options, register build types, and then call build. On first
 * need, each document is tokenized into an NGramSignature. The signatures on each side are put
 * into a greedy similarity order against an appearance filter, and the n-grams common to all
 * samples are removed. These lazily built maps and lists, together with a symmetric match-count
 * cache, are shared state that is reused until reset(true); each build type then fills a new
 * construction from the candidates by size, at random, or in similarity order, optionally scoring
 * it. A main method, separate from the builder, shows a colour chooser and a window of yellow
 * labels.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.util.MapEditor;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.misc.IntRange;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.wrap.classify.Classifier;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;
import com.eldatra.wrap.document.main.Document;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Only build and the lazy signature-map methods are synchronized. Every option is kept as a string
 * in the options map and parsed again each time it is read.
 */
public class AutoNGramBuilder
    {
            /**
             * Passed as numberOfSamples to addBuildType to take every candidate signature; any
             * other value is capped at the candidate count in build.
             */
            public static final int ALL_SAMPLES              =  -1;
            /**
             * Build type codes matched by the switch in build; any other int makes build throw
             * when it reaches that entry.
             */
            public static final int SMALLEST_TO_LARGEST      =   1;
            public static final int RANDOM                   =   2;
            public static final int MOST_TO_LEAST_SIMILAR    =   3;

            public static final String OPTION_MINIMUM_FILTER   = "Filter Minimum";
            public static final String REMOVE_COMMON_NGRAMS    = "Remove Common NGrams";
            public static final String BUILD_SCORES            = "Build Scores";
            public static final String SKIP_ALTERNATE_SAMPLES  = "Skip Alternate Samples";


        /**
         * BuildType entries in the order they were added; build walks them in that order and
         * creates one construction per entry.
         */
        private List m_buildTypes;
        /**
         * Constructions created by build, one per build type processed, in the same order; every
         * reset replaces this list.
         */
        private List m_nGramSignatureConstructions;
        /**
         * Filled only for MOST_TO_LEAST_SIMILAR constructions, and only while the Build Scores
         * option is true.
         */
        private Map m_nGramSignatureConstructionToScoresMap;

        /**
         * Document id to Document for the candidate side; getDocument looks here before the
         * negative map.
         */
        private Map m_candidateDocumentMap;
        private Map m_negativeDocumentMap;
        /**
         * Signature to document id for each side, built lazily by buildSignatureToDocumentIdMaps;
         * null means not built yet, and both are assigned together at the end of that method.
         */
        private Map m_candidateSignaturesToDocumentIds;
        private Map m_negativeSignaturesToDocumentIds;
        /**
         * Each side's signatures in greedy similarity order with common n-grams removed; build
         * reads the candidate list after the lazy getter has filled it.
         */
        private List m_candidateSignaturesMostToLeastSimilar;
        private List m_negativeSignaturesMostToLeastSimilar;
        private Map m_options;

        // Cache of match counts: NGramSignature -> Map<NGramSignature, Integer>
        private Map m_matchMap;


        /**
         * Score table for one construction. scoreLists holds one list per construction signature,
         * in getNGramSignatures order, and each inner list holds one Float per sample: positives
         * first, then negatives, in the order of the id lists.
         */
        protected class Scores
            {
                    protected NGramSignatureConstruction construction;
                    protected List positiveSampleIds;
                    protected List negativeSampleIds;
                    protected List scoreLists;

                /**
                 * Stores the id lists as given; scoreLists stays empty until buildScores runs.
                 */
                private Scores
                (
                    NGramSignatureConstruction aConstruction,
                    List aPositiveSampleIds,
                    List aNegativeSampleIds
                )
                {
                    construction = aConstruction;
                    positiveSampleIds = aPositiveSampleIds;
                    negativeSampleIds = aNegativeSampleIds;
                    scoreLists = new ArrayList();
                }


                private void buildScores()
                {
                    // Each id is resolved through getSignature, which builds the signature maps on
                    // first use and yields null for an id it cannot find. Example: two
                    // construction signatures with three positive and two negative ids give two
                    // inner lists of five scores, where entry k of list m compares construction
                    // signature m with sample k.
                    List sampleSignatures = new ArrayList();

                    Iterator i = positiveSampleIds.iterator();
                    for (; i.hasNext(); )
                        {
                            sampleSignatures.add(getSignature((String)i.next()));
                        }
                    i = negativeSampleIds.iterator();
                    for (; i.hasNext(); )
                        {
                            sampleSignatures.add(getSignature((String)i.next()));
                        }
                    i = construction.getNGramSignatures().iterator();
                    for (; i.hasNext(); )
                        {
                            NGramSignature constructionSignature = (NGramSignature)i.next();
                            List scoreList = new ArrayList();
                            Iterator j = sampleSignatures.iterator();
                            for (; j.hasNext(); )
                                {
                                    NGramSignature sampleSignature = (NGramSignature)j.next();

                                    // The construction signature is the receiver and the sample is
                                    // the argument; the order of sampleSignatures fixes the column
                                    // order.
                                    float score = constructionSignature.getMatchPercentage(sampleSignature);
                                    scoreList.add(new Float(score));
                                }
                            scoreLists.add(scoreList);
                        }
                }
            }


        /**
         * Pairs a signature with the other signature it was compared to and their count.
         * matchCount stays -1 until a caller sets it.
         */
        static class Intersection
            {
                    protected NGramSignature signature;
                    protected NGramSignature otherSignature;
                    protected int matchCount = -1;


                private Intersection(NGramSignature aSignature, NGramSignature anotherSignature)
                {
                    signature = aSignature;
                    otherSignature = anotherSignature;
                }


                // Sort with the most match count first
                private static Comparator getComparatorByMatchCount()
                {
                    return new Comparator()
                    {
                        public int compare(Object left, Object right)
                        {
                            Intersection leftIntersection = (Intersection)left;
                            Intersection rightIntersection = (Intersection)right;

                            // Subtracting left from right puts larger counts first: left 7 and
                            // right 3 give 3 - 7 = -4, so the 7 sorts ahead.
                            return rightIntersection.matchCount - leftIntersection.matchCount;
                        }
                    };
                }
            }


        /**
         * Holds the arguments of one addBuildType call; the constructor always overwrites the
         * field initialisers.
         */
        private static class BuildType
            {
                    private int type = SMALLEST_TO_LARGEST;
                    private int numberOfSamples = ALL_SAMPLES;


                private BuildType
                (
                    int aType,
                    int aNumberOfSamples
                )
                {
                    type = aType;
                    numberOfSamples = aNumberOfSamples;
                }
            }


        public AutoNGramBuilder()
        {
            // Starts with empty document maps, no build types and the default options.
            reset(true);
            buildOptions();
        }


        /**
         * With clearDocuments false, the documents, their signature maps, the ordered lists and
         * the match cache all survive, so the next build skips tokenizing and ordering. Only build
         * types, constructions and scores are dropped, so build types must be added again after
         * any reset.
         */
        public void reset(boolean clearDocuments)
        {
            m_buildTypes = new ArrayList();
            m_nGramSignatureConstructions = new ArrayList();
            m_nGramSignatureConstructionToScoresMap = new HashMap();

            // Only clear the candidate documents and negatives if asked
            if (clearDocuments)
                {
                    m_candidateDocumentMap = new HashMap();
                    m_negativeDocumentMap = new HashMap();
                    // Setting the maps to null makes the next getter call rebuild them, here from
                    // the new empty document maps.
                    m_candidateSignaturesToDocumentIds = null;
                    m_negativeSignaturesToDocumentIds = null;
                    m_candidateSignaturesMostToLeastSimilar = null;
                    m_negativeSignaturesMostToLeastSimilar = null;
                    // The cache is keyed by signature objects, so it is dropped together with the
                    // signatures.
                    m_matchMap = new HashMap();
                }
        }


        public void buildOptions()
        {
            // Replaces the whole map, so values set earlier through the setters or editOptions are
            // lost. With no minimum filter set, buildSignatureToDocumentIdMaps falls back to 2;
            // common n-gram removal starts on, while scoring and skipping start off.
            m_options = new HashMap();
            m_options.put(OPTION_MINIMUM_FILTER, null);
            m_options.put(REMOVE_COMMON_NGRAMS, "true");
            m_options.put(BUILD_SCORES, "false");
            m_options.put(SKIP_ALTERNATE_SAMPLES, "false");
        }


        public Map getOptions()
        {
            // Returns the live map, so puts made by callers are seen by the option getters.
            return m_options;
        }


        public void editOptions()
        {
            // Hands the live options map to MapEditor and shows its dialog. Values must stay
            // strings, because every getter casts them to String.
            MapEditor me = new MapEditor(m_options, "Options");
            me.showDialog();
        }


        public Integer getOptionMiniumFilter()
        {
            // Null or blank gives null. A value that Integer.valueOf rejects shows an alert and
            // also gives null. The string is not trimmed before parsing, so '3' parses but ' 3 '
            // raises the alert.
            String value = (String)getOptions().get(OPTION_MINIMUM_FILTER);
            if (value == null)
                {
                    return null;
                }
            if (value.trim().length() == 0)
                {
                    return null;
                }

            try {
                return Integer.valueOf(value);
            }
            catch(NumberFormatException nfe) {
                Informant.alert
                (
                    "Invalid Minimum Filter Value: " +
                    "'" + value + "'.\n" +
                    "Filter will not be applied."
                );
                return null;
            }
        }


        public boolean shouldRemoveCommonNgrams()
        {
            // Null or blank gives false; otherwise Boolean.valueOf gives true only for 'true' in
            // any letter case, so 'yes' or '1' count as false.
            String value = (String)getOptions().get(REMOVE_COMMON_NGRAMS);
            if (value == null)
                {
                    return false;
                }
            if (value.trim().length() == 0)
                {
                    return false;
                }
            else
                {
                    return Boolean.valueOf(value).booleanValue();
                }
        }



        public boolean shouldBuildScores()
        {
            // Same parsing rules as shouldRemoveCommonNgrams; build reads it once for each
            // MOST_TO_LEAST_SIMILAR build type.
            String value = (String)getOptions().get(BUILD_SCORES);
            if (value == null)
                {
                    return false;
                }
            if (value.trim().length() == 0)
                {
                    return false;
                }
            else
                {
                    return Boolean.valueOf(value).booleanValue();
                }
        }




        public void setShouldBuildScores
        (
            boolean shouldBuildScores
        )
        {
            // Stores the flag as the string 'true' or 'false', the form that shouldBuildScores
            // parses.
            getOptions().put(BUILD_SCORES, "" + shouldBuildScores);
        }




        public boolean shouldSkipAlternateSamples()
        {
            // Read on every loop step in buildSignatureToDocumentIdMaps and in the
            // common-signature methods. Its value when the signature maps are built decides which
            // samples are used, and changing it later does not alter maps that are already built.
            String value = (String)getOptions().get(SKIP_ALTERNATE_SAMPLES);
            if (value == null)
                {
                    return false;
                }
            if (value.trim().length() == 0)
                {
                    return false;
                }
            else
                {
                    return Boolean.valueOf(value).booleanValue();
                }
        }




        public void setShouldSkipAlternateSamples
        (
            boolean shouldSkipAlternateSamples
        )
        {
            // Takes effect only for signature maps built after this call, because built maps are
            // cached until reset(true).
            getOptions().put(SKIP_ALTERNATE_SAMPLES, "" + shouldSkipAlternateSamples);
        }






        public void addCandidateDocument(String documentId, Document document)
        {
            // A repeated id replaces the earlier document. Documents added after the signature
            // maps exist are not in them, because the maps are rebuilt only when they are null.
            m_candidateDocumentMap.put(documentId, document);
        }


        public void addCandidateDocuments(List documentIds, List documents)
        {
            // Pairs ids with documents by position, driven by the id list. Extra documents are
            // ignored, while fewer documents than ids makes the document iterator throw partway
            // through, after the earlier pairs have been added.
            Iterator i = documentIds.iterator();
            Iterator j = documents.iterator();
            for (; i.hasNext(); )
                {
                    addCandidateDocument(
                        (String)i.next(),
                        (Document)j.next());
                }
        }


        public void addNegativeDocument(String documentId, Document document)
        {
            // Same replacement and timing rules as addCandidateDocument, applied to the negative
            // map.
            m_negativeDocumentMap.put(documentId, document);
        }


        public void addNegativeDocuments(List documentIds, List documents)
        {
            // Same positional pairing as addCandidateDocuments.
            Iterator i = documentIds.iterator();
            Iterator j = documents.iterator();
            for (; i.hasNext(); )
                {
                    addNegativeDocument(
                        (String)i.next(),
                        (Document)j.next());
                }
        }


        // Notice here that the candidate document Ids are used to retrieve
        // documents in the "CandidateDocumentMap" and the "NegativeDocumentMap"
        public Map getCandidateDocumentMap()
        {
            return m_candidateDocumentMap;
        }


        // Notice here that the negative document Ids are used to retrieve
        // documents in the "CandidateDocumentMap" and the "NegativeDocumentMap"
        public Map getNegativeDocumentMap()
        {
            return m_negativeDocumentMap;
        }


        public Document getDocument(String documentId)
        {
            // An id present in both maps resolves to the candidate document; an unknown id gives
            // null.
            Document document = (Document)m_candidateDocumentMap.get(documentId);
            if (document == null)
                {
                    document = (Document)m_negativeDocumentMap.get(documentId);
                }
            return document;
        }


        public NGramSignature getSignature(String documentId)
        {
            NGramSignature signature = null;

            // The maps are keyed by signature, so the lookup scans every entry. The whole
            // candidate map is scanned before the negative map is consulted. If several signatures
            // map to the id, the last one met in iteration order wins. This call builds the
            // signature maps if they do not exist yet.
            Iterator i = getCandidateSignatureToDocumentIdMap().entrySet().iterator();
            for (; i.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)i.next();
                    if (entry.getValue().equals(documentId))
                        {
                            signature = (NGramSignature)entry.getKey();
                        }
                }
            // The negative map is searched only when no candidate entry matched.
            if (signature == null)
                {
                    i = getNegativeSignatureToDocumentIdMap().entrySet().iterator();
                    for (; i.hasNext(); )
                        {
                            Map.Entry entry = (Map.Entry)i.next();
                            if (entry.getValue().equals(documentId))
                                {
                                    signature = (NGramSignature)entry.getKey();
                                }
                        }
                }
            return signature;
        }



        public Collection getCandidateDocuments()
        {
            // A live view of the map's values, so later additions show through.
            return m_candidateDocumentMap.values();
        }


        public Set getCandidateDocumentIds()
        {
            return m_candidateDocumentMap.keySet();
        }


        public Collection getNegativeDocuments()
        {
            return m_negativeDocumentMap.values();
        }


        public Set getNegativeDocumentIds()
        {
            return m_negativeDocumentMap.keySet();
        }


        public List getNGramSignatureConstructions()
        {
            // The live list; build appends to it and reset replaces it.
            return m_nGramSignatureConstructions;
        }


        public Map getNGramSignatureConstructionToScoresMap()
        {
            return m_nGramSignatureConstructionToScoresMap;
        }


        public void addBuildType
        (
            int type,
            int numberOfSamples
        )
        {
            // The type and count are checked only when build reaches this entry.
            m_buildTypes.add(
                new BuildType(type,
                              numberOfSamples));
        }


        public synchronized void build()
        {
            NGramSignatureConstruction construction;
            Document document;
            // Getting the map first triggers the lazy build of both signature maps and both
            // ordered lists, so the field read on the next line is filled. Reading the list before
            // this call would leave it null on the first build.
            Map map = getCandidateSignatureToDocumentIdMap();
            List candidateSignatureList = m_candidateSignaturesMostToLeastSimilar;

            Iterator i = m_buildTypes.iterator();
            for (; i.hasNext(); )
                {
                    BuildType buildType = (BuildType)i.next();
                    construction = new NGramSignatureConstruction(true);
                    // The construction joins the list before it is filled, so if the switch
                    // throws, an empty construction stays in the list.
                    m_nGramSignatureConstructions.add(construction);

                    int count;
                    // Example: numberOfSamples 5 with 3 candidate signatures gives a count of 3;
                    // ALL_SAMPLES also gives 3.
                    if (buildType.numberOfSamples != ALL_SAMPLES)
                        {
                            count = Math.min(buildType.numberOfSamples, candidateSignatureList.size());
                        }
                    else
                        {
                            count = candidateSignatureList.size();
                        }

                    NGramSignature signature;
                    String documentId;
                    document = null;
                    switch (buildType.type)
                        {
                            case SMALLEST_TO_LARGEST:
                                // A copy is sorted so the shared similarity order stays intact for
                                // later build types.
                                List signatureList = new ArrayList(candidateSignatureList);
                                Collections.sort(signatureList,
                                                 NGramSignature.getComparatorSmallestToLargest());
                                Iterator iter = signatureList.iterator();
                                for (int j = 0; j < count; j++)
                                    {
                                        signature = (NGramSignature)iter.next();
                                        // The map was rebuilt with the stripped signatures as
                                        // keys, so the signatures from the list find their ids
                                        // here.
                                        documentId = (String)map.get(signature);
                                        document = getDocument(documentId);
                                        construction.addDocument(documentId, document, signature);
                                    }
                                break;

                            case RANDOM:
                                // A fresh unseeded Random is used for each build type, so picks
                                // differ between runs.
                                Random random = new Random();
                                Set randomSignatures = new HashSet(candidateSignatureList);
                                // Draws count signatures without repeats: each pass picks a random
                                // position among those left, walks the set's iterator to it and
                                // removes that signature. Example: with 4 left and nextInt giving
                                // 2, two are passed over, the third is taken, and 3 remain.
                                for (int j = 0; j < count; j++)
                                    {
                                        int randomPosition = random.nextInt(randomSignatures.size());
                                        iter = randomSignatures.iterator();
                                        for (int k = 0; k < randomPosition; k++)
                                            {
                                                iter.next();
                                            }
                                        signature = (NGramSignature)iter.next();
                                        randomSignatures.remove(signature);
                                        documentId = (String)map.get(signature);
                                        document = getDocument(documentId);
                                        construction.addDocument(documentId, document, signature);
                                    }
                                break;

                            case MOST_TO_LEAST_SIMILAR:
                                // Takes the first count signatures in similarity order, so the
                                // candidates that share the most n-grams go in first.
                                for (int j = 0; j < count; j++)
                                    {
                                        signature = (NGramSignature)candidateSignatureList.get(j);
                                        documentId = (String)map.get(signature);
                                        document = getDocument(documentId);
                                        construction.addDocument(documentId, document, signature);
                                    }

                                if (shouldBuildScores())
                                    {
                                        // Positive ids are the construction's own ids followed by
                                        // the other candidate ids. For candidates a, b and c with
                                        // b and a in the construction, the list is b, a, c, and
                                        // the remaining ids come in HashSet order.
                                        List positiveSampleIds = new ArrayList(construction.getDocumentIds());
                                        Set remainingIds = new HashSet(getCandidateDocumentIds());

                                        remainingIds.removeAll(positiveSampleIds);
                                        positiveSampleIds.addAll(remainingIds);

                                        List negativeSampleIds = new ArrayList(getNegativeDocumentIds());
                                        // Sorting fixes the column order of the negative scores.
                                        Collections.sort(negativeSampleIds);

                                        Scores scores = new Scores(construction,
                                                                   positiveSampleIds,
                                                                   negativeSampleIds);
                                        scores.buildScores();
                                        // Scores are keyed by the construction object itself.
                                        getNGramSignatureConstructionToScoresMap().put(construction, scores);
                                    }

                                break;

                            default:
                                throw new FetchRuntimeException
                                (
                                    "Invalid build type: " +
                                    "'" + buildType.type + "'"
                                );
                        }
                }
        }


        // Highest to lowest
        private void sortByMostSimilar(List signatureList)
        {
            // An empty list would leave the chosen index at -1, and one signature is already in
            // order.
            if (signatureList.size() < 2)
                {
                    return;
                }

            // Find the intersection with the largest number of matches
            Intersection mostSimilar = null;
            int mostSimilarIndex = -1;
            // Chooses the signature whose nearest neighbour shares the most n-grams; the strict
            // comparison keeps the earliest index on ties. Example: if A and B share 5 and C
            // shares at most 2 with either, A and B both score 5, and A, which comes first, is
            // chosen.
            for (int j = 0; j < signatureList.size(); j++)
                {
                    NGramSignature signature = (NGramSignature)signatureList.get(j);
                    Intersection intersection = getLargestIntersection(signatureList, signature);
                    if (mostSimilar == null)
                        {
                            mostSimilar = intersection;
                            mostSimilarIndex = j;
                        }
                    else if (intersection.matchCount > mostSimilar.matchCount)
                        {
                            mostSimilar = intersection;
                            mostSimilarIndex = j;
                        }
                }
            // The chosen signature is swapped to the front to seed the chain that the
            // three-argument overload builds over the rest of the list, with end reaching the last
            // index.
            NGramSignature mostSimilarSignature = (NGramSignature)signatureList.get(mostSimilarIndex);
            NGramSignature temp = (NGramSignature)signatureList.get(0);

            // Swap with the top of the list
            signatureList.set(0, mostSimilarSignature);
            signatureList.set(mostSimilarIndex, temp);

            // Call this method to get the rest of the list sorted
            sortByMostSimilar(signatureList, 0, signatureList.size() - 1);
        }


        // Highest to lowest
        private void sortByMostSimilar
        (
            List signatureList,
            int start,
            int count
        )
        {
            // Greedy chain from start. A copy of the first signature is the running intersection.
            // Each later position receives the remaining signature with the highest count against
            // it, and the running copy then shrinks to what they share. Counts are computed
            // directly rather than through the cache, because the running copy changes at every
            // step. Example: running A with B sharing 4 and C sharing 1, B comes next and the
            // running copy becomes A∩B.
            NGramSignature signature = new NGramSignature((NGramSignature)signatureList.get(start));
            int i;

            // With start 0 and count size - 1, end is the last index, so positions 1 through size
            // - 1 are each filled once.
            int end = start + count;
            for (i = start + 1; i <= end; i++)
                {
                    int closestMatchIndex = i;
                    // Starting at -1 means the first remaining candidate is taken even when it
                    // shares nothing, so closestMatchIndex always points at a real element.
                    int closestMatch = -1;
                    for (int j = i; j < signatureList.size(); j++)
                        {
                            NGramSignature candidate = (NGramSignature)signatureList.get(j);
                            int match = signature.getMatchCount(candidate);
                            if (match > closestMatch)
                                {
                                    closestMatch = match;
                                    closestMatchIndex = j;
                                }
                        }

                    // Swap
                    NGramSignature temp = (NGramSignature)signatureList.get(i);
                    NGramSignature closest = (NGramSignature)signatureList.get(closestMatchIndex);
                    signatureList.set(i, closest);
                    signatureList.set(closestMatchIndex, temp);

                    // retainAll works on the copy, so the signatures held in the list keep their
                    // contents.
                    signature.retainAll(closest);
                }
        }


        // Returns the intersection with the highest match count
        private static Intersection getLargestIntersection(Collection intersections)
        {
            // Ties keep the earliest intersection; an empty collection gives null.
            Intersection max = null;
            Iterator i = intersections.iterator();
            for (; i.hasNext();)
                {
                    Intersection candidate = (Intersection)i.next();
                    if (max == null)
                        {
                            max = candidate;
                        }
                    else if (candidate.matchCount > max.matchCount)
                        {
                            max = candidate;
                        }
                }
            return max;
        }



        /**
         * Finds the other signature that shares the most n-grams, skipping any candidate equal to
         * signature by equals. Counts go through the cache. If nothing else remains, the result
         * has a null otherSignature and a matchCount of -1.
         */
        protected Intersection getLargestIntersection(List allSignatures, NGramSignature signature)
        {
            int maxMatchCount = -1;
            NGramSignature maxMatch = null;
            int matchCount;

            for (int i = 0; i < allSignatures.size(); i++)
                {
                    NGramSignature candidate = (NGramSignature)allSignatures.get(i);
                    if (candidate.equals(signature) == false)
                        {
                            matchCount = getMatchCount(signature, candidate);
                            if (matchCount > maxMatchCount)
                                {
                                    maxMatchCount = matchCount;
                                    maxMatch = candidate;
                                }
                        }
                }

            Intersection intersection = new Intersection(signature, maxMatch);
            intersection.matchCount = maxMatchCount;
            return intersection;
        }



        protected int getLargestIntersectionMatchCount(List allSignatures, NGramSignature signature)
        {
            Intersection intersection = getLargestIntersection(allSignatures, signature);
            // Returns -1 when there is no other signature to compare with.
            return intersection.matchCount;
        }


        /**
         * Mirrors getLargestIntersection but keeps the fewest shared n-grams, with ties going to
         * the earliest candidate. With no other signature, the result has a null otherSignature
         * and a matchCount of Integer.MAX_VALUE.
         */
        protected Intersection getSmallestIntersection(List allSignatures, NGramSignature signature)
        {
            int minMatchCount = Integer.MAX_VALUE;
            NGramSignature minMatch = null;
            int matchCount;

            for (int i = 0; i < allSignatures.size(); i++)
                {
                    NGramSignature candidate = (NGramSignature)allSignatures.get(i);
                    if (candidate.equals(signature) == false)
                        {
                            matchCount = getMatchCount(signature, candidate);
                            if (matchCount < minMatchCount)
                                {
                                    minMatchCount = matchCount;
                                    minMatch = candidate;
                                }
                        }
                }

            Intersection intersection = new Intersection(signature, minMatch);
            intersection.matchCount = minMatchCount;
            return intersection;
        }



        /**
         * Reads the cache first. On a miss it computes signature.getMatchCount(candidate) and
         * stores the count both ways, so a later call with the arguments swapped is also a hit and
         * reuses the same value.
         */
        private int getMatchCount
        (
            NGramSignature signature,
            NGramSignature candidate
        )
        {
            Integer count = null;
            Map signatureMap = (Map)m_matchMap.get(signature);
            if (signatureMap != null)
                {
                    count = (Integer)signatureMap.get(candidate);
                }
            if (count == null)
                {
                    int matchCount = signature.getMatchCount(candidate);
                    setMatchCount(signature, candidate, matchCount);
                    return matchCount;
                }
            return count.intValue();
        }




        private void setMatchCount
        (
            NGramSignature signature,
            NGramSignature candidate,
            int count
        )
        {
            // Creates the inner map for either signature on first use.
            Map signatureMap = (Map)m_matchMap.get(signature);
            if (signatureMap == null)
                {
                    signatureMap = new HashMap();
                    m_matchMap.put(signature, signatureMap);
                }
            Map candidateMap = (Map)m_matchMap.get(candidate);
            if (candidateMap == null)
                {
                    candidateMap = new HashMap();
                    m_matchMap.put(candidate, candidateMap);
                }

            signatureMap.put(candidate, new Integer(count));
            candidateMap.put(signature, new Integer(count));
        }


        /**
         * Synchronized like build, so the lazy build cannot run twice at once; the lock is
         * reentrant, so build can call this while already holding it.
         */
        private synchronized Map getCandidateSignatureToDocumentIdMap()
        {
            if (m_candidateSignaturesToDocumentIds == null)
                {
                    buildSignatureToDocumentIdMaps();
                }
            return m_candidateSignaturesToDocumentIds;
        }


        private synchronized Map getNegativeSignatureToDocumentIdMap()
        {
            if (m_negativeSignaturesToDocumentIds == null)
                {
                    buildSignatureToDocumentIdMaps();
                }
            return m_negativeSignaturesToDocumentIds;
        }


        /**
         * Tokenizes each document with Classifier.buildTokenList into an NGramSignature, orders
         * each side with getMostToLeastSimilar against an appearance filter, strips the common
         * n-grams, and rekeys the maps by the stripped signatures. Both fields are assigned only
         * at the end, so they stay null until every step has finished.
         */
        private synchronized void buildSignatureToDocumentIdMaps()
        {
            // The minimum is 2 unless the Filter Minimum option parses to an integer.
            int filterMinDocs = 2;
            Integer min = getOptionMiniumFilter();
            if (min != null)
                {
                    filterMinDocs = min.intValue();
                }

            // Candidates
            // ---------------
            NGramBuilderModel filterBuilderModel = new NGramBuilderModel();
            Map candidateSignaturesToDocumentIds = new HashMap(getCandidateDocumentMap().size());
            Iterator i = getCandidateDocumentMap().entrySet().iterator();
            for (; i.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)i.next();
                    String documentId = (String)entry.getKey();
                    Document document = (Document)entry.getValue();
                    TokenList tokenList = Classifier.buildTokenList(document.getContent());
                    NGramSignature signature = NGramSignature.newInstance(tokenList);
                    // Two documents whose signatures the HashMap treats as equal keep only the
                    // later id.
                    candidateSignaturesToDocumentIds.put(signature, documentId);
                    filterBuilderModel.addDocument(document, signature);
                }

            // The filter range runs from filterMinDocs to one less than the document count: 10
            // candidates with the default minimum give 2 to 9.
            int maxDocs = filterBuilderModel.getDocuments().size() - 1;
            NGramSignature filterSignature = filterBuilderModel.getAppearanceSignature(
                new IntRange(filterMinDocs, maxDocs));
            // The filter only shapes the ordering; the list returned holds the unfiltered
            // signatures.
            List candidateSignaturesMostToLeastSimilar = getMostToLeastSimilar(
                candidateSignaturesToDocumentIds.keySet(), filterSignature);


            // Negatives
            // ---------------
            filterBuilderModel = new NGramBuilderModel();
            // Negatives go through the same steps with their own model, so their filter range
            // comes from the negative document count.
            Map negativeSignaturesToDocumentIds = new HashMap(getNegativeDocumentMap().size());
            i = getNegativeDocumentMap().entrySet().iterator();
            for (; i.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)i.next();
                    String documentId = (String)entry.getKey();
                    Document document = (Document)entry.getValue();
                    TokenList tokenList = Classifier.buildTokenList(document.getContent());
                    NGramSignature signature = NGramSignature.newInstance(tokenList);
                    negativeSignaturesToDocumentIds.put(signature, documentId);
                    filterBuilderModel.addDocument(document, signature);
                }
            maxDocs = filterBuilderModel.getDocuments().size() - 1;
            filterSignature = filterBuilderModel.getAppearanceSignature(
                new IntRange(filterMinDocs, maxDocs));
            List negativeSignaturesMostToLeastSimilar = getMostToLeastSimilar(
                negativeSignaturesToDocumentIds.keySet(), filterSignature);


            // Intersection
            // ---------------
            // An empty common signature (no negatives, or the option off) strips nothing.
            NGramSignature commonSignature = new NGramSignature();
            // getCommonNgramSignature returns null for an empty negative list, so the isEmpty
            // check keeps null away from removeAll below.
            if (shouldRemoveCommonNgrams() && !negativeSignaturesMostToLeastSimilar.isEmpty())
                {
                    commonSignature = getCommonNgramSignature(candidateSignaturesMostToLeastSimilar,
                                                              negativeSignaturesMostToLeastSimilar);
                }


            // Finish it off
            // ---------------
            m_candidateSignaturesMostToLeastSimilar = new ArrayList();
            m_negativeSignaturesMostToLeastSimilar = new ArrayList();

                {
                    String documentId;
                    NGramSignature signature;

                    // Candidates
                    // ---------------
                    int candidateIndex = 0;
                    for (; candidateIndex < candidateSignaturesMostToLeastSimilar.size(); candidateIndex++)
                        {
                            signature = (NGramSignature)candidateSignaturesMostToLeastSimilar.get(candidateIndex);
                            documentId = (String)candidateSignaturesToDocumentIds.get(signature);
                            // The entry is removed before removeAll changes the signature and put
                            // back afterwards, so it ends up keyed by the changed signature.
                            candidateSignaturesToDocumentIds.remove(signature);

                            signature.removeAll(commonSignature);

                            candidateSignaturesToDocumentIds.put(signature,
                                                                 documentId);
                            m_candidateSignaturesMostToLeastSimilar.add(signature);

                            // Skip every other sample if the option says so
                            if (shouldSkipAlternateSamples())
                                {
                                    // Together with the loop's own increment, this visits indices
                                    // 0, 2, 4 and so on. Skipped signatures stay in the map
                                    // unchanged but never enter the ordered list, so build cannot
                                    // pick them, though getSignature can still find them.
                                    candidateIndex += 1;
                                }
                        }


                    // Negatives
                    // ---------------
                    int negativeIndex = 0;
                    for (; negativeIndex < negativeSignaturesMostToLeastSimilar.size(); negativeIndex++)
                        {
                            signature = (NGramSignature)negativeSignaturesMostToLeastSimilar.get(negativeIndex);
                            documentId = (String)negativeSignaturesToDocumentIds.get(signature);
                            negativeSignaturesToDocumentIds.remove(signature);

                            signature.removeAll(commonSignature);

                            negativeSignaturesToDocumentIds.put(signature,
                                                                documentId);
                            m_negativeSignaturesMostToLeastSimilar.add(signature);

                            // Skip every other sample if the option says so
                            if (shouldSkipAlternateSamples())
                                {
                                    // Same alternate stepping as the candidate loop.
                                    negativeIndex += 1;
                                }
                        }
                }
            // A non-null map is what tells the getters that rebuilding can be skipped.
            m_candidateSignaturesToDocumentIds = candidateSignaturesToDocumentIds;
            m_negativeSignaturesToDocumentIds = negativeSignaturesToDocumentIds;
        }


        private NGramSignature getNegativeNgramSignature(List negSignatures)
        {
            // An empty list gives null, which getCommonNgramSignature passes on.
            if (negSignatures.isEmpty())
                {
                    return null;
                }

            NGramSignature signature;
            // The intersection starts from a copy of the first negative signature, and the result
            // is returned to getCommonNgramSignature, which continues the intersection over the
            // positive signatures.
            NGramSignature negativeSignature = new NGramSignature((NGramSignature)negSignatures.get(0));
            // Intersects each visited negative into a copy of the first one, so the result keeps
            // only the n-grams that all of them share; with skipping on, only even indices are
            // visited.
            for (int i = 0; i < (negSignatures.size()); i++)
                {
                    signature = (NGramSignature)negSignatures.get(i);
                    negativeSignature.retainAll(signature);

                    // Skip every other sample if the option says so
                    if (shouldSkipAlternateSamples())
                        {
                            i += 1;
                        }
                }
            return negativeSignature;
        }


        private NGramSignature getCommonNgramSignature
        (
            List posSignatures,
            List negSignatures
        )
        {
            // Continues the negatives' intersection over the positives, so the result holds only
            // n-grams present in every visited sample on both sides. Example: negatives {x,y,z}
            // and {x,y} with positives {x,y,w} and {x} give {x}.
            NGramSignature commonSignature = getNegativeNgramSignature(negSignatures);
            if (commonSignature == null)
                {
                    return null;
                }

            NGramSignature signature;
            // Skipping follows the same even-index pattern as the loops in
            // buildSignatureToDocumentIdMaps.
            for (int i = 0; i < posSignatures.size(); i++)
                {
                    signature = (NGramSignature)posSignatures.get(i);
                    commonSignature.retainAll(signature);

                    // Skip every other sample if the option says so
                    if (shouldSkipAlternateSamples())
                        {
                            i += 1;
                        }
                }
            return commonSignature;
        }


        public List getMostToLeastSimilar
        (
            Set signatureSet,
            NGramSignature filterSignature
        )
        {
            NGramSignature signature;
            NGramSignature filteredSignature;
            // Each signature is cut down to its overlap with the filter, the cut-down copies are
            // ordered by sortByMostSimilar, and the originals are returned in that order. Copies
            // that the HashMap treats as equal collapse to one key that keeps the last original
            // put, so the result can be shorter than the set.
            Map filteredSignatureToSignature = new HashMap(signatureSet.size());

            Iterator i = signatureSet.iterator();
            for (; i.hasNext(); )
                {
                    signature = (NGramSignature)i.next();
                    // A new copy of the filter is made for each signature, because retainAll
                    // changes the signature it is called on.
                    filteredSignature = new NGramSignature(filterSignature);
                    filteredSignature.retainAll(signature);
                    filteredSignatureToSignature.put(filteredSignature, signature);
                }

            List mostToLeastSimilar = new ArrayList(signatureSet.size());
            List filteredSignatureList = new ArrayList(filteredSignatureToSignature.keySet());
            sortByMostSimilar(filteredSignatureList);
            for (int j = 0; j < filteredSignatureList.size(); j++)
                {
                    filteredSignature = (NGramSignature)filteredSignatureList.get(j);
                    signature = (NGramSignature)filteredSignatureToSignature.get(filteredSignature);

                    mostToLeastSimilar.add(signature);
                }
            return mostToLeastSimilar;
        }



        public static void main
        (
            String[] args
        )
        {
            // Shows a colour chooser with no parent, title or starting colour, then a window of
            // five labels in yellow shades whose blue component rises from 0 to 239.
            new JColorChooser();
            // showDialog is modal and blocks until the chooser closes, so the window below appears
            // only afterwards.
            JColorChooser.showDialog(null, null, null);

            JFrame frame = new JFrame();
            JPanel panel = new JPanel();

            JLabel[] labels = new JLabel[5];
            Color c1 = new Color(255, 255, 0);
            Color c2 = new Color(255, 255, 127);
            Color c3 = new Color(255, 255, 191);
            Color c4 = new Color(255, 255, 223);
            Color c5 = new Color(255, 255, 239);

            labels[0] = new JLabel("Yellow");
            labels[0].setBackground(c1);
            labels[1] = new JLabel("Dark Yellow");
            labels[1].setBackground(c2);
            labels[2] = new JLabel("Darker Yellow");
            labels[2].setBackground(c3);
            labels[3] = new JLabel("Bright Yellow");
            labels[3].setBackground(c4);
            labels[4] = new JLabel("Brighter Yellow");
            labels[4].setBackground(c5);

            for (int i = 0; i < 5; i++)
                {
                    // Swing labels are not opaque by default, so without this call the background
                    // colours would not be painted.
                    labels[i].setOpaque(true);
                    panel.add(labels[i]);
                }
            frame.setContentPane(panel);
            // pack sizes the frame to the labels' preferred sizes before it is shown.
            frame.pack();
            frame.setVisible(true);
        }
    }
