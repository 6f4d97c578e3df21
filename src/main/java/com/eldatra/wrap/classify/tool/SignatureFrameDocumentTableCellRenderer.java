/*
 * Renders document table cells. Sample documents show their display string and turn white on blue
 * when selected. Scores show as a percentage and, when at or above their method's threshold, take
 * a palette colour picked by column. All other cells, and unselected samples, use the default
 * colours given to the constructor.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.util.javax.Numbers;
import com.eldatra.wrap.agent.SampleDocument;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class SignatureFrameDocumentTableCellRenderer extends DefaultTableCellRenderer {
  private final SignatureFrame frame;
  private final Color defaultForeground;
  private final Color defaultBackground;

  SignatureFrameDocumentTableCellRenderer(final SignatureFrame frame, final Color defaultForeground, final Color defaultBackground) {
    super();
    this.frame = frame;
    this.defaultForeground = defaultForeground;
    this.defaultBackground = defaultBackground;
  }

  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
    final DefaultTableCellRenderer component = (DefaultTableCellRenderer)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Without opacity the background colour chosen below would not be painted.
    component.setOpaque(true);
    // Starting from the defaults replaces the selection colours the superclass call just applied.
    // Only the two cases below change them.
    Color foreground = defaultForeground;
    Color background = defaultBackground;

    if (value instanceof SampleDocument) {
      final SampleDocument sampleDocument = (SampleDocument)value;
      component.setText(sampleDocument.toDisplayString());
      if (isSelected) {
        foreground = Color.white;
        background = Color.blue;
      }
    } else if (value instanceof SignatureProfile.Score) {
      final SignatureProfile.Score score = (SignatureProfile.Score)value;
      component.setText(Numbers.toPercentString(score.getNumericScore()));
      // A score below its method's threshold keeps the default colours, even in a selected row.
      if (score.isGreaterThanOrEqualToThreshold()) {
        foreground = Color.black;
        // Column 0 holds no score colour, so score column N uses COLORS[N-1], wrapping around past
        // the palette's end; a score in column 0 would index -1 and throw.
        background = SignatureFrame.COLORS[(column - 1) % SignatureFrame.COLORS.length];
      }
    }

    component.setForeground(foreground);
    component.setBackground(background);

    return component;
  }
}
