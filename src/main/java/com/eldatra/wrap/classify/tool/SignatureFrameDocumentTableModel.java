/*
 * Table model for the signature frame's document table in which every cell reports itself as not
 * editable, so cells cannot be edited in place.
 */
package com.eldatra.wrap.classify.tool;

import javax.swing.table.DefaultTableModel;

class SignatureFrameDocumentTableModel extends DefaultTableModel {
  private final SignatureFrame frame;

  SignatureFrameDocumentTableModel(final SignatureFrame frame) {
    super();
    this.frame = frame;
  }

  public boolean isCellEditable(final int row, final int col) {
    return false;
  }
}
