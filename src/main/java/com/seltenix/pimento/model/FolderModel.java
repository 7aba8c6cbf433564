package com.seltenix.pimento.model;

import com.seltenix.pimento.persistence.Preferences;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Class to hold the directory list for the files folder pane.
 */
public class FolderModel implements TableModel {

    /**
     * Column order fixes the indexes used by getColumnClass and getValueAt, so reordering these
     * names means changing both switches too.
     */
    private static final String[] defaultCols = new String[]{"Name", "Size", "Created", "Path"};
    Logger logger = Logger.getLogger("com.seltenix.pimento");
    private FileModel files;
    private List<File> dirs = new ArrayList<>();
    /**
     * Full set of directories reported by the file model; dirs holds only the rows shown. Stays
     * null until the first getRowCount call loads it.
     */
    private Set<File> dirSet;
    private Predicate<File> filter = null;
    private Predicate<File> prefFilter = Preferences.getInstance().getFolderFilter();
    private Set<TableModelListener> listeners = new HashSet<>();

    public FolderModel(FileModel files) {
        this.files = files;
    }

    /// Methods to do with holding the list of directories

    public void setDirs(List<File> value) {
        this.dirs = value;
    }

    public Set<File> getAllDirs() {
        return this.dirSet;
    }

    // Load the directories from the file model and listen to it
    private void makeDirs() {
        dirSet = files.getAllDirectories();
        // The listener is registered before filtering, so directories found later still reach
        // dirSet through addDir.
        files.addDirListener(d -> addDir(d)); // keep listening to file model for any new dirs
        copyDirs();
    }

    // Updating the filtered directory list - update when other filters change
    private void copyDirs() {
        updateFilters();
    }

    // When the file model finds a new directory to add - we'll receive in the callback
    private synchronized void addDir(File f) {
        // Only directories new to dirSet become rows, so a repeated callback never adds a second
        // row. A new row must pass the filter in force, and the view is told of it.
        if (dirSet.add(f) && (filter != null ? filter : prefFilter).test(f)) {
            dirs.add(f);
            SwingUtilities.invokeLater(this::sendChange);
        }
    }

    /// Methods to do with implementing the tablemodel

    @Override
    public synchronized int getRowCount() {
        // The first count query loads the list from the file model, once; an empty list stays
        // empty until a directory is added.
        if (dirSet == null) {
            makeDirs();
        }
        return dirs.size();
    }

    @Override
    public int getColumnCount() {
        return defaultCols.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return defaultCols[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                return Long.class;
            case 2:
                return String.class;
            case 3:
                return String.class;
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public synchronized Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex must be below getRowCount, or dirs.get throws IndexOutOfBoundsException.
        File dir = dirs.get(rowIndex);
        if (dir == null) return null;
        switch (columnIndex) {
            case 0:
                return dir.getName();
            case 1:
                return dir.length();
            case 2:
                // A new SimpleDateFormat per call, since instances are not thread-safe.
                DateFormat df = new SimpleDateFormat(FileModel.DATE_FORMAT);
                return df.format(dir.lastModified());
            case 3:
                return dir.getAbsolutePath();
        }

        return null;
    }

    public File getRowFile(int index) {
        return dirs.get(index);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }

    private void sendChange() {
        // An event carrying only the source marks the whole table changed, so views reread every
        // row and the row count.
        TableModelEvent tme = new TableModelEvent(this);
        listeners.forEach(l -> l.tableChanged(tme));
    }

    /// Now to do with handling any filter applied, e.g. interactive filtering / searching

    public synchronized void addTempFilter(Predicate<File> tf) {
        // A non-null filter selects from the full dirSet, not the preference-filtered rows, so
        // prefFilter no longer applies. Null restores the preference-filtered list.
        if (tf != null) {
            dirs = dirSet.stream().filter(f -> tf.test(f)).collect(Collectors.toList());
            sendChange();
        } else copyDirs();
        if (tf == null)
            filter = null;
        else
            filter = tf;
    }

    public synchronized void updateFilters() {
        // The filter is reread from Preferences each time, so changed preferences take effect on
        // the next call.
        this.prefFilter = Preferences.getInstance().getFolderFilter();
        logger.info("dirs has size " + dirs.size());
        dirs = dirSet.stream().filter(prefFilter).collect(Collectors.toList());
        logger.info("Now dirs has size " + dirs.size());
        sendChange();

    }
}
