/*
 * Holds a text area in a hidden scroll pane and attaches one TextAreaLogHandler, capped at
 * MAX_LINES lines, to four loggers. The log records those loggers receive are written into the
 * area. Because hideFileTable returns true, the file table is hidden while this panel is shown.
 */
package com.seltenix.pimento.ui;

import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogPanel implements PanelDisplay {
  public static final int MAX_LINES = 2000;

  private JScrollPane logPanel;
  private JTextArea   logPane;

  public LogPanel() {
    init();
  }

  private void init() {
    logPane = new JTextArea();
    JScrollPane sp = new JScrollPane();
    sp.setViewportView(logPane);

    sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    logPanel = sp;
    logPanel.setVisible(false);

    TextAreaLogHandler handler = new TextAreaLogHandler(logPane);
    // One handler instance is shared by all four loggers, so their output is interleaved in a
    // single area.
    Logger.getLogger("com.seltenix.pimento").addHandler(handler);
    Logger.getLogger("com.seltenix.pimento.model").addHandler(handler);
    Logger.getLogger("com.seltenix.pimento.persistence").addHandler(handler);
    Logger.getLogger("com.seltenix.pimento.dataread").addHandler(handler);
    // The line cap is applied to the handler after it has been registered with the loggers.
    handler.setMaxLines(MAX_LINES);
  }

  @Override
  public JComponent getPanel() {
    return logPanel;
  }

  @Override
  public boolean hideFileTable() {
    return true;
  }
}
