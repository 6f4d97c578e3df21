/*
 * Tree node holding a ClassifierSignature as its user object, shown by that signature's display
 * string; toString casts, so any other user object throws ClassCastException.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.wrap.classify.ClassifierSignature;

import javax.swing.tree.DefaultMutableTreeNode;

class SignatureFrameSignatureNode extends DefaultMutableTreeNode {
  private final SignatureFrame frame;

  SignatureFrameSignatureNode(final SignatureFrame frame, final Object userObject, final boolean allowsChildren) {
    super(userObject, allowsChildren);
    this.frame = frame;
  }

  public String toString() {
    final ClassifierSignature signature = (ClassifierSignature)getUserObject();
    return signature.toDisplayString();
  }
}
