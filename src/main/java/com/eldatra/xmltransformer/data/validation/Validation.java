package com.eldatra.xmltransformer.data.validation;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.operation.InvalidFormatException;

import java.util.Set;

/**
 * Validations provide a means for users to validate new or changed information in a TransformedDocument.
 * @see TransformedDocument
 */
public abstract class Validation extends PersistentObject implements Cloneable {

    // Instance variables
    private ValidationType m_type;
    /**
     * Not read or written by any code in this class.
     */
    private int m_severity;

    /**
     * Applies this Validation to the specified TransformedDocument.  Not yet implemented.
     * @return always false
     * @throws InvalidFormatException if one or more parameters is improperly formatted.
     */
    public boolean apply(TransformedDocument docBefore, Set nodesAffectedBefore, Set nodesAffectedAfter) throws InvalidFormatException {
        // Called before the return, so whatever this call does happens on every apply, even though
        // nothing is validated.
        Informant.notYetImplemented();

        // Nothing is validated yet
        return false;
    } // End apply(TransformedDocument, Set, Set)

} // End Validation class

// End Validation.java
