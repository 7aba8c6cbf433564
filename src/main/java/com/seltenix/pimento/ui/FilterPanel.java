/*
 * Offers the same file-root and ignored-tag editors as the Config dialog, but inside a JPanel that
 * starts hidden and has no OK or revert buttons. Root changes go through the FileModel behind the
 * given table, and tag removal goes through Preferences. Each list is rebuilt from PimentoDB after
 * a change. The panel is exposed through PanelDisplay, so showing it is up to the caller, and the
 * default getPanelTable and hideFileTable apply.
 */
package com.seltenix.pimento.ui;

import com.google.common.collect.ImmutableList;
import com.seltenix.pimento.model.FileModel;
import com.seltenix.pimento.persistence.PimentoDB;
import com.seltenix.pimento.persistence.Preferences;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class FilterPanel implements PanelDisplay {
  private static final String EXCLUDE_NO_ASSOCIATION = "Exclude Files With No Pimento App Association";

  private JPanel      filterPanel;
  private JTable      table;
  private JTable      rootsTable;
  private JTable      tagsTable;

  public FilterPanel(JTable table) {
    this.table = table;
    init();
  }

  /**
   * The panel starts hidden; it appears only when PanelDisplay.setVisible(true) is called on it.
   */
  private void init() {
    this.filterPanel = new JPanel();

    Box mainBox = Box.createVerticalBox();
    this.filterPanel.add(mainBox);
    Box checks = Box.createHorizontalBox();
    mainBox.add(checks);

    Preferences.getInstance();
    checks.add(Box.createHorizontalStrut(20));
    checks.add(Box.createHorizontalStrut(20));
    checks.add(Box.createHorizontalGlue());

    mainBox.add(this.makeRootBox());
    mainBox.add(this.makeIgnoredTagsBox());
    this.filterPanel.setVisible(false);
  }

  private void updatePreference(String name, boolean newValue) {
    Preferences.getInstance().setPreference(name, newValue);
  }

  /**
   * Differs from the dialog's builder by adding trailing glue and leaving the scrollbar policy at
   * its default.
   */
  private Box makeChoicesBox(JTable table, Dimension d, ActionListener add, ActionListener delete,
      String label, String name, Runnable reload) {
    Box rootBox = Box.createHorizontalBox();
    JScrollPane pane = new JScrollPane();
    pane.setViewportView(table);
    pane.setInheritsPopupMenu(true);
    pane.setPreferredSize(d);
    reload.run();
    Box buttonsBox = Box.createVerticalBox();
    JButton addRoot = null;

    if (add != null) {
      addRoot = new JButton("Add " + name);
      addRoot.addActionListener(add);
      buttonsBox.add(addRoot);
    }

    JButton deleteRoot = new JButton("Delete " + name);
    deleteRoot.addActionListener(delete);
    buttonsBox.add(deleteRoot);

    rootBox.add(pane);
    rootBox.add(buttonsBox);
    // The glue takes up spare width, so the table and its buttons stay at their preferred size on
    // the left.
    rootBox.add(Box.createHorizontalGlue());

    return rootBox;
  }

  private Box makeRootBox() {
    rootsTable = new JTable();
    return makeChoicesBox(rootsTable, new Dimension(200, 200), event -> addFileRoot(), event -> deleteFileRoot(),
        "File Roots", "File Root", () -> redrawFileRoots());
  }

  /**
   * Replaces the whole model with one row per root from PimentoDB, in Set order; the selection is
   * cleared as a side effect.
   */
  private void redrawFileRoots() {
    Vector<String> colNames = new Vector<String>();
    colNames.add("File Root");
    Set<String> roots = PimentoDB.getInstance().retrieveFileRoots();
    Vector<Vector<String>> rows = new Vector<Vector<String>>();
    roots.forEach(r -> rows.add(new Vector<String>(ImmutableList.of(r))));
    rootsTable.setModel(new DefaultTableModel(rows, colNames));
  }

  private Box makeIgnoredTagsBox() {
    tagsTable = new JTable();
    // The tag list here is 200 pixels wide, against 500 in the dialog, and no column width is set.
    return makeChoicesBox(tagsTable, new Dimension(200, 150), null, event -> deleteIgnoredTag(),
        "Ignored Tags", "Tag", () -> redrawTagsBox());
  }

  private void redrawTagsBox() {
    Set<String> ignoredTags = PimentoDB.getInstance().retrieveIgnoredTags();
    Vector<String> colNames = new Vector<String>();
    colNames.add("Ignored Tags");
    Vector<Vector<String>> rows = new Vector<Vector<String>>();
    ignoredTags.forEach(r -> rows.add(new Vector<String>(ImmutableList.of(r))));
    tagsTable.setModel(new DefaultTableModel(rows, colNames));
  }

  /**
   * Same flow as the dialog: a single directory is chosen, starting at the first file-system root
   * if there is one, and its absolute path is passed to FileModel.addRoot with true.
   */
  private void addFileRoot() {
    JFileChooser chooser = new JFileChooser();
    File[] systemRoots = File.listRoots();
    if (systemRoots.length > 0) {
      chooser.setCurrentDirectory(systemRoots[0]);
    }

    chooser.setDialogTitle("Add A Root Folder");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setMultiSelectionEnabled(false);

    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      File choice = chooser.getSelectedFile().getAbsoluteFile();
      if (choice != null) {
        ((FileModel) table.getModel()).addRoot(choice.getAbsolutePath(), true);
        redrawFileRoots();
      }
    }
  }

  /**
   * The selected view row is mapped to the model row before reading the root, and the list is
   * rebuilt after deletion.
   */
  private void deleteFileRoot() {
    if (rootsTable.getSelectedRow() == -1) {
      JOptionPane.showMessageDialog(rootsTable,
          "Click on a file root that you want to delete from Pimento");
      return;
    }
    int row = rootsTable.convertRowIndexToModel(rootsTable.getSelectedRow());
    String root = rootsTable.getModel().getValueAt(row, 0).toString();
    ((FileModel) table.getModel()).deleteRoot(root);
    redrawFileRoots();
  }

  /**
   * With no selection, only a hint is shown; otherwise the tag is removed through Preferences and
   * the list is reloaded from PimentoDB.
   */
  private void deleteIgnoredTag() {
    if (tagsTable.getSelectedRow() == -1) {
      JOptionPane.showMessageDialog(tagsTable,
          "Click on a tag that you want to stop ignoring");
      return;
    }
    int row = tagsTable.convertRowIndexToModel(tagsTable.getSelectedRow());
    String tag = tagsTable.getModel().getValueAt(row, 0).toString();
    Preferences.getInstance().removeTagRestriction(tag);
    redrawTagsBox();
  }

  @Override
  public JPanel getPanel() {
    return this.filterPanel;
  }

}
