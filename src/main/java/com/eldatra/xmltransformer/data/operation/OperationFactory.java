/*
 * Converts transformation operations between in-memory Operation objects and an XML DOM form, and
 * creates the concrete Operation subclass that matches a type id. Reading starts in
 * buildObjectCustom, which walks the children of an OPERATION element in a fixed order: Type, an
 * optional NODE_RETRIEVER, an optional CONDITION, then an optional SubclassData. It builds the
 * object through newInstance and then fills the type-specific fields in
 * buildObjectCustomSubclassData. Writing follows the same path in reverse:
 * buildPersistentDataCustom lays out the children in that order, and
 * buildPersistentDataCustomSubclassData appends the type-specific fields. Nested retrievers and
 * conditions are handed to their own factories, obtained from ObjectFactory.getFactory. The
 * OperationType id string selects the branch in each of the three if-else chains, so a new
 * operation type needs a branch in all three.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Maps;
import com.eldatra.other.dom.Nodes;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.xmltransformer.data.Condition;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.SimpleCondition;
import com.eldatra.xmltransformer.data.SimpleConditionFactory;
import com.eldatra.xmltransformer.data.Utils;
import com.eldatra.xmltransformer.data.XPathNodeRetriever;
import com.eldatra.xmltransformer.data.XPathNodeRetrieverFactory;
import com.eldatra.xmltransformer.data.operation.restructurebyexample.TargetTemplate;
import com.eldatra.xmltransformer.data.operation.restructurebyexample.TargetTemplateFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclass of ObjectFactory that supplies the custom build hooks for operations. It keeps no
 * instance state, so each call works only on its arguments and on the factories it looks up
 * through ObjectFactory.getFactory.
 */
public class OperationFactory extends ObjectFactory {

    /**
     * Element name of the type-specific block, shared by reader and writer. The reader enters
     * buildObjectCustomSubclassData only when the current sibling carries this name. The writer
     * always appends an element with this name, even when the element stays empty.
     */
    public static final String SUBCLASS_DATA_NODE_NAME = "SubclassData";


    /**
     * Describes Operation to the persistence layer. It sets no key properties, marks the class
     * persistent, and passes the location and format codes as the literal values below. A new
     * descriptor object is built on every call.
     */
    public ClassDescriptor buildDescriptor() {
        ClassDescriptor descriptor = new ClassDescriptor();
        descriptor.setDescribedClass(Operation.class);
        descriptor.setKeyPropertyNames(null);
        descriptor.setPersistent(true);
        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);

        return descriptor;
    }


    /**
     * Creates an Operation for aType and attaches the retriever and condition that every operation
     * type carries. The branch is chosen from aType's id, so a type remapped by the caller
     * produces the remapped subclass. For MOVE_COPY the destination retriever starts out as a
     * clone of aNR. When the operation is read from XML, buildObjectCustomSubclassData later
     * replaces that clone with a destination built from the stored data.
     */
    public Operation newInstance(OperationType aType, NodeRetriever aNR, Condition aConditional) {
        String id = aType.getId();

        // Picks the concrete subclass from the id. An unknown id throws here, before any setter on
        // the new object runs.
        Operation operation = newInstance(aType);
        operation.setType(aType);
        operation.setNodeRetriever(aNR);
        operation.setCondition(aConditional);

        // new instances must have new nested object; we cannot share objects 
        if (id.equals("MOVE_COPY")) {
            // The cast requires aNR to be an XPathNodeRetriever. The clone gives the operation a
            // separate destination object instead of holding the same retriever instance as both
            // source and destination.
            try {
                NodeRetriever nr = (NodeRetriever) ((XPathNodeRetriever) aNR).clone();
                ((MoveCopyOperation) operation).setDestinationNodeRetriever(nr);
            } catch (CloneNotSupportedException e) {
                // The checked CloneNotSupportedException is rethrown unchecked, so callers of
                // newInstance only deal with FetchRuntimeException.
                throw new FetchRuntimeException(e);
            }
        }

        return operation;
    }

    /**
     * Maps a type id to a new, unconfigured subclass instance through a linear chain of string
     * comparisons, where the first equal id wins. Only the object is created here; the public
     * overload sets the type, retriever and condition. The same id strings are tested again in
     * both SubclassData methods. For example, an id added here but not in
     * buildPersistentDataCustomSubclassData makes saving that operation fail with the "Unexpected
     * Operation" message.
     */
    private Operation newInstance(OperationType aType) {
        // Only the id string takes part in the comparisons. aType itself appears again only in the
        // failure message.
        String id = aType.getId();

        if (id.equals("INSERT")) {
            return new InsertOperation();
        } else if (id.equals("REMOVE")) {
            return new RemoveOperation();
        } else if (id.equals("MOVE_COPY")) {
            return new MoveCopyOperation();
        } else if (id.equals("MERGE")) {
            return new MergeOperation();
        } else if (id.equals("SPLIT")) {
            return new SplitOperation();
        } else if (id.equals("CHANGE_TYPE")) {
            return new ChangeTypeOperation();
        } else if (id.equals("XML_TO_STRING")) {
            return new XmlToStringOperation();
        } else if (id.equals("STRING_TO_XML")) {
            return new StringToXmlOperation();
        } else if (id.equals("GROUP")) {
            return new GroupOperation();
        } else if (id.equals("AGGREGATE")) {
            return new AggregateOperation();
        } else if (id.equals("JOIN")) {
            return new JoinOperation();
        } else if (id.equals("REMOVE_DUPLICATE")) {
            return new RemoveDuplicateOperation();
        } else if (id.equals("SORT")) {
            return new SortOperation();
        } else if (id.equals("INDEX")) {
            return new IndexOperation();
        } else if (id.equals("COUNT")) {
            return new CountOperation();
        } else if (id.equals("MATHUTILS_MULTI_NODE")) {
            return new MathUtilsMultiNodeOperation();
        } else if (id.equals("CUSTOM_LIST_COPY_PREV_NEXT_ROW")) {
            return new CustomListCopyPrevNextRowOperation();
        } else if (id.equals("CUSTOM_LIST_GROUP_CONSECUTIVE")) {
            return new CustomListGroupConsecutiveOperation();
        } else if (id.equals("EXAMPLE")) {
            return new RestructureByExampleOperation();
        } else if (id.equals("XSL")) {
            return new ApplyXslOperation();
        } else if (id.equals("RENAME")) {
            return new RenameOperation();
        } else if (id.equals("STRINGUTILS")) {
            return new StringUtilsOperation();
        } else if (id.equals("DATAUTILS")) {
            return new DataUtilsOperation();
        } else if (id.equals("MATHUTILS_SINGLE_NODE")) {
            return new MathUtilsSingleNodeOperation();
        } else if (id.equals("REGEX")) {
            return new ApplyRegularExpressionOperation();
        } else if (id.equals("FIX_WINDOWS_1252_CHARS")) {
            return new FixWindows1252CharactersOperation();
        } else if (id.equals("FORMAT_HTML_TEXT")) {
            return new FormatHtmlTextOperation();
        } else if (id.equals("APPLY_CUSTOM_FUNCTION")) {
            return new ApplyCustomOperation();
        } else if (id.equals("CUSTOM_LIST_DATE_2")) {
            return new CustomListDate2Operation();
        } else if (id.equals("CUSTOM_TIME_DIFFERENCE")) {
            return new CustomTimeDifferenceOperation();
        } else if (id.equals("CUSTOM_LIST_DATE_1")) {
            return new CustomListDate1Operation();
        } else if (id.equals("ENTITY_EXTRACTOR")) {
            return new EntityExtractorOperation();
        } else if (id.equals("RULE_BASED_ENTITY_EXTRACTOR")) {
            return new RuleBasedEntityExtractorOperation();
        } else if (id.equals("CUSTOM_DATE_NORMALIZER_1")) {
            return new CustomDateNormalizer1Operation();
        } else if (id.equals("CUSTOM_DATE_NORMALIZER_2")) {
            return new CustomDateNormalizer2Operation();
        } else if (id.equals("NORMALIZE_TERM")) {
            return new NormalizeTermOperation();
        } else if (id.equals("FORMATDATE")) {
            return new FormatDateOperation();
        } else if (id.equals("LOOKUP_VALUE")) {
            return new LookupValueOperation();
        } else if (id.equals("EXTRACT_NEWS_FROM_HTML")) {
            return new ExtractNewsFromHtmlOperation();
        } else if (id.equals("NO_OPERATION")) {
            return new NoOperationOperation();
        }

        // Reached only when no branch matched. The message embeds aType's string form, so the
        // caller can see which type was not recognized.
        throw new FetchRuntimeException("Unexpected OperationType: '" + aType + "'");
    }


    // DOMs represented by Map with key being name of elements

    @Override
    public PersistentObject buildObjectCustom(Object anObj) {
        // Reads one operation from a map whose "Operation" entry holds the OPERATION element. The
        // children are consumed in a fixed order by advancing n with getNextSibling, so the
        // optional NODE_RETRIEVER and CONDITION are recognized only in their expected positions.
        // For example, if CONDITION comes before NODE_RETRIEVER, the condition is still read, but
        // the retriever element is then not SubclassData and is skipped, so nr stays null. The
        // walk expects adjacent elements with nothing between them, which is the layout
        // buildPersistentDataCustom produces.
        try {
            // Casting to Map and Element can fail for other input. That ClassCastException is
            // caught by the surrounding catch like any other failure and is wrapped.
            Map data = (Map) anObj;
            Element operationNode = (Element) data.get("Operation");

            // Both stay null when their optional elements are absent, and they are passed to
            // newInstance as null.
            NodeRetriever nr = null;
            Condition conditional = null;

            // Checks the root element against OPERATION before any child is read. The same helper
            // returns the node it validates, which the next line relies on to get the Type child.
            Nodes.validateName(operationNode, "OPERATION");

            // Type
            Node n = Nodes.validateName(operationNode.getFirstChild(), "Type");
            // The Type element's text is the stored id. It is resolved once to an OperationType.
            // typeId keeps the raw text, so the version checks and legacy comparisons below test
            // the id exactly as stored.
            String typeId = Nodes.getChildTextNodeValue(n);
            OperationType type = OperationType.getOperationType(typeId);

            // NodeRetriever (optional)
            n = n.getNextSibling();
            // n now points at the second child. When that child is NODE_RETRIEVER, it is placed in
            // a small map under that same key, which is the input form the retriever factory's
            // buildObjectCustom reads. This mirrors how this method receives its own element under
            // "Operation".
            if (n.getNodeName().equals("NODE_RETRIEVER")) {
                XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
                Map map = new HashMap(2);
                map.put("NODE_RETRIEVER", n);
                nr = (NodeRetriever) factory.buildObjectCustom(map);
                
                // Sort and Merge operations have XPathNodeRetriever version changes
                if (typeId.equals("SORT") || typeId.equals("MERGE")) {
                	// Utils.checkTransformationVersion reads the version from the owner document
                	// of the retriever element. The rewrite therefore depends on the whole
                	// transformation document, not on this operation alone. Only SORT and MERGE
                	// are affected, and the test uses the stored typeId before any legacy
                	// renaming.
                	if (Utils.checkTransformationVersion(n.getOwnerDocument(), "1")) {
                		// version 1 transformations: select the parent of the
                		// originally retrieved nodes
                		XPathNodeRetriever xnr = (XPathNodeRetriever) nr;
                		// Worked example: a stored path //Item/Price becomes //Item/Price/..,
                		// which selects the Item elements that have a Price child. The string is
                		// read before clearXPathExpressions so the original text survives the
                		// clear, and the rewritten path is then added back.
                		String xPathStr = xnr.getXPathString();
                		xPathStr += "/..";
                		xnr.clearXPathExpressions();
                		xnr.addXPathString(xPathStr);
                	}
                }
 
                // Replace old operation types with new operation types
				if (Utils.checkTransformationVersionLessThan(n.getOwnerDocument(), "41")) {
					// Runs only for documents whose version compares below "41", and only when a
					// NODE_RETRIEVER element exists, because the version is read through that
					// element's owner document. Each listed legacy id is swapped for the current
					// id by replacing type, while typeId keeps the stored text. newInstance and
					// the SubclassData branch then both use the new id, so legacy data is read
					// with the current field layout. An operation with a legacy id and no
					// NODE_RETRIEVER keeps the type resolved from its stored text.
					if (typeId.equals("DAYJET_TIME_DIFFERENCE")) {
						type = OperationType.getOperationType("CUSTOM_TIME_DIFFERENCE");			
					} else if (typeId.equals("FARELOGIX_LIST_COPY")) {
						type = OperationType.getOperationType("CUSTOM_LIST_COPY_PREV_NEXT_ROW");
					} else if (typeId.equals("FARELOGIX_LIST_GROUP")) {
						type = OperationType.getOperationType("CUSTOM_LIST_GROUP_CONSECUTIVE");					
					} else if (typeId.equals("FARELOGIX_LIST_DATE")) {
						type = OperationType.getOperationType("CUSTOM_LIST_DATE_1");					
					} else if (typeId.equals("CONTINENTAL_LIST_DATE")) {
						type = OperationType.getOperationType("CUSTOM_LIST_DATE_2");					
					} else if (typeId.equals("ZVENTS_DATE_NORMALIZER")) {
						type = OperationType.getOperationType("CUSTOM_DATE_NORMALIZER_1");					
					} else if (typeId.equals("FACTIVA_DATE_NORMALIZER")) {
						type = OperationType.getOperationType("CUSTOM_DATE_NORMALIZER_2");					
					}				
				}                

                // Moves past the retriever. Without this step, the CONDITION test below would
                // compare against NODE_RETRIEVER and never match.
                n = n.getNextSibling();
            }

            // Condition (optional)
            if (n.getNodeName().equals("CONDITION")) {
                // Uses the same map-wrapping pattern as the retriever, keyed CONDITION and handed
                // to the SimpleCondition factory. The result is held only as a Condition here.
                SimpleConditionFactory factory = (SimpleConditionFactory) ObjectFactory.getFactory(SimpleCondition.class);
                Map map = new HashMap(2);
                map.put("CONDITION", n);
                conditional = (Condition) factory.buildObjectCustom(map);

                // Advances so that the SubclassData check below looks at the element after the
                // condition.
                n = n.getNextSibling();
            }

            // The operation is built only after the optional parts are known, so the possibly
            // remapped type, the retriever and the condition reach newInstance together. For
            // MOVE_COPY this call also clones nr as the initial destination.
            Operation op = newInstance(type, nr, conditional);

            // SubclassData (optional; none for some Operation types)
            if (n.getNodeName().equals(SUBCLASS_DATA_NODE_NAME)) {
                // Type-specific fields are filled only when the current sibling is SubclassData;
                // otherwise the operation keeps whatever defaults its class sets. The branch is
                // chosen from op's type, which already reflects any legacy remapping above.
                buildObjectCustomSubclassData(op, n);
            }

            return op;
        } catch (Throwable e) {
            // Catches Throwable. Errors from DOM access, from Integer.parseInt in the field
            // readers, and FetchRuntimeExceptions thrown by the helpers therefore all leave this
            // method as a FetchRuntimeException wrapping the original.
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * Copies the type-specific fields from the children of the SubclassData element into the
     * operation that was already created. Most fields are located by element name through
     * Nodes.getGrandchildTextNodeValue, so their order does not matter. The MOVE_COPY, GROUP,
     * EXAMPLE and version 1 SORT branches instead read getFirstChild and therefore depend on
     * position. Booleans come from Boolean.valueOf, which gives true only for "true" in any letter
     * case. Integers come from Integer.parseInt, which throws on empty text unless the branch
     * guards against it.
     */
    private void buildObjectCustomSubclassData(Operation anOperation, Node aSubclassDataNode) {
        // The id comes from the operation rather than the stored Type text, so remapped legacy
        // types are read by the branch for their current id.
        String id = anOperation.getType().getId();

        if (id.equals("INSERT")) {
            InsertOperation op = (InsertOperation) anOperation;

            // Both integers are parsed without an empty check. A blank NodeType or InsertLocation
            // therefore aborts the whole read through the caller's catch.
            op.setNodeType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NodeType")));
            op.setInsertLocation(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "InsertLocation")));
            op.setNewName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewName"));
            op.setNewValue(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewValue"));
        } else if (id.equals("REMOVE")) {
            RemoveOperation op = (RemoveOperation) anOperation;

            // Boolean.valueOf returns false for any text other than "true" in any letter case, so
            // a blank or missing RemoveDescendents sets the flag to false.
            op.setRemoveDescendents(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "RemoveDescendents")));

        } else if (id.equals("MOVE_COPY")) {
            MoveCopyOperation op = (MoveCopyOperation) anOperation;

            XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
            Map data = new HashMap(2);

            // Builds the destination retriever from the first child of SubclassData and replaces
            // the clone that newInstance attached. This works only because the writer appends the
            // destination retriever before every other MOVE_COPY field.
            data.put("NODE_RETRIEVER", aSubclassDataNode.getFirstChild());
            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
            op.setDestinationNodeRetriever(nr);

            // The remaining MOVE_COPY fields are found by name, so only the retriever's position
            // is fixed. InsertLocation and MultipleNodeBehavior must both be present as integers.
            op.setInsertLocation(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "InsertLocation")));

            op.setMultipleNodeBehavior(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MultipleNodeBehavior")));

            // The element is spelled IncludeDescendents in both the reader and the writer.
            // Renaming it on one side only would make this flag always read back as false.
            op.setShouldIncludeDescendants(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "IncludeDescendents")));

            op.setCopy(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Copy")));
        } else if (id.equals("MERGE")) {
            MergeOperation op = (MergeOperation) anOperation;
            
            // The writer below always emits MergeExpression and a numeric MergeNodeType, so the
            // first branch is used only for documents whose version is "1". A merge read through
            // the first branch is saved again in the newer layout. MergeNodeName has the same
            // element name in both branches.
            if (Utils.checkTransformationVersion(aSubclassDataNode.getOwnerDocument(), "1")) {
            	// version 1 stores the expression as MergeExpressionStr and has no MergeNodeType
            	String mergeExpr = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MergeExpressionStr");
                op.setMergeExpr(mergeExpr);
                op.setMergeNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MergeNodeName"));
            	// In this layout the node type is fixed at 1 rather than parsed.
            	op.setMergeNodeType(1);
            } else {
	            op.setMergeExpr(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MergeExpression"));
	            op.setMergeNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MergeNodeName"));
	            // Parsed without an empty check, so a newer-format document that lacks
	            // MergeNodeType fails the read.
	            op.setMergeNodeType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MergeNodeType")));
            }
        } else if (id.equals("APPLY_CUSTOM_FUNCTION")) {
            ApplyCustomOperation op = (ApplyCustomOperation) anOperation;

            // ClassName is copied as plain text; nothing here loads or checks it.
            op.setClassName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ClassName"));
            op.setCopy(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Copy")));
            op.setNewNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeName"));
        } else if (id.equals("NORMALIZE_TERM")) {
            NormalizeTermOperation op = (NormalizeTermOperation) anOperation;

            // All six candidate and synonym fields are copied verbatim as text, with no parsing or
            // validation at read time.
            op.setCandidatePath(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CandidatePath"));
            op.setCandidateObjectIdentifier(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CandidateObjectIdentifier"));
            op.setCandidateAttributeNames(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CandidateAttributeNames"));
            op.setCandidateTransferAttributeNames(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CandidateTransferAttributeNames"));
            op.setSynonymsPath(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "SynonymsPath"));
            op.setSynonymsNames(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "SynonymsNames"));
            op.setCopy(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Copy")));
            op.setNewNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeName"));
        } else if (id.equals("FORMATDATE")) {
            FormatDateOperation op = (FormatDateOperation) anOperation;

            op.setInputFormat(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "InputFormat"));
            String inputTimeZoneStr = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "InputTimeZone");
            // Blank time zone texts fall back to 0 instead of reaching Integer.parseInt. For
            // example, an empty InputTimeZone gives 0 and "3" gives 3. Non-numeric, non-blank text
            // still throws.
            if (StringUtils.isBlank(inputTimeZoneStr)) {
            	op.setInputTimeZone(0);
            } else {
            	op.setInputTimeZone(Integer.parseInt(inputTimeZoneStr));
            }
            op.setInputCustomTimeZone(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "InputCustomTimeZone"));
            op.setAddSubtractValue(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "AddSubtractValue"));
            String addSubtractTimeUnitStr = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "AddSubtractTimeUnit");
            // A blank time unit uses FormatDateOperation.DEFAULT_ADDSUBTRACT_TIMEUNIT; any other
            // text goes to Dates.getTimeUnit. The writer stores
            // getAddSubtractTimeUnit().toString(), so a save followed by a reload keeps the unit
            // only if Dates.getTimeUnit accepts that text.
            if (StringUtils.isBlank(addSubtractTimeUnitStr)) {
            	op.setAddSubtractTimeUnit(FormatDateOperation.DEFAULT_ADDSUBTRACT_TIMEUNIT);
            } else {
            	op.setAddSubtractTimeUnit(Dates.getTimeUnit(addSubtractTimeUnitStr));
            }            
            String truncateDateAfterAddSubtractStr = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "TruncateDateAfterAddSubtract");
            // Blank text sets false. Any other text goes through Boolean.valueOf, so only "true"
            // in any letter case turns truncation on.
            if (StringUtils.isBlank(truncateDateAfterAddSubtractStr)) {
            	op.setTruncateDateAfterAddSubtract(false);
            } else {
            	op.setTruncateDateAfterAddSubtract(Boolean.valueOf(truncateDateAfterAddSubtractStr));
            }
            op.setOutputFormat(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "OutputFormat"));
            String outputTimeZoneStr = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "OutputTimeZone");
            // Same blank-to-0 rule as for the input time zone.
            if (StringUtils.isBlank(outputTimeZoneStr)) {
            	op.setOutputTimeZone(0);
            } else {
            	op.setOutputTimeZone(Integer.parseInt(outputTimeZoneStr));
            }
            op.setOutputCustomTimeZone(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "OutputCustomTimeZone"));
        } else if (id.equals("LOOKUP_VALUE")) {
            LookupValueOperation op = (LookupValueOperation) anOperation;

            op.setTableType(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "TableType"));
            op.setTableLocation(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "TableLocation"));
            // The LookupTable element is passed whole to Maps.fromXmlNode, with a new
            // CachedXPathAPI created for each read. The writer builds that element with
            // Maps.toXmlNode and the option MapKeysShouldBeElementNames set to false, so the two
            // calls must agree on the layout.
            Node lookupTableNode = Nodes.getChildNode(aSubclassDataNode, "LookupTable");
            CachedXPathAPI cachedXPathAPI = new CachedXPathAPI();
			op.setLookupTable(Maps.fromXmlNode(lookupTableNode, cachedXPathAPI));            
			String replaceWithNotFoundValueIfNotFoundString = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ReplaceWithNotFoundValueIfNotFound");
			// Read by name, so a document without this element leaves the flag false.
			op.setReplaceWithNotFoundValueIfNotFound(Boolean.valueOf(replaceWithNotFoundValueIfNotFoundString));
	        op.setNotFoundValue(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NotFoundValue"));
        } else if (id.equals("SPLIT")) {
        	SplitOperation op = (SplitOperation) anOperation;
        	// The split expression and output names are kept as text. ShouldCopy and
        	// ShouldUniquelyNameOutputNodes follow the Boolean.valueOf rule.
        	op.setSplitExpression(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "SplitExpression"));
            op.setOutputNodeNames(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "OutputNodeNames"));
            op.setShouldCopy(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ShouldCopy")));
            op.setShouldUniquelyNameOutputNodes(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ShouldUniquelyNameOutputNodes")));  
		} else if (id.equals("CHANGE_TYPE")) {
			ChangeTypeOperation op = (ChangeTypeOperation) anOperation;
			
			op.setCopy(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Copy")));
			// ChangeType is parsed only when its text is not empty, so an empty element leaves the
			// operation's own default in place instead of aborting the read.
			String changeTypeTextValue = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ChangeType");
			if (!changeTypeTextValue.equals("")) {
				int changeType = Integer.parseInt(changeTypeTextValue);
	            op.setChangeType(changeType);
			}			
		} else if (id.equals("XML_TO_STRING")) {
			XmlToStringOperation op = (XmlToStringOperation) anOperation;
	
			// Both flags read false when their elements are missing or hold anything but "true".
			op.setIncludeSourceNode(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "IncludeSourceNode")));
			op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));	
		} else if (id.equals("STRING_TO_XML")) {
			StringToXmlOperation op = (StringToXmlOperation) anOperation;
	
			op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));	
		} else if (id.equals("GROUP")) {
			GroupOperation op = (GroupOperation) anOperation;
	
            // The writer appends the grouping retriever only when one is set. An empty
            // SubclassData therefore means no grouping value, the setter is skipped and the value
            // stays null. When a child exists, it is taken as the retriever element by position,
            // not by name.
            boolean groupingValueIsNull = (aSubclassDataNode.getFirstChild() == null);
            if (groupingValueIsNull) { 
            	// no sub-class data (leave groupingValue null)
            } else {
	            XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", aSubclassDataNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setGroupingValue(nr);
            }
        } else if (id.equals("AGGREGATE")) {
        	AggregateOperation op = (AggregateOperation) anOperation; 
        	// Integer.valueOf also throws on empty text; the boxed result is handed to
        	// setAggregateFunction.
        	op.setAggregateFunction(Integer.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "AggregateFunction")));
		} else if (id.equals("JOIN")) {
        	JoinOperation op = (JoinOperation) anOperation;
        	// The three wrapper elements are always written, possibly empty, and hasChildNodes
        	// decides whether a retriever is built from each one's first child. For example, a
        	// join saved with only a source key reads back with setJoinWithNode and setJoinWithKey
        	// never called.
        	Node sourceKeyNode = Nodes.getChildNode(aSubclassDataNode, "SourceKey");
        	Node joinWithNodeNode = Nodes.getChildNode(aSubclassDataNode, "JoinWithNode");
        	Node joinWithKeyNode = Nodes.getChildNode(aSubclassDataNode, "JoinWithKey");
        	if (sourceKeyNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", sourceKeyNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setSourceKey(nr);
        	}
        	if (joinWithNodeNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
        		Map data = new HashMap(2);
        		data.put("NODE_RETRIEVER", joinWithNodeNode.getFirstChild());
        		NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
        		op.setJoinWithNode(nr);
        	}
        	if (joinWithKeyNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", joinWithKeyNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setJoinWithKey(nr); 
        	}
        	// JoinType has no empty guard, unlike ChangeType, so it must be present as an integer
        	// even when every retriever wrapper is empty.
        	op.setJoinType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "JoinType")));
        	op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult"))); 
        } else if (id.equals("REMOVE_DUPLICATE")) {
        	RemoveDuplicateOperation op = (RemoveDuplicateOperation) anOperation;
        	// An empty DuplicateKey wrapper means setDuplicateKey is never called, so the field
        	// keeps its class default.
        	Node duplicateKeyNode = Nodes.getChildNode(aSubclassDataNode, "DuplicateKey");
        	if (duplicateKeyNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", duplicateKeyNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setDuplicateKey(nr);
        	}
        } else if (id.equals("SORT")) {
        	SortOperation op = (SortOperation) anOperation;
        	
        	// In this layout position matters: the first child is tested by name, and any first
        	// child other than Descending is treated as the sort key retriever. For example,
        	// children [retriever, Descending] set a sort key, while [Descending] alone leaves it
        	// unset.
        	if (Utils.checkTransformationVersion(aSubclassDataNode.getOwnerDocument(), "1")) {
        		// version 1: optional sort key first, then the Descending node
        		boolean sortValueIsNull = aSubclassDataNode.getFirstChild().getNodeName().equals("Descending");
        		if (!sortValueIsNull) {
                	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
    	            Map data = new HashMap(2);
    	            data.put("NODE_RETRIEVER", aSubclassDataNode.getFirstChild());
    	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
    	            op.setSortKey(nr);
                }
		        // The boolean is turned into the numeric sort type: Descending "true" gives 1, and
		        // any other text gives 0. The writer stores only SortType, so a version 1 sort
		        // that is read here is saved in the newer layout.
		        boolean isDescending = Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Descending"));
	            if (isDescending) {
	            	op.setSortType(1);
	            } else {
	            	op.setSortType(0);
	            }
        	} else {        		
        		// Newer layout: three named wrappers, each of which may be empty, followed by an
        		// integer SortType that must be present.
        		Node sortKeyNode = Nodes.getChildNode(aSubclassDataNode, "SortKey");
        		Node orderByNodeNode = Nodes.getChildNode(aSubclassDataNode, "OrderByNode");
        		Node orderByKeyNode = Nodes.getChildNode(aSubclassDataNode, "OrderByKey");
	        	if (sortKeyNode.hasChildNodes()) {
	        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		            Map data = new HashMap(2);
		            data.put("NODE_RETRIEVER", sortKeyNode.getFirstChild());
		            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
		            op.setSortKey(nr);
	        	}
	        	if (orderByNodeNode.hasChildNodes()) {
	        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		            Map data = new HashMap(2);
		            data.put("NODE_RETRIEVER", orderByNodeNode.getFirstChild());
		            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
		            op.setOrderByNode(nr);
	        	}
	        	if (orderByKeyNode.hasChildNodes()) {
	        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		            Map data = new HashMap(2);
		            data.put("NODE_RETRIEVER", orderByKeyNode.getFirstChild());
		            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
		            op.setOrderByKey(nr);
	        	}
	        	
	        	// SortType is parsed without a blank guard; the writer always fills it from
	        	// getSortType.
	        	op.setSortType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "SortType")));
        	}
        } else if (id.equals("INDEX")) {
        	IndexOperation op = (IndexOperation) anOperation;
        	op.setIndexNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "IndexNodeName"));
            // IndexNodeType and StartIndexAt must both parse as integers. IndexNodeName is kept as
            // text.
            op.setIndexNodeType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "IndexNodeType")));
            op.setStartIndexAt(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "StartIndexAt")));
        } else if (id.equals("COUNT")) {
        	CountOperation op = (CountOperation) anOperation;
        	op.setCountNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CountNodeName"));
            // CountNodeType must parse as an integer; CountNodeName is text.
            op.setCountNodeType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CountNodeType")));
        } else if (id.equals("MATHUTILS_MULTI_NODE")) {
        	MathUtilsMultiNodeOperation op = (MathUtilsMultiNodeOperation) anOperation;
        	// The element name MathExpression maps to setMathExpr, both here and in the
        	// single-node branch.
        	op.setMathExpr(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MathExpression"));
            op.setResultNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ResultNodeName"));
            op.setResultNodeType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ResultNodeType")));
        } else if (id.equals("CUSTOM_LIST_DATE_2")) {
        	CustomListDate2Operation op = (CustomListDate2Operation) anOperation;
        	// A single retriever factory is fetched for all six fields. Each field is read from
        	// its named wrapper and set only when that wrapper has a child, so any subset of the
        	// six may be present.
        	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
        	Node departDateNode = Nodes.getChildNode(aSubclassDataNode, "DepartDate");
        	if (departDateNode.hasChildNodes()) {       		
        		Map data = new HashMap(2);
        		data.put("NODE_RETRIEVER", departDateNode.getFirstChild());
        		NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
        		op.setDepartDate(nr);
        	}
        	Node arriveDateNode = Nodes.getChildNode(aSubclassDataNode, "ArriveDate");
        	if (arriveDateNode.hasChildNodes()) {       		
        		Map data = new HashMap(2);
        		data.put("NODE_RETRIEVER", arriveDateNode.getFirstChild());
        		NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
        		op.setArriveDate(nr);
        	}
        	Node arriveNextDayNode = Nodes.getChildNode(aSubclassDataNode, "ArriveNextDay");
        	if (arriveNextDayNode.hasChildNodes()) {       		
        		Map data = new HashMap(2);
        		data.put("NODE_RETRIEVER", arriveNextDayNode.getFirstChild());
        		NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
        		op.setArriveNextDay(nr);
        	}
        	Node departFromLocationNode = Nodes.getChildNode(aSubclassDataNode, "DepartFromLocation");
        	if (departFromLocationNode.hasChildNodes()) {       		
        		Map data = new HashMap(2);
        		data.put("NODE_RETRIEVER", departFromLocationNode.getFirstChild());
        		NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
        		op.setDepartFromLocation(nr);
        	}
        	Node departNextDayFromLocationNode = Nodes.getChildNode(aSubclassDataNode, "DepartNextDayFromLocation");
        	if (departNextDayFromLocationNode.hasChildNodes()) {       		
        		Map data = new HashMap(2);
        		data.put("NODE_RETRIEVER", departNextDayFromLocationNode.getFirstChild());
        		NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
        		op.setDepartNextDayFromLocation(nr);
        	}
        	Node departNextDayDateNode = Nodes.getChildNode(aSubclassDataNode, "DepartNextDayDate");
        	if (departNextDayDateNode.hasChildNodes()) {       		
        		Map data = new HashMap(2);
        		data.put("NODE_RETRIEVER", departNextDayDateNode.getFirstChild());
        		NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
        		op.setDepartNextDayDate(nr);
        	}
        } else if (id.equals("CUSTOM_TIME_DIFFERENCE")) {
        	CustomTimeDifferenceOperation op = (CustomTimeDifferenceOperation) anOperation;
        	// Same optional-wrapper rule: an empty SubtractTime wrapper leaves that retriever
        	// unset, while NewNodeForResult is always read.
        	Node subtractTimeNode = Nodes.getChildNode(aSubclassDataNode, "SubtractTime");
        	if (subtractTimeNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", subtractTimeNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setSubtractTime(nr);
        	}
        	op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("CUSTOM_LIST_COPY_PREV_NEXT_ROW")) {
        	CustomListCopyPrevNextRowOperation op = (CustomListCopyPrevNextRowOperation) anOperation;
        	Node copyNode = Nodes.getChildNode(aSubclassDataNode, "CopyNode");
        	if (copyNode.hasChildNodes()) {        		
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", copyNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setCopyNode(nr);
        	}
        	// CopyType must parse as an integer even when CopyNode is empty.
        	op.setCopyType(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CopyType")));
        } else if (id.equals("CUSTOM_LIST_DATE_1")) {
        	CustomListDate1Operation op = (CustomListDate1Operation) anOperation;        	
        	// All five wrappers are looked up by name. The writer's order, which puts UseNextDay
        	// between ArriveDate and NextDay, therefore has no effect on reading.
        	Node departTimeNode = Nodes.getChildNode(aSubclassDataNode, "DepartTime");
        	Node arriveTimeNode = Nodes.getChildNode(aSubclassDataNode, "ArriveTime");
        	Node departDateNode = Nodes.getChildNode(aSubclassDataNode, "DepartDate");
        	Node arriveDateNode = Nodes.getChildNode(aSubclassDataNode, "ArriveDate");
        	Node nextDayNode = Nodes.getChildNode(aSubclassDataNode, "NextDay");
        	if (departTimeNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", departTimeNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setDepartTime(nr);
        	}
        	if (arriveTimeNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", arriveTimeNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setArriveTime(nr);
        	}
        	if (departDateNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", departDateNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setDepartDate(nr);
        	}
        	if (arriveDateNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", arriveDateNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setArriveDate(nr);
        	}
        	if (nextDayNode.hasChildNodes()) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", nextDayNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setNextDay(nr);
        	}
        	// Both flags are read by name and read false when missing.
        	op.setUseNextDay(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "UseNextDay")));
        	op.setCalculateOnlyArriveDate(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "CalculateOnlyArriveDate")));
        } else if (id.equals("CUSTOM_LIST_GROUP_CONSECUTIVE")) {
        	CustomListGroupConsecutiveOperation op = (CustomListGroupConsecutiveOperation) anOperation;        	
        	// The stored names differ from the fields: the GroupNode wrapper holds the group key
        	// retriever, and NewNodeName holds the group node name. The writer uses the same
        	// pairing, so both sides must change together.
        	Node groupNode = Nodes.getChildNode(aSubclassDataNode, "GroupNode");
        	if (groupNode.hasChildNodes()) {       		
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", groupNode.getFirstChild());
	            NodeRetriever nr = (NodeRetriever) factory.buildObjectCustom(data);
	            op.setGroupKey(nr);
        	}
        	op.setGroupNodeName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeName"));
        } else if (id.equals("ENTITY_EXTRACTOR")) {
        	EntityExtractorOperation op = (EntityExtractorOperation) anOperation;
        	op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("RULE_BASED_ENTITY_EXTRACTOR")) {
        	RuleBasedEntityExtractorOperation op = (RuleBasedEntityExtractorOperation) anOperation;
        	op.setLanguage(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Language"));
        	op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("FORMAT_HTML_TEXT")) {
        	FormatHtmlTextOperation op = (FormatHtmlTextOperation) anOperation;
        	op.setBeginFormatTags(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "BeginFormatTags"));
        	op.setEndFormatTags(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "EndFormatTags"));
        	op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("CUSTOM_DATE_NORMALIZER_1")) {
        	CustomDateNormalizer1Operation op = (CustomDateNormalizer1Operation) anOperation;
        	// Both expansion limit fields must parse as integers. Only InputDateFormat below has
        	// an empty check.
        	op.setDateExpansionLimitValue(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "DateExpansionLimitValue")));
        	op.setDateExpansionLimitTimeUnit(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "DateExpansionLimitTimeUnit")));
        	// Data saved before InputDateFormat was written keeps the default.
        	String inputDateFormat = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "InputDateFormat");
        	if (!inputDateFormat.equals("")) {
        		op.setInputDateFormat(Integer.parseInt(inputDateFormat));
        	}
        	op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("CUSTOM_DATE_NORMALIZER_2")) {
        	CustomDateNormalizer2Operation op = (CustomDateNormalizer2Operation) anOperation;
        	op.setLanguage(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Language"));
        	op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("EXAMPLE")) {
            RestructureByExampleOperation op = (RestructureByExampleOperation) anOperation;

            // Structure text is used when it is present. When it is empty, the first child of
            // SubclassData is read as a TargetTemplate element and turned into a string with
            // getXmlOutputString. The writer stores only Structure, so template-based data is
            // saved as a Structure string the next time the operation is written.
            String structure = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Structure");
            if (structure.equals("")) {
                TargetTemplateFactory factory = (TargetTemplateFactory) ObjectFactory.getFactory(TargetTemplate.class);
                Map data = new HashMap(2);

                data.put("TargetTemplate", aSubclassDataNode.getFirstChild());
                TargetTemplate tt = (TargetTemplate) factory.buildObjectCustom(data);
                structure = tt.getXmlOutputString();
            }
            // Text without an ampersand is parsed with Nodes.parse and replaced by what
            // Nodes.toString produces for the parsed document. Text that contains '&' is stored
            // exactly as read.
            if (!StringUtils.contains(structure, '&')) {
	            Document xmlDoc = Nodes.parse(structure, false);
	            structure = Nodes.toString(xmlDoc, true, true);
            }
            op.setStructure(structure);
        } else if (id.equals("XSL")) {
            ApplyXslOperation op = (ApplyXslOperation) anOperation;

            // Same ampersand rule as for EXAMPLE: only XSL text without '&' is reparsed and
            // re-serialized before it is stored on the operation.
            String xslString = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "XslString");
            if (!StringUtils.contains(xslString, '&')) {
                Document xslDoc = Nodes.parse(xslString, false);
                xslString = Nodes.toString(xslDoc, true, true);
            }
            op.setXslString(xslString);
        } else if (id.equals("RENAME")) {
            RenameOperation op = (RenameOperation) anOperation;

            op.setNewName(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewName"));
        } else if (id.equals("STRINGUTILS")) {
            StringUtilsOperation op = (StringUtilsOperation) anOperation;
            // StrFunction must be an integer. The three arguments are always read and stored as
            // text, whichever function is selected.
            op.setStrFunction(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "StrFunction")));

            String arg1 = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Arg1");
            op.setArg1(arg1);

            String arg2 = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Arg2");
            op.setArg2(arg2);

            String arg3 = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Arg3");
            op.setArg3(arg3);

            op.setApplyToNodeName(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ApplyToNodeName")));

            op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("MATHUTILS_SINGLE_NODE")) {
            MathUtilsSingleNodeOperation op = (MathUtilsSingleNodeOperation) anOperation;

            op.setMathExpr(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "MathExpression"));
            op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("DATAUTILS")) {
            DataUtilsOperation op = (DataUtilsOperation) anOperation;
            // Same layout as STRINGUTILS, with DataFunction in place of StrFunction; the arguments
            // are likewise stored as text.
            op.setDataFunction(Integer.parseInt(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "DataFunction")));
            op.setArg1(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Arg1"));
            op.setArg2(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Arg2"));
            op.setArg3(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Arg3"));
            op.setApplyToNodeName(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ApplyToNodeName")));
            op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("REGEX")) {
            ApplyRegularExpressionOperation op = (ApplyRegularExpressionOperation) anOperation;

            // The pattern and substitution are copied as text, and nothing here compiles or checks
            // the pattern.
            op.setRegularExpression(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "RegularExpression"));
            op.setSubstitution(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Substitution"));
            op.setApplyToNodeName(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ApplyToNodeName")));
        } else if (id.equals("FIX_WINDOWS_1252_CHARS")) {
            FixWindows1252CharactersOperation op = (FixWindows1252CharactersOperation) anOperation;

            // Five independent flags, each false unless its text is "true" in some letter case.
            op.setFixChars(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "FixChars")));
            op.setFixDecimalNumericCharRefs(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "FixDecimalNumericCharRefs")));
            op.setFixHexNumericCharRefs(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "FixHexNumericCharRefs")));
            op.setReplaceWithUnicodeEquivalent(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ReplaceWithUnicodeEquivalent")));
            op.setRemove(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Remove")));

            op.setNewNodeForResult(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "NewNodeForResult")));
        } else if (id.equals("EXTRACT_NEWS_FROM_HTML")) {
        	ExtractNewsFromHtmlOperation op = (ExtractNewsFromHtmlOperation) anOperation;
        	
        	// The casts require Html and Url to be elements. Each wrapper yields a retriever only
        	// when it has a child, so either one may be absent.
        	Element htmlElement = (Element) Nodes.getChildNode(aSubclassDataNode, "Html");
        	Element urlElement = (Element) Nodes.getChildNode(aSubclassDataNode, "Url");
        	
        	if (htmlElement.hasChildNodes()) {
        		Node htmlNodeRetrieverElement = htmlElement.getFirstChild();       		
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", htmlNodeRetrieverElement);
	            NodeRetriever nodeRetriever = (NodeRetriever) factory.buildObjectCustom(data);
	        	op.setHtmlNodeRetriever(nodeRetriever);
        	}
        	
        	if (urlElement.hasChildNodes()) {
        		Node urlNodeRetrieverElement = urlElement.getFirstChild();
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Map data = new HashMap(2);
	            data.put("NODE_RETRIEVER", urlNodeRetrieverElement);
	            NodeRetriever nodeRetriever = (NodeRetriever) factory.buildObjectCustom(data);
	        	op.setUrlNodeRetriever(nodeRetriever);
        	}
        	
        	// The five extraction flags follow the Boolean.valueOf rule and read false when
        	// missing.
        	op.setExtractAuthor(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ExtractAuthor")));
        	op.setExtractBody(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ExtractBody")));
        	op.setExtractDate(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ExtractDate")));
        	op.setExtractTitle(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ExtractTitle")));
        	op.setExtractRenderedHtml(Boolean.valueOf(Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "ExtractRenderedHtml")));
        } else if (id.equals("NO_OPERATION")) {
        	NoOperationOperation op = (NoOperationOperation) anOperation;
        	// Only a free-text comment is kept for this type.
        	String comment = Nodes.getGrandchildTextNodeValue(aSubclassDataNode, "Comment");
        	op.setComment(comment);
        } else {
            // Reached for any id without a branch here. The message uses the operation's toString,
            // and buildObjectCustom wraps this exception once more.
            throw new FetchRuntimeException("Unexpected Operation: '" + anOperation + "'.");
        }
    }


    // DOMs represented by Document

    @Override
    public Object buildPersistentDataCustom(PersistentObject anObj) {
        // Writes an operation into a new standalone Document whose OPERATION root mirrors what
        // buildObjectCustom reads: Type, then the retriever when one is set, then the condition
        // when one is set, then SubclassData. The casts of the retriever and condition to
        // XPathNodeRetriever and SimpleCondition fail for other implementations. The Document is
        // returned typed as Object.
        Operation o = (Operation) anObj;

        // A new document is created on every call, so the result shares no nodes with documents
        // built for other operations.
        Document document = Nodes.newDocument();

        // <OPERATION>
        Element operationNode = (Element) document.appendChild(document.createElement("OPERATION"));

        // <Type>value</Type>
        Node typeNode = Nodes.newElement(document, "Type", o.getType().getId());
        // Type is always the first child, because the reader fetches it with getFirstChild.
        operationNode.appendChild(typeNode);

        // NodeRetriever (optional)
        XPathNodeRetriever nr = (XPathNodeRetriever) o.getNodeRetriever();
        // A null retriever writes nothing, so the reader sees the next element and leaves nr null.
        // The factory returns a separate Document. importNode with deep set to true copies that
        // document's root into this one, since DOM does not allow appending a node owned by
        // another document.
        if (nr != null) {
            XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
            Object obj = factory.buildPersistentDataCustom(nr);
            Document d2 = (Document) obj;
            // typeNode is reused only as a holder for the imported element.
            typeNode = document.importNode(d2.getDocumentElement(), true);
            operationNode.appendChild(typeNode);
        }

        // <CONDITION> (optional)
        SimpleCondition cond = (SimpleCondition) o.getCondition();
        // Same pattern as the retriever. The reader matches this child only by the name CONDITION,
        // so the imported root of the condition's document has to carry that name.
        if (cond != null) {
            SimpleConditionFactory factory = (SimpleConditionFactory) ObjectFactory.getFactory(SimpleCondition.class);
            Object obj = factory.buildPersistentDataCustom(cond);
            Document d2 = (Document) obj;
            typeNode = document.importNode(d2.getDocumentElement(), true);
            operationNode.appendChild(typeNode);
        }

        // SubclassData (may have none) 
        // <SubclassData>
        Node subclassDataNode = Nodes.newElement(document, SUBCLASS_DATA_NODE_NAME);
        // SubclassData is appended for every operation, even when the branch below adds nothing,
        // as with a GROUP that has no grouping retriever. The reader therefore finds it as the
        // last child.
        operationNode.appendChild(subclassDataNode);

        // Fills the element in place. The helper returns nothing, and it throws for ids it does
        // not know, in which case no document is returned.
        buildPersistentDataCustomSubclassData(o, subclassDataNode);

        return document;
    }

    /**
     * Appends one child element per type-specific field. Order matters only where the reader reads
     * by position (MOVE_COPY and GROUP); elsewhere fields are matched by name. Numbers and
     * booleans are written with String.valueOf, so they read back through Integer.parseInt and
     * Boolean.valueOf, and text fields are written as the getters return them. Nested retrievers
     * are built by the XPathNodeRetriever factory and imported, either directly under SubclassData
     * or inside a named wrapper element that is written even when it stays empty.
     */
    private void buildPersistentDataCustomSubclassData(Operation anOperation, Node aSubclassDataNode) {
        // Every new element is created by the document that owns SubclassData, which is what
        // allows appending them below.
        Document document = aSubclassDataNode.getOwnerDocument();

        String id = anOperation.getType().getId();
        if (id.equals("INSERT")) {
            InsertOperation op = (InsertOperation) anOperation;

            // <NodeType>value</NodeType>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NodeType", String.valueOf(op.getNodeType())));
            // <InsertLocation>value</InsertLocation>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "InsertLocation", String.valueOf(op.getInsertLocation())));
            // <NewName>value</NewName>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewName", op.getNewName()));
            // <NewValue>value</NewValue>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewValue", op.getNewValue()));
        } else if (id.equals("REMOVE")) {
            RemoveOperation op = (RemoveOperation) anOperation;

            // <RemoveDescendents>value</RemoveDescendents>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "RemoveDescendents", String.valueOf(op.shouldRemoveDescendents())));
        } else if (id.equals("MOVE_COPY")) {
            MoveCopyOperation op = (MoveCopyOperation) anOperation;

            // The destination retriever is written first, as SubclassData's first child, because
            // the reader takes getFirstChild as the destination. The cast requires the destination
            // to be an XPathNodeRetriever.
            XPathNodeRetriever nr = (XPathNodeRetriever) op.getDestinationNodeRetriever();
            XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);

            Object obj = factory.buildPersistentDataCustom(nr);
            Document d2 = (Document) obj;
            Node n2 = document.importNode(d2.getDocumentElement(), true);
            aSubclassDataNode.appendChild(n2);

            // <InsertLocation>value</InsertLocation>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "InsertLocation", String.valueOf(op.getInsertLocation())));
            // MultipleNodeBehavior
            aSubclassDataNode.appendChild(Nodes.newElement(document, "MultipleNodeBehavior", String.valueOf(op.getMultipleNodeBehavior())));
            // <IncludeDescendents>value</IncludeDescendents>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "IncludeDescendents", String.valueOf(op.shouldIncludeDescendants())));
            // <Copy>value</Copy>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Copy", String.valueOf(op.isCopy())));
        } else if (id.equals("MERGE")) {
            // Always written in the newer layout, with MergeExpression and a numeric
            // MergeNodeType, whichever layout the operation was read from.
            MergeOperation op = (MergeOperation) anOperation;

            // <MergeExpression>value</MergeExpression>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "MergeExpression", op.getMergeExpr()));
            // <MergeNodeName>value</MergeNodeName>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "MergeNodeName", op.getMergeNodeName()));
            // <MergeNodeType>value</MergeNodeType>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "MergeNodeType", String.valueOf(op.getMergeNodeType())));
        } else if (id.equals("APPLY_CUSTOM_FUNCTION")) {
            ApplyCustomOperation op = (ApplyCustomOperation) anOperation;

            // <ClassName>value</ClassName>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ClassName", op.getClassName()));
            // <Copy>value</Copy>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Copy", String.valueOf(op.isCopy())));
            // <NewNodeName>newNodeName</NewNodeName>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeName", op.getNewNodeName()));
        } else if (id.equals("NORMALIZE_TERM")) {
            NormalizeTermOperation op = (NormalizeTermOperation) anOperation;

            aSubclassDataNode.appendChild(Nodes.newElement(document, "CandidatePath", op.getCandidatePath()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "CandidateObjectIdentifier", op.getCandidateObjectIdentifier()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "CandidateAttributeNames", op.getCandidateAttributeNames()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "CandidateTransferAttributeNames", op.getCandidateTransferAttributeNames()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "SynonymsPath", op.getSynonymsPath()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "SynonymsNames", op.getSynonymsNames()));
            // <Copy>value</Copy>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Copy", String.valueOf(op.isCopy())));
            // <NewNodeName>newNodeName</NewNodeName>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeName", op.getNewNodeName()));
        } else if (id.equals("FORMATDATE")) {
            FormatDateOperation op = (FormatDateOperation) anOperation;

            aSubclassDataNode.appendChild(Nodes.newElement(document, "InputFormat", op.getInputFormat()));
            // Time zones are written as integers, including 0 for the blank case that the reader
            // maps to 0, so a value saved here always parses on reload.
            aSubclassDataNode.appendChild(Nodes.newElement(document, "InputTimeZone", String.valueOf(op.getInputTimeZone())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "InputCustomTimeZone", op.getInputCustomTimeZone()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "AddSubtractValue", op.getAddSubtractValue()));
            // The time unit is written with toString, so getAddSubtractTimeUnit must return a
            // non-null unit here. The reader hands this text back to Dates.getTimeUnit.
            aSubclassDataNode.appendChild(Nodes.newElement(document, "AddSubtractTimeUnit", op.getAddSubtractTimeUnit().toString()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "TruncateDateAfterAddSubtract", String.valueOf(op.isTruncateDateAfterAddSubtract())));            
            aSubclassDataNode.appendChild(Nodes.newElement(document, "OutputFormat", op.getOutputFormat()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "OutputTimeZone", String.valueOf(op.getOutputTimeZone())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "OutputCustomTimeZone", op.getOutputCustomTimeZone()));
        } else if (id.equals("LOOKUP_VALUE")) {
            LookupValueOperation op = (LookupValueOperation) anOperation;

            aSubclassDataNode.appendChild(Nodes.newElement(document, "TableType", op.getTableType()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "TableLocation", op.getTableLocation()));
            // The map is written through Maps.toXmlNode under the name LookupTable, with keys not
            // used as element names. It is the counterpart of Maps.fromXmlNode in the reader. A
            // new XmlOptions is built for each call.
            XmlOptions xmlOptions = new XmlOptions();
            xmlOptions.put("MapKeysShouldBeElementNames", false);
            Node mapElement = Maps.toXmlNode(op.getLookupTable(), "LookupTable", document, xmlOptions);
            aSubclassDataNode.appendChild(mapElement);
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ReplaceWithNotFoundValueIfNotFound", String.valueOf(op.isReplaceWithNotFoundValueIfNotFound())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NotFoundValue", op.getNotFoundValue()));
        } else if (id.equals("SPLIT")) {
        	SplitOperation op = (SplitOperation) anOperation;
        	aSubclassDataNode.appendChild(Nodes.newElement(document, "SplitExpression", op.getSplitExpression()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "OutputNodeNames", op.getOutputNodeNames()));
            // Written through the getShould getters under the same element names the reader looks
            // up: ShouldCopy and ShouldUniquelyNameOutputNodes.
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ShouldCopy", String.valueOf(op.getShouldCopy())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ShouldUniquelyNameOutputNodes", String.valueOf(op.getShouldUniquelyNameOutputNodes())));
		} else if (id.equals("CHANGE_TYPE")) {
		    ChangeTypeOperation op = (ChangeTypeOperation) anOperation;
	            
		    aSubclassDataNode.appendChild(Nodes.newElement(document, "Copy", String.valueOf(op.isCopy())));
		    // ChangeType is always written as a number here, so data from this writer never takes
		    // the reader's empty-text skip.
		    aSubclassDataNode.appendChild(Nodes.newElement(document, "ChangeType", String.valueOf(op.getChangeType())));
		} else if (id.equals("XML_TO_STRING")) {
			XmlToStringOperation op = (XmlToStringOperation) anOperation;
            
			aSubclassDataNode.appendChild(Nodes.newElement(document, "IncludeSourceNode", String.valueOf(op.isIncludeSourceNode())));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		} else if (id.equals("STRING_TO_XML")) {
			StringToXmlOperation op = (StringToXmlOperation) anOperation;
        
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		} else if (id.equals("GROUP")) {
			GroupOperation op = (GroupOperation) anOperation;
			
			// No wrapper element is used: when present, the retriever is the only child. An absent
			// retriever leaves SubclassData empty, which the reader detects with getFirstChild()
			// == null.
			XPathNodeRetriever nr = (XPathNodeRetriever) op.getGroupingValue();
            if (nr != null) {
	            XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(nr);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            aSubclassDataNode.appendChild(n2);
            }
        } else if (id.equals("AGGREGATE")) {
            AggregateOperation op = (AggregateOperation) anOperation;
            
            aSubclassDataNode.appendChild(Nodes.newElement(document, "AggregateFunction", String.valueOf(op.getAggregateFunction())));
		} else if (id.equals("JOIN")) {
		    JoinOperation op = (JoinOperation) anOperation;
	            
		    // The three wrappers are appended before their contents are known and filled below,
		    // and JoinType and NewNodeForResult follow them. For example, with only the
		    // join-with-key retriever set, the output has empty SourceKey and JoinWithNode
		    // elements and a JoinWithKey holding the retriever, so the reader sets only the join
		    // key.
		    Element sourceKeyElement = Nodes.newElement(document, "SourceKey");
		    Element joinWithNodeElement = Nodes.newElement(document, "JoinWithNode");
		    Element joinWithKeyElement = Nodes.newElement(document, "JoinWithKey");
		    aSubclassDataNode.appendChild(sourceKeyElement);
		    aSubclassDataNode.appendChild(joinWithNodeElement);
		    aSubclassDataNode.appendChild(joinWithKeyElement);
		    aSubclassDataNode.appendChild(Nodes.newElement(document, "JoinType", String.valueOf(op.getJoinType())));
		    aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		    
		    XPathNodeRetriever sourceKeyNR = (XPathNodeRetriever) op.getSourceKey();
		    XPathNodeRetriever joinWithNodeNR = (XPathNodeRetriever) op.getJoinWithNode();
		    XPathNodeRetriever joinWithKeyNR = (XPathNodeRetriever) op.getJoinWithKey();
		    if (sourceKeyNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(sourceKeyNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            sourceKeyElement.appendChild(n2);
		    }
		    if (joinWithNodeNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(joinWithNodeNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            joinWithNodeElement.appendChild(n2);
		    }
		    if (joinWithKeyNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(joinWithKeyNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            joinWithKeyElement.appendChild(n2);
		    }
		} else if (id.equals("REMOVE_DUPLICATE")) {
			RemoveDuplicateOperation op = (RemoveDuplicateOperation) anOperation;
	            
			// The DuplicateKey wrapper is always written and is filled only when a duplicate key
			// retriever is set.
			Element duplicateKeyElement = Nodes.newElement(document, "DuplicateKey");
		    aSubclassDataNode.appendChild(duplicateKeyElement);
		    
		    XPathNodeRetriever copyNodeNR = (XPathNodeRetriever) op.getDuplicateKey();
			if (copyNodeNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(copyNodeNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            duplicateKeyElement.appendChild(n2);
		    }
		} else if (id.equals("SORT")) {
			SortOperation op = (SortOperation) anOperation;
	            
			// Always writes the newer layout of three wrappers plus SortType, never the version 1
			// form with Descending.
			Element sortKeyElement = Nodes.newElement(document, "SortKey");
			Element orderByNodeElement = Nodes.newElement(document, "OrderByNode");
			Element orderByKeyElement = Nodes.newElement(document, "OrderByKey");
		    aSubclassDataNode.appendChild(sortKeyElement);
		    aSubclassDataNode.appendChild(orderByNodeElement);
		    aSubclassDataNode.appendChild(orderByKeyElement);
		    aSubclassDataNode.appendChild(Nodes.newElement(document, "SortType", String.valueOf(op.getSortType())));
		    
		    XPathNodeRetriever sortKeyNR = (XPathNodeRetriever) op.getSortKey();
		    XPathNodeRetriever orderByNodeNR = (XPathNodeRetriever) op.getOrderByNode();
		    XPathNodeRetriever orderByKeyNR = (XPathNodeRetriever) op.getOrderByKey();
			if (sortKeyNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(sortKeyNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            sortKeyElement.appendChild(n2);
		    }
			if (orderByNodeNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(orderByNodeNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            orderByNodeElement.appendChild(n2);
		    }
			if (orderByKeyNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(orderByKeyNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            orderByKeyElement.appendChild(n2);
		    }
		} else if (id.equals("INDEX")) {
			IndexOperation op = (IndexOperation) anOperation;
			
			aSubclassDataNode.appendChild(Nodes.newElement(document, "IndexNodeName", op.getIndexNodeName()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "IndexNodeType", String.valueOf(op.getIndexNodeType())));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "StartIndexAt", String.valueOf(op.getStartIndexAt())));
		} else if (id.equals("COUNT")) {
			CountOperation op = (CountOperation) anOperation;
			
			aSubclassDataNode.appendChild(Nodes.newElement(document, "CountNodeName", op.getCountNodeName()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "CountNodeType", String.valueOf(op.getCountNodeType())));
		} else if (id.equals("MATHUTILS_MULTI_NODE")) {
			MathUtilsMultiNodeOperation op = (MathUtilsMultiNodeOperation) anOperation;
			
			aSubclassDataNode.appendChild(Nodes.newElement(document, "MathExpression", op.getMathExpr()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "ResultNodeName", op.getResultNodeName()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "ResultNodeType", String.valueOf(op.getResultNodeType())));
		} else if (id.equals("CUSTOM_TIME_DIFFERENCE")) {
			CustomTimeDifferenceOperation op = (CustomTimeDifferenceOperation) anOperation;
			
			// The wrapper is appended before NewNodeForResult and filled afterwards. The reader
			// finds both elements by name, so their relative order does not matter for reading.
			Element subtractTimeElement = Nodes.newElement(document, "SubtractTime");
			aSubclassDataNode.appendChild(subtractTimeElement);
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
			
		    XPathNodeRetriever subtractTimeNR = (XPathNodeRetriever) op.getSubtractTime();
			if (subtractTimeNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(subtractTimeNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            subtractTimeElement.appendChild(n2);
		    }
		} else if (id.equals("CUSTOM_LIST_DATE_2")) {
			CustomListDate2Operation op = (CustomListDate2Operation) anOperation;
			// Each wrapper is appended and filled straight away, one field at a time, with one
			// factory shared by all six. A null retriever leaves its wrapper empty, which the
			// reader treats as unset.
			XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
			
			Element departDateElement = Nodes.newElement(document, "DepartDate");
			aSubclassDataNode.appendChild(departDateElement);
			
			XPathNodeRetriever departDateNR = (XPathNodeRetriever) op.getDepartDate();
		    if (departDateNR != null) {
	            Object obj = factory.buildPersistentDataCustom(departDateNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            departDateElement.appendChild(n2);
		    }
			
			Element arriveDateElement = Nodes.newElement(document, "ArriveDate");
			aSubclassDataNode.appendChild(arriveDateElement);
			
			XPathNodeRetriever arriveDateNR = (XPathNodeRetriever) op.getArriveDate();
		    if (arriveDateNR != null) {
	            Object obj = factory.buildPersistentDataCustom(arriveDateNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            arriveDateElement.appendChild(n2);
		    }
		    
		    Element arriveNextDayElement = Nodes.newElement(document, "ArriveNextDay");
			aSubclassDataNode.appendChild(arriveNextDayElement);
			
			XPathNodeRetriever arriveNextDayNR = (XPathNodeRetriever) op.getArriveNextDay();
		    if (arriveNextDayNR != null) {
	            Object obj = factory.buildPersistentDataCustom(arriveNextDayNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            arriveNextDayElement.appendChild(n2);
		    }
		    
		    Element departFromLocationElement = Nodes.newElement(document, "DepartFromLocation");
			aSubclassDataNode.appendChild(departFromLocationElement);
			
			XPathNodeRetriever departFromLocationNR = (XPathNodeRetriever) op.getDepartFromLocation();
		    if (departFromLocationNR != null) {
	            Object obj = factory.buildPersistentDataCustom(departFromLocationNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            departFromLocationElement.appendChild(n2);
		    }
		    
		    Element departNextDayFromLocationElement = Nodes.newElement(document, "DepartNextDayFromLocation");
			aSubclassDataNode.appendChild(departNextDayFromLocationElement);
			
			XPathNodeRetriever departNextDayFromLocationNR = (XPathNodeRetriever) op.getDepartNextDayFromLocation();
		    if (departNextDayFromLocationNR != null) {
	            Object obj = factory.buildPersistentDataCustom(departNextDayFromLocationNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            departNextDayFromLocationElement.appendChild(n2);
		    }
		    
		    Element departNextDayDateElement = Nodes.newElement(document, "DepartNextDayDate");
			aSubclassDataNode.appendChild(departNextDayDateElement);
			
			XPathNodeRetriever departNextDayNR = (XPathNodeRetriever) op.getDepartNextDayDate();
		    if (departNextDayNR != null) {
	            Object obj = factory.buildPersistentDataCustom(departNextDayNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            departNextDayDateElement.appendChild(n2);
		    }
		} else if (id.equals("CUSTOM_LIST_COPY_PREV_NEXT_ROW")) {
			CustomListCopyPrevNextRowOperation op = (CustomListCopyPrevNextRowOperation) anOperation;
			
			// CopyType follows the wrapper and is always written, matching the reader's
			// unconditional parse.
			Element copyNodeElement = Nodes.newElement(document, "CopyNode");
			aSubclassDataNode.appendChild(copyNodeElement);
			
			XPathNodeRetriever copyNodeNR = (XPathNodeRetriever) op.getCopyNode();
		    if (copyNodeNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(copyNodeNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            copyNodeElement.appendChild(n2);
		    }
		    
		    aSubclassDataNode.appendChild(Nodes.newElement(document, "CopyType", String.valueOf(op.getCopyType())));
		} else if (id.equals("CUSTOM_LIST_DATE_1")) {
			CustomListDate1Operation op = (CustomListDate1Operation) anOperation;
			
			// UseNextDay is placed between ArriveDate and NextDay, and CalculateOnlyArriveDate
			// comes last. The reader looks up every child by name, so this order is not needed for
			// reading.
			Element departTimeElement = Nodes.newElement(document, "DepartTime");
			Element arriveTimeElement = Nodes.newElement(document, "ArriveTime");
			Element departDateElement = Nodes.newElement(document, "DepartDate");
			Element arriveDateElement = Nodes.newElement(document, "ArriveDate");
			Element nextDayElement = Nodes.newElement(document, "NextDay");
			aSubclassDataNode.appendChild(departTimeElement);
			aSubclassDataNode.appendChild(arriveTimeElement);
			aSubclassDataNode.appendChild(departDateElement);
			aSubclassDataNode.appendChild(arriveDateElement);
			aSubclassDataNode.appendChild(Nodes.newElement(document, "UseNextDay", String.valueOf(op.isUseNextDay())));
			aSubclassDataNode.appendChild(nextDayElement);			
			aSubclassDataNode.appendChild(Nodes.newElement(document, "CalculateOnlyArriveDate", String.valueOf(op.isCalculateOnlyArriveDate())));			
			
		    XPathNodeRetriever departTimeNR = (XPathNodeRetriever) op.getDepartTime();
		    XPathNodeRetriever arriveTimeNR = (XPathNodeRetriever) op.getArriveTime();
			XPathNodeRetriever departDateNR = (XPathNodeRetriever) op.getDepartDate();
			XPathNodeRetriever arriveDateNR = (XPathNodeRetriever) op.getArriveDate();
			XPathNodeRetriever nextDayNR = (XPathNodeRetriever) op.getNextDay();
			if (departTimeNR != null) {
			   	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		        Object obj = factory.buildPersistentDataCustom(departTimeNR);
		        Document d2 = (Document) obj;
		        Node n2 = document.importNode(d2.getDocumentElement(), true);
		        departTimeElement.appendChild(n2);
			}
			if (arriveTimeNR != null) {
			   	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		        Object obj = factory.buildPersistentDataCustom(arriveTimeNR);
		        Document d2 = (Document) obj;
		        Node n2 = document.importNode(d2.getDocumentElement(), true);
		        arriveTimeElement.appendChild(n2);
			}
			if (departDateNR != null) {
			   	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		        Object obj = factory.buildPersistentDataCustom(departDateNR);
		        Document d2 = (Document) obj;
		        Node n2 = document.importNode(d2.getDocumentElement(), true);
		        departDateElement.appendChild(n2);
			}
			if (arriveDateNR != null) {
			   	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		        Object obj = factory.buildPersistentDataCustom(arriveDateNR);
		        Document d2 = (Document) obj;
		        Node n2 = document.importNode(d2.getDocumentElement(), true);
		        arriveDateElement.appendChild(n2);
			}
			if (nextDayNR != null) {
			   	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
		        Object obj = factory.buildPersistentDataCustom(nextDayNR);
		        Document d2 = (Document) obj;
		        Node n2 = document.importNode(d2.getDocumentElement(), true);
		        nextDayElement.appendChild(n2);
			}
			
		} else if (id.equals("CUSTOM_LIST_GROUP_CONSECUTIVE")) {
			CustomListGroupConsecutiveOperation op = (CustomListGroupConsecutiveOperation) anOperation;
			// Writes the group key inside GroupNode and the group node name as NewNodeName, the
			// same pairing the reader uses.
			Element groupNodeElement = Nodes.newElement(document, "GroupNode");
			aSubclassDataNode.appendChild(groupNodeElement);
			
			XPathNodeRetriever copyNodeNR = (XPathNodeRetriever) op.getGroupKey();
		    if (copyNodeNR != null) {
		    	XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
	            Object obj = factory.buildPersistentDataCustom(copyNodeNR);
	            Document d2 = (Document) obj;
	            Node n2 = document.importNode(d2.getDocumentElement(), true);
	            groupNodeElement.appendChild(n2);
		    }
		    
		    aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeName", op.getGroupNodeName()));
		} else if (id.equals("ENTITY_EXTRACTOR")) {
			EntityExtractorOperation op = (EntityExtractorOperation) anOperation;
            
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		} else if (id.equals("RULE_BASED_ENTITY_EXTRACTOR")) {
			RuleBasedEntityExtractorOperation op = (RuleBasedEntityExtractorOperation) anOperation;
            
			aSubclassDataNode.appendChild(Nodes.newElement(document, "Language", op.getLanguage()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		} else if (id.equals("FORMAT_HTML_TEXT")) {
			FormatHtmlTextOperation op = (FormatHtmlTextOperation) anOperation;

			aSubclassDataNode.appendChild(Nodes.newElement(document, "BeginFormatTags", op.getBeginFormatTags()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "EndFormatTags", op.getEndFormatTags()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		} else if (id.equals("CUSTOM_DATE_NORMALIZER_1")) {
			CustomDateNormalizer1Operation op = (CustomDateNormalizer1Operation) anOperation;
          
			// InputDateFormat is always written as a number, so data saved here never takes the
			// reader's keep-the-default path.
			aSubclassDataNode.appendChild(Nodes.newElement(document, "DateExpansionLimitValue", String.valueOf(op.getDateExpansionLimitValue())));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "DateExpansionLimitTimeUnit", String.valueOf(op.getDateExpansionLimitTimeUnit())));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "InputDateFormat", String.valueOf(op.getInputDateFormat())));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		} else if (id.equals("CUSTOM_DATE_NORMALIZER_2")) {
			CustomDateNormalizer2Operation op = (CustomDateNormalizer2Operation) anOperation;
          
			aSubclassDataNode.appendChild(Nodes.newElement(document, "Language", op.getLanguage()));
			aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
		} else if (id.equals("EXAMPLE")) {
            // Only the Structure string is written. The TargetTemplate form that the reader also
            // accepts is never produced here.
            RestructureByExampleOperation op = (RestructureByExampleOperation) anOperation;

            // <Structure>structure</Structure>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Structure", op.getStructure()));
        } else if (id.equals("XSL")) {
        	ApplyXslOperation op = (ApplyXslOperation) anOperation;
        	
        	// The operation's current string is stored as is. For operations read by this factory,
        	// that string is already the reparsed form unless it contained '&'.
        	String xslString = op.getXslString();
            aSubclassDataNode.appendChild(Nodes.newElement(document, "XslString", xslString));
        } else if (id.equals("RENAME")) {
            RenameOperation op = (RenameOperation) anOperation;

            // <NewName>newName</NewName>
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewName", op.getNewName()));
        } else if (id.equals("STRINGUTILS")) {
            StringUtilsOperation op = (StringUtilsOperation) anOperation;

            // StrFunction is written with String.valueOf, so the reader's Integer.parseInt gets
            // back the same number.
            aSubclassDataNode.appendChild(Nodes.newElement(document, "StrFunction", String.valueOf(op.getStrFunction())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Arg1", op.getArg1()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Arg2", op.getArg2()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Arg3", op.getArg3()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ApplyToNodeName", String.valueOf(op.shouldApplyToNodeName())));

            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
        } else if (id.equals("MATHUTILS_SINGLE_NODE")) {
            MathUtilsSingleNodeOperation op = (MathUtilsSingleNodeOperation) anOperation;

            aSubclassDataNode.appendChild(Nodes.newElement(document, "MathExpression", op.getMathExpr()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
        } else if (id.equals("DATAUTILS")) {
            DataUtilsOperation op = (DataUtilsOperation) anOperation;

            aSubclassDataNode.appendChild(Nodes.newElement(document, "DataFunction", String.valueOf(op.getDataFunction())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Arg1", op.getArg1()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Arg2", op.getArg2()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Arg3", op.getArg3()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ApplyToNodeName", String.valueOf(op.shouldApplyToNodeName())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
        } else if (id.equals("REGEX")) {
            ApplyRegularExpressionOperation op = (ApplyRegularExpressionOperation) anOperation;

            aSubclassDataNode.appendChild(Nodes.newElement(document, "RegularExpression", op.getRegularExpression()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Substitution", op.getSubstitution()));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ApplyToNodeName", String.valueOf(op.shouldApplyToNodeName())));
        } else if (id.equals("FIX_WINDOWS_1252_CHARS")) {
            FixWindows1252CharactersOperation op = (FixWindows1252CharactersOperation) anOperation;

            aSubclassDataNode.appendChild(Nodes.newElement(document, "FixChars", String.valueOf(op.isFixChars())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "FixDecimalNumericCharRefs", String.valueOf(op.isFixDecimalNumericCharRefs())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "FixHexNumericCharRefs", String.valueOf(op.isFixHexNumericCharRefs())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ReplaceWithUnicodeEquivalent", String.valueOf(op.isReplaceWithUnicodeEquivalent())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Remove", String.valueOf(op.isRemove())));

            aSubclassDataNode.appendChild(Nodes.newElement(document, "NewNodeForResult", String.valueOf(op.isNewNodeForResult())));
        }  else if (id.equals("EXTRACT_NEWS_FROM_HTML")) {
        	ExtractNewsFromHtmlOperation op = (ExtractNewsFromHtmlOperation) anOperation;
        	
        	// The Html and Url wrappers are always written, in that order, and filled only when a
        	// retriever is set. The reader casts both to Element and checks hasChildNodes.
        	Element htmlElement = Nodes.newElement(document, "Html");
        	aSubclassDataNode.appendChild(htmlElement);
        	
        	Element urlElement = Nodes.newElement(document, "Url");
        	aSubclassDataNode.appendChild(urlElement);
        	
        	XPathNodeRetriever htmlNodeRetriever = (XPathNodeRetriever) op.getHtmlNodeRetriever();
        	if (htmlNodeRetriever != null) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
        		Object obj = factory.buildPersistentDataCustom(htmlNodeRetriever);
        		Document d2 = (Document) obj;
        		Node n2 = document.importNode(d2.getDocumentElement(), true);
	            htmlElement.appendChild(n2);
        	}
        	
        	XPathNodeRetriever urlNodeRetriever = (XPathNodeRetriever) op.getUrlNodeRetriever();
        	if (urlNodeRetriever != null) {
        		XPathNodeRetrieverFactory factory = (XPathNodeRetrieverFactory) ObjectFactory.getFactory(XPathNodeRetriever.class);
        		Object obj = factory.buildPersistentDataCustom(urlNodeRetriever);
        		Document d2 = (Document) obj;
        		Node n2 = document.importNode(d2.getDocumentElement(), true);
	            urlElement.appendChild(n2);
        	}
        	
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ExtractAuthor", String.valueOf(op.isExtractAuthor())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ExtractBody", String.valueOf(op.isExtractBody())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ExtractDate", String.valueOf(op.isExtractDate())));
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ExtractTitle", String.valueOf(op.isExtractTitle())));        
            aSubclassDataNode.appendChild(Nodes.newElement(document, "ExtractRenderedHtml", String.valueOf(op.isExtractRenderedHtml())));
        } else if (id.equals("NO_OPERATION")) {
        	NoOperationOperation op = (NoOperationOperation) anOperation;
        	
        	String comment = op.getComment();
            aSubclassDataNode.appendChild(Nodes.newElement(document, "Comment", comment));
        } else {
            // An operation whose id has no branch here fails the save. Type, the retriever and the
            // condition are already in the document by then, but the exception means no document
            // is returned.
            throw new FetchRuntimeException("Unexpected Operation: '" + anOperation + "'.");
        }
    }

}
