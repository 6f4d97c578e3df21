/*
 * Signals that a parameter named in input is not defined for the agent; each constructor delegates
 * to the message-and-cause form, passing null for any part omitted.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;

public class AgentParameterDoesntExistException extends FetchRuntimeException
{
  public AgentParameterDoesntExistException()
  {
    this( null, null);
  }

  public AgentParameterDoesntExistException(String pMessage)
  {
    this( pMessage, null );
  }

  public AgentParameterDoesntExistException(Throwable pThrowable)
  {
    this( null, pThrowable );
  }

  public AgentParameterDoesntExistException(String pMessage, Throwable pThrowable)
  {
    super( pMessage, pThrowable );
  }

}
