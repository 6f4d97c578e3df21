/*
 * Runtime error for an input document whose format does not suit an operation; the message names
 * only the operation's type.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.xmltransformer.data.TransformedDocument;

public class InvalidFormatException extends FetchRuntimeException
{
    public InvalidFormatException(Operation operation, TransformedDocument inputDocument)
    {
        super("The input document does not have a valid format for operation '" + operation.getType() + "'.");
    }
}
