package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.IntList;
import com.eldatra.wrap.classify.ClassifierMethodType;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.classify.NGramClassifierMethod;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.document.main.Document;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;

/**
 * A model of information that shows how the classifier classifies a document.
 * The model can be set with a document and a list of classifier signatures,
 * and then it performs analysis of the document and provides different views on
 * how the classifier analyzes the document.
 */
public class DocumentNGramModel {
	private DocumentNGramAnalyzer m_analyzer;
	private ClassifierSignature[] m_classifierSignatures = null;
	private NGramClassifierMethod[] m_classifierMethods;
	private NGramSignature[] m_nGramSignatures;
	private NGramSignature[] m_negativeNGramSignatures;

	private SignatureAttributeSetMapper m_signatureAttributeSetMapper;


	/**
	 * Create a new instance.
	 */
	public DocumentNGramModel() {
		m_analyzer = new DocumentNGramAnalyzer();
	}

	/**
	 * Get the document.
	 * 
	 * @return The document.
	 */
	public Document getDocument() {
		return m_analyzer.getDocument();
	}

	/**
	 * Set the document.
	 * 
	 * @param document The document.
	 */
	public void setDocument(Document document) {
		m_analyzer.setDocument(document);
	}
	
	/**
	 * Set the classifier signatures.
	 * Each signature must have a positive n-gram classifier method.
	 * 
	 * @param classifierSignatures A list of classifier signatures.
	 * @throws FetchRuntimeException If a signature has no positive n-gram classifier method.
	 */
	public void setClassifierSignatures(List classifierSignatures) {
		int size = classifierSignatures.size();
		m_classifierSignatures = new ClassifierSignature[size];
		m_classifierMethods = new NGramClassifierMethod[size];
		m_nGramSignatures = new NGramSignature[size];
		// Negative entries stay null for signatures that have no negative n-gram method.
		m_negativeNGramSignatures = new NGramSignature[size];
		for (int i = 0; i < size; i++) {
			ClassifierSignature signature = (ClassifierSignature)classifierSignatures.get(i);
			m_classifierSignatures[i] = signature;
			// --- positive method ---
			// only N-Gram methods
			NGramClassifierMethod method = (NGramClassifierMethod)signature.getPositiveMethod(
					ClassifierMethodType.getInstance("ngram"));
			if (method == null) {
				throw new FetchRuntimeException("Only NGramClassifierMethods allowed.");
			}
			m_classifierMethods[i] = method;
			m_nGramSignatures[i] = method.getPattern();
			// --- negative method ---
			NGramClassifierMethod negativeMethod = (NGramClassifierMethod)signature.getNegativeMethod(
					ClassifierMethodType.getInstance("ngram"));
			if (negativeMethod != null) {
				m_negativeNGramSignatures[i] = negativeMethod.getPattern();
			}
		}
		// The analyzer and the attribute mapper get the positive patterns in the same order as the
		// classifier signatures, so one index refers to the same signature in every array.
		m_analyzer.setNGramSignatures(m_nGramSignatures);
		// Attribute sets are keyed by these pattern objects, the same ones the analyzer puts into
		// its signature sets.
		m_signatureAttributeSetMapper = new SignatureAttributeSetMapper(Arrays.asList(m_nGramSignatures));
	}

	/**
	 * Get the number of signatures.
	 * 
	 * @return The number of signatures.
	 */
	public int getSignatureCount() {
		if (getClassifierSignatures() == null) {
			return 0;
		} else {
			return getClassifierSignatures().length;
		}
	}

	/**
	 * Get the classifier signatures.
	 * 
	 * @return An array of the classifier signatures.
	 */
	public ClassifierSignature[] getClassifierSignatures() {
		return m_classifierSignatures;
	}

	/**
	 * Get the specified classifier signature.
	 * 
	 * @param index The index of the classifier signature.
	 * @return The specified classifier signature.
	 */
	public ClassifierSignature getClassifierSignature(int index) {
		return m_classifierSignatures[index];
	}

	/**
	 * Get the specified classifier method.
	 * 
	 * @param index The index of the classifier signature.
	 * @return The specified classifier method.
	 */
	public NGramClassifierMethod getClassifierMethod(int index) {
		return m_classifierMethods[index];
	}

	/**
	 * Get the specified n-gram signature.
	 * 
	 * @param index The index of the n-gram signature.
	 * @return The specified n-gram signature.
	 */
	public NGramSignature getNGramSignature(int index) {
		return m_nGramSignatures[index];
	}

	/**
	 * Get the specified negative n-gram signature.
	 * 
	 * @param index The index of the negative n-gram signature.
	 * @return The negative n-gram signature.
	 */
	public NGramSignature getNegativeNGramSignature(int index) {
		return m_negativeNGramSignatures[index];
	}

	/**
	 * Get the map of n-gram to frequencies in the document based on the specified n-gram index.
	 * 
	 * @param index The index of the n-gram signature.
	 * @return A map of n-gram to frequencies for the specified signature.
	 */
	public Map getNGramToFrequencyMap(int index) {
		return m_analyzer.getNGramToFrequencyMap(index);
	}

	/**
	 * Get the attribute set for a signature set.
	 * The set is either an NGramSignature or a Set of NGramSignatures.
	 * 
	 * @param signatureSet A set signatures.
	 * @return The attribute set for the signature set.
	 */
	public AttributeSet getAttributeSetForNgramSignatureSet(Object signatureSet) {
		// Throws if called before setClassifierSignatures, because the mapper is only created
		// there.
		return m_signatureAttributeSetMapper.getAttributeSetForSignatureSet(signatureSet);
	}


	// calculation methods ---------------------------------------------------------------------------

	/**
	 * Test whether the model is ready for analysis.
	 * At a minimum there must be a document and at least one n-gram signature.
	 * 
	 * @return True if the analyzer is ready, otherwise false.
	 */
	public boolean isReadyForAnalysis() {
		return m_analyzer.isReadyForAnalysis();
	}

	/**
	 * Perform the analysis.
	 * This creates the actual result objects which can be used to access specific information
	 * from the analysis.
	 * 
	 * @see DocumentNGramAnalyzer#analyze()
	 */
	public void analyze() {
		// A call made while not ready leaves the text starts and signature sets from the last run,
		// or null if there was none.
		m_analyzer.analyze();
	}

	/**
	 * Get the m_textStarts value as defined in DocumentNGramAnalyzer.analyze().
	 * 
	 * @return m_textStarts
	 */
	public IntList getTextStarts() {
		return m_analyzer.getTextStarts();
	}

	/**
	 * Get the m_nGramSignatureSetsPerTextStart value as defined in DocumentNGramAnalyzer.analyze().
	 * Each element is either a Set of NGramSignatures or a single NGramSignature.
	 * 
	 * @return m_nGramSignatureSetsPerTextStart
	 */
	public List getNGramSignatureSetsPerTextStart() {
		return m_analyzer.getNGramSignatureSetsPerTextStart();
	}

}
