package com.eldatra.common.error;

/**
 * Thrown when a date string does not match the format it is read with.
 */
public class InvalidDateFormatException extends FetchCheckedException {

   public InvalidDateFormatException(String message) {
      // The message is passed on unchanged as the exception's message.
      super(message);
   }
}
