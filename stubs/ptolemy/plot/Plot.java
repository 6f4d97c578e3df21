// A stand-in for PtPlot's Plot (UC Berkeley), written for this project: own code made from the
// calls the classifier tools make, not PtPlot's source.
package ptolemy.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A panel that draws numbered data sets as points, lines, impulses and error bars, with a title,
 * axis labels, ticks and legends. It writes itself as PlotML (root <code>plot</code>), which
 * {@link ptolemy.plot.plotml.PlotMLParser} reads back.
 */
public class Plot extends JPanel {

   /** Data set colours by index, cycled; ClassifierPanel's and NGramTestFrame's legends match them. */
   private static final Color[] s_colors = {
      new Color(0xff0000), new Color(0x0000ff), new Color(0x00aaaa), new Color(0x000000),
      new Color(0xffa500), new Color(0x53868b), new Color(0xff7f50), new Color(0x45ab1f),
      new Color(0x90422d), new Color(0xa0a0a0), new Color(0x14ff14)
   };

   /** One point: its place, whether a line joins it to the one before, and its error bar. */
   static class Point {
      double x, y, low, high;
      boolean connected, errorBar;
   }

   private String m_title = null;
   private String m_xLabel = null;
   private String m_yLabel = null;
   private double[] m_xRange = {0, 0};
   private double[] m_yRange = {0, 0};
   private Vector[] m_xTicks = null;
   private Vector[] m_yTicks = null;
   private Map m_legends = new TreeMap();
   /** Index = data set; each entry a List of Points. */
   private List m_dataSets = new ArrayList();
   private boolean m_connected = true;
   private boolean m_color = true;
   private String m_marksStyle = "none";
   private Map m_dataSetMarks = new HashMap();
   private Set m_impulses = new HashSet();
   private JButton m_fillButton = null;

   public Plot() {
      setBackground(Color.white);
      setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
   }

   //////////////
   // FORMAT
   //////////////

   public void setTitle(String title) {
      m_title = title;
      repaint();
   }

   public void setXLabel(String label) {
      m_xLabel = label;
      repaint();
   }

   public void setYLabel(String label) {
      m_yLabel = label;
      repaint();
   }

   public void setXRange(double min, double max) {
      m_xRange = new double[] {min, max};
      repaint();
   }

   public void setYRange(double min, double max) {
      m_yRange = new double[] {min, max};
      repaint();
   }

   /** Returns {min, max} of the Y axis. */
   public double[] getYRange() {
      return new double[] {m_yRange[0], m_yRange[1]};
   }

   public synchronized void addXTick(String label, double position) {
      m_xTicks = addTick(m_xTicks, label, position);
   }

   public synchronized void addYTick(String label, double position) {
      m_yTicks = addTick(m_yTicks, label, position);
   }

   /** Returns {positions (Double), labels} in the order added, or null when there is no X tick. */
   public Vector[] getXTicks() {
      return m_xTicks;
   }

   public synchronized void addLegend(int dataSet, String legend) {
      m_legends.put(new Integer(dataSet), legend);
      repaint();
   }

   public synchronized void clearLegends() {
      m_legends.clear();
      repaint();
   }

   /** Whether points added as connected are joined by lines. */
   public void setConnected(boolean connected) {
      m_connected = connected;
   }

   /** With false, every data set is drawn in black. */
   public void setColor(boolean color) {
      m_color = color;
   }

   /** Shows a Fill button that fits the axes to all the points. */
   public void setButtons(boolean visible) {
      if (visible && m_fillButton == null) {
         m_fillButton = new JButton("Fill");
         m_fillButton.setMargin(new Insets(0, 4, 0, 4));
         m_fillButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Only a Fill button is made here, whereas PtPlot's setButtons also shows other
               // buttons, such as reset and format.
               fillPlot();
            }
         });
         add(m_fillButton);
      }
      if (m_fillButton != null) {
         m_fillButton.setVisible(visible);
      }
   }

   /** Marks of all data sets without their own: "dots" or "none". */
   public void setMarksStyle(String style) {
      m_marksStyle = style;
   }

   public synchronized void setMarksStyle(String style, int dataSet) {
      m_dataSetMarks.put(new Integer(dataSet), style);
   }

   /** With true, each point of the data set is drawn as a vertical line from 0. */
   public synchronized void setImpulses(boolean impulses, int dataSet) {
      if (impulses) {
         m_impulses.add(new Integer(dataSet));
      } else {
         m_impulses.remove(new Integer(dataSet));
      }
   }

   //////////////
   // DATA
   //////////////

   public void addPoint(int dataSet, double x, double y, boolean connected) {
      addPoint(dataSet, x, y, y, y, connected, false);
   }

   public void addPointWithErrorBars(int dataSet, double x, double y, double yLow, double yHigh,
         boolean connected) {
      addPoint(dataSet, x, y, yLow, yHigh, connected, true);
   }

   /**
    * Removes all points. With axesToo, also the title, labels, ranges, ticks, legends and
    * formats.
    */
   public synchronized void clear(boolean axesToo) {
      m_dataSets.clear();
      if (axesToo) {
         m_title = m_xLabel = m_yLabel = null;
         m_xRange = new double[] {0, 0};
         m_yRange = new double[] {0, 0};
         m_xTicks = m_yTicks = null;
         m_legends.clear();
         m_dataSetMarks.clear();
         m_impulses.clear();
      }
      repaint();
   }

   /** Removes the points of one data set. */
   public synchronized void clear(int dataSet) {
      if (dataSet >= 0 && dataSet < m_dataSets.size()) {
         ((List)m_dataSets.get(dataSet)).clear();
      }
      repaint();
   }

   /** The number of data sets: one past the highest index that points were added to. */
   public synchronized int getNumDataSets() {
      return m_dataSets.size();
   }

   /** Widens the axis ranges to hold every point, then repaints. */
   public synchronized void fillPlot() {
      for (Iterator i = m_dataSets.iterator(); i.hasNext(); ) {
         for (Iterator j = ((List)i.next()).iterator(); j.hasNext(); ) {
            Point p = (Point)j.next();
            // In PtPlot, fill rescales the axes to just fit the data. Here the current ranges are
            // only widened, so a range never shrinks, and from the starting {0, 0} it always keeps
            // 0. For example, points with x from 3 to 5 give an X range of 0 to 5, because min(0,
            // 3) is 0 and max(0, 5) is 5.
            m_xRange[0] = Math.min(m_xRange[0], p.x);
            m_xRange[1] = Math.max(m_xRange[1], p.x);
            m_yRange[0] = Math.min(m_yRange[0], p.low);
            m_yRange[1] = Math.max(m_yRange[1], p.high);
         }
      }
      repaint();
   }

   //////////////
   // PLOTML
   //////////////

   /** Writes the plot as PlotML (no DOCTYPE, so it parses without the network); flushes. */
   public synchronized void write(OutputStream out) {
      try {
         Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element plot = (Element)document.appendChild(document.createElement("plot"));
         appendText(plot, "title", m_title);
         appendText(plot, "xLabel", m_xLabel);
         appendText(plot, "yLabel", m_yLabel);
         appendRange(plot, "xRange", m_xRange);
         appendRange(plot, "yRange", m_yRange);
         appendTicks(plot, "xTicks", m_xTicks);
         appendTicks(plot, "yTicks", m_yTicks);
         Element format = (Element)plot.appendChild(document.createElement("default"));
         format.setAttribute("connected", yesNo(m_connected));
         format.setAttribute("marks", m_marksStyle);
         if (!m_color) {
            plot.appendChild(document.createElement("noColor"));
         }
         Set indexes = new TreeSet(m_legends.keySet());
         indexes.addAll(m_dataSetMarks.keySet());
         indexes.addAll(m_impulses);
         for (int i = 0; i < m_dataSets.size(); i++) {
            indexes.add(new Integer(i));
         }
         for (Iterator i = indexes.iterator(); i.hasNext(); ) {
            Integer index = (Integer)i.next();
            Element dataSet = (Element)plot.appendChild(document.createElement("dataset"));
            dataSet.setAttribute("index", index.toString());
            if (m_legends.containsKey(index)) {
               dataSet.setAttribute("name", (String)m_legends.get(index));
            }
            if (m_dataSetMarks.containsKey(index)) {
               dataSet.setAttribute("marks", (String)m_dataSetMarks.get(index));
            }
            if (m_impulses.contains(index)) {
               dataSet.setAttribute("impulses", "yes");
            }
            int n = index.intValue();
            List points = (n < m_dataSets.size()) ? (List)m_dataSets.get(n) : new ArrayList();
            for (Iterator j = points.iterator(); j.hasNext(); ) {
               Point p = (Point)j.next();
               Element point = (Element)dataSet.appendChild(document.createElement(p.connected ? "p" : "m"));
               point.setAttribute("x", String.valueOf(p.x));
               point.setAttribute("y", String.valueOf(p.y));
               if (p.errorBar) {
                  point.setAttribute("lowErrorBar", String.valueOf(p.low));
                  point.setAttribute("highErrorBar", String.valueOf(p.high));
               }
            }
         }
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.transform(new DOMSource(document), new StreamResult(out));
         out.flush();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   //////////////
   // PAINTING
   //////////////

   protected synchronized void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      Graphics2D g = (Graphics2D)graphics.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      FontMetrics metrics = g.getFontMetrics();
      int lineHeight = metrics.getHeight();
      int legendWidth = 0;
      for (Iterator i = m_legends.values().iterator(); i.hasNext(); ) {
         legendWidth = Math.max(legendWidth, metrics.stringWidth((String)i.next()) + 20);
      }
      int left = 60;
      int top = 10 + 2 * lineHeight;
      int right = getWidth() - 15 - legendWidth;
      int bottom = getHeight() - 10 - 2 * lineHeight;
      if (right <= left || bottom <= top) {
         g.dispose();
         return;
      }
      g.setColor(Color.black);
      if (m_title != null) {
         g.drawString(m_title, (getWidth() - metrics.stringWidth(m_title)) / 2, 5 + lineHeight);
      }
      if (m_xLabel != null) {
         g.drawString(m_xLabel, (left + right - metrics.stringWidth(m_xLabel)) / 2, getHeight() - 8);
      }
      if (m_yLabel != null) {
         Graphics2D rotated = (Graphics2D)g.create();
         rotated.translate(5 + lineHeight, (top + bottom + metrics.stringWidth(m_yLabel)) / 2);
         rotated.rotate(-Math.PI / 2);
         rotated.drawString(m_yLabel, 0, 0);
         rotated.dispose();
      }
      double[] xRange = padded(m_xRange);
      double[] yRange = padded(m_yRange);
      Scale scale = new Scale(xRange, yRange, left, top, right, bottom);
      g.drawRect(left, top, right - left, bottom - top);
      drawTicks(g, m_xTicks, xRange, true, scale);
      drawTicks(g, m_yTicks, yRange, false, scale);

      // legends, in data set order, right of the plot area
      int y = top;
      for (Iterator i = m_legends.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry entry = (Map.Entry)i.next();
         g.setColor(getDataSetColor(((Integer)entry.getKey()).intValue()));
         g.fillOval(right + 8, y + lineHeight / 2 - 3, 6, 6);
         g.setColor(Color.black);
         g.drawString((String)entry.getValue(), right + 18, y + lineHeight - 3);
         y += lineHeight;
      }

      g.clipRect(left, top, right - left + 1, bottom - top + 1);
      g.setStroke(new BasicStroke(1.5f));
      for (int dataSet = 0; dataSet < m_dataSets.size(); dataSet++) {
         g.setColor(getDataSetColor(dataSet));
         Integer index = new Integer(dataSet);
         String marks = m_dataSetMarks.containsKey(index) ? (String)m_dataSetMarks.get(index) : m_marksStyle;
         boolean impulses = m_impulses.contains(index);
         Point previous = null;
         for (Iterator i = ((List)m_dataSets.get(dataSet)).iterator(); i.hasNext(); ) {
            Point p = (Point)i.next();
            int px = scale.x(p.x);
            int py = scale.y(p.y);
            if (previous != null && p.connected && m_connected) {
               g.drawLine(scale.x(previous.x), scale.y(previous.y), px, py);
            }
            if (impulses) {
               g.drawLine(px, scale.y(Math.max(yRange[0], Math.min(0, yRange[1]))), px, py);
            }
            if (p.errorBar) {
               g.drawLine(px, scale.y(p.low), px, scale.y(p.high));
               g.drawLine(px - 3, scale.y(p.low), px + 3, scale.y(p.low));
               g.drawLine(px - 3, scale.y(p.high), px + 3, scale.y(p.high));
            }
            if (!"none".equals(marks)) {
               // Every marks style other than "none" draws the same 5-pixel dot here, whereas
               // PtPlot's styles such as points, dots, various and pixels are each drawn in their
               // own way.
               g.fillOval(px - 2, py - 2, 5, 5);
            }
            previous = p;
         }
      }
      g.dispose();
   }

   /** Maps plot values to pixels of the plot area. */
   private static class Scale {
      private double[] m_xRange, m_yRange;
      private int m_left, m_top, m_right, m_bottom;

      Scale(double[] xRange, double[] yRange, int left, int top, int right, int bottom) {
         m_xRange = xRange;
         m_yRange = yRange;
         m_left = left;
         m_top = top;
         m_right = right;
         m_bottom = bottom;
      }

      int x(double x) {
         return m_left
               + (int)Math.round((x - m_xRange[0]) * (m_right - m_left) / (m_xRange[1] - m_xRange[0]));
      }

      int y(double y) {
         return m_bottom
               - (int)Math.round((y - m_yRange[0]) * (m_bottom - m_top) / (m_yRange[1] - m_yRange[0]));
      }
   }

   /** Draws the given ticks inside the range, or five even ones when none were given. */
   private void drawTicks(Graphics2D g, Vector[] ticks, double[] range, boolean xAxis, Scale scale) {
      List positions = new ArrayList();
      List labels = new ArrayList();
      if (ticks != null) {
         positions.addAll(ticks[0]);
         labels.addAll(ticks[1]);
      } else {
         // When no ticks were added, five evenly spaced ticks at quarters of the range are drawn,
         // whereas PtPlot chooses round-number steps. For a range of 0 to 10 the ticks sit at 0,
         // 2.5, 5, 7.5 and 10, and whole values are labelled without a decimal point.
         for (int i = 0; i <= 4; i++) {
            double position = range[0] + i * (range[1] - range[0]) / 4;
            positions.add(new Double(position));
            labels.add(position == Math.rint(position) ? String.valueOf((long)position)
                  : String.valueOf(Math.rint(position * 100) / 100));
         }
      }
      FontMetrics metrics = g.getFontMetrics();
      g.setColor(Color.black);
      for (int i = 0; i < positions.size(); i++) {
         double position = ((Double)positions.get(i)).doubleValue();
         if (position < range[0] || position > range[1]) {
            continue;
         }
         String label = (String)labels.get(i);
         if (xAxis) {
            int px = scale.x(position);
            g.drawLine(px, scale.m_bottom, px, scale.m_bottom - 5);
            g.drawString(label, px - metrics.stringWidth(label) / 2, scale.m_bottom + metrics.getHeight());
         } else {
            int py = scale.y(position);
            g.drawLine(scale.m_left, py, scale.m_left + 5, py);
            g.drawString(label, scale.m_left - 4 - metrics.stringWidth(label), py + metrics.getAscent() / 2);
         }
      }
   }

   //////////////
   // WORKERS
   //////////////

   private synchronized void addPoint(int dataSet, double x, double y, double low, double high,
         boolean connected, boolean errorBar) {
      Point p = new Point();
      p.x = x;
      p.y = y;
      p.low = low;
      p.high = high;
      p.connected = connected;
      p.errorBar = errorBar;
      getPoints(dataSet).add(p);
      repaint();
   }

   /** The points of a data set, which is made (with the ones below it) if needed. */
   private List getPoints(int dataSet) {
      while (m_dataSets.size() <= dataSet) {
         m_dataSets.add(new ArrayList());
      }
      return (List)m_dataSets.get(dataSet);
   }

   private Color getDataSetColor(int dataSet) {
      return m_color ? s_colors[Math.abs(dataSet) % s_colors.length] : Color.black;
   }

   private static Vector[] addTick(Vector[] ticks, String label, double position) {
      if (ticks == null) {
         ticks = new Vector[] {new Vector(), new Vector()};
      }
      ticks[0].add(new Double(position));
      ticks[1].add(label);
      return ticks;
   }

   /** A range with some width, so that a single value can be drawn. */
   private static double[] padded(double[] range) {
      if (range[1] > range[0]) {
         return range;
      }
      return new double[] {range[0] - 1, range[0] + 1};
   }

   private static String yesNo(boolean value) {
      return value ? "yes" : "no";
   }

   private static void appendText(Element parent, String name, String text) {
      if (text != null) {
         parent.appendChild(parent.getOwnerDocument().createElement(name))
               .appendChild(parent.getOwnerDocument().createTextNode(text));
      }
   }

   private static void appendRange(Element parent, String name, double[] range) {
      Element element = (Element)parent.appendChild(parent.getOwnerDocument().createElement(name));
      element.setAttribute("min", String.valueOf(range[0]));
      element.setAttribute("max", String.valueOf(range[1]));
   }

   private static void appendTicks(Element parent, String name, Vector[] ticks) {
      if (ticks == null) {
         return;
      }
      Element element = (Element)parent.appendChild(parent.getOwnerDocument().createElement(name));
      for (int i = 0; i < ticks[0].size(); i++) {
         Element tick = (Element)element.appendChild(parent.getOwnerDocument().createElement("tick"));
         tick.setAttribute("label", (String)ticks[1].get(i));
         tick.setAttribute("position", ticks[0].get(i).toString());
      }
   }
}
