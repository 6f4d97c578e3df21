package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchCheckedException;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestOutcome;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes failure to compute variable bindings for a request produced by a
 * trigger.
 */
public class MakeRequestBindingsException
extends FetchCheckedException
implements RequestOutcome
{
  // -- C L A S S -----------------------------------------------------------

  /** Default XML options to use when serializing trigger error descriptions. */
  private static final XmlOptions s_options = new XmlOptions();

  static {

    // Shared by every instance and filled once at class load; getDetailsAsXmlNode always uses
    // these options, never its argument.
    s_options.put("IncludeCookiesSent", true);
    s_options.put("IncludeResponseHeader", true);
    // The request declaration is left out while cookies, response header and bindings go in.
    s_options.put("IncludeRequestDeclaration", false);
    s_options.put("IncludeBindings", true);
  }

  // -- I N S T A N C E 	---------------------------------------------------


  /** Request outcome standin produced by the trigger. */
  private RequestOutcome m_sourceRequestOutcome;

  /**
   * Construct, given any causing exception
   *
   * @param source Causing exception
   * @param a_sourceRequestOutcome The triggering outcome
   */
  public MakeRequestBindingsException(Exception source, RequestOutcome a_sourceRequestOutcome)
  {
    super(source);
    m_sourceRequestOutcome = a_sourceRequestOutcome;
  }

  /**
   * Construct, given a message string message
   *
   * @param message The message
   * @param a_sourceRequestOutcome The triggering outcome
   */
  public MakeRequestBindingsException(String message, RequestOutcome a_sourceRequestOutcome)
  {
    super(message);
    m_sourceRequestOutcome = a_sourceRequestOutcome;
  }

  /**
   * Get the Request outcome from which the exception resulted
   * @return The Request outcome
   */
  public RequestOutcome getSourceRequestOutcome()
  {
    return m_sourceRequestOutcome;
  }

  /** @see RequestOutcome#getRequest() */
  @Override
  public DocumentRequest getRequest()
  {
    // Throws NullPointerException when the exception was built with a null source outcome.
    return getSourceRequestOutcome().getRequest();
  }

  /**
   * Return an XML description of this trigger exception, containing the
   * source request.
   *
   * @param nodeName XML name to assign node
   * @param xmlDoc XML document node factory deferring to the DOM implementation
   *               in which node is generated
   * @param options XML options (the default trigger options are used instead)
   * @return Node The XML
   */
  protected Node getDetailsAsXmlNode(String nodeName, Document xmlDoc, XmlOptions options)
  {
    /* Setup the root element. */

    nodeName = (nodeName != null) ? nodeName : "Details";

    // A null nodeName falls back to "Details" before the element is created.
    Element rootNode = xmlDoc.createElement(nodeName);

    /* Serialize trigger error containing own request. */

    rootNode.appendChild(getSourceRequestOutcome().getRequest().toXmlNode(null, xmlDoc, s_options));

    return rootNode;
  }

  /**
   * @return true if a stack trace should be recorded with this
   *         exception; false otherwise
   */
  protected boolean shouldIncludeStackTrace()
  {
    // Stack traces are always recorded for this exception.
    return true;
  }

}
