// A stand-in for PtPlot's PlotMLParser (UC Berkeley), written for this project: own code made from
// the calls the classifier tools make, not PtPlot's source.
package ptolemy.plot.plotml;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import ptolemy.plot.Plot;

/**
 * Reads the PlotML that {@link Plot#write} writes into a plot: title, labels, ranges, ticks,
 * format, legends and the points of each data set. A DOCTYPE in front is allowed; its DTD is not
 * loaded.
 */
public class PlotMLParser {

   private Plot m_plot;

   public PlotMLParser(Plot plot) {
      m_plot = plot;
   }

   /** Parses the PlotML text into the plot; base (for relative references) is not used. */
   public void parse(URL base, String text) throws Exception {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setEntityResolver(new EntityResolver() {
         public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
         }
      });
      Element plot = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
      for (Node node = plot.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node instanceof Element) {
            parseElement((Element)node);
         }
      }
   }

   /**
    * Elements not named here are skipped silently. PtPlot's parser reads further PlotML elements,
    * such as barGraph.
    */
   private void parseElement(Element element) {
      String name = element.getTagName();
      if (name.equals("title")) {
         m_plot.setTitle(element.getTextContent());
      } else if (name.equals("xLabel")) {
         m_plot.setXLabel(element.getTextContent());
      } else if (name.equals("yLabel")) {
         m_plot.setYLabel(element.getTextContent());
      } else if (name.equals("xRange")) {
         m_plot.setXRange(getDouble(element, "min"), getDouble(element, "max"));
      } else if (name.equals("yRange")) {
         m_plot.setYRange(getDouble(element, "min"), getDouble(element, "max"));
      } else if (name.equals("xTicks") || name.equals("yTicks")) {
         for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
               Element tick = (Element)node;
               if (name.equals("xTicks")) {
                  m_plot.addXTick(tick.getAttribute("label"), getDouble(tick, "position"));
               } else {
                  m_plot.addYTick(tick.getAttribute("label"), getDouble(tick, "position"));
               }
            }
         }
      } else if (name.equals("default")) {
         m_plot.setConnected(!"no".equals(element.getAttribute("connected")));
         m_plot.setMarksStyle(element.getAttribute("marks"));
      } else if (name.equals("noColor")) {
         m_plot.setColor(false);
      } else if (name.equals("dataset")) {
         parseDataSet(element);
      }
   }

   private void parseDataSet(Element element) {
      int dataSet = Integer.parseInt(element.getAttribute("index"));
      if (element.hasAttribute("name")) {
         m_plot.addLegend(dataSet, element.getAttribute("name"));
      }
      if (element.hasAttribute("marks")) {
         m_plot.setMarksStyle(element.getAttribute("marks"), dataSet);
      }
      if (element.hasAttribute("impulses")) {
         m_plot.setImpulses(true, dataSet);
      }
      for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node instanceof Element) {
            Element point = (Element)node;
            // "p" is joined to the point before it, "m" (move) is not
            boolean connected = point.getTagName().equals("p");
            double x = getDouble(point, "x");
            double y = getDouble(point, "y");
            if (point.hasAttribute("lowErrorBar")) {
               m_plot.addPointWithErrorBars(dataSet, x, y, getDouble(point, "lowErrorBar"),
                     getDouble(point, "highErrorBar"), connected);
            } else {
               m_plot.addPoint(dataSet, x, y, connected);
            }
         }
      }
   }

   private static double getDouble(Element element, String attribute) {
      return Double.parseDouble(element.getAttribute(attribute));
   }
}
