/*
 * Builds the text of a main plan from the connector and wrapper structure of an agent, or of a
 * feed's agent, and stores it through the agent repository. Each plan line is an operator that
 * reads and writes named streams, so sections connect only by name. buildPlan resets the per-run
 * fields and fills m_graph through buildGraph. fillInPlan then appends sections in a fixed order:
 * inputs and outputs, initialization, input transforms, request bindings, per-connector fetches
 * interleaved with per-wrapper processing, error unions, XML conversion, output combination and
 * feed post-processing. The mode is fixed by the constructor: a non-null m_feed makes isFeed true
 * and selects every feed-specific branch.
 */
package com.eldatra.wrap.agent.plangeneration;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.javax.Strings;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.common.util.misc.DirectedGraph;
import com.eldatra.feed.data.Feed;
import com.eldatra.feed.data.InputPhase;
import com.eldatra.feed.data.TransformationPipeline;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentInput;
import com.eldatra.wrap.agent.Connector;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.extract.FlattenedData;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the plan text for an agent or a feed from the structure of the agent graph.
 */
public class PlanGenerator {

	/**
	 * Written into the header comment of every generated plan through getVersion.
	 */
	public static final String VERSION = "2.0.00";

	public static final String LOG_FILE_NAME = "genplan.log";

	/**
	 * Stream names shared between sections. A producer and its consumer must use the same
	 * constant: EXECUTION_INPUT_STREAM is output by feed initialization and read by the input
	 * transforms and the binding step.
	 */
	public static final String AGENT_METADATA_STREAM = "agentMetadataStream";
	public static final String AGENT_METADATA_STREAM_XML = "agentMetadataStream_xml";
	public static final String PLAN_INPUT = "plan_input";
	public static final String AGENT_INPUT = "agentInput";
	public static final String AGENT_INPUT_STREAM = "agentInputStream";
	public static final String AGENT_INPUT_STREAM_XML = "agentInputStream_xml";
	public static final String EXECUTION_INPUT_STREAM = "execution_input";
	public static final String EXECUTION_INPUT_STREAM_XML = "execution_input_xml";
	public static final String EXECUTION_INPUT_TRANSFORMED = "execution_input_transformed";
	public static final String EXECUTION_INPUT_TRANSFORMED_AND_STORED = "execution_input_transformed_and_stored";
	public static final String EXECUTION_OUTPUT_TRANSFORMED_DATA = "execution_output_transformed_data";
	public static final String EXECUTION_OUTPUT_STREAM = "execution_output";
	public static final String PLAN_EXTENSION = "plan";
	/**
	 * Built by appending ".old" to PLAN_EXTENSION.
	 */
	public static final String ARCHIVED_PLAN_EXTENSION = PLAN_EXTENSION + ".old";
	private static final String PLAN_INPUT_XML_TAG = "plan_input";
	private static final String SESSION_XML_TAG = "session";
	private static final String TRANSACTION_XML_TAG = "transaction";
	private static final String EOS_ATTRIBUTE_XML_TAG = "eos";
	
	
	
	/**
	 * Quoted into the batch table write as the column spec "*(8000)" in addWrapperProcessing.
	 */
	public static final String DEFAULT_COLUMN_LENGTH = "8000";
	
	/**
	 * Null in agent mode. isFeed tests this field, so it decides every feed-specific branch.
	 */
	private Feed m_feed;
	private Agent m_agent;
	private ProgressNotifier.Process m_process;
	/**
	 * Set by buildGraph and read in depth order by addRequestProcessing and addErrorHandling, so
	 * buildGraph must run before fillInPlan.
	 */
	private DirectedGraph m_graph;
	private PlanText m_planText;
	/**
	 * Recreated empty on each buildPlan call. Its values are added to the result map under their
	 * own names.
	 */
	private Map m_subplanMap;
	/**
	 * Copied from the agent in buildPlan. When true, addCombineOutput inserts an XML grouping step
	 * before the combined output.
	 */
	private boolean m_shouldGroupOutput;

	/**
	 * Agent-mode constructor. m_feed stays null, so the plan takes one input per agent input and
	 * ends in <planName>_output.
	 */
	public PlanGenerator(Agent agent, ProgressNotifier.Process process) {
		this.m_feed = null;
		this.m_agent = agent;
		this.m_process = process;
		this.m_shouldGroupOutput = false;
	}
	
	/**
	 * Feed-mode constructor. The agent is read from the feed, so a null feed fails here with a
	 * NullPointerException.
	 */
	public PlanGenerator(Feed feed, ProgressNotifier.Process process) {
		this.m_feed = feed;
		this.m_agent = feed.getAgent();
		this.m_process = process;
		this.m_shouldGroupOutput = false;
	}

	public static String getVersion() {
		return VERSION;
	}

	public ProgressNotifier.Process getProcess() {
		return m_process;
	}

	public Agent getAgent() {
		return this.m_agent;
	}

	public Feed getFeed() {
		return this.m_feed;
	}

	
	/**
	 * Feed mode is tested before batch in every branch that uses both, so a feed on a batch agent
	 * is handled as a feed.
	 */
	public boolean isFeed() {
		return getFeed() != null;
	}

	public boolean isBatch() {
		return getAgent().isBatch();
	}

	/**
	 * Batch and feed plans write unfinished errors with test_dbwriteerror. Live-access plans end
	 * the request with test_finishrequest and "error" instead.
	 */
	public boolean isBatchOrFeed() {
		return isBatch() || isFeed();
	}

	
	/**
	 * Static entry point. It logs a header, loads the agent, delegates to the instance method and
	 * returns that method's result. Any failure other than cancellation is logged between
	 * separator lines with its stack trace and then rethrown.
	 */
	public static String buildAndWritePlans(AgentRepository repository, HierarchicalId agentId, String mainPlanName,
			ProgressNotifier.Process process) throws ProgressCancelledException, Throwable {
		String errors = "";
		try {

			
			// Two blank messages and a separator set this run apart from earlier output in the
			// process log.
			process.addMessage("");
			process.addMessage("");
			process.addMessage("============================================================");
			process.addMessage(Dates.toDateString(Dates.now()));
			process.addMessage("Generating plans for Agent: '" + agentId + "'");

			Agent agent = repository.getAgent(agentId);
			// A missing agent raises FetchRuntimeException, which then passes through the generic
			// catch below and is logged like any other failure.
			if (agent == null)
				throw new FetchRuntimeException("Agent does not exist: '" + agentId + "'");

			PlanGenerator builder = new PlanGenerator(agent, process);
			errors = builder.buildAndWritePlans(mainPlanName);

			process.addMessage("============================================================");
		} catch (ProgressCancelledException exception) {
			throw exception;
		} catch (Throwable e) {
			process.addMessage("");
			process.addMessage("Error building plans:");
			process.addMessage("============================================================");
			process.addMessage(Throwables.getStackTraceAsString(e));
			process.addMessage("============================================================");
			throw e;
		}
		return errors;
	}
	
	/**
	 * Accepts files whose extension, as Files.getExtension reports it, equals PLAN_EXTENSION.
	 */
	public static FileFilter getPlanFileFilter() {
		FileFilter aFilter = new FileFilter(){
			public boolean accept(File f){
				 String extension = Files.getExtension(f);
				 return (extension.equals(PLAN_EXTENSION));
			}};
			return aFilter;
	}
	
	/**
	 * Delegates to the repository, always passing true as its third argument.
	 */
	public static void deletePlans(AgentRepository repository, HierarchicalId agentId, boolean productionPlanOnly){
		repository.deletePlanFiles(agentId, productionPlanOnly, true);	
	}
	
	
	/**
	 * Builds every plan through buildPlan and stores each under its plan name for the agent's id,
	 * then returns an empty string.
	 */
	public String buildAndWritePlans(String mainPlanName) throws ProgressCancelledException {
		ProgressNotifier.Process process = getProcess();

		StringWriter sw = null;
		PrintWriter warningWriter = null;

		// buildPlan resets the generator state, so each call regenerates all plans from scratch.
		Map planMap = buildPlan(mainPlanName);

		AgentRepository repository = getAgent().getAgentRepository();
		for (Iterator planIterator = planMap.entrySet().iterator(); planIterator.hasNext();) {
			Map.Entry entry = (Map.Entry) planIterator.next();
			String planName = (String) entry.getKey();
			String planAsString = (String) entry.getValue();
			// Stored under the agent id even in feed mode, because getAgent returns the feed's
			// agent.
			repository.storePlanFile(getAgent().getId(), planName, planAsString);
		}
		process.addMessage("Finished generating plans.");

		return "";
	}

	/**
	 * This method extracts the relevant information from the agent graph, builds the plans and returns a map from
	 * plan name to plan text.
	 * 
	 * @throws ProgressCancelledException
	 */
	public Map buildPlan(String mainPlanName) throws ProgressCancelledException {
		// The progress budget is one step per connector plus two. addRequestProcessing increments
		// once per connector taken from the graph and twice after its loop. For example, 3
		// connectors give a max of 5, reached after 3 + 2 increments when the graph yields each
		// connector once.
		ProgressNotifier.Process process = getProcess();

		// Set progress bar for the various steps of this process.
		int connectorCount = getAgent().getAllConnectors().size();
		// single step before and after looping through the connectors list.
		process.setMaxProgress(connectorCount + 2);

		// Fresh per-call state. The add* helpers write into these fields, so they must be reset
		// before buildGraph and fillInPlan run.
		m_planText = new PlanText(mainPlanName);
		m_subplanMap = new HashMap();
		m_shouldGroupOutput = getAgent().shouldGroupGeneratedOutput();
		// Represents the agent graph.
		buildGraph();
		// Cancellation is checked between stages, so a request takes effect only after the current
		// stage finishes.
		getProcess().cancelIfRequested();

		// Create the plan. It will be stored in the "planText" object we are using.
		fillInPlan();
		getProcess().cancelIfRequested();

		HashMap fileNameToPlanText = new HashMap();
		// The main plan goes in first. A sub-plan with the same name would replace it, because
		// HashMap.put overwrites an existing key.
		fileNameToPlanText.put(m_planText.getName(), m_planText.toString());
		for (Iterator iter = m_subplanMap.values().iterator(); iter.hasNext();) {
			PlanText subplanText = (PlanText) iter.next();
			fileNameToPlanText.put(subplanText.getName(), subplanText.toString());
		}
		return fileNameToPlanText;
	}

	/**
	 * Creates a DirectedGraph representing the starting/next connector structure of the Agent.
	 */
	private void buildGraph() {
		// Entry connectors are added with a null parent. Then, for every connector A, each
		// connector owned by a wrapper that A targets is recorded as following A. For example, if
		// A targets wrapper W and W owns connectors B and C, then B and C are added under A.
		DirectedGraph graph = new DirectedGraph();
		for (Iterator iter = getAgent().getEntryConnectors().iterator(); iter.hasNext();) {
			Connector connector = (Connector) iter.next();
			graph.addNode(connector, null);
		}
		for (Iterator connectorIterator = getAgent().getAllConnectors().iterator(); connectorIterator.hasNext();) {
			// For each connector
			Connector connector = (Connector) connectorIterator.next();
			// For each wrapper this connector leads to.
			for (Iterator wrapperIterator = connector.getTargetWrappers().iterator(); wrapperIterator.hasNext();) {
				Wrapper targetWrapper = (Wrapper) wrapperIterator.next();
				// Each connector of the target wrapper follows this connector.
				for (Iterator iterator = targetWrapper.getConnectors().iterator(); iterator.hasNext();) {
					Connector targetConnector = (Connector) iterator.next();
					graph.addToExistingNode(targetConnector, connector);
				}
			}
		}
		m_graph = graph;
	}

	/**
	 * Populate our PlanText object according to the structure of the agent graph.
	 */
	private void fillInPlan() {
		// The order matters because each section reads streams written by earlier ones. For
		// example, addErrorHandling unions the err_<wrapperId> streams produced during request
		// processing, and addCombineOutput reads errors_xml from addGeneratePlanOutput.
		addPlanInputsAndOutputs(m_planText);
		addInitialization(m_planText);
		addTransformInputs(m_planText);
		addRetrieveRequestBindings(m_planText);
		addRequestProcessing(m_planText);
		addErrorHandling(m_planText);
		addGeneratePlanOutput(m_planText);
		addCombineOutput(m_planText);
		addFeedPostProcessing(m_planText);
	}

	// Add inputs and outputs
	private void addPlanInputsAndOutputs(PlanText planText) {
		// A feed plan takes the single text input PLAN_INPUT. An agent plan declares one input per
		// agent input, typed by getTypeAsTheseusString.
		if (isFeed()) {
			planText.addPlanInput("text", PLAN_INPUT);
			// No execution output plan stream when the wrapper output is transformed.
			if (!isTransformWrapperOutput()) {
				planText.addPlanOutput("stream", EXECUTION_OUTPUT_STREAM);
			}
		} else {
			for (Iterator iter = getAgent().getAgentInputList().iterator(); iter.hasNext();) {
				AgentInput agentInput = (AgentInput) iter.next();
				String inputName = agentInput.getName();
				String inputType = agentInput.getTypeAsTheseusString();
				planText.addPlanInput(inputType, inputName);
			}
			// Uses the same name that addCombineOutput writes, so the declared output matches the
			// stream actually produced.
			planText.addPlanOutput("stream", getCombinedOutputName(planText));
		}
	}
	
	/**
	 * Add comments and initialization operations.
	 */
	private void addInitialization(PlanText planText) {
		// The header includes the generation time, so the plan text differs between runs even when
		// the agent is unchanged.
		planText.addComment(" Generated by PlanGenerator " + PlanGenerator.getVersion() + " - " + Dates.toDateTimeString(Dates.now()));
		String planType = "Main Plan";
		// Feed is checked before batch, so a feed whose agent is batch is labelled "Main Plan,
		// Feed".
		if (isFeed()) {
			planType += ", Feed";
		} else if (isBatch()) {
			planType += ", Batch";
		} else {
			planType += ", Live Access";
		}
		planText.addComment(" Plan Type: " + planType);
		planText.addBlankLine();
		planText.addComment("*********  Initialization *********");
		if (isFeed()) {
			addFeedInitialization(planText);
		} else {
			addAgentInitialization(planText);
		}
				
	}

	private void addFeedInitialization(PlanText planText) {
		// Turns PLAN_INPUT into EXECUTION_INPUT_STREAM, which the input transforms, the binding
		// step and the XML conversion all read.
		Operator operator = Line.newOperator("test_initializefeedexecution3");
		operator.addInput(PLAN_INPUT);
		operator.addOutput(EXECUTION_INPUT_STREAM);
		planText.addLine(operator);
	}

	
	private void addAgentInitialization(PlanText planText) {
		// Construct XML representing runtime input names and values.
		Operator operator = Line.newOperator("test_makexmlnode2");
		// The first operand names the XML node. The variable-length part follows. For inputs
		// "city" and "zip", the operands are "city" city "<default>" "zip" zip "<default>".
		operator.addInputQuoted("AgentInputValues");
		// For each input, add its quoted name, its value and its quoted default value
		// as successive triples of variable length operands.
		operator.startAddingVariableLengthInputs();
		List agentInputNames = getAgent().getAgentInputNames();
		// With no agent inputs, a single empty quoted operand is added, so the variable-length
		// list still has one entry.
		if(agentInputNames.isEmpty()){
			operator.addInputQuoted("");
		} else {
			for (Iterator inputIterator = agentInputNames.iterator(); inputIterator.hasNext();) {
				String agentInputName = (String)inputIterator.next();
				operator.addInputQuoted(agentInputName);
				operator.addInput(agentInputName);
				// getAgentParameter must return a parameter for every name in getAgentInputNames,
				// or this line throws.
				String defaultValue = getAgent().getAgentParameter(agentInputName).getDefaultValue();
				operator.addInputQuoted(defaultValue);
			}
		}
		operator.stopAddingVariableLengthInputs();
		operator.addOutput("agentInputValues");
		planText.addLine(operator);
		
		// Translate the above XML into input/metadata streams for subsequent use.
		operator = Line.newOperator("test_initializeagentexecution4");
		operator.addInput("agentInputValues");
		operator.addOutput(AGENT_INPUT_STREAM);
		operator.addOutput(AGENT_METADATA_STREAM);
		planText.addLine(operator);

	}
	
	
	
	/**
	 * If the feed has an input transformation pipeline, process the raw feed input using the transformation pipeline.
	 */
	private void addTransformInputs(PlanText planText) {
		// Emits lines only for feeds with a non-empty input pipeline. Otherwise the binding step
		// reads EXECUTION_INPUT_STREAM directly.
		if (isFeed()) {
			planText.addBlankLine();
			planText.addComment("*********  Transform Inputs *********");
			// Build in steps through a growing list
			List errors = new ArrayList();
			// Retrieve pipeline if it exists
			TransformationPipeline pipeline = getFeedInputPhaseTransformationPipeline();
			// If a pipeline exists, add its stages
			if (pipeline != null) {
				int count = 0;
				// Stages are chained, each reading the previous output. With three stages the
				// streams are execution_input, execution_input_transformed_1,
				// execution_input_transformed_2, then execution_input_transformed. The last stage
				// always writes the unsuffixed name, which addRetrieveRequestBindings reads.
				String previousTransformationOutput = EXECUTION_INPUT_STREAM;
				for (Iterator iter = pipeline.getTransformationWrapperForNewRepositoryList().iterator(); iter.hasNext();) {
					TransformationWrapperForNewRepository transformationWrapperForNewRepository = 
						(TransformationWrapperForNewRepository) iter.next();
					Transformation transformation = transformationWrapperForNewRepository.getTransformation();
					count++;
					String transformationOutput;
					// Intermediate stages get numbered output names.
					if (iter.hasNext()) {
						transformationOutput = EXECUTION_INPUT_TRANSFORMED + "_" + count;
					} else {
						// Else, set final transformation output.
						transformationOutput = EXECUTION_INPUT_TRANSFORMED;
					}
					// Add the transform operation. 
					Operator operator = Line.newOperator("test_transformexecutioninput");
					operator.addInputQuoted("customTransformation");
					operator.addInputQuoted(transformation.getId().toString());
					operator.addInput(previousTransformationOutput);
					operator.addOutput(transformationOutput);
					// Each stage gets err_transform_<n>_execution_input. These are unioned and
					// written to the database as err_transformInput, which addErrorHandling adds
					// to the validation errors.
					String error = "err" + "_transform_" + count + "_" + EXECUTION_INPUT_STREAM;
					errors.add(error);
					operator.addOutput(error);
					planText.addLine(operator);
					previousTransformationOutput = transformationOutput;
				}
				Operator operator = Line.newOperator("test_unionvar");
				operator.startAddingVariableLengthInputs();
				operator.addInputs(errors);
				operator.stopAddingVariableLengthInputs();
				operator.addOutput("err" + "_unfinished_transformInput");
				planText.addLine(operator);
				planText.addOperator("test_dbwriteerror", "err" + "_unfinished_transformInput",
						"err" + "_transformInput");
			}
		}
	}

	private void addRetrieveRequestBindings(PlanText planText){
		planText.addBlankLine();
		planText.addComment("*********  Retrieve Request Bindings *********");
		// Entry id derived from "$Entry", made unique against wrapper ids by getEntryId.
		String entryId = getEntryId(getAgent());
		List quotedEntryConnectorIds = getQuotedEntryConnectorIds();
		List allBindingNames = new ArrayList();
		List allQuotedSourceIdAndNames = new ArrayList();
		// For every connector, records its quoted source-and-name operand and its bindings stream
		// <sourceId>_<name>_bindings. addRequestProcessing uses the same formula, so each fetch
		// finds its bindings stream.
		for (Iterator connectorIterator = getAgent().getAllConnectors().iterator(); connectorIterator.hasNext();) {
			Connector connector = (Connector) connectorIterator.next();
			String quotedSourceIdAndName = Strings.addQuotes(connector.getSourceIdAndName());
			String qualifiedConnectorName = getConnectorSourceId(connector) + "_" + connector.getName();
			allQuotedSourceIdAndNames.add(quotedSourceIdAndName);
			allBindingNames.add(qualifiedConnectorName + "_bindings");
		}
		
		// Stores request bindings for the entry connectors from the plan input. The retrieval step
		// below then emits one bindings stream per connector. Its outputs follow getAllConnectors
		// order, matching its quoted inputs pair by pair.
		Operator operator = Line.newOperator("test_makeandstorerequestbindings");
		operator.addInputQuoted("$Entry");
		operator.startAddingVariableLengthInputs();
		operator.addInputs(quotedEntryConnectorIds);
		operator.stopAddingVariableLengthInputs();
		if (isFeed()) {
			// The input is chosen to match addTransformInputs: its final output when an input
			// pipeline exists, the raw execution input otherwise.
			if (hasInputTransformations()) {
				operator.addInput(EXECUTION_INPUT_TRANSFORMED);
			} else {
				operator.addInput(EXECUTION_INPUT_STREAM);
			}
			operator.addOutput(EXECUTION_INPUT_TRANSFORMED_AND_STORED);
		} else {
			operator.addInput(AGENT_INPUT_STREAM);
			// String concatenation, so the stream is named "agentInputStream2". The retrieval step
			// reads the same expression.
			operator.addOutput(AGENT_INPUT_STREAM + 2);
		}
		operator.addOutput("err" + "_makeandstorebindings_" + entryId);
		planText.addLine(operator);
		
		operator = Line.newOperator("test_retrieverequestbindings");
		operator.startAddingVariableLengthInputs();
		operator.addInputs(allQuotedSourceIdAndNames);
		operator.stopAddingVariableLengthInputs();
		
		if (isFeed()) {
			operator.addInput(EXECUTION_INPUT_TRANSFORMED_AND_STORED);
		} else {
			operator.addInput(AGENT_INPUT_STREAM + 2);
		}
		operator.addOutput("err" + "_retrievebindings");

		operator.startAddingVariableLengthOutputs();
		operator.addOutputs(allBindingNames);
		operator.stopAddingVariableLengthOutputs();
		planText.addLine(operator);
		
		// Collect errors from above.
		operator = Line.newOperator("test_unionvar");
		operator.startAddingVariableLengthInputs();
		operator.addInput("err" + "_makeandstorebindings_" + entryId);
		operator.addInput("err" + "_retrievebindings");
		operator.stopAddingVariableLengthInputs();
		operator.addOutput("err" + "_unfinished_" + entryId);
		planText.addLine(operator);

		// Write error message
		if (isBatchOrFeed()) {
			planText.addOperator("test_dbwriteerror", "err" + "_unfinished_" + entryId, "err" + "_"
					+ entryId);
		} else {
			operator = Line.newOperator("test_finishrequest");
			operator.addInput("err" + "_unfinished_" + entryId);
			operator.addInputQuoted("error");
			operator.addOutput("err" + "_" + entryId);
			operator.addOutput("unused_" + entryId);
			planText.addLine(operator);
		}	
	}
	
	
	private void addRequestProcessing(PlanText planText) {
		// Connectors which have been processed so far.
		List connectorsProcessed = new ArrayList();
		for (Iterator connectorIterator = m_graph.getObjectsOrderedByDepth().iterator(); connectorIterator.hasNext();) {
			// For each connector
			Connector connector = (Connector) connectorIterator.next();
			// Add the operations to fetch data for this connector.
			addRequestProcessing(planText, connector);
			connectorsProcessed.add(connector);
			// For each wrapper that receives data from this connector
			for (Iterator wrapperIterator = connector.getTargetWrappers().iterator(); wrapperIterator.hasNext();) {
				Wrapper wrapper = (Wrapper) wrapperIterator.next();
				// If all of the wrapper's data source connectors have been completed
				if (connectorsProcessed.containsAll(wrapper.getSourceConnectors())) {
					// Add the next operations to those lines of text already gathered.
					addWrapperProcessing(planText, wrapper);
				}
			}
			// One increment per connector. The two after the loop cover the extra two steps
			// budgeted in buildPlan.
			getProcess().incrementCurrentProgress();
		}
		getProcess().incrementCurrentProgress();
		getProcess().incrementCurrentProgress();
	}

	/**
	 * A connector with one target writes <q>_page_to_<wrapperId> directly from the fetch. A
	 * connector with several targets writes <q>_page, and test_classify splits it into one page
	 * stream per wrapper. Either way each wrapper finds the name addUnionOfSourcePages builds. For
	 * example, source "$Entry" and name "list" give q = "Entry_list" when no wrapper is named
	 * "Entry".
	 */
	private void addRequestProcessing(PlanText planText, Connector connector) {
		String connectorSourceId = getConnectorSourceId(connector);
		String quotedConnectorSourceId = Strings.addQuotes(connectorSourceId);
		String connectorName = connector.getName();
		String quotedConnectorName = Strings.addQuotes(connectorName);
		String qualifiedConnectorName = connectorSourceId + "_" + connectorName;
		String bindingsName = qualifiedConnectorName + "_bindings";
		List errors = new ArrayList();

		planText.addBlankLine();
		planText.addComment("*********  Request " + qualifiedConnectorName + "  *********");
		Operator operator = Line.newOperator("test_fetch");
		operator.addInputQuoted(connector.getSourceIdAndName());
		operator.addInput(bindingsName);
		
		if(connector.isConnectedToMultipleWrappers()){
			operator.addOutput(qualifiedConnectorName + "_page");
		} else {
			// The single-target branch reads the first target, so a connector with no target
			// wrappers throws here.
			Wrapper targetWrapper = (Wrapper)connector.getTargetWrappers().get(0);
			operator.addOutput(qualifiedConnectorName + "_page_to_" + getWrapperId(targetWrapper));
		}
		String error = "err" + "_fetch_" + qualifiedConnectorName;
		errors.add(error);
		operator.addOutput(error);
		planText.addLine(operator);

		if (connector.isConnectedToMultipleWrappers()) {
			operator = Line.newOperator("test_classify");
			operator.addInput(qualifiedConnectorName + "_page");
			operator.startAddingVariableLengthInputs();
			// Prepare for outputs
			List pageNames = new ArrayList();
			for (Iterator wrapperIterator = connector.getTargetWrappers().iterator(); wrapperIterator.hasNext();) {
				Wrapper wrapper = (Wrapper) wrapperIterator.next();
				operator.addInputQuoted(getWrapperId(wrapper));
				// Collect page names for construction of outputs later.
				pageNames.add(qualifiedConnectorName + "_page_to_" + getWrapperId(wrapper));
			}
			operator.stopAddingVariableLengthInputs();

			error = "err" + "_classify_" + qualifiedConnectorName;
			errors.add(error);
			operator.addOutput(error);
			operator.startAddingVariableLengthOutputs();
			operator.addOutputs(pageNames);
			operator.stopAddingVariableLengthOutputs();
			planText.addLine(operator);
		}
		
		String requestProcessingErrorStream;
		
		// Collect errors from above.
		if (errors.size() > 1) {
			operator = Line.newOperator("test_unionvar");
			operator.startAddingVariableLengthInputs();
			operator.addInputs(errors);
			operator.stopAddingVariableLengthInputs();
			requestProcessingErrorStream = "err" + "_unfinished_" + qualifiedConnectorName;
			operator.addOutput(requestProcessingErrorStream);
			planText.addLine(operator);
		} else {
			requestProcessingErrorStream = (String)errors.get(0);
		}
		
		// Write error message.
		if (isBatchOrFeed()) {
			planText.addOperator("test_dbwriteerror", requestProcessingErrorStream, "err" + "_" + qualifiedConnectorName);
		} else {
			operator = Line.newOperator("test_finishrequest");
			operator.addInput(requestProcessingErrorStream);
			operator.addInputQuoted("error");
			operator.addOutput("err" + "_" + qualifiedConnectorName);
			operator.addOutput("unused_" + qualifiedConnectorName);
			planText.addLine(operator);
		}
	}

	/**
	 * Emits, in order: union of input pages, extraction with validation, flattening and navigation
	 * bindings, as the wrapper's flags allow. It then picks the final output, chooses the ending
	 * step (feed transform and write, batch table write, or finish request), and unions and
	 * reports this wrapper's errors.
	 */
	private void addWrapperProcessing(PlanText planText, Wrapper wrapper) {
		String wrapperId = getWrapperId(wrapper);
		boolean hasExtraction = wrapper.hasExtraction();
		boolean hasFlattening = wrapper.hasFlattening();
		boolean hasNavigation = wrapper.hasNavigation();
		List errors = new ArrayList();

		planText.addBlankLine();
		planText.addComment("*********  Wrapper " + wrapperId + "  *********");

		// If there are multiple input pages, union them into a single stream.
		String pageName = addUnionOfSourcePages(planText, wrapper);

		// Extract data from page
		if (hasExtraction) {
			Operator operator = Line.newOperator("test_extract");
			operator.addInputQuoted(wrapperId);
			// Accepts either a single page or a stream instance of the union of multiple pages.
			operator.addInput(pageName);
			// Extraction output is validated into <id>_data, the stream read by flattening, by the
			// final-output choice and by the XML conversion.
			String extractionOutput = wrapperId + "_unvalidated_data";
			operator.addOutput(extractionOutput);
			String error = "err" + "_extract_" + wrapperId;
			errors.add(error);
			operator.addOutput(error);
			planText.addLine(operator);
			
			// Data element validation
			operator = Line.newOperator("test_validate2");
			operator.addInput(wrapperId + "_unvalidated_data");
			operator.addOutput(wrapperId + "_data");
			// Validation error output is not used.
			operator.addOutput("unused_1_" + wrapperId);
			planText.addLine(operator);

			// Extraction error is handled below, after the end of the "if".
		}

		if (hasFlattening) {
			Operator operator = Line.newOperator("test_flatten2");
			operator.addInput(wrapperId + "_data");
			// The multi-list behaviour is passed as a quoted string operand.
			operator.addInputQuoted(FlattenedData.getMultipleListBehaviorAsString(wrapper.getFlatteningMultipleListBehavior()));
			operator.addOutput(wrapperId + "_flattened_data");
			String error = "err" + "_flatten_" + wrapperId;
			errors.add(error);
			operator.addOutput(error);
			planText.addLine(operator);
		}

		if (hasNavigation) {
			Operator operator = Line.newOperator("test_makeandstorerequestbindings");
			// Stores request bindings for this wrapper's own connectors. It reads the flattened
			// data when the wrapper extracts, and the raw page when it only navigates.
			operator.addInputQuoted(wrapperId);
			operator.startAddingVariableLengthInputs();
			for (Iterator connectorIterator = wrapper.getConnectors().iterator(); connectorIterator.hasNext();) {
				Connector connector = (Connector) connectorIterator.next();
				operator.addInputQuoted(getConnectorId(connector));
			}
			operator.stopAddingVariableLengthInputs();
			if (hasExtraction) {
				if (!hasFlattening)
					throw new FetchRuntimeException("Should never get here. Must have flattening if you have navigation with extraction");
				else
					operator.addInput(wrapperId + "_flattened_data");
			} else {
				operator.addInput(pageName);
			}
			operator.addOutput(wrapperId + "_processedData");
			String error = "err" + "_makeandstorebindings_" + wrapperId;
			errors.add(error);
			operator.addOutput(error);
			planText.addLine(operator);
		}

		// finalWrapperOutput is the last stream the wrapper's own steps produced. The
		// combinations that fall into the else branch below throw the msg built there. The inner
		// throw is unreachable, because the earlier branches already cover every combination
		// where a flag is set.
		String finalWrapperOutput = null;
		if (hasExtraction && !hasFlattening && !hasNavigation) {
			finalWrapperOutput = wrapperId + "_data";
		} else if (hasExtraction && hasFlattening && !hasNavigation) {
			finalWrapperOutput = wrapperId + "_flattened_data";
		} else if (hasExtraction && hasFlattening && hasNavigation) {
			finalWrapperOutput = wrapperId + "_processedData";
		} else if (!hasExtraction && !hasFlattening && hasNavigation) {
			finalWrapperOutput = wrapperId + "_processedData";
		} else {
			String msg = null;
			if (hasExtraction && !hasFlattening && hasNavigation) {
				msg = "Wrapper '" + wrapperId + "' has navigation but no flattening.";
			} else if (!hasExtraction && hasFlattening && hasNavigation) {
				msg = "Wrapper '" + wrapperId + "' has flattening but no extraction.";
			} else if (!hasExtraction && hasFlattening && !hasNavigation) {
				msg = "Wrapper '" + wrapperId + "' has flattening but no extraction.";
			} else {
				if (hasExtraction || hasFlattening || hasNavigation)
					throw new FetchRuntimeException(msg);
				msg = "Wrapper '" + wrapperId + "' has neither extraction nor navigation.";
			}
			throw new FetchRuntimeException(msg);
		}
		
		Operator operator;
		// Feed plans with transformed wrapper output transform and store the data. Batch agents
		// write it to a table. Every other case finishes the request with "success".
		if (hasExtraction && isFeed() && isTransformWrapperOutput()) {
			String previousOutput = finalWrapperOutput;
			int count = 0;
			TransformationPipeline pipeline = getFeed().getTransformation().getWrapperTransformationPipeline(wrapper.getId());
			// An empty pipeline is treated as absent, so only the initial format conversion runs.
			if (pipeline.getTransformationWrapperForNewRepositoryList().isEmpty()) {
				pipeline = null; //pretend the transformation doesn't exist
			}
			
			// The first step converts from the wrapper's initial format. It writes an _0 suffix
			// only when pipeline stages follow. With two stages: <id>_transformed_data_0, then _1,
			// then <id>_transformed_data. With none: <id>_transformed_data directly. The last name
			// is always unsuffixed because test_dbwritefeeddata reads it.
			Operator opr = Line.newOperator("test_transform");
			opr.addInputQuoted(getFeed().getTransformation().getWrapperInitialFormat(wrapperId));
			opr.addInputQuoted("");
			opr.addInput(previousOutput);
			String output = wrapperId + "_transformed_data";
			if (pipeline != null) {
				// If a pipeline exists, append the count to give each stage a serial name.
				output += "_" + count;
			}
			opr.addOutput(output);
			String error = "err" + "_maketransformeddata_" + wrapperId;
			errors.add(error);
			opr.addOutput(error);
			planText.addLine(opr);
			if (pipeline != null) {
				// Add one transform operation per pipeline stage.
				for (Iterator iter = pipeline.getTransformationWrapperForNewRepositoryList().iterator(); iter.hasNext();) {
					TransformationWrapperForNewRepository transformationWrapperForNewRepository = (TransformationWrapperForNewRepository) iter.next();
					Transformation transformation = transformationWrapperForNewRepository.getTransformation();
					previousOutput = output;
					count++;
					opr = Line.newOperator("test_transform");
					opr.addInputQuoted("customTransformation");
					opr.addInputQuoted(transformation.getId().toString());
					opr.addInput(previousOutput);
					output = wrapperId + "_transformed_data";

					if (iter.hasNext()) {
						// while there is a next pipeline stage, continue to add multistage names using the pipe stage count
						output += "_" + count;
					}
					opr.addOutput(output);
					error = "err" + "_transform_" + count + "_" + wrapperId;
					errors.add(error);
					opr.addOutput(error);
					planText.addLine(opr);
				}
			}
			opr = Line.newOperator("test_dbwritefeeddata");
			opr.addInput(wrapperId + "_transformed_data");
			opr.addOutput(wrapperId + "_writtenData");
			// err_validate_<id> is not added to this wrapper's errors. addErrorHandling routes it
			// into validation_errors instead.
			opr.addOutput("err" + "_validate_" + wrapperId);
			error = "err" + "_writedata_" + wrapperId;
			errors.add(error);
			opr.addOutput(error);
			planText.addLine(opr);
		} else if (hasExtraction && !isFeed() && isBatch()) {
			// Write the data to the database and add its processing to the error counting.
			Operator opr = Line.newOperator("test_dbwritedata3");
			// Construct table name, of the form "agentName_wrapperId".
			String tableName = getAgentNameAsString(getAgent()) + "_" + wrapperId;
			opr.addInputQuoted(tableName);
			opr.addInputQuoted("*(" + DEFAULT_COLUMN_LENGTH + ")");
			opr.addInput(finalWrapperOutput);
			opr.addOutput(wrapperId + "_writtenData");
			opr.addOutput("err" + "_validate_" + wrapperId);
			String error = "err" + "_writedata_" + wrapperId;
			errors.add(error);
			opr.addOutput(error);
			planText.addLine(opr);
			
		} else {
			// Finish the request. Produces "[wrapperId]_finishedData", and "err_validate_[wrapperId]".
			operator = Line.newOperator("test_finishrequest");
			operator.addInput(finalWrapperOutput);
			operator.addInputQuoted("success");
			operator.addOutput(wrapperId + "_finishedData");
			String error = "err" + "_validate_" + wrapperId;
			operator.addOutput(error);
			// Only feeds collect the validation error here.
			if(isFeed()) {
				errors.add(error);
			}
			planText.addLine(operator);
		}
		
		// Collect errors from above.
		operator = Line.newOperator("test_unionvar");
		operator.startAddingVariableLengthInputs();
		operator.addInputs(errors);
		operator.stopAddingVariableLengthInputs();
		operator.addOutput("err" + "_unfinished_" + wrapperId);
		planText.addLine(operator);

		// Write error message
		if (isBatchOrFeed()) {
			planText.addOperator("test_dbwriteerror", "err" + "_unfinished_" + wrapperId, "err" + "_" + wrapperId);
		} else {
			operator = Line.newOperator("test_finishrequest");
			operator.addInput("err" + "_unfinished_" + wrapperId);
			operator.addInputQuoted("error");
			operator.addOutput("err" + "_" + wrapperId);
			operator.addOutput("unused_2_" + wrapperId);
			planText.addLine(operator);
		}
	}

	/**
	 * If there are multiple source pages connecting to the wrapper, use "test_unionvar" to join them.
	 * Returns the name of the resulting page stream.
	 */
	private String addUnionOfSourcePages(PlanText planText, Wrapper wrapper){
		// Builds one page name per source connector, with the same formula as
		// addRequestProcessing. A single source is passed through without an operator. A wrapper
		// with no source connectors throws on get(0).
		String wrapperId = getWrapperId(wrapper);
		List pageNames = new ArrayList();
		for (Iterator connectorIterator = wrapper.getSourceConnectors().iterator(); connectorIterator.hasNext();) {
			Connector connector = (Connector) connectorIterator.next();
			String qualifiedConnectorName = getConnectorSourceId(connector) + "_" + connector.getName();
			pageNames.add(qualifiedConnectorName + "_page_to_" + wrapperId);
		}
		String pageName;
		if (pageNames.size() > 1) {
			Operator operator = Line.newOperator("test_unionvar");
			operator.startAddingVariableLengthInputs();
			operator.addInputs(pageNames);
			operator.stopAddingVariableLengthInputs();
			pageName = wrapperId + "_page";
			operator.addOutput(pageName);
			planText.addLine(operator);
		} else {
			pageName = (String) pageNames.get(0);
		}
		return pageName;
	}
	
	
	/**
	 * Add test_unionvar statements combining the err_* streams into "errors" and the
	 * validation error streams into "validation_errors".
	 */
	private void addErrorHandling(PlanText planText) {
		// "errors" collects the entry error, one error per connector in depth order, then one per
		// distinct wrapper. "validation_errors" collects err_transformInput when feed input
		// transforms exist, then err_validate_<id> per wrapper.
		planText.addBlankLine();
		planText.addComment("*********  Error Handling   *********");
		List errors = new ArrayList();
		List validationErrors = new ArrayList();

		String entryId = getEntryId(getAgent());
		errors.add("err" + "_" + entryId);

		// The set prevents duplicates when several connectors target one wrapper. The list keeps
		// first-seen order for the union.
		Set wrappersProcessed = new HashSet();
		List wrappersOrderedByDepth = new ArrayList();
		for (Iterator connectorIterator = m_graph.getObjectsOrderedByDepth().iterator(); connectorIterator.hasNext();) {
			// For each connector
			Connector connector = (Connector) connectorIterator.next();
			String connectorSourceId = getConnectorSourceId(connector);
			String connectorName = connector.getName();
			String qualifiedConnectorName = connectorSourceId + "_" + connectorName;
			errors.add("err" + "_" + qualifiedConnectorName);
			for (Iterator wrapperIterator = connector.getTargetWrappers().iterator(); wrapperIterator.hasNext();) {
				Wrapper wrapper = (Wrapper) wrapperIterator.next();
				if (!wrappersProcessed.contains(wrapper)) {
					wrappersOrderedByDepth.add(wrapper);
					wrappersProcessed.add(wrapper);
				}
			}
		}
		
		if (hasInputTransformations()) {
			validationErrors.add("err" + "_transformInput");
		}

		for (Iterator wrapperIterator = wrappersOrderedByDepth.iterator(); wrapperIterator.hasNext();) {
			Wrapper wrapper = (Wrapper) wrapperIterator.next();
			String wrapperId = getWrapperId(wrapper);
			errors.add("err" + "_" + wrapperId);
			validationErrors.add("err" + "_validate_" + wrapperId);
		}

		Operator operator = Line.newOperator("test_unionvar");
		operator.startAddingVariableLengthInputs();
		operator.addInputs(errors);
		operator.stopAddingVariableLengthInputs();
		operator.addOutput("errors");
		planText.addLine(operator);

		operator = Line.newOperator("test_unionvar");
		operator.startAddingVariableLengthInputs();
		operator.addInputs(validationErrors);
		operator.stopAddingVariableLengthInputs();
		operator.addOutput("validation_errors");
		planText.addLine(operator);
	}
	
	
	/**
	 * Converts to XML the input streams, optionally each wrapper's data, and the two error unions.
	 * The _xml names are what addCombineOutput reads.
	 */
	private void addGeneratePlanOutput(PlanText planText) {
		planText.addBlankLine();
		planText.addComment("*********  Convert data to XML   *********");
		if(isFeed()) {
			planText.addOperator("test_generateplanoutput", EXECUTION_INPUT_STREAM, EXECUTION_INPUT_STREAM_XML);
		} else {
			planText.addOperator("test_generateplanoutput", AGENT_METADATA_STREAM, AGENT_METADATA_STREAM_XML);
			planText.addOperator("test_generateplanoutput", AGENT_INPUT_STREAM, AGENT_INPUT_STREAM_XML);
		}
		
		
		// Move on to translation of elective output data
		if (getAgent().shouldIncludeExtractedDataInOutputXml()) {
			for (Iterator iter = getAgent().getWrappers().iterator(); iter.hasNext();) {
				Wrapper wrapper = (Wrapper) iter.next();
				if (wrapper.hasExtraction() && wrapper.shouldIncludeExtractedDataInOutputXml()) {
					Operator operator = Line.newOperator("test_generateplanoutput");
					String wrapperId = getWrapperId(wrapper);
					// The flattened stream is emitted only when the wrapper has flattening. The
					// unflattened one is <id>_data from validation.
					if (wrapper.shouldFlattenOutputData()) {
						operator.addInput(wrapperId + "_flattened_data");
					} else {
						operator.addInput(wrapperId + "_data");
					}
					operator.addOutput(wrapperId + "_data_xml");
					planText.addLine(operator);
				}
			}
		}

		// Next, generate XML for error handling
		planText.addOperator("test_generateplanoutput", "errors", "errors_xml");	
		planText.addOperator("test_generateplanoutput", "validation_errors", "validation_errors_xml");
	}

	private void addCombineOutput(PlanText planText) {
		planText.addBlankLine();
		planText.addComment("*********  Combine output streams  *********");

		List outputStreams = new ArrayList();

		// Start with the input streams as XML.
		if(isFeed()) {
			outputStreams.add(EXECUTION_INPUT_STREAM_XML);
		} else {
			outputStreams.add(AGENT_INPUT_STREAM_XML);
			outputStreams.add(AGENT_METADATA_STREAM_XML);
		}
		
		// Move on to translation of elective output data
		if (getAgent().shouldIncludeExtractedDataInOutputXml()) {
			for (Iterator iter = getAgent().getWrappers().iterator(); iter.hasNext();) {
				Wrapper wrapper = (Wrapper) iter.next();
				if (wrapper.hasExtraction() && wrapper.shouldIncludeExtractedDataInOutputXml()) {
					outputStreams.add(getWrapperId(wrapper) + "_data_xml");
				}
			}
		}
		outputStreams.add("errors_xml");
		outputStreams.add("validation_errors_xml");

		String combinedOutput = getCombinedOutputName(planText);
		Operator operator;
		// Grouping adds a step: union into ungrouped_output, then test_xmlgroup keyed by "Type".
		// Both paths write the same combined output name.
		if(m_shouldGroupOutput){
			operator = Line.newOperator("test_unionvar");
			operator.startAddingVariableLengthInputs();
			operator.addInputs(outputStreams);
			operator.stopAddingVariableLengthInputs();
			operator.addOutput("ungrouped_output");
			planText.addLine(operator);
			
			operator = Line.newOperator("test_xmlgroup");
			operator.addInputQuoted("Type");
			operator.addInput("ungrouped_output");
			operator.addOutput(combinedOutput);
			planText.addLine(operator);
		} else {
			operator = Line.newOperator("test_unionvar");
			operator.startAddingVariableLengthInputs();
			operator.addInputs(outputStreams);
			operator.stopAddingVariableLengthInputs();
			operator.addOutput(combinedOutput);
			planText.addLine(operator);
		}
		
		
		
	}

	
	/**
	 * Runs only for feeds whose wrapper output is not transformed. It accumulates the combined
	 * output, applies the agent pipeline if it has stages, and converts the result to
	 * EXECUTION_OUTPUT_STREAM.
	 */
	private void addFeedPostProcessing(PlanText planText) {
		if (isFeed() && !isTransformWrapperOutput()) {
			planText.addBlankLine();
			planText.addComment("*********  Feed post-processing  *********");
			List errors = new ArrayList();
			String previousOutput = getCombinedOutputName(planText);
			String output = previousOutput + "_accumulated"; 
			Operator operator = Line.newOperator("test_accumulateexecutionoutput");
			operator.addInput(previousOutput);
			operator.addOutput(output);
			planText.addLine(operator);
			previousOutput = output;
			//transform results, if applicable
			TransformationPipeline pipeline = null;
			if (!isTransformWrapperOutput()) {
				// getAgentTransformationPipeline must return a pipeline here. An empty one is
				// treated as absent.
				pipeline = getFeed().getTransformation().getAgentTransformationPipeline();
				if (pipeline.getTransformationWrapperForNewRepositoryList().isEmpty()) {
					pipeline = null;
				}
			}
			// If the transformation pipeline exists.

			if (pipeline != null) {
				// Stage numbering starts at 1 here. With two stages:
				// execution_output_combined_accumulated, then execution_output_transformed_data_1,
				// then execution_output_transformed_data. The errors are
				// err_transform_1_execution_output and err_transform_2_execution_output.
				int count = 1;
				// Add one transform operation per pipeline stage.
				for (Iterator iter = pipeline.getTransformationWrapperForNewRepositoryList().iterator(); iter.hasNext();) {
					TransformationWrapperForNewRepository transformationWrapperForNewRepository = (TransformationWrapperForNewRepository) iter.next();
					Transformation transformation = transformationWrapperForNewRepository.getTransformation();
					operator = Line.newOperator("test_transformexecutionoutput");
					operator.addInputQuoted("customTransformation");
					operator.addInputQuoted(transformation.getId().toString());
					operator.addInput(previousOutput);
					output = EXECUTION_OUTPUT_TRANSFORMED_DATA;
					if (iter.hasNext()) {
						// while there is a next pipeline stage, continue to add multistage names using the pipe stage count
						output += "_" + count;
					}
					operator.addOutput(output);

					String error = "err" + "_transform_" + count + "_" + EXECUTION_OUTPUT_STREAM;
					errors.add(error);
					operator.addOutput(error);
					planText.addLine(operator);
					count++;
					previousOutput = output;
				}
			}
			operator = Line.newOperator("test_generateplanoutput");
			operator.addInput(previousOutput);
			operator.addOutput(EXECUTION_OUTPUT_STREAM);
			planText.addLine(operator);

		    // Collect errors from above.
			if (errors.size()> 0) {
				operator = Line.newOperator("test_unionvar");
				operator.startAddingVariableLengthInputs();
				operator.addInputs(errors);
				operator.stopAddingVariableLengthInputs();
				operator.addOutput("err" + "_" + EXECUTION_OUTPUT_STREAM);
				planText.addLine(operator);

				operator = Line.newOperator("test_dbwriteerror");
				operator.addInput("err" + "_" + EXECUTION_OUTPUT_STREAM);
				operator.addOutput("unused_1" + "_feed_post_processing");
				planText.addLine(operator);
			}
		}
	}

	////////////////////////
	// Protected methods
	////////////////////////

	protected static String getAgentIdAsString(Agent agent) {
		return agent.getId().toString();
	}

	protected static String getAgentNameAsString(Agent agent) {
		return agent.getName();
	}

	protected static String getWrapperId(Wrapper wrapper) {
		return wrapper.getId();
	}

	protected static String getConnectorId(Connector connector) {
		return connector.getName();
	}

	/**
	 * A "$Entry" source is replaced by getEntryId, so connector names match the entry id used in
	 * the binding and error streams.
	 */
	protected static String getConnectorSourceId(Connector connector) {
		String id = connector.getSourceId();
		if (id.equals("$Entry"))
			return getEntryId(connector.getAgent());
		else
			return id;
	}

	/**
	 * Starts from "Entry" and adds a counter suffix while a wrapper has that id. If wrapper
	 * "Entry" exists the result is "Entry_0"; if "Entry_0" also exists it is "Entry_1".
	 */
	protected static String getEntryId(Agent agent) {
		String id = "$Entry";
		// Use the entry id without the leading '$', adding a counter suffix while a wrapper already has that id.
		String replacementId = id.substring(1);
		int counter = 0;
		while(agent.containsWrapper(replacementId)) {
			replacementId = id.substring(1) + "_" + counter;
			counter++;
		}
		id = replacementId;
		return id;
	}
	

	/**
	 * Feed: "execution_output_combined". Agent: "<planName>_output". It is called when declaring
	 * the output, combining and post-processing, so all three agree.
	 */
	private String getCombinedOutputName(PlanText planText){
		if (isFeed()) {
			return EXECUTION_OUTPUT_STREAM + "_combined";
		} else {
			return planText.getName() + "_output";
		}
	}
	

	/**
	 * Quotes the entry connector names, in getEntryConnectors order.
	 */
	private List getQuotedEntryConnectorIds() {
		List connectorIds = new ArrayList();
		for (Iterator connectorIterator = getAgent().getEntryConnectors().iterator(); connectorIterator.hasNext();) {
			Connector connector = (Connector) connectorIterator.next();
			connectorIds.add(getConnectorId(connector));
		}
		return getQuotedStrings(connectorIds);
	}

	/**
	 * Adds quotes to a list of strings. Returns the list of such strings.
	 * 
	 * @param stringList List of instances of a string representing an object (wrapper,connector,agent name, etc).
	 * @return List of string representing quoted objects (wrapper,connector,agent,etc).
	 */
	private List getQuotedStrings(List stringList) {
		List quotedStrings = new ArrayList();
		for (Iterator stringIterator = stringList.iterator(); stringIterator.hasNext();) {
			String quotedString = Strings.addQuotes((String) stringIterator.next());
			quotedStrings.add(quotedString);
		}
		return quotedStrings;
	}
	
	
	/**
	 * Null for agents, for feeds without an input phase, and when the stage list is empty. Callers
	 * treat null as "no input transforms".
	 */
	private TransformationPipeline getFeedInputPhaseTransformationPipeline() {
		TransformationPipeline pipeline = null;
		if (isFeed()) {
			InputPhase inputPhase = getFeed().getInputPhase();
			if (inputPhase != null) {
				pipeline = inputPhase.getTransformationPipeline();
				if (pipeline.getTransformationWrapperForNewRepositoryList().isEmpty()) {
					pipeline = null;
				}
			}
		}
		return pipeline;
	}
	
	/**
	 * Recomputed from the feed on every call rather than cached.
	 */
	private boolean hasInputTransformations() {
		return getFeedInputPhaseTransformationPipeline() != null;
	}
	
	/**
	 * Short-circuits to false in agent mode before getFeed is dereferenced.
	 */
	private boolean isTransformWrapperOutput() {
		return isFeed() && getFeed().getTransformation().isTransformWrapperOutput();
	}
	
}
