/*
 * Acts as an OutputStream that copies every byte written into a plain-text buffer and feeds it
 * through a pipe to a background thread, which the constructor starts. That thread parses the pipe
 * with SAX and builds a DOM document step by step, adding rows to the XmlTreePane's model as
 * elements open and close and expanding them as they arrive. If parsing fails, the pane switches
 * to a styled text document holding the raw text received so far plus the error in red. Later
 * writes are appended to that document while the thread drains the pipe. The writer thread and the
 * parse thread share m_plainTextBuffer, which also serves as the lock, and m_styledDocument.
 * Writers must call close() so the parser or the drain loop reaches end of input.
 */
package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.common.util.swing.JTreeNodeExpander;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.TransformedDocument;

import free.util.PipedStreams;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTreePaneOutputStream extends OutputStream 
{
	/**
	 * Red bold style for the error message appended after the raw text when parsing fails.
	 */
	public static final SimpleAttributeSet ERROR_ATTRIBUTE_SET = new SimpleAttributeSet();
	static
	{
		StyleConstants.setForeground(ERROR_ATTRIBUTE_SET, Color.red);
		StyleConstants.setBold(ERROR_ATTRIBUTE_SET, true);
	}

	private XmlTreePane m_xmlTreePane;
	private TransformedDocument m_transformedDocument;
	private JTreeNodeExpander m_expander;

	/**
	 * Pipe from the write methods on the caller's side to the input read by the parse thread.
	 */
	private PipedStreams m_streams;
	/**
	 * Holds a copy of every byte written while m_styledDocument is null; it is also the monitor
	 * that makes the switch to the failure view atomic with writes.
	 */
	private ByteArrayOutputStream m_plainTextBuffer;
	/**
	 * Stays null while parsing goes well; once set after a failure, writePlainText appends to it
	 * instead of the buffer.
	 */
	private StyledDocument m_styledDocument;

	/**
	 * An empty document model is installed before the thread starts, so the pane has a model from
	 * the first moment and the handler's node lookups find the document node.
	 */
	public XmlTreePaneOutputStream(final XmlTreePane xmlTreePane)
	{
		m_streams = new PipedStreams();

		m_xmlTreePane = xmlTreePane;
		m_plainTextBuffer = new ByteArrayOutputStream();
		m_styledDocument = null;

		final Document xmlDoc = Nodes.newDocument();
		m_transformedDocument = new TransformedDocument(xmlDoc);
		m_xmlTreePane.setModel(new XmlTreePaneModel(m_transformedDocument));

		m_expander = new JTreeNodeExpander();
		m_expander.setEnabled(true);

		startParsing();
	}

	public XmlTreePane getXmlTreePane()
	{
		return m_xmlTreePane;
	}

	public TransformedDocument getTransformedDocument()
	{
		return m_transformedDocument;
	}

	public Document getXmlDocument()
	{
		return getTransformedDocument().getXmlDocument();
	}

	/**
	 * Parsing runs on its own thread so that bytes from the caller's write calls reach the parser
	 * as they are produced; handler callbacks therefore run on this thread, not the caller's.
	 */
	public void startParsing()
	{
		final Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					try
					{
						final SAXParserFactory factory = SAXParserFactory.newInstance();
						// Do not resolve external entities or load external DTDs
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						final SAXParser parser = factory.newSAXParser();

						// Comments, CDATA and DTD events go to a handler that ignores them all, so
						// they never appear in the tree.
						parser.setProperty("http://xml.org/sax/properties/lexical-handler", new MyLexicalHandler());
						// The parser closes its input when it fails; the pipe stays open so it can be drained
						final InputSource inputSource = new InputSource(new FilterInputStream((InputStream)XmlTreePaneOutputStream.this.m_streams.getInputStream())
						{
							public void close()
							{
							}
						});
						// Blocks, reading the pipe until its output side is closed or a handler
						// throws.
						parser.parse(inputSource, new MyDefaultHandler());
					}
					catch (IOException e)
					{
						// Checked exceptions are wrapped so that the one outer catch handles I/O,
						// parse and configuration failures alike.
						throw new FetchRuntimeException(e);
					}
					catch (SAXException e)
					{
						throw new FetchRuntimeException(e);
					}
					catch (ParserConfigurationException e)
					{
						throw new FetchRuntimeException(e);
					}

					// On success, pending expansions finish before the expander is disabled and
					// freed; the text copies are then dropped because no fallback view is needed.
					m_expander.waitUntilNotExpanding();
					m_expander.setEnabled(false);
					m_expander.releaseResources();
					getXmlTreePane().scrollToBottom();
					m_plainTextBuffer = null;
					m_styledDocument = null;
				}
				catch (final FetchRuntimeException e)
				{
					m_expander.setEnabled(false);
					m_expander.releaseResources();

					// Holding the buffer's lock while building the styled document means each
					// write lands either in the buffer before it is copied or in the document
					// after it exists, so no bytes are lost or doubled.
					synchronized (m_plainTextBuffer)
					{
						// Parsing failed: show the raw text received so far, followed by the error
						m_styledDocument = new DefaultStyledDocument();
						try
						{
							final String text = m_plainTextBuffer.toString();
							m_styledDocument.insertString(0, text, null);
							// Three line separators on each side set the error text apart from the
							// raw XML.
							final String errorMessage = Fetch.LINE_SEPARATOR + Fetch.LINE_SEPARATOR + Fetch.LINE_SEPARATOR + e.toString() + Fetch.LINE_SEPARATOR + Fetch.LINE_SEPARATOR + Fetch.LINE_SEPARATOR;
							m_styledDocument.insertString(text.length(), errorMessage, ERROR_ATTRIBUTE_SET);
						}
						catch (final BadLocationException e1)
						{
							throw new FetchRuntimeException(e1);
						}
						// Replaces the tree model with one built on the styled text, then repaints
						// so the switch is visible at once.
						m_transformedDocument = new TransformedDocument(1, m_styledDocument);
						m_xmlTreePane.setModel(new XmlTreePaneModel(m_transformedDocument));
						m_xmlTreePane.revalidate();
						m_xmlTreePane.repaint();
						m_xmlTreePane.scrollToBottom();
					}

					// Keep consuming the pipe until close() so writers never block; their text is
					// already recorded by writePlainText.
					try
					{
						final InputStream remaining = (InputStream)m_streams.getInputStream();
						while (remaining.read() != -1)
						{
							// Discard
						}
					}
					catch (final IOException e2)
					{
						// The pipe is gone; nothing more to consume
					}
				}
			}
		};
		// Started from the constructor, so parsing begins before the first write.
		new Thread(aRunnable).start();
	}

	/**
	 * Forwards the flush to the pipe so buffered bytes reach the parser.
	 */
	public void flush() throws IOException
	{
		((OutputStream)m_streams.getOutputStream()).flush();
		super.flush();
	}

	/**
	 * Closing the pipe's output side gives the parser, or the drain loop after a failure, its end
	 * of input and lets the thread finish.
	 */
	public void close() throws IOException
	{
		((OutputStream)m_streams.getOutputStream()).close();
		super.close();
	}

	/**
	 * The text copy is made before the pipe write, so any byte the parser can fail on is already
	 * in the buffer when the failure view is built.
	 */
	public void write(int aCharacter) throws IOException
	{
		writePlainText(aCharacter);
		((OutputStream)m_streams.getOutputStream()).write(aCharacter);
	}

	public void write(byte[] b) throws IOException
	{
		writePlainText(b, 0, b.length);
		((OutputStream)m_streams.getOutputStream()).write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		writePlainText(b, off, len);
		((OutputStream)m_streams.getOutputStream()).write(b, off, len);
	}

	/**
	 * After a failure, each byte is appended as one char through the cast.
	 */
	private void writePlainText(int aCharacter)
	{
		synchronized (m_plainTextBuffer)
		{
			if (m_styledDocument == null)
			{
				m_plainTextBuffer.write(aCharacter);
			}
			else
			{
				final int position = m_styledDocument.getLength();
				try
				{
					m_styledDocument.insertString(position, String.valueOf((char)aCharacter), null);
				}
				catch (BadLocationException e)
				{
					throw new FetchRuntimeException(e);
				}
			}
		}
	}

	/**
	 * The array form decodes the slice with the platform default charset when appending to the
	 * styled document.
	 */
	private void writePlainText(byte[] b, int off, int len)
	{
		synchronized (m_plainTextBuffer)
		{
			if (m_styledDocument == null)
			{
				m_plainTextBuffer.write(b, off, len);
			}
			else
			{
				final int position = m_styledDocument.getLength();
				try
				{
					m_styledDocument.insertString(position, new String(b, off, len), null);
				}
				catch (BadLocationException e)
				{
					throw new FetchRuntimeException(e);
				}
			}
		}
	}


	/**
	 * An element is attached to its parent only when its first child element starts or when it
	 * ends, after its leading text is in place. For example, with <a>x<b/></a>, "x" goes into a
	 * and a is attached to the document when b starts; b is attached to a at b's end, and a's
	 * closing row is added at a's end.
	 */
	private class MyDefaultHandler extends DefaultHandler
	{
		private Node m_parentNode;
		private Node m_currentNode;
		/**
		 * Text accumulates here across characters() calls and is flushed into the current element
		 * when the next tag starts or ends.
		 */
		private StringBuffer m_currentCharacters;

		public void startDocument() throws SAXException
		{
			// The document node has no parent, so after the root element ends m_parentNode becomes
			// null.
			m_parentNode = getXmlDocument(); // The document node
			m_currentNode = null;
			m_currentCharacters = new StringBuffer();
		}

		public void endDocument() throws SAXException
		{
			// Do nothing
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (m_currentNode != null)
			{
				addTextNodeIfNeeded(m_currentNode);

				// Only the first child element finds the current element unattached; later
				// siblings skip this.
				if (m_currentNode.getParentNode() == null)
				{
					addChildXmlNode(m_parentNode, m_currentNode);
				}

				m_parentNode = m_currentNode;
			}

			m_currentNode = Nodes.newElement(getXmlDocument(), qName);

			for (int i = 0; i < attributes.getLength(); i++)
			{
				String name = attributes.getQName(i);
				String value = attributes.getValue(i);
				((Element)m_currentNode).setAttribute(name, value);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			addTextNodeIfNeeded(m_currentNode);

			if (m_currentNode.getParentNode() == null)
			{
				addChildXmlNode(m_parentNode, m_currentNode);
			}

			addXmlNodeClosingTagIfNeeded(m_currentNode);

			// Moves up one level through DOM parent links, so no separate stack is kept.
			m_currentNode = m_parentNode;
			m_parentNode = m_parentNode.getParentNode();
		}

		public void characters(char[] ch, int start, int length) throws SAXException
		{
			m_currentCharacters.append(ch, start, length);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
		{
			// Ignored
		}

		private void addChildXmlNode(Node parentXmlNode, Node childXmlNode)
		{
			parentXmlNode.appendChild(childXmlNode);
			// Finds the tree row for the parent through an XmlNodeAspect and builds the child's
			// row under it.
			final XmlTreePaneNode parentTreePaneNode = getXmlTreePane().getModel().getMatchingXmlTreePaneNode(new XmlNodeAspect(parentXmlNode));
			parentTreePaneNode.buildAndAddChild(childXmlNode, false);
			// The parent's row may have been drawn as an empty element before this child came.
			getXmlTreePane().clearTextPane(parentTreePaneNode);
			getXmlTreePane().expandNode(m_expander, parentTreePaneNode, 1, 2, false, true);
		}

		private void addXmlNodeClosingTagIfNeeded(final Node xmlNode)
		{
			final XmlTreePaneNode xmlTreePaneNode = getXmlTreePane().getModel().getMatchingXmlTreePaneNode(new XmlNodeAspect(xmlNode));
			// Returns null when no closing row is needed.
			final XmlTreePaneNode closingTagTreePaneNode = xmlTreePaneNode.buildAndAddElementCloseTagIfNeeded();
			if (closingTagTreePaneNode != null)
			{
				getXmlTreePane().expandNode(m_expander, closingTagTreePaneNode, 1, 2, false, true);
			}
		}

		/**
		 * Only a DOM text node is appended here; no tree row is built. Whitespace-only runs are
		 * dropped, and the buffer is cleared either way.
		 */
		private void addTextNodeIfNeeded(Node xmlNode)
		{
			if (m_currentCharacters.length() > 0)
			{
				String textNodeValue = m_currentCharacters.toString().trim();
				if (textNodeValue.length() > 0)
				{
					xmlNode.appendChild(getXmlDocument().createTextNode(textNodeValue));
				}
				m_currentCharacters.setLength(0);
			}
		}

		public void processingInstruction(String target, String data) throws SAXException
		{
			// Ignored
		}

		public void warning(SAXParseException exception) throws SAXException
		{
			handleException(exception);
		}

		public void error(SAXParseException exception) throws SAXException
		{
			handleException(exception);
		}

		public void fatalError(SAXParseException exception) throws SAXException
		{
			handleException(exception);
		}

		/**
		 * Warnings abort parsing just as errors do; the unchecked exception leaves parse and
		 * reaches the outer catch in startParsing, which shows the text fallback.
		 */
		private void handleException(SAXParseException exception)
		{
			throw new FetchRuntimeException(exception);
		}
	}

	private static class MyLexicalHandler implements LexicalHandler
	{
		public void comment(char[] ch, int start, int length) throws SAXException
		{
			// Ignored
		}

		public void startCDATA() throws SAXException
		{
			// Ignored
		}

		public void endCDATA() throws SAXException
		{
			// Ignored
		}

		public void startDTD(String name, String publicId, String systemId) throws SAXException
		{
			// Ignored
		}

		public void endDTD() throws SAXException
		{
			// Ignored
		}

		public void startEntity(String name) throws SAXException
		{
			// Ignored
		}

		public void endEntity(String name) throws SAXException
		{
			// Ignored
		}
	}


	/**
	 * Delegates to XmlTreeFrame.main.
	 */
	public static void main(String[] args) throws Throwable
	{
		XmlTreeFrame.main(args);
	}
}
