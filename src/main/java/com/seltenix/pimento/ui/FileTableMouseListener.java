/*
 * Handles mouse input on the file table: a double press opens the selected files with the system
 * default application, and other presses build a context menu of file actions and install it as
 * the table's popup. Each menu is rebuilt from the selection at that moment, and its actions work
 * on that captured list, not on whatever is selected when an item is chosen. getSelectedRows maps
 * view rows to model rows through the row sorter and is shared with the drag handler. Many actions
 * record use or settings through the Preferences singleton.
 */
package com.seltenix.pimento.ui;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.seltenix.pimento.model.FileModel;
import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.persistence.Preferences;
import com.seltenix.pimento.util.Counter;
import com.seltenix.pimento.util.FileUnzipper;
import com.seltenix.pimento.util.FileUtils;
import com.seltenix.pimento.util.ProcessRunner;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableModel;

public class FileTableMouseListener implements MouseListener {

    private JTable table;

    private Logger logger = Logger.getLogger("com.seltenix.pimento.ui");

    public FileTableMouseListener(JTable t) {
        this.table = t;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        try {
            // Whether an event counts as a popup trigger depends on the platform, so it is one of
            // several accepted signals below.
            boolean isPopup = e.isPopupTrigger();

            // only the right button opens the popup menu
            if (e.getButton() != MouseEvent.BUTTON3) {
                return;
            }

            int modifiers = e.getModifiers();
            int button2Bit = InputEvent.BUTTON2_MASK;
            int button2Masked = modifiers & button2Bit;

            int button3Bit = InputEvent.BUTTON3_MASK;
            int button3Masked = modifiers & button3Bit;

            // Any of the middle-button mask, right-button mask or popup trigger shows the menu at
            // the click position.
            if (button2Masked == button2Bit || button3Masked == button3Bit || isPopup) {
                makePopup(e, true, getSelectedRows(this.table));
            }
        } catch (Throwable t) {
            // Any failure while building the menu is printed instead of propagating to the event
            // thread.
            t.printStackTrace();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The second press of a double click opens the files; any other press rebuilds the menu
        // without showing it, so the table's component popup later shows actions for the current
        // selection.
        if (e.getClickCount() == 2) {
            openWithDefaultApp();
        } else {
            makePopup(e, false, getSelectedRows(this.table));
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    /**
     * Each file opens independently and is recorded in Preferences only after its open succeeds;
     * an IOException skips the record for that file.
     */
    private void openWithDefaultApp() {
        getSelectedRows(this.table).forEach(f -> {
            try {
                Desktop.getDesktop().open(f.getFile());
                Preferences.getInstance().fileOpened(f);
            } catch (IOException io) {
                io.printStackTrace();
            }
        });
    }

    /**
     * With show false the menu is only attached to the table; with show true it is also displayed
     * at the event's coordinates.
     */
    private void makePopup(final MouseEvent e, boolean show, final List<PimFile> selectedRows) {
        JPopupMenu menu = new JPopupMenu();
        // On an empty selection the previously set popup is removed, so none of its actions can
        // run on files that are no longer selected.
        if (selectedRows.isEmpty()) {
            table.setComponentPopupMenu(null);
            return;
        }
        JMenuItem openWithDefault = new JMenuItem("Open With Default App");
        menu.add(openWithDefault).addActionListener(l -> openWithDefaultApp());

        PimFile firstFile = selectedRows.get(0);
        if(firstFile.getSuffix() != null) {
            // The lookup key is the upper-cased suffix; one item is added per associated
            // application, each running it on the first selected file only.
            Collection<File> apps = Preferences.getInstance().getSuffixApps().get(firstFile.getSuffix().toUpperCase());
            for(File app : apps) {
                JMenuItem item = new JMenuItem("Open With " + app.getName());
                menu.add(item).addActionListener(l -> {
                    ProcessRunner.run(app, firstFile);
                    Preferences.getInstance().fileOpened(firstFile);
                });
            }
        }

        menu.add(new JMenuItem("Unzip/Gunzip/Untar File Here")).addActionListener(l -> {
            selectedRows.forEach(f -> {
                try {
                    // Extracts into the archive's own directory; a failure on one file is printed
                    // and the remaining files still proceed.
                    FileUnzipper.getInstance().unzip(f.getFile(), f.getFile().getParentFile());
                } catch (Throwable io) {
                    io.printStackTrace();
                }
            });
        });
        menu.add(new JMenuItem("Gzip Selected Files")).addActionListener(l -> {
            selectedRows.forEach(f -> {
                try{
                    FileUnzipper.getInstance().gzip(f.getFile());
                } catch (IOException io) {
                    io.printStackTrace();
                }
            });
        });

        menu.add(new JMenuItem("Add/Update As Application")).addActionListener(
                l -> {
                    if(!selectedRows.isEmpty()) {
                        // Edits suffix associations for the first selected file, treated as an
                        // application.
                        new FileSuffixDialog(firstFile);
                    }
                }
        );

        menu.add(new JMenuItem("Associate This Suffix with Application"))
                .addActionListener(l -> new ChooseAppDialog(firstFile));

        menu.addSeparator();
        menu.add(new JMenuItem("Copy Names to Clipboard")).addActionListener(l -> {
            // Names only, without paths, one per line using the platform line separator.
            String nameList = selectedRows.stream()
                    .map(pf -> pf.getFile().getName())
                    .collect(Collectors.joining(System.getProperty("line.separator")));
            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection copyData = new StringSelection(nameList);
            c.setContents(copyData, copyData);
        });

        menu.add(new JMenuItem("Copy to Different Path")).addActionListener(l -> {
            // The dialog calls back with the chosen directory; FileUtils.moveOrCopy receives the
            // files and a per-file copy action whose IO errors are printed.
            new PathSelectDialog((FileModel) this.table.getModel(),
                    (File newP) ->
                        FileUtils.moveOrCopy(selectedRows, newP, (File a, File b) -> {
                            try {
                                Files.copy(a, b);
                            } catch (IOException i) {
                                i.printStackTrace();
                            }
                        }));
        });
        
        menu.add(new JMenuItem("Move to Different Path")).addActionListener(l -> {
            // Same flow as copy, but each file is moved with Guava's Files.move.
            new PathSelectDialog((FileModel) this.table.getModel(),
                    (File newP) ->
                        FileUtils.moveOrCopy(selectedRows, newP, (File a, File b) -> {
                            try {
                                Files.move(a, b);
                            } catch (IOException io) {
                                io.printStackTrace();
                            }
                        }));
        });

        menu.add(new JMenuItem("Rename")).addActionListener(l -> {
            // Renames only the first selected file, keeping it in the same directory; a cancelled
            // (null) or empty input does nothing.
            String newName = JOptionPane.showInputDialog(menu, "Rename File",
                    selectedRows.get(0).getFile().getName());
            if (newName != null && !newName.isEmpty()) {
                try {
                    Files.move(selectedRows.get(0).getFile(),
                            new File(selectedRows.get(0).getFile().getParentFile(), newName));
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        });
        menu.add(new JMenuItem("Delete File")).addActionListener(l -> {
            // only the first failed delete is shown in a dialog
            Counter c = new Counter();
            selectedRows.forEach(f -> {
                try {
                    // File.delete reports failure by returning false, so every failure is logged
                    // but the counter limits the dialog to one.
                    if (!f.getFile().delete()) {
                        String msg = "Could not delete " + f.getFile().getAbsolutePath();
                        logger.info(msg);
                        if(c.getCount() == 0) {
                            JOptionPane.showMessageDialog(null, msg);
                            c.increment();
                        }
                    } else {
                        logger.info("Deleted " + f.getFile().getAbsolutePath());
                    }
                } catch (Throwable io) {
                    io.printStackTrace();
                }
            });
        });

        menu.add(new JMenuItem("Add To Favorites")).addActionListener(l -> {
            selectedRows.forEach(sr -> {
                Preferences.getInstance().addFavorite(sr);
            });
        });

        menu.add(new JMenuItem("Remove From Favorites")).addActionListener(l -> {
            selectedRows.forEach(sr -> {
                Preferences.getInstance().removeFavorite(sr);
            });
        });

        menu.addSeparator();
        menu.add(new JMenuItem("Ignore Selected Paths")).addActionListener(l -> {
            // A sorted set drops duplicate parent directories when several files share a folder;
            // files with no parent are skipped.
            Set<String> newTags = Sets.newTreeSet();
            selectedRows.forEach(f -> {
                if (f.getFile().getParentFile() != null) {
                    newTags.add(f.getFile().getParentFile().getAbsolutePath());
                }
            });
            // The directories are stored as tag restrictions, then the table model's filters are
            // refreshed.
            Preferences.getInstance().addTagRestrictions(newTags);
            ((FileModel) this.table.getModel()).updateFilters();
        });

        menu.add(new JMenuItem("Open Path")).addActionListener(l -> {
            // Opens one window per selected file, so a folder holding several selected files is
            // opened repeatedly.
            selectedRows.forEach(f -> {
                try {
                    if (f.getFile().getParentFile() != null) {
                        Desktop.getDesktop().open(f.getFile().getParentFile());
                    }
                } catch (IOException io) {
                    io.printStackTrace();
                }
            });
        });

        // Installed even when not shown, so the next platform popup trigger on the table shows
        // this menu.
        table.setComponentPopupMenu(menu);
        if (show) {
            menu.show(table, e.getX(), e.getY());
        }
    }

    /**
     * Selected indices are view indices; with a sorter each is converted to a model index, e.g.
     * after sorting, view row 0 might be model row 5. Rows where the model returns null are
     * skipped, so the list can be shorter than the selection.
     */
    public static List<PimFile> getSelectedRows(JTable fileTable) {
        int[] rows = fileTable.getSelectedRows();
        List<PimFile> selectedRows = Lists.newArrayList();
        RowSorter<? extends TableModel> rowSorter = fileTable.getRowSorter();
        FileModel fm = (FileModel) fileTable.getModel();
        for (int i = 0; i < rows.length; i++) {
            PimFile pf = fm.getRowFile(rowSorter == null ? rows[i] : rowSorter.convertRowIndexToModel(rows[i]));
            if (pf != null) {
                selectedRows.add(pf);
            }
        }
        return selectedRows;
    }

}
