package com.eldatra.xmltransformer.gui.xmltreepane;

import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.swing.Windows;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * A convenience frame that can hold an XmlTreePane.
 * <br><br>
 * When the user closes the window the Frame is disposed, but not the application exited.
 */
public class XmlTreeFrame extends JFrame {

	/** The pane containing the XML tree. */
	private XmlTreePane m_xmlTreePane;

	/** Creates a new frame containing a new, empty XmlTreePane. */	
	public XmlTreeFrame() {
		this(new XmlTreePane());
	}
	
	/** Uses the supplied pane as the main pane that's dropped into the Frame. */
	public XmlTreeFrame(XmlTreePane xmlTreePane) {
		super();
		
		// Initialize.
		m_xmlTreePane = xmlTreePane;
		
		// Configure the Frame and its contents.
		this.getContentPane().setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(m_xmlTreePane);
		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		// Closing this frame disposes of it and leaves the application running. main() overrides
		// this for the standalone case.
		Windows.disposeFrameWhenUserCloses(this);
	}
	
	/** Get the main pane. */
	public XmlTreePane getXmlTreePane() {
		return m_xmlTreePane;
	}	

	/** 
	 * A main() method that creates an XmlTreeFrame and loads it with content from the
	 * temporary XML file.
	 */
	public static void main(String[] args) throws Throwable {
		XmlTreeFrame frame = new XmlTreeFrame();
		frame.setSize(500, 800);
		Windows.centerOnScreen(frame);
		// When run standalone, closing the window ends the process instead of only disposing of
		// the frame.
		Windows.exitSystemWhenClosed(frame);
		frame.setVisible(true);
		XmlTreePane xmlTreePane = frame.getXmlTreePane();
		// The file's bytes are fed into the pane through this stream. Closing the stream after
		// writing follows the usual stream protocol, and the frame is already visible when the
		// content arrives.
		XmlTreePaneOutputStream stream = new XmlTreePaneOutputStream(xmlTreePane);
		byte[] bytes = Files.contentsAsByteArray("c:/temp/xml/sample6.xml");
		stream.write(bytes);
		stream.close();			
	}

}
