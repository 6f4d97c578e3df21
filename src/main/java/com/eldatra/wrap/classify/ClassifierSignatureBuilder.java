/*
 * Builds classifier signatures that tell apart the wrappers sharing a connector, stores them with
 * each wrapper, and collects warnings about samples that score badly or match more than one
 * wrapper. The static entry point loads the agent and runs the instance pipeline: read the
 * requested test samples, remove old signatures, build one group per multi-wrapper connector,
 * store each wrapper, then format the warnings. Within a group the order of steps matters. Every
 * sample is cached and split first, then common training n-grams are computed, then positive
 * methods, then negative methods, which read sibling positive methods, and finally confidence is
 * lowered. Caches filled during a build stay readable through public getters, and the nested
 * Warning class turns collected warnings into text.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Connector;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.agent.WrapperFactory;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;
import com.eldatra.wrap.classify.ngram.NGramSignatureSorter;
import com.eldatra.wrap.extract.Idt;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ClassifierSignatureBuilder
{

/////////////////////////////////////////////////////////////////////////////////////////
//  Public Fields
/////////////////////////////////////////////////////////////////////////////////////////
	public static final int MINIMUM_TRAINING_SAMPLES_REQUIRED = 6;

	public static final String LOG_FILE_NAME = "classify.log";

	/**
	 * Stamped onto every ClassifierSignature built in buildSignatures(List, ...), together with
	 * the generation date.
	 */
	public static final String CURRENT_SIGNATURE_VERSION = "1.92";

/////////////////////////////////////////////////////////////////////////////////////////
//  Private Class Data
/////////////////////////////////////////////////////////////////////////////////////////
	private static boolean s_shouldGenerateNegativeMethods = true;
	/**
	 * Both flags are static, so a setter call changes every builder in the JVM, including ones
	 * already constructed. When this flag is true, n-grams common to a group's training samples
	 * are subtracted from each sample's signature before scoring.
	 */
	private static boolean s_shouldRemoveCommonNgrams = true;

/////////////////////////////////////////////////////////////////////////////////////////
//  Private Instance Data
/////////////////////////////////////////////////////////////////////////////////////////
	private Agent m_agent;
	/**
	 * Receives log messages and progress increments; cancelIfRequested on it throws
	 * ProgressCancelledException, which ends the build at the next check. The maps below are
	 * created empty per builder, which is why a rebuild creates a new builder rather than reusing
	 * one.
	 */
	private ProgressNotifier.Process m_process;
	/* Map<List - wrappers, NGramSignature> */
	private Map m_commonTrainingNGramSignatureMap;
	/* Map<String - sample id, SampleDocument> */
	private Map m_sampleIdToSampleDocument;
	/* Map<SampleDocument, NGramSignature> */
	private Map m_sampleToReducedNGramSignature;
	/* Map<ClassifierSignature, NGramSignatureConstruction> */
	private Map m_classifierSignatureToNGramSignatureConstruction;
	/* Map<ClassifierSignature, Map<SampleDocument, Idt>> */
	private Map m_classifierSignatureToSampleToIdt;
	/* Map<ClassifierSignatures, Map<Integer - Warning.type, List<Warning>>> */
	private Map m_signatureToWarningTypeToWarnings;


/////////////////////////////////////////////////////////////////////////////////////////
//  Static Methods
/////////////////////////////////////////////////////////////////////////////////////////
	public static boolean
		shouldGenerateNegativeMethods()
	{
		return(s_shouldGenerateNegativeMethods);
	}

	public static void
		setShouldGenerateNegativeMethods(final boolean c_shouldGenerateNegativeMethods)
	{
		// Takes effect for builds started afterwards; a build already past its negative-method
		// phase is not affected.
		s_shouldGenerateNegativeMethods = c_shouldGenerateNegativeMethods;
	}

	public static boolean
		shouldRemoveCommonNgrams()
	{
		return(s_shouldRemoveCommonNgrams);
	}

	public static void
		setShouldRemoveCommonNgrams(final boolean c_shouldRemoveCommonNgrams)
	{
		// Must not change during a build: the common signature is only computed when this is true,
		// and getSampleNGramSignature reads it again later.
		s_shouldRemoveCommonNgrams = c_shouldRemoveCommonNgrams;
	}

/////////////////////////////////////////////////////////////////////////////////////////
//  Constructors
/////////////////////////////////////////////////////////////////////////////////////////
	public ClassifierSignatureBuilder(
		final Agent c_agent,
		final ProgressNotifier.Process c_process)
	{
		// All caches start empty; they are filled only by buildSignatures and read back through
		// the getters, so getters return null before a build.
		m_agent = c_agent;
		m_process = c_process;
		m_commonTrainingNGramSignatureMap = new HashMap();
		m_sampleIdToSampleDocument = new HashMap();
		m_sampleToReducedNGramSignature = new HashMap();
		m_classifierSignatureToNGramSignatureConstruction = new HashMap();
		m_classifierSignatureToSampleToIdt = new HashMap();
		m_signatureToWarningTypeToWarnings = new HashMap();
	}

/////////////////////////////////////////////////////////////////////////////////////////
//  Gets and Sets
/////////////////////////////////////////////////////////////////////////////////////////
	public ProgressNotifier.Process
		getProcess()
	{
		return(m_process);
	}

	public Agent
		getAgent()
	{
		return(m_agent);
	}

	protected List
		getAllWarnings(final Collection c_classifierSignatures)
	{
		// Flattens every per-type list for the given signatures into one list; signatures without
		// warnings contribute nothing. Order follows HashMap iteration, so it is not stable
		// between runs.
		final List allWarnings = new ArrayList(0);

		for (final Iterator signatureIt = c_classifierSignatures.iterator(); signatureIt.hasNext();)
		{
			final ClassifierSignature classifierSignature = (ClassifierSignature)signatureIt.next();
			final Map warningTypeToWarnings = (Map)m_signatureToWarningTypeToWarnings.get(classifierSignature);
			if (warningTypeToWarnings != null)
			{
				for (final Iterator warningIt = warningTypeToWarnings.values().iterator(); warningIt.hasNext();)
				{
					final List warnings = (List)warningIt.next();
					allWarnings.addAll(warnings);
				}
			}
		}

		return(allWarnings);
	}

	protected Map
		getSampleToWarningsMap(final Collection c_classifierSignatures)
	{
		// Groups warnings by the sample they concern, so a UI can show all problems of one sample
		// together.
		final Map sampleToWarningsMap = new HashMap();

		for (final Iterator it = getAllWarnings(c_classifierSignatures).iterator(); it.hasNext();)
		{
			final Warning warning = (Warning)it.next();
			Object sample = warning.getSampleDocument();
			// TOO_FEW_SAMPLES and VALIDATION_RULES_MISSING warnings carry no sample; they are
			// grouped under the signature's positive Wrapper instead, so keys of the result mix
			// SampleDocument and Wrapper objects.
			if (sample == null)
			{
				sample = warning.getSignature().getPositiveWrapper();
			}

			List warnings = (List)sampleToWarningsMap.get(sample);
			if (warnings == null)
			{
				warnings = new ArrayList();
				sampleToWarningsMap.put(sample, warnings);
			}
			warnings.add(warning);
		}

		return(sampleToWarningsMap);
	}

	private List
		getWarnings(
			final ClassifierSignature c_signature,
			final int c_warningType)
	{
		// Creates both map levels on demand so addWarning can append without checks. Any signature
		// that reaches here then appears in the map, which is what makes the warning report
		// non-empty.
		Map warningTypeToWarnings = (Map)m_signatureToWarningTypeToWarnings.get(c_signature);
		if (warningTypeToWarnings == null)
		{
			warningTypeToWarnings = new HashMap();
			m_signatureToWarningTypeToWarnings.put(c_signature, warningTypeToWarnings);
		}

		// Boxed keys compare by value, so separately created Integers for the same type land in
		// the same list.
		final Integer integerWarningType = new Integer(c_warningType);
		List warnings = (List)warningTypeToWarnings.get(integerWarningType);
		if (warnings == null)
		{
			warnings = new ArrayList();
			warningTypeToWarnings.put(integerWarningType, warnings);
		}

		return(warnings);
	}

	private void
		addWarning(final Warning c_warning)
	{
		// Warnings are bucketed by their own signature and type, so a warning lands under the
		// signature it was built for, not the sample's wrapper.
		getWarnings(c_warning.getSignature(), c_warning.getType()).add(c_warning);
	}

	private void
		addTooFewSamples(final ClassifierSignature c_signature)
	{
		// Low severity, no sample attached: the problem is the wrapper's training set as a whole.
		final Warning warning = new Warning(c_signature, Warning.TOO_FEW_SAMPLES, Warning.LOW);
		addWarning(warning);
	}

	private void
		addMissingValidationRules(final ClassifierSignature c_signature)
	{
		// High severity with no sample; raised by the wrapper method when the positive wrapper has
		// no validation rules.
		final Warning warning = new Warning(c_signature, Warning.VALIDATION_RULES_MISSING, Warning.HIGH);
		addWarning(warning);
	}

	private void
		addFailedValidationRules(
			final ClassifierSignature c_signature,
			final SampleDocument c_sampleDocument)
	{
		// Records the training sample whose score fell below the wrapper method threshold.
		final Warning warning = new Warning(c_signature, Warning.VALIDATION_RULES_FAILED, Warning.HIGH);
		warning.setSampleDocument(c_sampleDocument);
		addWarning(warning);
	}

	private void
		addTestSampleFailed(
			final ClassifierSignature c_signature,
			final ClassifierMethod c_classifierMethod,
			final SampleDocument c_sampleDocument)
	{
		// The warning type follows the kind of method that failed: a method reporting isNGram()
		// gives the n-gram type, one reporting isWrapper() gives the wrapper type, and a method
		// reporting neither throws.
		int type;
		if (c_classifierMethod.isNGram())
		{
			type = Warning.TEST_SAMPLE_FAILED_NGRAM;
		}
		else if (c_classifierMethod.isWrapper())
		{
			type = Warning.TEST_SAMPLE_FAILED_WRAPPER;
		}
		else
		{
			throw new FetchRuntimeException("Unexpected classifier method: '" + c_classifierMethod + "'");
		}

		final Warning warning = new Warning(c_signature, type, Warning.LOW);
		warning.setSampleDocument(c_sampleDocument);
		addWarning(warning);
	}

	private void
		addAmbiguousSample(
			final ClassifierSignature c_signature,
			final ClassifierMethod c_classifierMethod,
			final SampleDocument c_sampleDocument)
	{
		// Same type selection as addTestSampleFailed, but with high severity, because a negative
		// sample matching this signature means two wrappers claim it.
		int type;
		if (c_classifierMethod.isNGram())
		{
			type = Warning.AMBIGUOUS_SAMPLE_NGRAM;
		}
		else if (c_classifierMethod.isWrapper())
		{
			type = Warning.AMBIGUOUS_SAMPLE_WRAPPER;
		}
		else
		{
			throw new FetchRuntimeException("Unexpected classifier method: '" + c_classifierMethod + "'");
		}

		final Warning warning = new Warning(c_signature, type, Warning.HIGH);
		warning.setSampleDocument(c_sampleDocument);
		addWarning(warning);
	}

/////////////////////////////////////////////////////////////////////////////////////////
//  Public Methods
/////////////////////////////////////////////////////////////////////////////////////////
	public static String
		buildAndWriteSignatures(
			final AgentRepository c_repository,
			final HierarchicalId c_agentId,
			final ProgressNotifier.Process c_process)
		throws ProgressCancelledException, Throwable
	{
		// ProgressCancelledException is rethrown first and untouched, so a user cancel is not
		// logged as an error. Any other failure is logged with its stack trace to the process and
		// then rethrown to the caller.
		try
		{
			c_process.addMessage("");
			c_process.addMessage("");
			c_process.addMessage("============================================================");
			c_process.addMessage(Dates.toDateString(Dates.now()));
			c_process.addMessage("Generating signatures for Agent: '" + c_agentId + "'");

			// Get the agent
			final Agent agent = c_repository.getAgent(c_agentId);
			if (agent == null)
			{
				throw new FetchRuntimeException("Agent does not exist: '" + c_agentId + "'");
			}

			// Build and write the signatures
			ClassifierSignatureBuilder builder = new ClassifierSignatureBuilder(agent, c_process);
			// Holds the warning text of the most recent build; a rebuild in the dialog loop
			// replaces it.
			String warnings = builder.buildAndWriteSignatures();
			c_process.addMessage("============================================================");

			// Show the classification panel if in development mode
			if (Fetch.isInDevelopmentMode() && !agent.getClassifierSignatures().isEmpty())
			{
				// Get the signature list options
				Map wrapperListToSignaturesMap = getWrapperListToSignaturesMap(agent);
				// The options array holds one button per wrapper group followed by three fixed
				// buttons. With 2 groups, numOptions is 5: indexes 0 and 1 select groups, 2
				// toggles details, 3 rebuilds and 4 closes.
				final int numOptions = wrapperListToSignaturesMap.size() + 3;
				Object[] options = new Object[numOptions];
				int index = 0;
				// Group buttons follow the HashMap key order, which is unspecified but matches the
				// keys used to look up each group's signatures below.
				for (Iterator itr = wrapperListToSignaturesMap.keySet().iterator(); itr.hasNext(); )
				{
					String wrappersString = (String)itr.next();
					options[index++] = wrappersString;
				}
				options[numOptions-3] = "Show Details";
				options[numOptions-2] = "Rebuild Signatures";
				options[numOptions-1] = "Close";

				boolean hideDetails = true;
				int currSignatureIndex = 0;

				// Show the options
				int selectedOption = currSignatureIndex;
				Windows.setSystemLookAndFeel();
				while (selectedOption != JOptionPane.CLOSED_OPTION)
				{
					if (hideDetails)
					{
						// The toggle label tells the user what pressing it will do next, so it is
						// reset on every pass.
						options[numOptions-3] = "Show Details";
					}
					else
					{
						options[numOptions-3] = "Hide Details";
					}
					// A new panel is built on every pass so it reflects the current builder, which
					// a rebuild replaces.
					ClassifierPanel classificationPanel = new ClassifierPanel(builder, agent);
					String wrappersString = (String)options[currSignatureIndex];
					classificationPanel.setSignatures((List)wrapperListToSignaturesMap.get(wrappersString));
					classificationPanel.setHideDetails(hideDetails);
					classificationPanel.populate();

					// A tiny centred frame serves as the dialog's parent so the dialog opens
					// centred and in front; it is disposed after every choice.
					JFrame frame = new JFrame();
					frame.setSize(10, 10);
					Windows.centerOnScreen(frame);
					frame.setVisible(true);
					frame.toFront();
					// The details toggle is the initial selection, so pressing Enter changes the
					// detail level rather than rebuilding or closing.
					selectedOption = JOptionPane.showOptionDialog(
						frame,
						classificationPanel,
						"Classification Results",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						null,
						options,
						options[numOptions-3]);

					frame.setVisible(false);
					frame.dispose();
					// Closing the window returns CLOSED_OPTION (-1), which also passes this test
					// and sets the index to -1, but the loop condition then ends the loop before
					// that index is used.
					if (selectedOption < (numOptions-3))
					{
						currSignatureIndex = selectedOption;
					}
					else if (selectedOption == (numOptions-3))
					{
						hideDetails = !hideDetails;
					}
					else if (selectedOption == (numOptions-2))
					{
						c_process.addMessage("");
						c_process.addMessage("");
						c_process.addMessage("============================================================");
						c_process.addMessage(Dates.toDateString(Dates.now()));
						c_process.addMessage("Generating signatures for Agent: '" + c_agentId + "'");
						// A new builder is needed because caches such as reduced n-gram signatures
						// and Idts belong to one build.
						builder = new ClassifierSignatureBuilder(agent, c_process);
						warnings = builder.buildAndWriteSignatures();
						c_process.addMessage("============================================================");

						// Reloaded so the panel shows the newly built signature objects rather
						// than the removed ones.
						wrapperListToSignaturesMap = getWrapperListToSignaturesMap(agent);
					}
					else if (selectedOption == (numOptions-1))
					{
						selectedOption = JOptionPane.CLOSED_OPTION;
					}
				}
			}

			// In non-development mode this is the only result; the dialog only adds viewing and
			// rebuilding.
			return(warnings);
		}
		catch (final ProgressCancelledException e)
		{
			throw(e);
		}
		catch (final Throwable t)
		{
			// The message is logged here because the caller may only see the rethrown throwable,
			// not the process log.
			c_process.addMessage("");
			c_process.addMessage("Error building Classifier Signatures:");
			c_process.addMessage("============================================================");
			c_process.addMessage(Throwables.getStackTraceAsString(t));
			c_process.addMessage("============================================================");
			throw(t);
		}
	}

	private static Map
		getWrapperListToSignaturesMap(final Agent c_agent)
	{
		// Groups every signature by a comma-delimited string of its ordered wrapper list; a String
		// key doubles as the button label. Wrappers sharing a connector each own one signature
		// over the same list, so they fall under one key, and their order in the list follows
		// getWrappersOrdered.
		final Map wrapperListToSignatures = new HashMap();
		final List wrappers = Wrapper.getWrappersOrdered(c_agent.getWrappers());
		for (final Iterator wrapperIt = wrappers.iterator(); wrapperIt.hasNext();)
		{
			final Wrapper wrapper = (Wrapper)wrapperIt.next();
			for (final Iterator it = wrapper.getClassifierSignatures().iterator(); it.hasNext();)
			{
				final ClassifierSignature classifierSignature = (ClassifierSignature)it.next();
				final List wrappersList = classifierSignature.getWrappersOrdered();
				final String wrappersString = Collections.asCommaDelimitedString(wrappersList);
				List signatures = (List)wrapperListToSignatures.get(wrappersString);
				if (signatures == null)
				{
					signatures = new ArrayList();
					wrapperListToSignatures.put(wrappersString, signatures);
				}

				signatures.add(classifierSignature);
			}
		}

		return(wrapperListToSignatures);
	}

	private void
		incrementProgress()
	{
		// Advances the shared progress bar by one step; used once per wrapper when removing and
		// once when storing.
		getProcess().incrementCurrentProgress();
	}

	private void
		incrementProgress(final int c_amount)
	{
		// Used with 5 per connector by buildSignatures, which matches the budget set in
		// buildAndWriteSignatures.
		getProcess().incrementCurrentProgress(c_amount);
	}

	private String
		buildAndWriteSignatures()
		throws ProgressCancelledException
	{
		final ProgressNotifier.Process process = getProcess();

		// Set the maximum progress so that we can show progress during the signature
		// build process.
		final int numWrappers = getAgent().getWrappers().size();
		// The maximum matches the increments below: removeSignatures and writeSignatures each add
		// one per wrapper, and buildSignatures adds 5 per connector. With 3 wrappers and 2
		// connectors the bar runs to 3 * 2 + 2 * 5 = 16.
		final int numAllConnectors = getAgent().getAllConnectors().size();
		// 5 because in buildSignatures, we incrimentProgress(5) for each connector
		process.setMaxProgress(numWrappers * 2 + numAllConnectors * 5);

		StringWriter warningStringWriter = null;
		PrintWriter warningPrintWriter = null;
		// Must run before removeSignatures, because the requested testing ids are read from the
		// existing signatures that removal deletes; this keeps the user's chosen test samples
		// across a rebuild.
		final Map wrapperListToRequestedTestingSampleIds = getWrapperListToRequestedTestingSampleIds();
		// True also deletes the agent's stored signature data, not just the in-memory signatures
		// on the wrappers.
		removeSignatures(true);
		buildSignatures(wrapperListToRequestedTestingSampleIds);
		writeSignatures();

		int warningCount = 0;
		// The writers are only created when warnings exist, and the loop below only touches the
		// print writer when the map has entries.
		if (!m_signatureToWarningTypeToWarnings.isEmpty())
		{
			process.addMessage("");
			process.addMessage("==============================");
			process.addMessage("Warnings");
			process.addMessage("==============================");
			warningStringWriter = new StringWriter();
			warningPrintWriter = new PrintWriter(warningStringWriter);
		}

		// Each signature's warnings go both to the process log and to the returned text, grouped
		// under one header per warning type.
		for (final Iterator it = m_signatureToWarningTypeToWarnings.entrySet().iterator(); it.hasNext();)
		{
			final Map.Entry entry = (Map.Entry)it.next();
			final ClassifierSignature classifierSignature = (ClassifierSignature)entry.getKey();
			process.addMessage("------------------------------");
			process.addMessage(classifierSignature.toDisplayString());
			process.addMessage("------------------------------");
			warningPrintWriter.println("------------------------------");
			warningPrintWriter.println(classifierSignature.toDisplayString());
			warningPrintWriter.println("------------------------------");
			final Map warningTypeToWarnings = (Map)entry.getValue();

			for (final Iterator warningTypeIt = warningTypeToWarnings.entrySet().iterator(); warningTypeIt.hasNext();)
			{
				final Map.Entry warningTypeEntry = (Map.Entry)warningTypeIt.next();
				final int type = ((Integer)warningTypeEntry.getKey()).intValue();
				final List warnings = (List)warningTypeEntry.getValue();

				final String header = Warning.getMessageHeader(type);
				process.addMessage(header);
				warningPrintWriter.println(header);
				// warningCount advances in the loop update, once per printed warning, so it counts
				// warnings rather than signatures or types.
				for (final Iterator warningIt = warnings.iterator(); warningIt.hasNext(); warningCount++)
				{
					final Warning warning = (Warning)warningIt.next();
					process.addMessage("\t" + warning.getMessage());
					warningPrintWriter.println("\t" + warning.getMessage());
				}
			}
		}

		if (!m_signatureToWarningTypeToWarnings.isEmpty())
		{
			process.addMessage("==============================");
			process.addMessage("End of warnings");
			process.addMessage("==============================");
			process.addMessage("");
			process.addMessage("Finished generating signatures. " + warningCount + " warnings generated.");
		}
		else
		{
			process.addMessage("Finished generating signatures.");
		}

		// An empty string tells the caller the build produced no warnings.
		final String warnings = (warningStringWriter == null) ? "" : warningStringWriter.getBuffer().toString();
		return(warnings);
	}

	private Map
		getWrapperListToRequestedTestingSampleIds()
	{
		// Keys are the List from getWrappersOrdered, and buildSignatures looks them up with a list
		// built the same way, relying on List.equals comparing element by element. Ids from every
		// signature of one group are merged into one list; each wrapper then picks out only the
		// ids of its own samples.
		Map wrapperListToRequestedTestingSampleIds = new HashMap();
		for (final Iterator itr = getAgent().getClassifierSignatures().iterator(); itr.hasNext(); )
		{
			ClassifierSignature signature = (ClassifierSignature)itr.next();
			final List ordererdWrapperList = signature.getWrappersOrdered();
			List requestedTestingSampleIds = (List)wrapperListToRequestedTestingSampleIds.get(ordererdWrapperList);
			if (requestedTestingSampleIds == null)
			{
				requestedTestingSampleIds = new ArrayList();
				wrapperListToRequestedTestingSampleIds.put(ordererdWrapperList, requestedTestingSampleIds);
			}

			requestedTestingSampleIds.addAll(signature.getRequestedTestingSampleIds());
		}

		return(wrapperListToRequestedTestingSampleIds);
	}

	public void
		buildSignatures(final Map c_wrapperListToRequestedTestingSampleIds)
		throws ProgressCancelledException
	{
		// Create a set to hold records of what wrappers have already been done.  This
		// prevents building multiple classifiers for the same wrapper if the same wrapper
		// is present on multiple connectors.
		final Set built = new HashSet();

		// Sort the list of connectors so we build signatures in the same order each time
		final List connectors = getAgent().getAllConnectors();
		// Sorting by source and name gives the same build order, and so the same log and warning
		// order, on every run.
		java.util.Collections.sort(connectors, Connector.getComparatorBySourceAndName());

		// Build classifiers
		for (final Iterator it = connectors.iterator(); it.hasNext();)
		{
			final Connector connector = (Connector)it.next();

			// A connector with one wrapper needs no classifier, so it only advances progress.
			if (connector.isConnectedToMultipleWrappers())
			{
				// Make an ordered list of all the wrappers on this connector
				List orderedWrappers = connector.getTargetWrappers();
				orderedWrappers = Wrapper.getWrappersOrdered(orderedWrappers);

				// Because lists compare by content, two connectors whose wrappers order to the
				// same list build that group only once.
				if (!built.contains(orderedWrappers))
				{
					// Mark this wrapper list as built
					built.add(orderedWrappers);

					// Build the classification methods for this list of wrappers
					List requestedTestingSampleIds = (List)c_wrapperListToRequestedTestingSampleIds.get(orderedWrappers);
					buildSignatures(orderedWrappers, connector.getClassifierMethodType(), requestedTestingSampleIds);
				}
			}

			// Increment the progress
			incrementProgress(5);
			// Cancel if requested
			getProcess().cancelIfRequested();
		}
	}

	public void
		removeSignatures(final boolean c_shouldDeleteSignatureData)
		throws ProgressCancelledException
	{
		// Delete the old classifier signatures
		for (final Iterator it = getAgent().getWrappers().iterator(); it.hasNext();)
		{
			final Wrapper wrapper = (Wrapper)it.next();
			// Runs for every wrapper of the agent, not only those on multi-wrapper connectors, so
			// no signature survives from an earlier build.
			wrapper.removeClassifierSignatures();
			// Increment the progress
			incrementProgress();
		}

		if (c_shouldDeleteSignatureData)
		{
			AgentRepository agentRepository = getAgent().getAgentRepository();
			// Deleting the persisted data here keeps the repository from holding signatures that
			// writeSignatures will not replace.
			agentRepository.deleteClassifierSignatureData(getAgent().getId(), true);
		}
	}

	private void
		writeSignatures()
	{
		// The factory registered for Wrapper is assumed to be a WrapperFactory; every wrapper is
		// stored, including ones that ended up with no signature.
		final WrapperFactory wrapperFactory = (WrapperFactory)ObjectFactory.getFactory(Wrapper.class);
		for (final Iterator it = getAgent().getWrappers().iterator(); it.hasNext();)
		{
			final Wrapper wrapper = (Wrapper)it.next();
			wrapperFactory.storeClassifierSignatureData(wrapper);
			// Increment the progress
			incrementProgress();
		}
	}

	private void
		buildSignatures(
			final List c_orderedWrappers,
			final ClassifierMethodType c_classifierMethodType,
			final List c_requestedTestingSampleIds)
		throws ProgressCancelledException
	{
		final List classifierSignatures = new ArrayList();
		final ProgressNotifier.Process process = getProcess();
		// The tokenization context comes from the group's first wrapper and is shared by every
		// signature of the group, so all samples are tokenized alike and their n-grams can be
		// compared.
		final TokenizationContext tokenizationContext = getTokenizationContext(c_orderedWrappers);
		// Reduced signatures are cached by sample alone but depend on this group's common n-grams,
		// so the cache is emptied per group.
		m_sampleToReducedNGramSignature.clear();

		// Create a classifier signature for each wrapper
		for (final Iterator it = c_orderedWrappers.iterator(); it.hasNext();)
		{
			final Wrapper positiveWrapper = (Wrapper)it.next();
			getProcess().cancelIfRequested();

			// Build 1 signature for the data SampleDocuments and store it with the wrapper
			List negativeWrappers = new ArrayList(c_orderedWrappers);
			// Negative wrappers are the rest of the group; a group of A, B and C gives A the
			// negatives B and C.
			negativeWrappers.remove(positiveWrapper);
			final ClassifierSignature signature = new ClassifierSignature();
			signature.setVersion(CURRENT_SIGNATURE_VERSION);
			signature.setDateGenerated(Dates.now());
			signature.setTokenizationContext(tokenizationContext);
			signature.setPositiveWrapper(positiveWrapper);
			signature.setNegativeWrappers(negativeWrappers);

			process.addMessage(signature.toDisplayString() + ".   Method: " + c_classifierMethodType.toDisplayString());

			// Cache and sort the signatures of all the training samples
			final List sampleList = positiveWrapper.getSampleDocuments();
			final NGramSignatureSorter sampleSignatureSorter = new NGramSignatureSorter();
			final List testingSampleIds = new ArrayList();
			// Each sample becomes a testing sample if its id was requested, otherwise a training
			// sample added to the sorter. This first loop must run over every wrapper before any
			// scoring, because negative sample ids are resolved through the cache filled here by
			// their own wrappers.
			for (final Iterator sampleIt = sampleList.iterator(); sampleIt.hasNext();)
			{
				final SampleDocument sampleDocument = (SampleDocument)sampleIt.next();
				final String sampleId = sampleDocument.getFileNameWithWrapper();
				// Every sample is cached, testing ones too, so all later lookups by id succeed
				// within this build.
				cacheSampleDocument(sampleDocument, sampleId);
				if ((c_requestedTestingSampleIds != null) && c_requestedTestingSampleIds.contains(sampleId))
				{
					testingSampleIds.add(sampleId);
				}
				else
				{
					sampleSignatureSorter.addSignature(sampleDocument.getNGramSignature(signature.getTokenizationContext()), sampleId);
				}
			}
			// Training ids are taken in the sorter's order, and that order fixes each training
			// sample's score index.
			sampleSignatureSorter.sort(1);

			signature.setTrainingSampleIds(sampleSignatureSorter.getSortedIds());
			signature.setTestingSampleIds(testingSampleIds);
			// The requested ids are reset to those actually found among this wrapper's samples, so
			// ids of removed samples drop out.
			signature.setRequestedTestingSampleIds(new ArrayList(testingSampleIds));
			// Save the sample ids of all the negative samples
			List negativeSampleIds = new ArrayList();
			// Negative ids are gathered in negative-wrapper order; their scores follow the
			// training and testing scores in that same order.
			for (final Iterator nwit = negativeWrappers.iterator(); nwit.hasNext();)
			{
				final Wrapper negativeWrapper = (Wrapper)nwit.next();
				for (final Iterator asit = negativeWrapper.getSampleDocuments().iterator(); asit.hasNext();)
				{
					final SampleDocument sampleDocument = (SampleDocument)asit.next();
					final String sampleId = sampleDocument.getFileNameWithWrapper();
					negativeSampleIds.add(sampleId);
				}
			}
			signature.setNegativeSampleIds(negativeSampleIds);

			positiveWrapper.addClassifierSignature(signature);
			classifierSignatures.add(signature);
		}

		// Must run after all training splits are known and before any reduced signature is
		// requested, since getReducedNGramSignature subtracts the result of this step.
		if (shouldRemoveCommonNgrams())
		{
			buildCommonTrainingNGramSignature(classifierSignatures);
		}

		// Build all positive classifiers
		for (final Iterator it = classifierSignatures.iterator(); it.hasNext();)
		{
			final ClassifierSignature signature = (ClassifierSignature)it.next();
			getProcess().cancelIfRequested();

			ClassifierMethod method = null;
			// If the method type reports both kinds, the wrapper method is built second and is the
			// one saved.
			if (c_classifierMethodType.isNGram())
			{
				method = new NGramClassifierMethod(signature.getSampleIdCount(), signature.getTokenizationContext());
				buildNGramClassifierMethod(signature, (NGramClassifierMethod)method);
			}
			if (c_classifierMethodType.isWrapper())
			{
				method = new WrapperClassifierMethod(signature.getSampleIdCount());
				buildWrapperClassifierMethod(signature, (WrapperClassifierMethod)method, signature.getPositiveWrapper().getManualClassificationNodes());
			}

			// Save the methods
			List methods = new ArrayList(1);
			methods.add(method);
			// Every positive method is stored before the negative phase starts, because a negative
			// n-gram method reads the positive methods of its sibling signatures.
			signature.setPositiveMethods(methods);
		}

		// Build all negative classifiers
		for (final Iterator it = classifierSignatures.iterator(); it.hasNext();)
		{
			final ClassifierSignature signature = (ClassifierSignature)it.next();
			getProcess().cancelIfRequested();

			List negativeMethods = new ArrayList();
			// With negative generation off, signatures still get an empty list, so later loops
			// over negative methods work unchanged.
			if (shouldGenerateNegativeMethods())
			{
				ClassifierMethod method = null;
				// Only n-gram negative methods are built; a wrapper-only type leaves the list
				// empty.
				if (c_classifierMethodType.isNGram())
				{
					method = buildNGramNegativeClassifierMethod(signature);
					negativeMethods.add(method);
				}
				if (c_classifierMethodType.isWrapper())
				{
					// TODO - implement negative wrapper methods
				}
			}

			// Save the methods
			signature.setNegativeMethods(negativeMethods);
		}

		// Set the confidence of all classifier methods
		for (final Iterator it = classifierSignatures.iterator(); it.hasNext();)
		{
			final ClassifierSignature signature = (ClassifierSignature)it.next();
			getProcess().cancelIfRequested();

			// Only training samples count, not requested test samples. With 5 training samples a
			// warning is added and every method's confidence is set to 0, even if all scores were
			// good.
			if (signature.getTrainingSampleIds().size() < MINIMUM_TRAINING_SAMPLES_REQUIRED)
			{
				addTooFewSamples(signature);
				for (final Iterator it2 = signature.getPositiveMethods().iterator(); it2.hasNext();)
				{
					final ClassifierMethod method = (ClassifierMethod)it2.next();
					method.setConfidence(0);
				}
				for (final Iterator it2 = signature.getNegativeMethods().iterator(); it2.hasNext();)
				{
					final ClassifierMethod method = (ClassifierMethod)it2.next();
					method.setConfidence(0);
				}
			}
		}
	}

	private void
		buildNGramClassifierMethod(
			final ClassifierSignature c_signature,
			final NGramClassifierMethod c_method)
	{
		// The ordered wrapper list keys the common-n-gram lookup used when fetching reduced
		// signatures.
		final List wrappers = c_signature.getWrappersOrdered();

		// Add the training samples
		final List trainingSampleIds = c_signature.getTrainingSampleIds();
		final List trainingSamples = new ArrayList(trainingSampleIds.size());
		final List trainingSignatures = new ArrayList(trainingSampleIds.size());
		for (int i = 0; i < trainingSampleIds.size(); ++i)
		{
			final String sampleId = (String)trainingSampleIds.get(i);
			// Documents and signatures are added in training-id order, so index i refers to the
			// same sample in all three lists.
			trainingSamples.add(getSampleDocument(sampleId).getDocument());
			trainingSignatures.add(getSampleNGramSignature(sampleId, wrappers));
		}
		// Build the pattern
		NGramSignatureConstruction sc = c_method.buildPattern(trainingSampleIds, trainingSamples, trainingSignatures, true);
		// save the signature construction
		cacheNGramSignatureConstruction(c_signature, sc);
		// Training samples get a score of 1 because they are part of the pattern
		for (int i = 0; i < trainingSampleIds.size(); ++i)
		{
			// Training scores take indexes 0 to training count minus one, set to 1 because those
			// samples formed the pattern.
			c_method.setSampleScore(i, 1);
		}

		// Add the positive test samples
		List testingSignatures = new ArrayList();
		List testingSampleIds = c_signature.getTestingSampleIds();
		for (int i = 0; i < testingSampleIds.size(); ++i)
		{
			final String sampleId = (String)testingSampleIds.get(i);
			testingSignatures.add(getSampleNGramSignature(sampleId, wrappers));
		}
		// Scores are laid out as training, then testing, then negative. With 6 training, 2 testing
		// and 4 negative samples, testing takes 6 and 7 and negative takes 8 to 11.
		int positiveScoreOffset = trainingSignatures.size();
		// NOTE: setSampleScores ensures the scores vector is large enough
		c_method.setSampleScores(positiveScoreOffset, testingSignatures);

		// Add the negative samples
		List negativeSignatures = new ArrayList();
		List negativeSampleIds = c_signature.getNegativeSampleIds();
		for (int i = 0; i < negativeSampleIds.size(); ++i)
		{
			final String sampleId = (String)negativeSampleIds.get(i);
			negativeSignatures.add(getSampleNGramSignature(sampleId, wrappers));
		}
		int negativeScoreOffset = positiveScoreOffset + testingSignatures.size();
		// NOTE: setSampleScores ensures the scores vector is large enough
		c_method.setSampleScores(negativeScoreOffset, negativeSignatures);

		// Set the thresholds
		c_method.buildThreshold(negativeScoreOffset);

		// Check if the method poses problems for any testing or negative samples
		final float[] scores = c_method.getSampleScores();
		final float threshold = c_method.getThreshold();
		float confidence = 1;

		// Add all testing samples failed ngram warnings
		testingSampleIds = c_signature.getTestingSampleIds();
		for (int i = 0; i < testingSampleIds.size(); ++i)
		{
			// A test sample under the threshold does not classify as its own wrapper; one such
			// sample drops the method's confidence to 0.
			if (scores[positiveScoreOffset + i] < threshold)
			{
				final String sampleId = (String)testingSampleIds.get(i);
				addTestSampleFailed(c_signature, c_method, getSampleDocument(sampleId));
				confidence = 0;
			}
		}

		// Add all ambiguous samples warnings
		negativeSampleIds = c_signature.getNegativeSampleIds();
		for (int i = 0; i < negativeSampleIds.size(); ++i)
		{
			// A score equal to the threshold counts as a match, so a negative sample scoring
			// exactly at the threshold is reported as ambiguous.
			if (scores[negativeScoreOffset + i] >= threshold)
			{
				final String sampleId = (String)negativeSampleIds.get(i);
				addAmbiguousSample(c_signature, c_method, getSampleDocument(sampleId));
				confidence = 0;
			}
		}

		// Confidence stays 1 only when every testing sample reaches the threshold and every
		// negative sample falls below it.
		c_method.setConfidence(confidence);
	}

	private NGramClassifierMethod
		buildNGramNegativeClassifierMethod(final ClassifierSignature c_signature)
	{
		// TODO - Test the pattern against all the negative samples as well
		final List orderedWrappers = c_signature.getWrappersOrdered();

		// Get all of the positive patterns of the negative wrappers
		final NGramSignatureConstruction patternConstruction = new NGramSignatureConstruction(false);
		// NOTE: Progress is not incremented during training
		for (final Iterator it = c_signature.getNegativeWrappers().iterator(); it.hasNext();)
		{
			final Wrapper negativeWrapper = (Wrapper)it.next();
			// TODO: cache positive patterns?
			final ClassifierSignature negativeClassifierSignature = negativeWrapper.getClassifierSignature(orderedWrappers);
			final NGramClassifierMethod positiveMethod = (NGramClassifierMethod)negativeClassifierSignature.getPositiveMethods().get(0);
			// NOTE: Progress is not incremented during training
			patternConstruction.addDocument(null, null, positiveMethod.getPattern());
		}
		// NOTE: Progress is not incremented during training
		final NGramSignature pattern = patternConstruction.getLastNGramSignature();

		// Remove all positive training samples
		List positiveSampleIds = c_signature.getTrainingSampleIds();
		// Stops early once the pattern is empty, since nothing more can be removed.
		for (int i = 0; (i < positiveSampleIds.size()) && !pattern.isEmpty(); ++i)
		{
			String id = (String)positiveSampleIds.get(i);
			NGramSignature signature = getSampleNGramSignature(id, orderedWrappers);
			pattern.removeAll(signature);
		}

		// Remove all test samples
		positiveSampleIds = c_signature.getTestingSampleIds();
		// Testing samples belong to this wrapper too, so their n-grams are removed as well.
		for (int i = 0; (i < positiveSampleIds.size()) && !pattern.isEmpty(); ++i)
		{
			String id = (String)positiveSampleIds.get(i);
			NGramSignature signature = getSampleNGramSignature(id, orderedWrappers);
			pattern.removeAll(signature);
		}

		// Build the method
		NGramClassifierMethod method = new NGramClassifierMethod(c_signature.getSampleIdCount(), c_signature.getTokenizationContext());
		// Set the pattern
		method.setPattern(pattern);
		// Set the threshold as low as possible (the pattern should not be found in any positive samples)
		method.setThreshold(Float.MIN_VALUE);

		// An empty pattern cannot distinguish anything, so the method gets no confidence.
		if (pattern.isEmpty())
		{
			method.setConfidence(0);
		}
		else
		{
			method.setConfidence(1);
		}

		return(method);
	}

	private void
		buildWrapperClassifierMethod(
			final ClassifierSignature c_signature,
			final WrapperClassifierMethod c_method,
			final Set c_manualClassificationNodes)
	{
		// A sample must score at least 1.0 to count as matching the wrapper.
		final float threshold = 1.0f;
		float confidence = 1.0f;
		final Wrapper wrapper = c_signature.getPositiveWrapper();
		// The pattern is the positive wrapper together with its manual classification nodes.
		c_method.setPattern(wrapper, c_manualClassificationNodes);
		c_method.setThreshold(threshold);

		// If there are no validation rules, then add a warning
		if (!wrapper.hasValidationRules())
		{
			// Missing rules only add a warning here; confidence is lowered only by the sample
			// scores below.
			addMissingValidationRules(c_signature);
		}

		// Set the scores for all of the training samples
		final List trainingSampleIds = c_signature.getTrainingSampleIds();
		for (int i = 0; i < trainingSampleIds.size(); ++i)
		{
			final String sampleId = (String)trainingSampleIds.get(i);
			final SampleDocument sampleDocument = getSampleDocument(sampleId);
			URL docContentRequestingUrl = null;
			try
			{
				// A malformed source URL aborts the whole build with a runtime exception, which
				// the static entry point logs.
				docContentRequestingUrl = new URL(sampleDocument.getSourceUrl());
			}
			catch (MalformedURLException mfe)
			{
				throw new FetchRuntimeException(mfe);
			}
			// The result array holds the score as a Float at index 0 and the Idt at index 1; no
			// third argument is passed.
			Object[] fields = c_method.getScoreAndIdt(sampleDocument.getDocument(), docContentRequestingUrl, null);
			final float docScore = ((Float)fields[0]).floatValue();
			c_method.setSampleScore(i, docScore);
			// Idts are kept per signature and sample so getIdt can return them after the build.
			cacheIdt(c_signature, sampleDocument, (Idt)fields[1]);

			// If the sample does not match the wrapper, then add a warning
			if (docScore < threshold)
			{
				// A training sample failing its own wrapper's rules is high severity because
				// manual classification depends on those rules.
				addFailedValidationRules(c_signature, sampleDocument);
				confidence = 0;
			}
		}

		// Set the scores for all of the testing samples
		int offset = trainingSampleIds.size();
		// Testing scores start right after the training scores, at index trainingSampleIds.size().
		final List testingSampleIds = c_signature.getTestingSampleIds();
		for (int i = 0; i < testingSampleIds.size(); ++i)
		{
			final String sampleId = (String)testingSampleIds.get(i);
			final SampleDocument sampleDocument = getSampleDocument(sampleId);
			URL docContentRequestingUrl = null;
			try
			{
				docContentRequestingUrl = new URL(sampleDocument.getSourceUrl());
			}
			catch (MalformedURLException mfe)
			{
				throw new FetchRuntimeException(mfe);
			}
			Object[] fields = c_method.getScoreAndIdt(sampleDocument.getDocument(), docContentRequestingUrl, null);
			final float docScore = ((Float)fields[0]).floatValue();
			c_method.setSampleScore(offset + i, docScore);
			cacheIdt(c_signature, sampleDocument, (Idt)fields[1]);

			// If the sample does not match the wrapper, then add a warning
			if (docScore < threshold)
			{
				addTestSampleFailed(c_signature, c_method, sampleDocument);
				confidence = 0;
			}
		}

		// Add all ambiguous samples warnings
		offset = offset + testingSampleIds.size();
		// Negative scores follow training and testing, so with 6 training and 2 testing samples
		// the first negative lands at index 8.
		final List negativeSampleIds = c_signature.getNegativeSampleIds();
		for (int i = 0; i < negativeSampleIds.size(); ++i)
		{
			final String sampleId = (String)negativeSampleIds.get(i);
			final SampleDocument sampleDocument = getSampleDocument(sampleId);
			URL docContentRequestingUrl = null;
			try
			{
				docContentRequestingUrl = new URL(sampleDocument.getSourceUrl());
			}
			catch (MalformedURLException mfe)
			{
				throw new FetchRuntimeException(mfe);
			}
			Object[] fields = c_method.getScoreAndIdt(sampleDocument.getDocument(), docContentRequestingUrl, null);
			final float docScore = ((Float)fields[0]).floatValue();
			c_method.setSampleScore(offset + i, docScore);
			cacheIdt(c_signature, sampleDocument, (Idt)fields[1]);

			if (docScore >= threshold)
			{
				// A negative sample scoring at or above 1.0 passes this wrapper's rules even
				// though it belongs to another wrapper.
				addAmbiguousSample(c_signature, c_method, sampleDocument);
				confidence = 0;
			}
		}

		// Confidence is 1 only if every training and testing sample scored at least 1.0 and every
		// negative sample scored below it.
		c_method.setConfidence(confidence);
	}

	private WrapperClassifierMethod
		buildWrapperNegativeClassifierMethod(final ClassifierSignature c_signature)
	{
		// TODO - implement negative wrapper methods
		return(null);
	}

	protected NGramSignature
		getCommonTrainingNGramSignature(final List c_orderedWrappers)
	{
		// Null when common-n-gram removal is off or the group has not been built yet; keyed by the
		// ordered wrapper list.
		return((NGramSignature)m_commonTrainingNGramSignatureMap.get(c_orderedWrappers));
	}

	private NGramSignature
		buildCommonNGramSignature(final List c_wrappers)
		throws ProgressCancelledException
	{
		final NGramSignatureConstruction sc = new NGramSignatureConstruction(false);
		final TokenizationContext tokenizationContext = getTokenizationContext(c_wrappers);
		for (final Iterator wit = c_wrappers.iterator(); wit.hasNext();)
		{
			final Wrapper wrapper = (Wrapper)wit.next();
			for (final Iterator sit = wrapper.getSampleDocuments().iterator(); sit.hasNext();)
			{
				final SampleDocument sample = (SampleDocument)sit.next();
				// Cancel if requested
				getProcess().cancelIfRequested();

				sc.addDocument("", null, sample.getNGramSignature(tokenizationContext));
			}
		}

		final NGramSignature commonNGramSignature = sc.getLastNGramSignature();
		return(commonNGramSignature);
	}

	private void
		buildCommonTrainingNGramSignature(final List c_orderedClassifierSignatures)
		throws ProgressCancelledException
	{
		// Only training samples are combined, taken from every signature of the group; a sample is
		// training for its own wrapper only, so each sample is added once.
		final NGramSignatureConstruction sc = new NGramSignatureConstruction(false);
		for (final Iterator sit = c_orderedClassifierSignatures.iterator(); sit.hasNext();)
		{
			final ClassifierSignature classifierSignature = (ClassifierSignature)sit.next();
			for (final Iterator it = classifierSignature.getTrainingSampleIds().iterator(); it.hasNext();)
			{
				final String sampleId = (String)it.next();
				// Cancel if requested
				getProcess().cancelIfRequested();

				final SampleDocument sample = getSampleDocument(sampleId);
				// Only the n-gram signature matters here; no id or document is attached.
				sc.addDocument("", null, sample.getNGramSignature(classifierSignature.getTokenizationContext()));
			}
		}

		final NGramSignature commonNGramSignature = sc.getLastNGramSignature();
		// The group comes from a multi-wrapper connector, so the list has at least two signatures,
		// and they all share one ordered wrapper list, which getReducedNGramSignature uses to find
		// the result.
		final List wrappers = ((ClassifierSignature)c_orderedClassifierSignatures.get(0)).getWrappersOrdered();
		m_commonTrainingNGramSignatureMap.put(wrappers, commonNGramSignature);
	}

	private void
		cacheSampleDocument(
			final SampleDocument c_sample,
			final String c_id)
	{
		// Ids come from getFileNameWithWrapper; a later sample with the same id replaces the
		// earlier one.
		m_sampleIdToSampleDocument.put(c_id, c_sample);
	}

	private NGramSignature
		getSampleNGramSignature(
			final String c_sampleId,
			final List c_orderedWrappers)
	{
		final SampleDocument sample = getSampleDocument(c_sampleId);
		// The flag chooses between the reduced signature, with common training n-grams removed,
		// and the plain one.
		if (shouldRemoveCommonNgrams())
		{
			return(getReducedNGramSignature(sample, c_orderedWrappers));
		}
		return(sample.getNGramSignature(getTokenizationContext(c_orderedWrappers)));
	}

	public SampleDocument
		getSampleDocument(final String c_id)
	{
		// Returns null for an id that was not cached while building signatures with this builder.
		return((SampleDocument)m_sampleIdToSampleDocument.get(c_id));
	}

	private synchronized NGramSignature
		getReducedNGramSignature(
			final SampleDocument c_sample,
			final List c_orderedWrappers)
	{
		// Cached per sample; valid only for the current group because buildSignatures empties this
		// map at the start of each group.
		NGramSignature signature = (NGramSignature)m_sampleToReducedNGramSignature.get(c_sample);
		if (signature == null)
		{
			// A new NGramSignature is built from the sample's signature, and the common n-grams
			// are removed from that new object rather than from the one the sample returned.
			signature = new NGramSignature(c_sample.getNGramSignature(getTokenizationContext(c_orderedWrappers)));
			signature.removeAll(getCommonTrainingNGramSignature(c_orderedWrappers));
			m_sampleToReducedNGramSignature.put(c_sample, signature);
		}

		return(signature);
	}

	private void
		cacheNGramSignatureConstruction(
			final ClassifierSignature c_signature,
			final NGramSignatureConstruction c_sc)
	{
		m_classifierSignatureToNGramSignatureConstruction.put(c_signature, c_sc);
	}

	public NGramSignatureConstruction
		getNGramSignatureConstruction(final ClassifierSignature c_signature)
	{
		// Null for signatures built with a wrapper method or not built by this builder.
		return((NGramSignatureConstruction)m_classifierSignatureToNGramSignatureConstruction.get(c_signature));
	}

	private void
		cacheIdt(
			final ClassifierSignature c_signature,
			final SampleDocument c_sampleDocument,
			final Idt c_idt)
	{
		// The inner map is created lazily on the first Idt for a signature.
		Map m = (Map)m_classifierSignatureToSampleToIdt.get(c_signature);
		if (m == null)
		{
			m = new HashMap();
			m_classifierSignatureToSampleToIdt.put(c_signature, m);
		}

		m.put(c_sampleDocument, c_idt);
	}

	public Idt
		getIdt(
			final ClassifierSignature c_signature,
			final SampleDocument c_sampleDocument)
	{
		// Null when the signature has no wrapper-method results or the sample was not scored.
		final Map m = (Map)m_classifierSignatureToSampleToIdt.get(c_signature);
		if (m == null)
		{
			return(null);
		}

		return((Idt)m.get(c_sampleDocument));
	}

	public static List
		getFirstSignatureList(final Agent c_agent)
	{
		// Uses only the first multi-wrapper connector in the agent's connector order (unsorted
		// here, unlike the build) and looks up each wrapper's signature by the exact ordered list;
		// the result is empty if no such connector exists.
		final List signatures = new ArrayList();
		for (final Iterator it = c_agent.getAllConnectors().iterator(); it.hasNext();)
		{
			final Connector connector = (Connector)it.next();
			if (connector.isConnectedToMultipleWrappers())
			{
				List wrappers = connector.getTargetWrappers();
				wrappers = Wrapper.getWrappersOrdered(wrappers);
				for (final Iterator wit = wrappers.iterator(); wit.hasNext();)
				{
					final Wrapper wrapper = (Wrapper) wit.next();
					final ClassifierSignature signature = wrapper.getClassifierSignature(wrappers);
					signatures.add(signature);
				}
				break;
			}
		}

		return(signatures);
	}

	private TokenizationContext
		getTokenizationContext(final List c_orderedWrappers)
	{
		// The first wrapper of the ordered list sets the tokenization for the whole group; an
		// empty list throws.
		return(getTokenizationContext((Wrapper)c_orderedWrappers.get(0)));
	}

	private TokenizationContext
		getTokenizationContext(final Wrapper c_wrapper)
	{
		// The same tokenizer id is used for every wrapper, so signatures of different groups are
		// tokenized the same way.
		final String tokenizerId = "Basic";
		return(c_wrapper.buildTokenizationContext(tokenizerId));
	}

/////////////////////////////////////////////////////////////////////////////////////////
//  Private Classes
/////////////////////////////////////////////////////////////////////////////////////////
	protected static class Warning {

		/**
		 * Warning types; each one selects a header, message, problem and suggested action in the
		 * methods below.
		 */
		public static final int TOO_FEW_SAMPLES = 1;
		public static final int AMBIGUOUS_SAMPLE_NGRAM = 2;
		public static final int AMBIGUOUS_SAMPLE_WRAPPER = 3;
		public static final int VALIDATION_RULES_MISSING = 4;
		public static final int VALIDATION_RULES_FAILED = 5;
		public static final int TEST_SAMPLE_FAILED_NGRAM = 6;
		public static final int TEST_SAMPLE_FAILED_WRAPPER = 7;

		/**
		 * Severities: missing rules, failed rules and ambiguity are high; too few samples and
		 * failed test samples are low.
		 */
		public static final int NONE = 0;
		public static final int LOW = 1;
		public static final int HIGH = 2;

		protected ClassifierSignature m_signature;
		protected int m_type;
		protected List m_negativeWrappers;
		protected SampleDocument m_sampleDocument;
		protected int m_severity;

		protected
			Warning(
				final ClassifierSignature c_signature,
				final int c_type,
				final int c_severity)
		{
			m_signature = c_signature;
			m_type = c_type;
			m_severity = c_severity;
		}

		protected ClassifierSignature
			getSignature()
		{
			return(m_signature);
		}

		protected int
			getType()
		{
			return(m_type);
		}

		protected SampleDocument
			getSampleDocument()
		{
			return(m_sampleDocument);
		}

		protected void
			setSampleDocument(final SampleDocument c_sampleDocument)
		{
			m_sampleDocument = c_sampleDocument;
		}

		protected int
			getSeverity()
		{
			return(m_severity);
		}

		protected void
			setNegativeWrappers(final List c_negativeWrappers)
		{
			m_negativeWrappers =c_negativeWrappers;
		}

		protected static String
			getMessageHeader(final int c_type)
		{
			String message = null;
			switch (c_type)
			{
				case TOO_FEW_SAMPLES:
					// The 6 in these texts is a literal, not MINIMUM_TRAINING_SAMPLES_REQUIRED, so
					// changing that constant leaves the text unchanged.
					message = "Wrappers with less than 6 samples:";
					break;
				case AMBIGUOUS_SAMPLE_NGRAM:
					message = "Sample pages classify as more than one wrapper.\nPlease use manual classification:";
					break;
				case AMBIGUOUS_SAMPLE_WRAPPER:
					message = "Sample pages classify as more than one wrapper.\nPlease add additional validation rules:";
					break;
				case VALIDATION_RULES_MISSING:
					message = "Wrappers with no validation rules (Validation rules are required for manual classification):";
					break;
				case VALIDATION_RULES_FAILED:
					message = "Sample pages fail validation rules (Validation rules cannot fail for manual classification):";
					break;
				case TEST_SAMPLE_FAILED_NGRAM:
					message = "Test sample pages do not classify as wrapper:";
					break;
				case TEST_SAMPLE_FAILED_WRAPPER:
					message = "Test sample pages fail validation rules (Validation rules cannot fail for manual classification):";
					break;
				default:
					throw new FetchRuntimeException("Unknown warning type: '" + c_type + "'");
			}

			return(message);
		}

		protected String
			getMessage()
		{
			switch (getType())
			{
				case TOO_FEW_SAMPLES:
					return(m_signature.getPositiveWrapper().toDisplayString());

				case AMBIGUOUS_SAMPLE_NGRAM:
				{
					// Names the wrapper the sample belongs to and the wrapper whose method also
					// matched it.
					StringBuffer sb = new StringBuffer();
					sb.append(m_sampleDocument.toDisplayString());
					sb.append("\tWrappers: ");
					sb.append(m_sampleDocument.getWrapper().toDisplayString());
					sb.append(", ");
					sb.append(m_signature.getPositiveWrapper().toDisplayString());
					return(sb.toString());
				}

				case AMBIGUOUS_SAMPLE_WRAPPER:
				{
					StringBuffer sb = new StringBuffer();
					sb.append(m_sampleDocument.toDisplayString());
					sb.append("\tWrappers: ");
					sb.append(m_sampleDocument.getWrapper().toDisplayString());
					sb.append(", ");
					sb.append(m_signature.getPositiveWrapper().toDisplayString());
					return(sb.toString());
				}

				case VALIDATION_RULES_MISSING:
					return(m_signature.getPositiveWrapper().toDisplayString());

				case VALIDATION_RULES_FAILED:
					return(m_sampleDocument.toDisplayString());

				case TEST_SAMPLE_FAILED_NGRAM:
					return(m_sampleDocument.toDisplayString());

				case TEST_SAMPLE_FAILED_WRAPPER:
					return(m_sampleDocument.toDisplayString());

				default:
					throw new FetchRuntimeException("Unknown warning type: '" + getType() + "'");
			}
		}

		protected String
			getProblem()
		{
			switch (getType())
			{
				// Short problem text per type; types without a sample describe the wrapper
				// instead.
				case TOO_FEW_SAMPLES:
					return("Less than 6 samples.");

				case AMBIGUOUS_SAMPLE_NGRAM:
					return("Dissimilar to other samples in '" + getSampleDocument().getWrapper().toDisplayString() + "'.");

				case AMBIGUOUS_SAMPLE_WRAPPER:
					return("Validation rules succeed for '" + getSignature().getPositiveWrapper().toDisplayString() + "'.");

				case VALIDATION_RULES_MISSING:
					return("No validation rules.");

				case VALIDATION_RULES_FAILED:
					return("Validation rules fail for '" + getSampleDocument().getWrapper().toDisplayString() + "'.");

				case TEST_SAMPLE_FAILED_NGRAM:
					return("Dissimilar to other samples in '" + getSampleDocument().getWrapper().toDisplayString() + "'.");

				case TEST_SAMPLE_FAILED_WRAPPER:
					return("Validation rules fail for '" + getSampleDocument().getWrapper().toDisplayString() + "'.");

				default:
					throw new FetchRuntimeException("Unknown warning type: '" + getType() + "'");
			}
		}

		protected String
			getSuggestedAction()
		{
			switch (getType())
			{
				// Suggested fix per type; ambiguous n-gram samples are suggested to move to the
				// wrapper that matched them.
				case TOO_FEW_SAMPLES:
					return("Add more samples.");

				case AMBIGUOUS_SAMPLE_NGRAM:
					return("Move sample to '" + getSignature().getPositiveWrapper().toDisplayString() + "'.");

				case AMBIGUOUS_SAMPLE_WRAPPER:
					return("Add additional validation rules to '" + getSignature().getPositiveWrapper().toDisplayString() + "'.");

				case VALIDATION_RULES_MISSING:
					return("Add validation rules.");

				case VALIDATION_RULES_FAILED:
					return("Fix validation rules for '" + getSampleDocument().getWrapper().toDisplayString() + "'.");

				case TEST_SAMPLE_FAILED_NGRAM:
					return("Move sample to different wrapper OR crete new wrapper OR delete sample OR ignore.");

				case TEST_SAMPLE_FAILED_WRAPPER:
					return("Fix validation rules for '" + getSampleDocument().getWrapper().toDisplayString() + "'.");

				default:
					throw new FetchRuntimeException("Unknown warning type: '" + getType() + "'");
			}
		}

		protected static Comparator
			getWarningComparatorBySample()
		{
			return(new Comparator() {
				public int
					compare(
						final Object c_warningObjectA,
						final Object c_warningObjectB)
				{
					// Both warnings must carry a sample; TOO_FEW_SAMPLES and
					// VALIDATION_RULES_MISSING warnings have none and cannot be compared here.
					final SampleDocument sampleA = ((Warning)c_warningObjectA).getSampleDocument();
					final SampleDocument sampleB = ((Warning)c_warningObjectB).getSampleDocument();
					return(sampleA.getFileNameWithWrapper().compareTo(sampleB.getFileNameWithWrapper()));
				}
			});
		}
	}

}
