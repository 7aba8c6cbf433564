/*
 * Installs a popup menu of folder actions on the folder table. Every menu item shares one dispatch
 * that chooses an action by the item's label text. Each action reads the selection through
 * getSelectedRows, which maps view rows to FolderModel files. Ignoring or un-ignoring folders
 * changes the tag restrictions in Preferences and then asks both the FileModel and the FolderModel
 * to refilter. Creating, deleting, opening and copying work directly on the selected File objects.
 */
package com.seltenix.pimento.ui;

import com.google.common.collect.Lists;
import com.seltenix.pimento.model.FileModel;
import com.seltenix.pimento.model.FolderModel;
import com.seltenix.pimento.persistence.Preferences;
import com.seltenix.pimento.util.Counter;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

public class FolderMouseListener {
  private JTable folderTable;
  private FolderModel folder;
  private FileModel  file;
  private Logger logger = Logger.getLogger("com.seltenix.pimento.ui");

  public FolderMouseListener(JTable t, FolderModel folder, FileModel file) {
    this.folderTable = t;
    this.folder = folder;
    this.file = file;
    init();
  }

  public void init() {
    JPopupMenu popupMenu = new JPopupMenu();

    String[] actions = new String[] { "Clear Ignored Folder List", "Create Subfolder", "Copy Path to Clipboard",
        "Delete Folder", "Edit Ignored Folder List", "Ignore This Folder and Subfolders", "Open In Explorer",
        "Open Shell in This Folder" };
    // Sorting makes the menu alphabetical; because dispatch compares label text, each array entry
    // must match a case label exactly.
    Arrays.sort(actions);

    for (String action : actions) {
      JMenuItem menuItem = new JMenuItem(action);

      menuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          String selectedAction = ((JMenuItem) e.getSource()).getText();
          switch (selectedAction) {
          case "Clear Ignored Folder List":
            clearIgnoredFolders();
            break;
          case "Copy Path to Clipboard":
            copyPathToClipboard();
            break;
          case "Create Subfolder":
            createSubfolder();
            break;
          case "Edit Ignored Folder List":
            editIgnoredFolders();
            break;
          case "Ignore This Folder and Subfolders":
            ignoreFolders();
            break;
          case "Delete Folder":
            deleteSelectedFolders();
            break;
          case "Open In Explorer":
            showInExplorer();
            break;
          case "Open Shell in This Folder":
            openShell();
            break;
          case "Open File View":
            openFileView();
            break;
          }
        }
      });

      popupMenu.add(menuItem);
    }

    folderTable.setComponentPopupMenu(popupMenu);
  }

  private void ignoreFolders() {
    // A TreeSet drops duplicate paths, for example when a selected folder is also below another
    // selected one.
    Set<String> newTags = new TreeSet<>();
    // The FolderModel's monitor is held while getAllDirs is read, which excludes other code that
    // locks the same model during the scan.
    synchronized (folder) {
      getSelectedRows().forEach(f -> newTags.add(f.getAbsolutePath()));
      // also ignore every known folder below one of the selected folders
      if (!newTags.isEmpty()) {
        for (File dir : folder.getAllDirs()) {
          boolean add = false;
          for (String nt : newTags) {
            // Whole path elements are compared, so /a/bc is not below /a/b.
            if (dir.getAbsoluteFile().toPath().startsWith(nt)) {
              add = true;
              break;
            }
          }
          // The path is added only after the inner loop has ended, so newTags is never changed
          // while it is being iterated.
          if (add) {
            newTags.add(dir.getAbsolutePath());
          }
        }
      }
    }
    // Restrictions are saved before refiltering, so both models filter against the new set.
    Preferences.getInstance().addTagRestrictions(newTags);
    file.updateFilters();
    folder.updateFilters();
  }

  /**
   * Removes every tag restriction, not only folder paths, and then refilters both models.
   */
  private void clearIgnoredFolders() {
    Preferences.getInstance().removeAllTagRestrictions();
    file.updateFilters();
    folder.updateFilters();
  }

  private void createSubfolder() {
    // The new folder goes inside the first selected folder; the root's monitor then reports it.
    getSelectedRows().stream().findFirst().ifPresent(parent -> {
      String name = JOptionPane.showInputDialog(folderTable, "New Subfolder Name");
      // A null name (Cancel) or an empty name creates nothing; mkdir also fails if the folder
      // exists or its parent is gone, and the result is only logged.
      if (name != null && !name.isEmpty()) {
        File dir = new File(parent, name);
        logger.info((dir.mkdir() ? "Created " : "Could not create ") + dir.getAbsolutePath());
      }
    });
  }

  // The Config dialog's Ignored Tags list holds the ignored folders.
  private void editIgnoredFolders() {
    // Opens the Config dialog over the window that contains the folder table; that window must be
    // a JFrame for the cast to succeed.
    new FilesConfigDialog(FileApp.getInstance().fileTable, (JFrame) SwingUtilities.getWindowAncestor(folderTable));
  }

  //TODO: implement
  private void openFileView() {
    getSelectedRows().forEach(f -> {
    });
  }

  private void deleteSelectedFolders() {
    // The counter makes only the first failed deletion show a message box; later failures are only
    // logged, and every folder is still tried.
    Counter counter = new Counter();
    getSelectedRows().forEach(f -> {
      try {
        // File.delete removes only empty directories, so a folder with contents ends up in the
        // failure branch.
        if (!f.delete()) {
          String msg = "Could not delete " + f.getAbsolutePath();
          logger.info(msg);
          if (counter.getCount() == 0) {
            JOptionPane.showMessageDialog(null, msg);
            counter.increment();
          }
        } else {
          logger.info("Deleted " + f.getAbsolutePath());
        }
      } catch (Throwable io) {
        io.printStackTrace();
      }
    });
  }

  private void copyPathToClipboard() {
    // Paths are joined with the platform line separator, one per line; with no selection, an empty
    // string is copied.
    String nameList = getSelectedRows().stream().map(dir -> dir.getAbsolutePath())
        .collect(Collectors.joining(System.getProperty("line.separator")));
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection copyData = new StringSelection(nameList);
    // The StringSelection acts as both the contents and the clipboard owner.
    clipboard.setContents(copyData, copyData);
  }

  private void showInExplorer() {
    // Each selected folder is opened in the desktop file manager; any exception is printed, and
    // the loop moves on to the next folder.
    getSelectedRows().forEach(f -> {
      try {
        Desktop.getDesktop().open(f.getAbsoluteFile());
      } catch (IOException io) {
        io.printStackTrace();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    });
  }

  private void openShell() {
    Optional<File> dirOpt = getSelectedRows().stream().findFirst();
    // With no selection, the shell starts in the user.dir system property's directory.
    File startingDir = dirOpt.orElse(new File(System.getProperty("user.dir")));
    try {
      if (System.getProperty("os.name").startsWith("Windows")) {
        // On Windows, cmd /c start launches a new console window in the chosen folder; elsewhere,
        // bash runs x-terminal-emulator. In both cases the process is started and not waited on.
        ProcessBuilder builder = new ProcessBuilder("cmd", "/c", "start", "cmd.exe");
        builder.directory(startingDir);
        builder.start();
      } else {
        ProcessBuilder builder = new ProcessBuilder("/bin/bash", "-c", "x-terminal-emulator -e /bin/bash");
        builder.directory(startingDir);
        builder.start();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Selected indices are view rows, so when a sorter exists each one is converted; for example,
   * view row 0 of a sorted table may be model row 3. Rows whose file is null are skipped.
   */
  public List<File> getSelectedRows() {
    int[] rows = folderTable.getSelectedRows();
    List<File> selectedRows = Lists.newArrayList();
    RowSorter<? extends TableModel> rowSorter = folderTable.getRowSorter();
    FolderModel fm = (FolderModel) folderTable.getModel();
    for (int i = 0; i < rows.length; i++) {
      File dir = fm.getRowFile(rowSorter == null ? rows[i] : rowSorter.convertRowIndexToModel(rows[i]));
      if (dir != null) {
        selectedRows.add(dir);
      }
    }
    return selectedRows;
  }
}
