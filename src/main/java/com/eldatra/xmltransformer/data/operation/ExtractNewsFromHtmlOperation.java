/*
 * Takes an article's HTML and/or URL, found relative to each element through two NodeRetriever
 * settings, hands them to NewsExtractor, and appends the chosen parts of the parsed article as
 * child elements. Five booleans select title, author, date, body and rendered HTML. Each flag is
 * read twice: once to build the include or exclude enums passed to NewsExtractor.getInstance, and
 * again to decide which child elements to append. clone gives the copy its own cloned retrievers
 * wherever they are set.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.naturallanguage.newsextractor.NewsExtractor;
import com.eldatra.naturallanguage.newsextractor.NewsExtractorEnums;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.NodeRetriever;
import com.eldatra.xmltransformer.data.Utils;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtractNewsFromHtmlOperation extends AbstractAlterStructureOperation {

	/** member data */
	private NodeRetriever			    m_urlNodeRetriever  = null;
	/**
	 * Evaluated relative to each processed element; only its first value is used as the HTML, and
	 * the URL retriever above works the same way.
	 */
	private NodeRetriever				m_htmlNodeRetriever = null;
	/**
	 * Title, author, date and body are extracted by default; rendered HTML must be switched on.
	 */
	private boolean						m_extractAuthor     = true;
	private boolean						m_extractBody       = true;
	private boolean						m_extractDate       = true;
	private boolean						m_extractTitle      = true;
	private boolean						m_extractRenderedHtml = false;

	/** constructor
	 */
	ExtractNewsFromHtmlOperation() {}
	
	/**
	 * Returns a deep clone of this operation
	 */
	public Object clone() throws CloneNotSupportedException {
		ExtractNewsFromHtmlOperation operation = (ExtractNewsFromHtmlOperation)super.clone();

		NodeRetriever urlNodeRetriever = getUrlNodeRetriever();
		// Each retriever that is set is replaced in the copy by its own clone.
		if (urlNodeRetriever != null) operation.setUrlNodeRetriever ((NodeRetriever)(urlNodeRetriever.clone()));

		NodeRetriever htmlNodeRetriever = getHtmlNodeRetriever();
		if (htmlNodeRetriever != null) operation.setHtmlNodeRetriever((NodeRetriever)(htmlNodeRetriever.clone()));

		// The flags go through the setters, each of which fires a change event on the copy.
		operation.setExtractAuthor(isExtractAuthor());
		operation.setExtractBody(isExtractBody());
		operation.setExtractDate(isExtractDate());
		operation.setExtractTitle(isExtractTitle());
		operation.setExtractRenderedHtml(isExtractRenderedHtml());
		
		return operation;
	}
	
	/** NodeRetriever */
	public NodeRetriever getUrlNodeRetriever() {
		return m_urlNodeRetriever;
	}

	public void setUrlNodeRetriever(NodeRetriever urlNodeRetriever) {
		m_urlNodeRetriever = urlNodeRetriever;
		fireChangeEventOccurred();
	}

	/** NodeRetriever */
	public NodeRetriever getHtmlNodeRetriever() {
		return m_htmlNodeRetriever;
	}

	public void setHtmlNodeRetriever(NodeRetriever htmlNodeRetriever) {
		m_htmlNodeRetriever = htmlNodeRetriever;
		fireChangeEventOccurred();
	}

	public boolean isExtractAuthor() {
		return m_extractAuthor;
	}

	public void setExtractAuthor(boolean extractAuthor) {
		m_extractAuthor = extractAuthor;
		fireChangeEventOccurred();
	}

	public boolean isExtractBody() {
		return m_extractBody;
	}

	public void setExtractBody(boolean extractBody) {
		m_extractBody = extractBody;
		fireChangeEventOccurred();
	}

	public boolean isExtractDate() {
		return m_extractDate;
	}

	public void setExtractDate(boolean extractDate) {
		m_extractDate = extractDate;
		fireChangeEventOccurred();
	}

	public boolean isExtractTitle() {
		return m_extractTitle;
	}

	public void setExtractTitle(boolean extractTitle) {
		m_extractTitle = extractTitle;
		fireChangeEventOccurred();
	}

	public boolean isExtractRenderedHtml() {
		return m_extractRenderedHtml;
	}

	public void setExtractRenderedHtml(boolean extractRenderedHtml) {
		m_extractRenderedHtml = extractRenderedHtml;
		fireChangeEventOccurred();
	}

	/** Operation implementation */
	protected void applyToNode(Node a_node, Operation.Context a_context) {
		switch (a_node.getNodeType()) {
		case Node.ELEMENT_NODE :
			String html = null;
			String url = null;

			//for each node retrieve values for html and url as required
			NodeRetriever urlNodeRetriever = getUrlNodeRetriever();
			if ( urlNodeRetriever != null) {
				// Only the first relative value is taken; an empty list leaves url null.
				List relativeNodeValues = Utils.getRelativeNodeValues(a_node, getUrlNodeRetriever());
				if (!relativeNodeValues.isEmpty())
					url = (String)relativeNodeValues.get(0);
			}

			NodeRetriever htmlNodeRetriever = getHtmlNodeRetriever();
			if ( htmlNodeRetriever != null) {
				List relativeNodeValues = Utils.getRelativeNodeValues(a_node, getHtmlNodeRetriever());
				if (!relativeNodeValues.isEmpty())
					html = (String)relativeNodeValues.get(0);
			}

			// With neither input found, the element is left unchanged and no error is raised.
			if (html == null && url == null) {
				break;
			} 

			// All parts start excluded, and each enabled flag switches its part to included.
			NewsExtractorEnums.TitleEnum includeTitle = NewsExtractorEnums.EXCLUDE_TITLE;
			NewsExtractorEnums.AuthorEnum includeAuthor = NewsExtractorEnums.EXCLUDE_AUTHOR;
			NewsExtractorEnums.DateEnum includeDate = NewsExtractorEnums.EXCLUDE_DATE;
			NewsExtractorEnums.BodyEnum includeBody = NewsExtractorEnums.EXCLUDE_BODY;
			NewsExtractorEnums.RenderedHtmlEnum includeRenderedHtml = NewsExtractorEnums.EXCLUDE_RENDEREDHTML;
			
			if (isExtractTitle()) {
				includeTitle = NewsExtractorEnums.INCLUDE_TITLE;
			}
			if (isExtractAuthor()) {
				includeAuthor = NewsExtractorEnums.INCLUDE_AUTHOR;			
			}
			if (isExtractDate()) {
				includeDate = NewsExtractorEnums.INCLUDE_DATE;
			}
			if (isExtractBody()) {
				includeBody = NewsExtractorEnums.INCLUDE_BODY;
			}
			if (isExtractRenderedHtml()) {
				includeRenderedHtml = NewsExtractorEnums.INCLUDE_RENDEREDHTML;
			}
			 
			// Either html or url may be null here, but not both.
			NewsExtractor newsExtractor = 
				NewsExtractor.getInstance(html, 
										  url, 
										  includeTitle, 
										  includeAuthor, 
										  includeDate, 
										  includeBody, 
										  includeRenderedHtml);
			try {
				
				// The article is parsed as NEWS before any getter is read. Each enabled part is
				// then appended as a child, in the fixed order Title, Author, Date, Body,
				// RenderedHtml, and recorded in the context.
				newsExtractor.parseArticle(NewsExtractor.ArticleType.NEWS);
				if (isExtractTitle()) {
					Element newElement = Nodes.newElement(a_node.getOwnerDocument(),
										   "Title",
										   newsExtractor.getTitle());
					// appendChild adds after any existing children, so running the operation twice
					// on an element adds a second set.
					a_node.appendChild(newElement);
					a_context.addToNodesAffectedAfter(newElement);
				}
				if (isExtractAuthor()) {
					Element newElement = Nodes.newElement(a_node.getOwnerDocument(),
										   "Author",
										   newsExtractor.getAuthor());
					a_node.appendChild(newElement);
					a_context.addToNodesAffectedAfter(newElement);
				}
				if (isExtractDate()) {
					Element newElement = Nodes.newElement(a_node.getOwnerDocument(),
										   "Date",
										   newsExtractor.getDate());
					a_node.appendChild(newElement);
					a_context.addToNodesAffectedAfter(newElement);
				}
				if (isExtractBody()) {
					Element newElement = Nodes.newElement(a_node.getOwnerDocument(),
										   "Body",
										   newsExtractor.getBody());
					a_node.appendChild(newElement);
					a_context.addToNodesAffectedAfter(newElement);
				}
				if (isExtractRenderedHtml()) {
					Element newElement = Nodes.newElement(a_node.getOwnerDocument(),
										   "RenderedHtml",
										   newsExtractor.getRenderedHtml());
					a_node.appendChild(newElement);
					a_context.addToNodesAffectedAfter(newElement);
				}
			}
			finally {
			}
			break;
		default:
			// The message shows the numeric DOM node type, for example 3 for a text node.
			throw new FetchRuntimeException("Node type currently not supported: " +
					a_node.getNodeType());
		}
	}
}
