package com.eldatra.xmltransformer.data.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable class for defining the types of Validations that can be created.
 */
public class ValidationType {
    // Constants - ID values
    public static final String ID_DOCUMENT_TYPE      = "DOCUMENT_TYPE";
    public static final String ID_NODE_COUNT         = "NODE_COUNT";
    public static final String ID_NODE_VALUE_MATCH   = "NODE_VALUE_MATCH";
    public static final String ID_NODE_NAME_MATCH    = "NODE_NAME_MATCH";

    // Static variables
    private static Map s_validationTypeMap;

    // Static block - Build the map of Validation types
    static {
        // Runs once when the class loads, so the lookup methods below never see a null map.
        buildValidationTypeMap();
    }

    /**
     * Sets up this class' Map of Validation types for quick reference.
     */
    public static void buildValidationTypeMap() {
        // LinkedHashMap keeps insertion order, so getAllValidationTypes lists the types in the
        // order they are put here.
        Map validationTypeMap = new LinkedHashMap();
        validationTypeMap.put(ID_DOCUMENT_TYPE,       new ValidationType(ID_DOCUMENT_TYPE,      "Document Type",     "Document Type"));
        validationTypeMap.put(ID_NODE_COUNT,          new ValidationType(ID_NODE_COUNT,         "Node Count",        "Node Count"));
        validationTypeMap.put(ID_NODE_VALUE_MATCH,    new ValidationType(ID_NODE_VALUE_MATCH,   "Node Value",        "Node Value"));
        validationTypeMap.put(ID_NODE_NAME_MATCH,     new ValidationType(ID_NODE_NAME_MATCH,    "Node Name",         "Node Name"));
        // The map is filled completely before it is assigned, so a reader never sees a partly
        // built map.
        s_validationTypeMap = validationTypeMap;
    } // End buildValidationTypeMap()

    /**
     * Returns an ArrayList of all Validation types that are available.
     */
    public static List getAllValidationTypes() {
        // Returns a new list each call, so callers can change it without touching the shared map.
        return new ArrayList(s_validationTypeMap.values());
    } // End getAllValidationTypes()

    /**
     * Returns the Validation type for the specified id.
     */
    public static ValidationType getValidationType(String id) {
        // Returns null for an id that is not one of the ID_ constants, including a null id.
        return (ValidationType)s_validationTypeMap.get(id);
    } // End getValidationType(String)

    // Instance variables
    private String m_id;
    private String m_displayName;
    private String m_description;

    /**
     * Constructs a new instance of ValidationType.
     */
    private ValidationType(String id, String displayName, String description) {
        // Initialize variables
        m_id = id;
        m_displayName = displayName;
        m_description = description;
    } // End constructor

    /**
     * Returns this Validation type's id value.
     */
    public String getId() {
        return m_id;
    }

    /**
     * Returns this Validation type's display name.
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * Returns this Validation type's description.
     */
    public String getDescription() {
        return m_description;
    }

    // Standard object method overrides

    public String toString() {
        // Swing lists and combo boxes show this display name for each type.
        return this.getDisplayName();
    }

} // End ValidationType class

// End ValidationType.java
