/*
 * Contract for the switchable panels: each must supply getPanel, and the other methods default to
 * no initial focus, keeping the file table visible and exposing no table.
 */
package com.seltenix.pimento.ui;

import javax.swing.JComponent;
import javax.swing.JTable;

public interface PanelDisplay {
  JComponent getPanel();

  default JComponent getInitialFocus() {
    return null;
  }

  default void setVisible(boolean value) {
    getPanel().setVisible(value);
    // Focus is requested only when the panel is being shown and it names a component to focus.
    if (value && getInitialFocus() != null) {
      getInitialFocus().requestFocusInWindow();
    }
  }

  default boolean hideFileTable() {
    return false;
  }

  default JTable getPanelTable() {
    return null;
  }
}
