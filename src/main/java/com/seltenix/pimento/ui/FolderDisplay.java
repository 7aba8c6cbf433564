/*
 * Shows the folders of a FolderModel, built on the given FileModel, in a table inside a scroll
 * pane that always shows both scrollbars and starts hidden. A FolderMouseListener gives the table
 * its popup menu. The file table stays visible beside it, and the folder table is exposed through
 * getPanelTable.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.model.FileModel;
import com.seltenix.pimento.model.FolderModel;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class FolderDisplay implements PanelDisplay {
  private JTable        folderTable;
  private JScrollPane   sp;
  private FolderModel   model;

  public FolderDisplay(FileModel fm) {
    init(fm);
  }

  private void init(FileModel fm) {
    model = new FolderModel(fm);
    sp = new JScrollPane();
    folderTable = new JTable();
    folderTable.setModel(model);
    // installs the popup menu on the folder table
    new FolderMouseListener(folderTable, model, fm);
    sp.setViewportView(folderTable);
    sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    sp.setVisible(false);
  }

  @Override
  public JComponent getPanel() {
    return sp;
  }

  @Override
  public boolean hideFileTable() {
    return false;
  }

  @Override
  public JTable getPanelTable() {
    return folderTable;
  }
}
