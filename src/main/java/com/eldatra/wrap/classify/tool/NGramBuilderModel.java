/*
 * Accumulates distinct documents with their n-gram signatures and counts, for every n-gram, how
 * many of those signatures list it. From that appearance map it derives per-count signatures and a
 * histogram of how many n-grams appear in exactly k documents. Each added document records a new
 * histogram and appends to the current history series the number of n-grams shared by every
 * document so far. reset clears all of this, optionally keeping earlier history series, and then
 * starts a new series.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.util.misc.IntList;
import com.eldatra.common.util.misc.IntRange;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.wrap.classify.Classifier;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NGramBuilderModel {
    /**
     * m_documents and m_documentSignatures are parallel lists, so document i has signature i;
     * m_documentSet only guards against duplicates.
     */
    private List m_documents;
    private Set m_documentSet;
    private List m_documentSignatures;
    /**
     * Maps each n-gram to the number of added signatures that listed it.
     */
    private Map m_nGramAppearanceMap;
    /**
     * A lazy cache whose entry k holds the n-grams seen in exactly k+1 documents; it is null when
     * stale.
     */
    private List m_appearanceSignatures;
    /**
     * Holds one histogram per document added since the last reset.
     */
    private List m_currentFrequencyCountLists;
    /**
     * A list of IntList series; the last one is the series being appended to.
     */
    private List m_historySignatureSizeLists;

    public NGramBuilderModel() {
        reset(true);
    }

    /**
     * Passing false keeps earlier history series; either way a fresh empty series is added for the
     * documents that follow.
     */
    public void reset(boolean resetHistory) {
        m_documents = new ArrayList();
        m_documentSet = new HashSet();
        m_documentSignatures = new ArrayList();
        m_nGramAppearanceMap = new HashMap();
        m_appearanceSignatures = new ArrayList();
        m_currentFrequencyCountLists = new ArrayList();

        if (resetHistory) {
            m_historySignatureSizeLists = new ArrayList();
        }
        m_historySignatureSizeLists.add(new IntList());
    }

    public List getDocuments() {
        return m_documents;
    }

    public boolean addDocuments(List documents) {
        boolean changed = false;

        for (Iterator i = documents.iterator(); i.hasNext(); ) {
            Document document = (Document) i.next();
            if (addDocument(document)) {
                changed = true;
            }
        }

        return changed;
    }

    public boolean addDocument(Document document) {
        // Duplicates are detected through the document's equals and hashCode and leave the model
        // unchanged.
        if (m_documentSet.contains(document)) {
            return false;
        }

        // The signature is built from the content's tokens; the other overload takes a signature
        // the caller already has.
        TokenList basicTokenList = Classifier.buildTokenList(document.getContent());
        NGramSignature nGramSignature = NGramSignature.newInstance(basicTokenList);

        return addDocument(document, nGramSignature);
    }

    public boolean addDocument(Document document, NGramSignature nGramSignature) {
        if (m_documentSet.contains(document)) {
            return false;
        }

        // The document is listed before appearances are updated because the histogram is sized by
        // the document count, and an n-gram now in every document needs that last bucket.
        m_documents.add(document);
        m_documentSet.add(document);
        m_documentSignatures.add(nGramSignature);

        updateNGramAppearances(nGramSignature);

        return true;
    }

    public List getDocumentSignatures() {
        return m_documentSignatures;
    }

    public Map getNGramAppearanceMap() {
        return m_nGramAppearanceMap;
    }

    public synchronized void updateNGramAppearances(NGramSignature nGramSignature) {
        Map nGramAppearanceMap = getNGramAppearanceMap();
        // Invalidates the cached per-count signatures so that they and the histogram are
        // recomputed from the updated map.
        resetAppearanceSignatures();

        Integer countOfOne = new Integer(1);
        for (Iterator i = nGramSignature.getNGrams().iterator(); i.hasNext(); ) {
            NGram nGram = (NGram) i.next();

            // Each n-gram listed by the new signature raises its count by one, starting at 1.
            Integer count = (Integer) nGramAppearanceMap.get(nGram);
            if (count == null) {
                count = countOfOne;
            } else {
                count = new Integer(count.intValue() + 1);
            }

            nGramAppearanceMap.put(nGram, count);
        }

        // With the cache cleared, this histogram is computed straight from the map, with one
        // bucket per document.
        IntList frequencyCountList = getAppearanceSignatureFrequencyCountList();
        m_currentFrequencyCountLists.add(frequencyCountList);

        int lastPosition = m_historySignatureSizeLists.size() - 1;
        IntList signatureSizeList = (IntList) m_historySignatureSizeLists.get(lastPosition);

        // The last bucket counts the n-grams present in every document added so far; if three
        // documents share 12 n-grams, 12 is appended to the current series.
        lastPosition = frequencyCountList.size() - 1;
        signatureSizeList.add(frequencyCountList.get(lastPosition));
    }

    private void resetAppearanceSignatures() {
        m_appearanceSignatures = null;
    }

    public synchronized List getAppearanceSignatures() {
        if (m_appearanceSignatures == null) {
            int signatureCount = getDocuments().size();
            Set[] nGramSets = new HashSet[signatureCount];
            for (int i = 0; i < signatureCount; i++) {
                nGramSets[i] = new HashSet();
            }

            Map nGramAppearanceMap = getNGramAppearanceMap();
            for (Iterator iter = nGramAppearanceMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                NGram nGram = (NGram) entry.getKey();
                Integer count = (Integer) entry.getValue();

                // A count of k goes into set k-1, so an n-gram seen in 2 documents lands in
                // nGramSets[1].
                nGramSets[count.intValue() - 1].add(nGram);
            }

            List signatures = new ArrayList(signatureCount);
            for (int i = 0; i < nGramSets.length; i++) {
                signatures.add(new NGramSignature((HashSet) nGramSets[i]));
            }
            m_appearanceSignatures = signatures;
        }

        return m_appearanceSignatures;
    }

    public synchronized IntList getAppearanceSignatureFrequencyCountList() {
        IntList frequencyCountList;

        // Reuses the sizes of the cached signatures when they exist; otherwise it counts straight
        // from the map without building the sets.
        if (m_appearanceSignatures != null) {
            frequencyCountList = new IntList();
            for (Iterator i = m_appearanceSignatures.iterator(); i.hasNext(); ) {
                NGramSignature signature = (NGramSignature) i.next();
                frequencyCountList.add(signature.size());
            }
        } else {
            // The histogram starts at zero in every bucket and is incremented per n-gram.
            frequencyCountList = new IntList();
            for (int i = 0; i < getDocuments().size(); i++) frequencyCountList.add(0);
            for (Iterator iter = getNGramAppearanceMap().entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                NGram nGram = (NGram) entry.getKey();
                int count = ((Integer) entry.getValue()).intValue();

                // Bucket count-1 is raised once for each n-gram, so counts 1, 1 and 3 over three
                // documents give [2, 0, 1].
                int currentVal = frequencyCountList.get(count - 1);
                frequencyCountList.set(count - 1, currentVal + 1);
            }
        }
        
        return frequencyCountList;
    }

    public synchronized NGramSignature getAppearanceSignature(IntRange range) {
        HashSet nGramSet = new HashSet();

        for (Iterator iter = getNGramAppearanceMap().entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            NGram nGram = (NGram) entry.getKey();
            int count = ((Integer) entry.getValue()).intValue();

            // Keeps every n-gram whose appearance count the range contains, scanning the map
            // afresh rather than using the cache.
            if (range.contains(count)) {
                nGramSet.add(nGram);
            }
        }

        return new NGramSignature(nGramSet);
    }

    public synchronized NGramSignature getAppearanceSignature(int requestedCount) {
        // A single-count range selects the n-grams seen in exactly requestedCount documents.
        return getAppearanceSignature(new IntRange(requestedCount, requestedCount));
    }

    public List getCurrentFrequencyCountLists() {
        return m_currentFrequencyCountLists;
    }

    public List getHistorySignatureSizeLists() {
        return m_historySignatureSizeLists;
    }
}
