/*
 * Menu action that gives a new SignatureFrameBuildProfileWorker a reference to itself and starts
 * it, so profile building runs on that worker instead of inside the event handler.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.other.swingworker.SwingWorker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SignatureFrameBuildProfileAction extends AbstractAction {
  final SignatureFrame frame;

  SignatureFrameBuildProfileAction(final SignatureFrame frame, final String name) {
    super(name);
    this.frame = frame;
  }

  public void actionPerformed(final ActionEvent e) {
    final SwingWorker worker = new SignatureFrameBuildProfileWorker(this);
    worker.start();
  }
}
