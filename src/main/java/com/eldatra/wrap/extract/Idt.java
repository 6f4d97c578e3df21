package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.javax.URLs;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.common.util.misc.Html;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.other.dom.XmlOptions;
import com.eldatra.other.dom.Xmlizable;
import com.eldatra.wrap.agent.AgentParameterValueContext;
import com.eldatra.wrap.agent.Ect;
import com.eldatra.wrap.agent.ExtractionNode;
import com.eldatra.wrap.agent.LeafNode;
import com.eldatra.wrap.agent.NodeFilter;
import com.eldatra.wrap.agent.NonLeafNode;
import com.eldatra.wrap.agent.ProcessingRule;
import com.eldatra.wrap.agent.Validator;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.DocumentRequestContext;
import com.eldatra.wrap.document.request.DocumentRequestException;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.document.request.RequestDeclaration;
import com.eldatra.wrap.document.request.RequestOutcome;
import com.eldatra.wrap.transform.TransformedDataSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>The Information Description Tree (<code>Idt</code>) contains hierarchical data
 * extracted from a document by a {@link com.eldatra.wrap.agent.Wrapper}.</p>
 *
 * <p>The <code>Idt</code> also gives access to the request bindings of the request that
 * retrieved the document; these describe the "ancestor" data for the <code>Idt</code>.</p>
 *
 * <p>The <code>Idt</code> keeps the result of validating its extracted data against
 * the validation rules of the corresponding extraction nodes.</p>
 */
public class Idt implements Xmlizable, RequestOutcome, TransformedDataSource {

    public static final String ANCESTOR_BINDINGS_TAGNAME = "AncestorBindings";  // Xml tag used to wrap the bindings

    //
    // Instance Members
    private Wrapper m_wrapper;                    // the wrapper that extracted the data
    private Document m_document;                  // the document containing the data
    private ExtractedNode m_root;                 // the hierarchical data tree
    private int m_id;                             // the id assigned to this Idt
    private boolean m_validated;                  // Has it validated?
    private IdtValidationException m_idtValidationException; // <code>null</code> if validation was successful

    //
    // Constructors

    /**
     * Creates a new <code>Idt</code> with the specified information.
     *
     * @param wrapper  the <code>Wrapper</code> that produced the <code>Idt</code>.
     * @param document the <code>Document</code> from which the <code>Idt</code> was extracted.
     * @param root     the root node of the tree.
     */
    public Idt(Wrapper wrapper, Document document, ExtractedNode root) {
        m_wrapper = wrapper;
        m_document = document;
        m_root = root;
        // Every node gets a back-reference to this Idt before anything else runs; postProcess
        // later reads extractedNode.getIdt() to build its exceptions, so nodes attached to the
        // tree after construction would not have it. A null root is tolerated here, but most other
        // methods call getRoot() without a check.
        if (m_root != null) {
            m_root.visitSelfAndDescendents(new ExtractedNodeVisitor() {
                public void visit(ExtractedNode node) {
                    node.setIdt(Idt.this);
                }
            });
        }

        // A new Idt starts unvalidated, so the first call to getIdtValidationException or
        // hasFailedRules triggers a full validate().
        m_validated = false;
        m_idtValidationException = null;
    }

    //
    // getters/setters

    /**
     * Returns the <code>Wrapper</code> that produced the <code>Idt</code>.
     *
     * @return the wrapper
     */
    public Wrapper getWrapper() {
        return m_wrapper;
    }

    /**
     * Returns the <code>Document</code> from which the <code>Idt</code> was extracted.
     *
     * @return the document
     */
    public Document getDocument() {
        return m_document;
    }

    /**
     * Returns the root node of the <code>Idt</code>.
     *
     * @return the root
     */
    public ExtractedNode getRoot() {
        return m_root;
    }

    /**
     * Returns the id associated with this <code>Idt</code>.
     *
     * @return the id
     */
    public int getId() {
        return m_id;
    }

    /**
     * Sets the id associated with this <code>Idt</code>.
     *
     * @param id the id to set.
     */
    public void setId(int id) {
        m_id = id;
    }

    /**
     * Whether this <code>Idt</code> has been validated.
     * @return <code>boolean</code> indicating validation has occurred.
     */
    public boolean isValidated() {
        return m_validated;
    }

    /**
     * The {@link IdtValidationException} associated with this <code>Idt</code>.
     * @return <code>IdtValidationException</code> if one exists (<code>null</code> otherwise).
     */
    public IdtValidationException getIdtValidationException() {
        // Validation is lazy and runs at most once through this path. After data is changed, call
        // validate() explicitly, because the cached result is not recomputed here.
        if (!isValidated()) {
            validate();
        }
        return m_idtValidationException;
    }

    /**
     * Whether this <code>Idt</code> has failed any rules.
     * @return <code>boolean</code> indicating whether a failed rule was found.
     */
    public boolean hasFailedRules() {
        return getIdtValidationException() != null;
    }

    /**
     * The first {@link ExtractedNode} in an <code>Idt</code> that failed a rule (if any).
     * @return failed <code>ExtractedNode</code> if one exists (<code>null</code> otherwise).
     */
    public ExtractedNode getFirstFailedNode() {
        if (hasFailedRules()) {
            // The detector is applied in visit order, so the node returned is the first failing
            // node in that order, starting with the root itself.
            return getRoot().detectSelfAndDescendents(FailedRulesDetector.getCurrent());
        }

        return null;
    }

    /**
     * Returns a list of {@link ExtractedNode}s that have failed rules.
     *
     * @return List
     */
    public List getNodesWithValidationErrors() {
        final List validationErrorNodes = new ArrayList();

        // When validation found no failures, the tree is not walked and the list comes back empty.
        if (hasFailedRules()) {
            // Set up our visiting (processing) of every node
            ExtractedNodeVisitor visitor = new ExtractedNodeVisitor() {
                public void visit(ExtractedNode node) {
                    if (FailedRulesDetector.getCurrent().detect(node)) {
                        validationErrorNodes.add(node);
                    }
                }
            };

            getRoot().visitSelfAndDescendents(visitor);
        }

        return validationErrorNodes;
    }

    /**
     * Returns an <code>Informant</code> associated with the <code>Idt</code>.
     *
     * @return the <code>Informant</code>.
     */
    public Informant getInformant() {
        DocumentRequest request = getRequest();

        // Falls back to the current Informant when the document has no request, for example for a
        // document built locally.
        if (request == null) {
            return Informant.getCurrent();
        }

        return request.getInformant();
    }

    /**
     * Returns the <code>Idt</code> that this <code>RequestOutcome</code> represents.
     *
     * @return the encapsulated <code>Idt</code>
     */
    public Idt getIdt() {
        return this;
    }

    /**
     * Returns the {@link DocumentRequest} used to retrieve the document from
     * which the <code>Idt</code> was extracted.
     *
     * @return the request (<code>null</code> if none defined).
     */
    public DocumentRequest getRequest() {
        return getDocument().getRequest();
    }

    /**
     * Returns the <code>RequestBindingSet</code> associated with this <code>Idt</code>.
     */
    public RequestBindingSet getRequestBindingSet() {
        // A document without a request (a sample page, a loaded file) has no bindings.
        return (getRequest() == null) ? null : getRequest().getRequestBindingSet();
    }

    /**
     * Returns a string containing the ids of self and ancestor bindings in comma-delimited form.
     *
     * @param options xml generation options.
     */
    public String getAncestorIdString(XmlOptions options) {
        RequestBindingSet requestBindingSet = getRequestBindingSet();
        if (requestBindingSet == null) {
            return null;
        }

        // The ids come back as one string, for example "3,1,0" for three identifiers, and this
        // string goes into the ancestorIds XML attribute.
        return Collections.asCommaDelimitedString(requestBindingSet.getSelfAndAncestorBindingIdentifiers(options));
    }

    /**
     * Validates the data in the <code>Idt</code> against the validation rules of the
     * corresponding {@link ExtractionNode}s (in the <code>Ect</code>).
     */
    public synchronized void validate() {
        // Passing null means every extracted node is checked against its extraction node.
        validate(null);
    }

    /**
     * Validates the data in the <code>Idt</code> against the validation rules of the
     * corresponding {@link ExtractionNode}s (in the <code>Ect</code>).
     *
     * @param nodesToCheck a collection of <code>ExtractionNode</code> (use null for all).
     */
    public synchronized void validate(final Collection nodesToCheck) {
        // A local class is used so the visitor can accumulate the failure flag and read
        // nodesToCheck from the enclosing call.
        class ExtractedNodeValidator implements ExtractedNodeVisitor {
            public Ect ect = null;
            public boolean hasFailedRules = false;

            public ExtractedNodeValidator(Ect ect) {
                this.ect = ect;
                hasFailedRules = false;
            }

            public void visit(ExtractedNode node) {
                // Extraction nodes are looked up by name, so an extracted node whose name is not
                // in the Ect gets a null eNode. validateNode skips such a node, but it still
                // passes the filter when nodesToCheck is null.
                ExtractionNode eNode = ect.getNode(node.getName());
                if (nodesToCheck == null || nodesToCheck.contains(eNode)) {
                    Idt.this.validateNode(eNode, node);

                    // Failed rules left from an earlier validation also count here, because
                    // validateNode does not reset them when an enode has no rule.
                    List failedRules = node.getFailedRules();
                    if (failedRules != null && !failedRules.isEmpty()) {
                        hasFailedRules = true;
                    }
                }
            }
        }

        ExtractedNodeValidator processor = new ExtractedNodeValidator(m_wrapper.getEct());
        getRoot().visitSelfAndDescendents(processor);

        // The exception is recreated on every run, so a later validation that passes clears an
        // earlier failure.
        if (processor.hasFailedRules) {
            m_idtValidationException = new IdtValidationException("Extracted data has failed validation rules.", this);
        } else {
            m_idtValidationException = null;
        }

        // Marked validated even after a partial check with nodesToCheck, so the lazy getter will
        // not revalidate the remaining nodes.
        m_validated = true;
    }

    private void validateNode(ExtractionNode enode, ExtractedNode dnode) {
        // A node with no validation rule keeps whatever failed rules it already had.
        if (enode == null || enode.getValidationRule() == null) {
            return;
        }

        List results = Validator.validate(enode, dnode);
        dnode.setFailedRules(results);
    }

    /**
     * Post-processes every leaf node according to its processing rule and,
     * if requested, applies the node filters to the non-leaf nodes.
     *
     * @param context               the parameter values used by the filters and custom post-processing.
     * @param shouldFilter          determines whether to use filter.
     * @param shouldFetchImages     <code>boolean</code> indicating whether to fetch images.
     * @throws ExtractorException thrown if a problem occurs during extraction.
     */
    public void doPostExtractionProcessing(AgentParameterValueContext context, boolean shouldFilter, boolean shouldFetchImages)
            throws ExtractorException {
        doPostExtractionProcessing(context, shouldFilter, shouldFetchImages, null);
    }

    /**
     * Post-processes every leaf node according to its processing rule and,
     * if requested, applies the node filters to the non-leaf nodes.
     *
     * @param context                 the parameter values used by the filters and custom post-processing.
     * @param shouldFilter            determines whether to use filter.
     * @param shouldFetchImages       <code>boolean</code> indicating whether to fetch images.
     * @param docContentRequestingUrl used to resolve relative urls within document content.
     * @throws ExtractorException thrown if a problem occurs during extraction.
     */
    public void doPostExtractionProcessing(final AgentParameterValueContext context, final boolean shouldFilter,
                                           final boolean shouldFetchImages, final URL docContentRequestingUrl) throws ExtractorException {
        // Nodes are collected during the walk and removed only afterwards, so the tree being
        // visited is never changed structurally mid-walk, apart from clearing a rejected node's
        // children.
        final Ect ect = m_wrapper.getEct();
        final Set nodesToRemove = new HashSet();

        // Set up our visiting (processing) of every node
        ExtractedNodeVisitor processor = new ExtractedNodeVisitor() {
            public void visit(ExtractedNode node) {
                if (node.isLeaf()) {
                    LeafNode leafNode = ect.getLeafNode(node.getName());

                    try {
                        // The visitor interface cannot throw checked exceptions, so an
                        // ExtractorException is tunnelled out as a FetchRuntimeException and
                        // unwrapped by the outer catch.
                        postProcess(leafNode, node, shouldFetchImages, docContentRequestingUrl, context);
                        URL containingURL = (docContentRequestingUrl != null) ? docContentRequestingUrl : m_document.getURL();
                    } catch (ExtractorException e) {
                        throw new FetchRuntimeException(e);
                    }
                } else if (!node.isList() && shouldFilter) {
                    NodeFilter filter = null;

                    boolean isRow = node.isRow();
                    // A row has no extraction node of its own; it is filtered by the filter of its
                    // parent list's NonLeafNode. A group uses its own filter.
                    if (isRow) {
                        NonLeafNode parentNode = ect.getNonLeafNode(node.getParent().getName());
                        filter = parentNode.getFilter();
                    } else {
                        NonLeafNode group = ect.getNonLeafNode(node.getName());
                        filter = group.getFilter();
                    }

                    if (filter != null) {
                        if (!filter.accepts(context, node)) {
                            // Children are cleared for every rejected node, but only rows are
                            // detached from the tree. A rejected group stays in place, empty.
                            node.removeAllChildren();
                            if (isRow) {
                                nodesToRemove.add(node);
                            }
                        }
                    }
                }
            }
        };

        try {
            // Begin processing
            getRoot().visitSelfAndDescendents(processor);
            getRoot().removeDescendents(nodesToRemove);
        } catch (FetchRuntimeException e) {
            // Only tunnelled ExtractorExceptions are restored to their checked form; other runtime
            // failures propagate unchanged.
            if (e.getWrappedThrowable() instanceof ExtractorException) {
                throw (ExtractorException) e.getWrappedThrowable();
            } else {
                throw e;
            }
        }
    }

    /**
     * Post-processes every leaf node according to its processing rule and,
     * if requested, applies the node filters to the non-leaf nodes.
     *
     * This method ignores the parameter value context, and as a result will
     * not evaluate any nodes with parameters expressions as filters.
     *
     * @param shouldFilter            determines whether to use filter.
     * @param shouldFetchImages       <code>boolean</code> indicating whether to fetch images.
     * @param docContentRequestingUrl used to resolve relative urls within document content.
     * @throws ExtractorException thrown if a problem occurs during extraction.
     */
    public void doPostProcessingButIgnoreParameter(final boolean shouldFilter,
                                                   final boolean shouldFetchImages, final URL docContentRequestingUrl) throws ExtractorException {
        final Ect ect = m_wrapper.getEct();
        final Set nodesToRemove = new HashSet();

        // Set up our visiting (processing) of every node
        ExtractedNodeVisitor processor = new ExtractedNodeVisitor() {
            // Identical to the context-aware walk, except that filters use
            // acceptsButIgnoreParameter and custom post-processing gets a null context.
            public void visit(ExtractedNode node) {
                if (node.isLeaf()) {
                    LeafNode leafNode = ect.getLeafNode(node.getName());

                    try {
                        postProcess(leafNode, node, shouldFetchImages, docContentRequestingUrl, null);
                        URL containingURL = (docContentRequestingUrl != null) ? docContentRequestingUrl : m_document.getURL();
                    } catch (ExtractorException e) {
                        throw new FetchRuntimeException(e);
                    }
                } else if (!node.isList() && shouldFilter) {
                    NodeFilter filter = null;

                    boolean isRow = node.isRow();
                    if (isRow) {
                        NonLeafNode parentNode = ect.getNonLeafNode(node.getParent().getName());
                        filter = parentNode.getFilter();
                    } else {
                        NonLeafNode group = ect.getNonLeafNode(node.getName());
                        filter = group.getFilter();
                    }

                    if (filter != null) {
                        if (!filter.acceptsButIgnoreParameter(node)) {
                            node.removeAllChildren();
                            if (isRow) {
                                nodesToRemove.add(node);
                            }
                        }
                    }
                }
            }
        };

        try {
            // Begin processing
            getRoot().visitSelfAndDescendents(processor);
            getRoot().removeDescendents(nodesToRemove);
        } catch (FetchRuntimeException e) {
            if (e.getWrappedThrowable() instanceof ExtractorException) {
                throw (ExtractorException) e.getWrappedThrowable();
            } else {
                throw e;
            }
        }
    }

    // The <code>postProcess</code> method applies the leaf node's <code>ProcessingRule</code>
    // to the extracted content and stores the result as the node's processed content.
    // Url and binary fetch failures are stored as an <code>ExtractorPostProcessingException</code>
    // in the processed content and end the processing of the node.
    private void postProcess(LeafNode node, ExtractedNode extractedNode, boolean shouldFetchImages,
                             URL docContentRequestingUrl, AgentParameterValueContext context) throws ExtractorException {
        // don't post-process if processing rule is undefined
        ProcessingRule processingRule = node.getProcessingRule();
        if (processingRule == null) {
            return;
        }

        // don't post-process if extracted content is blank
        String extractedContent = extractedNode.getExtractedContent();
        // Blank content such as "   " is left alone and has no processed content set. A null
        // extracted content would throw here.
        if (extractedContent.trim().length() == 0) {
            return;
        }

        // Strip Html tags
        String processedContent = extractedContent;
        // Every step that changes the text writes the result back at once, so the node's processed
        // content always reflects the last step that ran.
        if (processingRule.shouldStripHtml()) {
            processedContent = Html.stripHtml(extractedContent);
            extractedNode.setProcessedContent(processedContent);
        }

        // don't post-process further if data undefined (may have been stripped)
        if (processedContent.trim().length() == 0) {
            return;
        }

        // Apply Regular Expressions
        if (processingRule.shouldApplyRegExpr()) {
            processedContent = RegExps.substituteAllMatches(processedContent, processingRule.getRegExprPattern(), processingRule.getRegExprSubst());
            extractedNode.setProcessedContent(processedContent);
        }

        // Decode Xml
        if (processingRule.shouldDecodeXml()) {
            processedContent = EncodeUtil.decodeXml(processedContent);
            extractedNode.setProcessedContent(processedContent);
        }

        // Decode Html
        if (processingRule.shouldDecodeHtml()) {
            processedContent = EncodeUtil.decodeHtml(processedContent);
            extractedNode.setProcessedContent(processedContent);
        }

        // Make Absolute Urls
        if (processingRule.shouldMakeAbsoluteUrl()) {
            // use supplied docContentRequestingUrl if not null; otherwise use m_document.getURL
            URL containingURL = (docContentRequestingUrl != null) ? docContentRequestingUrl : m_document.getURL();
            try {
                URL contentUrl = URLs.makeAbsoluteUrl(containingURL, processedContent);
                processedContent = contentUrl.toExternalForm();
                extractedNode.setProcessedContent(processedContent);
            } catch (MalformedURLException e) {
                String text = "Post Processing Exception:  Cannot build URL from extracted data." +
                        "  Node: '" + extractedNode.getName() + "'" +
                        "  Containing URL: '" + containingURL.toExternalForm() + "'" +
                        "  Extracted URL: '" + extractedNode.getExtractedContent() + "'";

                Idt idt = extractedNode.getIdt();
                ExtractorException ee = new ExtractorPostProcessingException(text, idt.getWrapper(), idt.getDocument());
                // The failure is stored as the node's processed content rather than thrown, so one
                // bad URL does not abort processing of the whole tree. Later steps, including URL
                // decoding, are skipped for this node.
                extractedNode.setProcessedContent(ee);
                return;
            }

            // Binary data is fetched only after the URL has been made absolute, and only when the
            // caller allows image fetching and the rule asks for it. The fetched Document replaces
            // the string content.
            if ((shouldFetchImages == true) && (processingRule.shouldFetchBinaryData() == true) && (getRequest() != null)) {
                RequestDeclaration requestDeclaration = new RequestDeclaration(processedContent, true);
                // This reuses the original request's context, so binary fetching is skipped when
                // the document has no request.
                DocumentRequestContext context2 = getRequest().getDocumentRequestContext();
                DocumentRequest request = new DocumentRequest(requestDeclaration, context2);
                Document document = null;
                try {
                    document = request.getDocument();
                    // The fetched Document is stored as the processed content and ends the
                    // processing of the node, so later string steps cannot overwrite it.
                    extractedNode.setProcessedContent(document);
                    return;
                } catch (DocumentRequestException e) {
                    String text = "Post Processing Exception:  Cannot fetch binary data from URL." +
                            "  Node: '" + extractedNode.getName() + "'" +
                            "  URL: '" + processedContent + "'";

                    Idt idt = extractedNode.getIdt();
                    ExtractorException ee = new ExtractorPostProcessingException(text, idt.getWrapper(), idt.getDocument());
                    extractedNode.setProcessedContent(ee);
                    return;
                }
            }
        }

        // Decode Url
        if (processingRule.shouldDecodeUrl()) {
            // URL decoding runs after absolutisation, so the absolute URL string is what gets
            // decoded.
            processedContent = EncodeUtil.decodeUrl(processedContent);
            extractedNode.setProcessedContent(processedContent);
        }

        // Customize Post Processing
        if (processingRule.shouldPostProcessCustom()) {
            String value = processingRule.getShouldPostProcessCustomExpr();

            processedContent = PostProcessorCustom.getInstance().process(extractedNode, processedContent, value);
            extractedNode.setProcessedContent(processedContent);
        }
    }

    //
    // Id Methods

    // The <code>assignIds</code> method visits every node of the tree and
    // assigns a consecutive id to each node in it.
    private void assignIds() {
        // Set up our processor to process every ExtractedNode in the Idt
        ExtractedNodeVisitor assigner = new ExtractedNodeVisitor() {
            // Ids start at 0 and follow the visit order: the root is 0, then descendants numbered
            // consecutively, for example 0, 1, 2 for a root with two leaves.
            private int nextId = 0;

            public void visit(ExtractedNode node) {
                node.setId(nextId);
                nextId++;
            }
        };

        // Begin processing
        getRoot().visitSelfAndDescendents(assigner);
    }

    /**
     * <p>The static <code>assignIds</code> method assigns extraction ids to the passed in
     * structure.</p>
     *
     * <p> Supported structure types: </p>
     *
     * <p> - <code>Idt</code> : gets the root id, its nodes get consecutive ids. </p>
     * <p> - <code>Element</code> : gets the root id in its "Id" attribute, each child element
     * whose first child is a text node gets "rootId.n". </p>
     *
     * @param data       the data structure to assign ids to.
     * @param rootId     the id of the structure itself.
     */
    public static void assignIds(Object data, int rootId) {
        // An Idt's own id comes from rootId, while its nodes are numbered from 0 independently of
        // that id.
        if (data instanceof Idt) {
            ((Idt) data).setId(rootId);
            ((Idt) data).assignIds();
        } else if (data instanceof Element) {
            Element eNode = (Element) data;
            eNode.setAttribute("Id", String.valueOf(rootId));

            int nextId = 0;
            for (Node child = eNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                Node subChild = child.getFirstChild();
                // Only children whose first child is a text node are numbered, so with rootId 5
                // the text children get "5.0", "5.1" and so on. Other children are skipped and do
                // not consume a number.
                if ((subChild != null) &&
                        (subChild.getNodeType() == Node.TEXT_NODE)) {
                    ((Element) child).setAttribute("Id", (rootId + "." + nextId));
                    nextId++;
                }
            }
        } else {
            throw new FetchRuntimeException("Invalid object to assign extraction ids to: '" + data + "'");
        }
    }

    //
    // Xmlizable Implementation

    /**
     * Creates an <code>Element</code> that can be used to create an <code>XMLDocument</code>
     * containing a textual representation of the object.
     *
     * @param elementName   the name used for the encompasing <code>Element</code>.
     * @param document      the owner <code>XMLDocument</code> (used for <code>Element</code> creation).
     * @return the encompasing <code>Element</code>.
     */
    public Node toXmlNode(String elementName, org.w3c.dom.Document document) {
        return toXmlNode(elementName, document, null);
    }

    /**
     * Creates an <code>Element</code> that can be used to create an <code>XMLDocument</code>
     * containing a textual representation of the object.
     *
     * @param elementName   the name used for the encompasing <code>Element</code>.
     * @param document      the owner <code>XMLDocument</code> (used for <code>Element</code> creation).
     * @param options       generation options.
     * @return the encompasing <code>Element</code>.
     */
    public Node toXmlNode(String elementName, org.w3c.dom.Document document, XmlOptions options) {
        boolean includeDocument = false;
        boolean includeFailedRules = false;

        if (options != null) {
            // Minimum and maximum set the defaults, and explicit IncludeDocument or
            // IncludeFailedRules entries override them.
            if (options.isMinimum()) {
                includeDocument = false;
                includeFailedRules = false;
            } else if (options.isMaximum()) {
                includeDocument = true;
                includeFailedRules = true;
            }

            if (options.contains("IncludeDocument")) {
                includeDocument = options.getBoolean("IncludeDocument");
            }

            if (options.contains("IncludeFailedRules")) {
                includeFailedRules = options.getBoolean("IncludeFailedRules");
            }
        }

        if (elementName == null) {
            elementName = "ExtractedData";
        }
        Element e = document.createElement(elementName);

        Wrapper wrapper = getWrapper();
        e.setAttribute("type", wrapper.getId());
        e.setAttribute("id", "" + getId());
        e.setAttribute("flattened", "false");
        // getAncestorIdString returns null when there is no binding set; then there is no
        // AncestorData either.
        e.setAttribute("ancestorIds", getAncestorIdString(options));

        if (includeDocument) {
            Document d = getDocument();
            e.appendChild(d.toXmlNode("Document", document, options));
        }

        // Append ancestor bindings
        if (options == null) {
            // A null options argument is replaced so the MiddleTagName default can be stored;
            // caller-supplied options are modified in place.
            options = new XmlOptions();
        }

        // A tag name already given by the caller is kept.
        if (!options.contains("MiddleTagName")) {
            options.put("MiddleTagName", ANCESTOR_BINDINGS_TAGNAME);
        }

        RequestBindingSet ancestorRequestBindingSet = getRequestBindingSet();
        if (ancestorRequestBindingSet != null) {
            e.appendChild(ancestorRequestBindingSet.toXmlNode("AncestorData", document, options));
        }

        e.appendChild(getRoot().toXmlNode("Data", document, options));

        return e;
    }
}
