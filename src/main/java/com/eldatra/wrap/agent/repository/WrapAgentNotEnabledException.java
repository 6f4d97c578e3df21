/*
 * Signals that a wrap agent is not enabled. Its four constructors pass the message and cause
 * straight to FetchRuntimeException, so handlers of that type also catch this one.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.error.FetchRuntimeException;

public class WrapAgentNotEnabledException extends FetchRuntimeException {
   public WrapAgentNotEnabledException (){
      super();
   }
   public WrapAgentNotEnabledException (String aMessage){
      super(aMessage);
   }
   public WrapAgentNotEnabledException (Throwable aThrowable){
      super(aThrowable);
   }
   public WrapAgentNotEnabledException (String aMessage, Throwable aThrowable){
      super(aMessage, aThrowable);
   }
}
