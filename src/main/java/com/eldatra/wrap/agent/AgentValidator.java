/*
 * Checks one agent from a repository and reports the problems found. The static validateAgent
 * writes a banner to the progress process, loads the agent and hands it to a new validator, whose
 * validate runs four checks in a fixed order. Each check goes through handleTestResult or
 * handleInvalidObjects, which write any failure both to the process messages and to the returned
 * report, then advance progress and honour a cancel request. The returned string stays empty when
 * every check passes. A failure other than cancellation is logged with its stack trace and
 * rethrown.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.wrap.agent.repository.AgentRepository;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AgentValidator
{
  public static final String LOG_FILE_NAME ="validate.log";

  /**
   * Set once by the constructor and only read afterwards; every check reads the agent through
   * getAgent.
   */
  private Agent m_agent;
  private ProgressNotifier.Process m_process;

  public AgentValidator(Agent agent, ProgressNotifier.Process process)
  {
    m_agent = agent;
    m_process = process;
  }

  public ProgressNotifier.Process getProcess()
  { return m_process; }

  public Agent getAgent()
  { return m_agent; }

  /**
   * A missing agent is thrown inside the try, so it gets the same error block as any other failure
   * before reaching the caller.
   */
  public static String validateAgent(AgentRepository repository, HierarchicalId agentId, ProgressNotifier.Process process) throws ProgressCancelledException, Throwable
  {
    try
    {
      process.addMessage("");
      process.addMessage("");
      process.addMessage("============================================================");
      process.addMessage(Dates.toDateString(Dates.now()));
      process.addMessage("Validating Agent: '" + agentId + "'");

      Agent agent = repository.getAgent(agentId);

      if (agent == null)
        throw new FetchRuntimeException("Agent does not exist: '" + agentId + "'");

      AgentValidator validator = new AgentValidator(agent, process);

      String result = validator.validate();

      process.addMessage("============================================================");

      return result;
    }
    catch(ProgressCancelledException e)
    { throw e; }
    catch(Throwable e)
    {
      // Cancellation is caught by the clause above and rethrown unchanged, so only real failures
      // get this stack-trace block.
      process.addMessage("");
      process.addMessage("Error validating agent:");
      process.addMessage("============================================================");
      process.addMessage(Throwables.getStackTraceAsString(e));
      process.addMessage("============================================================");

      throw e;
    }
  }

  /**
   * Progress ends at 5 of 5 when all checks run. A cancel request is noticed only after a check
   * finishes, never in the middle of one.
   */
  private String validate()
    throws ProgressCancelledException
  {
    ProgressNotifier.Process process = getProcess();

    // One increment here and one for each of the four checks.
    process.setMaxProgress(5);
    process.incrementCurrentProgress();

    // A PrintWriter built on a Writer writes straight into it, so the buffer read at the end holds
    // every line without a flush.
    StringWriter sw = new StringWriter();
    PrintWriter resultWriter = new PrintWriter(sw);

    // ✓ contains wrappers
    {
      String message = "The agent has no wrappers.";

      boolean hasWrappers = checkHasWrappers();

      handleTestResult(hasWrappers, message, resultWriter);
    }

    // ✓ all connectors have at least one enabled target wrapper
    {
      String message = "The following connectors do not have any enabled target wrappers.";

      List invalidObjects = checkConnectorsWithoutTargetWrappers();

      handleInvalidObjects(invalidObjects, message, resultWriter);
    }

    // ✓ wrappers are reachable
    {
      String message = "The following wrappers cannot be reached by any navigation path.";

      List invalidObjects = checkLooseWrappers();

      handleInvalidObjects(invalidObjects, message, resultWriter);
    }

    // ✓ each wrapper has navigation or extraction
    {
      String message = "The following wrappers have neither data declaration nor navigation.";

      List invalidObjects = checkWrappersWithoutNavigationOrExtraction();

      handleInvalidObjects(invalidObjects, message, resultWriter);
    }

    process.addMessage("Finished validating agent.");

    return sw.getBuffer().toString();
  }

  /**
   * Passes only when testResult is true; a false result adds a blank line and then the message to
   * both outputs.
   */
  private void handleTestResult(boolean testResult, String message, PrintWriter resultWriter)
    throws ProgressCancelledException
  {
    ProgressNotifier.Process process = getProcess();

    if (testResult == false)
    {
      process.addMessage("");
      process.addMessage(message);
      resultWriter.println();
      resultWriter.println(message);
    }

    process.incrementCurrentProgress();
    process.cancelIfRequested();
  }

  /**
   * On an empty list nothing is written, but progress still advances. For two bad connectors the
   * report gets a blank line, the message and then two tab-indented display strings.
   */
  private void handleInvalidObjects(List invalidObjects, String message, PrintWriter resultWriter)
    throws ProgressCancelledException
  {
    ProgressNotifier.Process process = getProcess();

    if (!invalidObjects.isEmpty() == true)
    {
      process.addMessage("");
      process.addMessage(message);
      resultWriter.println();
      resultWriter.println(message);

      for(Iterator j = invalidObjects.iterator(); j.hasNext();)
      {
        Object object = j.next();

        String displayString;

        if (object instanceof Wrapper)
          displayString = ((Wrapper)object).toDisplayString();
        else if (object instanceof Connector)
          displayString = ((Connector)object).toDisplayString();
        else
          displayString = object.toString();

        process.addMessage("\t" + displayString);
        resultWriter.println("\t" + displayString);
      }
    }

    process.incrementCurrentProgress();
    process.cancelIfRequested();
  }

  /**
   * True when the agent has at least one wrapper, whether or not it is enabled.
   */
  private boolean checkHasWrappers()
  { return (getAgent().getWrappers().isEmpty() == false); }

  // Returns the wrappers that have no path from an entry connector.
  private List checkLooseWrappers()
  {
    List invalidWrappers = new ArrayList();
    Collection entryConnectors = getAgent().getEntryConnectors();

    // A wrapper counts as reachable when any entry connector appears among its ancestor
    // connectors. If the agent has no entry connectors, every wrapper is reported.
    for(Iterator i = getAgent().getWrappers().iterator(); i.hasNext();)
    {
      Wrapper wrapper = (Wrapper)i.next();
      boolean wrapperIsValid = false;
      Collection ancestorConnectors = wrapper.getAncestorConnectors();

      for(Iterator j = entryConnectors.iterator(); j.hasNext();)
      {
        Connector entryConnector = (Connector)j.next();

        if(ancestorConnectors.contains(entryConnector))
        {
          wrapperIsValid = true;
          break;
        }
      }

      if (!wrapperIsValid)
        invalidWrappers.add(wrapper);
    }

    return invalidWrappers;
  }

  // Returns the wrappers that have neither navigation attached nor data
  // declarations.
  private List checkWrappersWithoutNavigationOrExtraction()
  {
    List invalidWrappers = new ArrayList();

    for(Iterator i = getAgent().getWrappers().iterator(); i.hasNext();)
    {
      Wrapper wrapper = (Wrapper)i.next();

      // A wrapper is reported only when it lacks both navigation and extraction; either one alone
      // is enough to pass.
      if(wrapper.hasNavigation() == false && wrapper.hasExtraction() == false)
        invalidWrappers.add(wrapper);
    }

    return invalidWrappers;
  }

  /**
   * Connector.getTargetWrappers keeps only enabled wrappers. So a connector whose targets are all
   * disabled is reported, just like one with no targets.
   */
  private List checkConnectorsWithoutTargetWrappers()
  {
    List invalidConnectors = new ArrayList();

    for(Iterator i = getAgent().getAllConnectors().iterator(); i.hasNext();)
    {
      Connector connector = (Connector)i.next();

      if(connector.getTargetWrappers().isEmpty()) invalidConnectors.add(connector);
    }

    return invalidConnectors;
  }
}
