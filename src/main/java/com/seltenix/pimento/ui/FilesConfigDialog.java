/*
 * Builds and immediately shows a modeless dialog, owned by the given frame, for editing the file
 * roots and the ignored tags, plus OK and revert buttons. Both lists are read from PimentoDB into
 * fresh single-column table models. Roots are added and removed through the FileModel behind the
 * file table passed in, and tags are removed through Preferences. After each change the affected
 * list is reloaded from PimentoDB. ConfigAction creates a new dialog each time it fires.
 */
package com.seltenix.pimento.ui;

import com.google.common.collect.ImmutableList;
import com.seltenix.pimento.model.FileModel;
import com.seltenix.pimento.persistence.PimentoDB;
import com.seltenix.pimento.persistence.Preferences;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class FilesConfigDialog {
  public static final String TITLE = "Config";

  private JDialog    dialog = null;
  private JTable     table;
  private JFrame     frame;
  private JTable     rootsTable;
  private JTable     tagsTable;

  /**
   * The dialog is built and shown inside the constructor, so creating an instance is enough to
   * open it; fileTable's model must be a FileModel, because root edits cast it.
   */
  public FilesConfigDialog(JTable fileTable, JFrame frame) {
    this.table = fileTable;
    this.frame = frame;
    this.initialize();
  }

  private void initialize() {
    this.dialog = new JDialog(this.frame);

    Box mainBox = Box.createVerticalBox();
    // This row holds only two 20-pixel struts and glue, so it adds spacing above the lists and
    // nothing else.
    Box checks = Box.createHorizontalBox();
    mainBox.add(checks);
    checks.add(Box.createHorizontalStrut(20));
    checks.add(Box.createHorizontalStrut(20));
    checks.add(Box.createHorizontalGlue());

    mainBox.add(this.makeRootBox());
    mainBox.add(this.makeIgnoredTagsBox());

    mainBox.add(this.makeButtonBox());

    mainBox.setVisible(true);

    this.dialog.setContentPane(mainBox);
    this.dialog.pack();
    this.dialog.setVisible(true);
    dialog.requestFocus();
    // The listener is attached after setVisible; closing the window disposes the dialog and clears
    // the field, and the null check keeps a repeated close from touching a cleared reference.
    this.dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        if (dialog != null) {
          dialog.dispose();
        }

        dialog = null;
      } });
  }

  /**
   * Shared builder for both lists: the reload callback runs once here to fill the table before
   * layout, and a null add listener leaves out the Add button, as the tag list does.
   */
  private Box makeChoicesBox(JTable table, Dimension d, ActionListener add, ActionListener delete,
      String label, String name, Runnable reload) {
    Box rootBox = Box.createHorizontalBox();
    JScrollPane pane = new JScrollPane(table);
    pane.setInheritsPopupMenu(true);
    pane.setPreferredSize(d);
    pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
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

    return rootBox;
  }

  private Box makeButtonBox() {
    Box b = Box.createHorizontalBox();
    JButton ok = new JButton("OK");
    b.add(ok);
    // OK only closes, because every add or delete has already been applied when its button was
    // pressed.
    ok.addActionListener(event -> dialog.dispose());
    JButton revert = new JButton("Revert To Default Config");
    revert.addActionListener(event -> {
      int answer = JOptionPane.showConfirmDialog(dialog, "Do you want to revert to default settings?",
          "Confirm Revert", JOptionPane.OK_CANCEL_OPTION);

      // Defaults are restored only on OK; Cancel or closing the confirmation box leaves all
      // settings as they were.
      if (answer == JOptionPane.OK_OPTION) {
        FileApp.getInstance().setDefaults();
        dialog.dispose();
      }
    });
    b.add(revert);

    return b;
  }

  /**
   * Gives callers an Action labelled TITLE; each time it fires, a separate dialog opens.
   */
  public static Action getAction(JTable fileTable, JFrame frame) {
    return new ConfigAction(fileTable, frame);
  }

  private Box makeRootBox() {
    rootsTable = new JTable();
    return makeChoicesBox(rootsTable, new Dimension(200, 200), event -> addFileRoot(),
        event -> deleteFileRoot(), "File Roots", "File Root", () -> redrawFileRoots());
  }

  /**
   * The table model is replaced rather than edited, so the table always mirrors PimentoDB; the
   * rows follow the returned Set's iteration order, and the old selection is lost.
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
    return makeChoicesBox(tagsTable, new Dimension(500, 150), null, event -> deleteIgnoredTag(),
        "Ignored Tags", "Tag", () -> redrawTagsBox());
  }

  private void redrawTagsBox() {
    Set<String> ignoredTags = PimentoDB.getInstance().retrieveIgnoredTags();
    Vector<String> colNames = new Vector<String>();
    colNames.add("Ignored Tags");
    Vector<Vector<String>> rows = new Vector<Vector<String>>();
    ignoredTags.forEach(r -> rows.add(new Vector<String>(ImmutableList.of(r))));
    tagsTable.setModel(new DefaultTableModel(rows, colNames));
    // The width is set after setModel because installing a new model recreates the columns, which
    // would drop an earlier setting.
    tagsTable.getColumnModel().getColumn(0).setPreferredWidth(500);
  }

  private void addFileRoot() {
    JFileChooser chooser = new JFileChooser();
    // listRoots can return an empty array, in which case the chooser keeps its default starting
    // folder.
    File[] systemRoots = File.listRoots();
    if (systemRoots.length > 0) {
      chooser.setCurrentDirectory(systemRoots[0]);
    }

    chooser.setDialogTitle("Add A Root Folder");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setMultiSelectionEnabled(false);

    // Only an approved choice is stored; its absolute path goes to FileModel.addRoot, and the list
    // is then re-read from PimentoDB.
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      File choice = chooser.getSelectedFile().getAbsoluteFile();
      if (choice != null) {
        ((FileModel) table.getModel()).addRoot(choice.getAbsolutePath(), true);
        redrawFileRoots();
      }
    }
  }

  private void deleteFileRoot() {
    // A selected row of -1 means nothing is selected, so a hint is shown and nothing is deleted.
    if (rootsTable.getSelectedRow() == -1) {
      JOptionPane.showMessageDialog(rootsTable,
          "Click on a file root that you want to delete from Pimento");
      return;
    }
    // Converts the view row to the model row so that the right root is read even if the table is
    // sorted; with no sorter, the index is unchanged.
    int row = rootsTable.convertRowIndexToModel(rootsTable.getSelectedRow());
    String root = rootsTable.getModel().getValueAt(row, 0).toString();
    ((FileModel) table.getModel()).deleteRoot(root);
    redrawFileRoots();
  }

  private void deleteIgnoredTag() {
    if (tagsTable.getSelectedRow() == -1) {
      JOptionPane.showMessageDialog(tagsTable,
          "Click on a tag that you want to stop ignoring");
      return;
    }
    int row = tagsTable.convertRowIndexToModel(tagsTable.getSelectedRow());
    String tag = tagsTable.getModel().getValueAt(row, 0).toString();
    // The tag is removed through Preferences, but the list is reloaded from PimentoDB, so the
    // table shows whatever that store now returns.
    Preferences.getInstance().removeTagRestriction(tag);
    redrawTagsBox();
  }

  /**
   * Keeps the table and frame so that each actionPerformed can open a new dialog, which shows
   * itself.
   */
  private static class ConfigAction extends AbstractAction {
    JTable fileTable;
    JFrame frame;

    public ConfigAction(JTable fileTable, JFrame frame) {
      super(TITLE);
      this.fileTable = fileTable;
      this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      new FilesConfigDialog(fileTable, frame);
    }
  }
}
