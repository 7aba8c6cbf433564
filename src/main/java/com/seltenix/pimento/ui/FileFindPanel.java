/*
 * Builds a Swing search panel whose name, path, age, favorites, known-document, known-suffix and
 * content controls all feed one call, applyFilter, which hands their current values to the table's
 * FileModel. Name and path fields refilter on every edit, while the age and content fields
 * refilter only on their Apply buttons. Any change other than a content Apply drops the current
 * Grep, so content results do not linger. A background timer and an optional row-sorter listener
 * keep a "Files Showing" label in step with the visible row count. The clearing flag lets clear
 * reset every field before one final refilter.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.commands.Grep;
import com.seltenix.pimento.model.FileModel;
import com.seltenix.pimento.persistence.Preferences;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.TableRowSorter;

public class FileFindPanel implements PanelDisplay {

    /**
     * 24*60*60*1000 is 86,400,000 ms; the trailing L makes the last multiplication long, and day
     * counts multiplied by it below are computed in long too.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    private Logger logger;

    private JPanel findPanel;
    private JTextField findText;
    private JTextField tagText;
    private JTextField grepText;

    private JTextField maxDaysOldText;
    private JTextField minDaysOldText;

    private JLabel filesShowingLabel;

    private JCheckBox onlyKnownDocs;
    private JCheckBox onlyKnownSuffix;
    private JCheckBox onlyFavorites;
    private JCheckBox allMatches;

    /**
     * Time bounds in epoch milliseconds passed to the model, with -1 meaning no bound; minTime is
     * derived from the Max Days Old field and maxTime from Min Days Old.
     */
    private long minTime = -1;
    private long maxTime = -1;

    JTable table;
    private FileModel model;
    /**
     * Content search started by the content Apply button; it is set to null whenever any other
     * filter changes, so only a fresh Apply brings content filtering back.
     */
    private Grep grep = null;

    /**
     * Read and written only through the synchronized accessors below; while true, applyFilter
     * returns without filtering.
     */
    private boolean clearing = false;

    public FileFindPanel(JTable table) {
        this.model = (FileModel) table.getModel();
        this.table = table;
        init();
    }

    @Override
    public JTable getPanelTable() {
        return this.table;
    }

    @Override
    public JPanel getPanel() {
        return this.findPanel;
    }

    public void init() {
        logger = Logger.getLogger("com.seltenix.pimento");

        this.findPanel = new JPanel();

        Box mainBox = Box.createVerticalBox();
        findPanel.add(mainBox);

        JLabel fileLabel = new JLabel("File Search");
        Box fileBox = Box.createHorizontalBox();
        fileBox.add(fileLabel);
        mainBox.add(fileBox);

        Box patternBox = Box.createHorizontalBox();
        mainBox.add(patternBox);
		JLabel nameLabel = new JLabel("File Name Search Pattern");
        patternBox.add(nameLabel);
		findText = new JTextField(20);
        patternBox.add(findText);

        JLabel tagLabel = new JLabel("Path Search Pattern");
        patternBox.add(tagLabel);
        tagText = new JTextField(20);
        patternBox.add(tagText);

        Box dateBox = Box.createHorizontalBox();
        JLabel maxDays = new JLabel("Max Days Old");
        maxDaysOldText = new JTextField(10);
        dateBox.add(maxDays);
        dateBox.add(maxDaysOldText);

        dateBox.add(Box.createHorizontalStrut(20));

        JLabel minDays = new JLabel("Min Days Old");
        minDaysOldText = new JTextField(10);
        dateBox.add(minDays);
        dateBox.add(minDaysOldText);

        mainBox.add(dateBox);

        // The panel starts hidden; callers show it through setVisible, which also refreshes the
        // count and sets focus.
        findPanel.setVisible(false);

        addTextListener(findText);
        addTextListener(tagText);

        JButton applyButton = new JButton("Apply");
        // Age bounds take effect only on Apply, not while typing, unlike the name and path fields.
        applyButton.addActionListener(e -> applyDateFind());
        dateBox.add(applyButton);

        JLabel contentLabel = new JLabel("File Content Search");
        Box labelBox = Box.createHorizontalBox();
        labelBox.add(contentLabel);

        mainBox.add(Box.createVerticalStrut(20));
        mainBox.add(labelBox);

        Box grepBox = Box.createHorizontalBox();
        JLabel grepLabel = new JLabel("File Content Search Pattern");
        grepBox.add(grepLabel);

        grepText = new JTextField(20);
        grepBox.add(grepText);

        JButton grepApply = new JButton("Apply");
        grepBox.add(grepApply);
        grepApply.addActionListener(e -> {
            // The all-matches checkbox is read only here, when a Grep is built, so toggling it has
            // no effect until Apply is pressed again.
            grep = new Grep(grepText.getText(), allMatches.isSelected());
            grep.start();
            findPanel.repaint();
            // The running Grep is passed to the model together with every other current filter
            // value.
            applyFilter();
        });

        grepBox.add(Box.createHorizontalStrut(20));

        grepBox.add(Box.createHorizontalStrut(20));
        Box clearBox = Box.createHorizontalBox();
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(e -> clear());
        clearBox.add(clearButton);
        mainBox.add(grepBox);
        mainBox.add(clearBox);

        Box optionsBox = Box.createHorizontalBox();

        onlyFavorites = new JCheckBox();
        onlyFavorites.setSelected(false);
        onlyFavorites.setText("Show Only Favorites");
        // Each filter checkbox drops the current content search and defers the refilter with
        // invokeLater.
        onlyFavorites.addActionListener(l -> {
            SwingUtilities.invokeLater(() -> {
                grep = null;
                applyFilter();
            });
        });

        onlyKnownDocs = new JCheckBox();
        onlyKnownDocs.setSelected(false);
        onlyKnownDocs.setText("Show Only Previously Used");
        onlyKnownDocs.addActionListener(l -> {
            SwingUtilities.invokeLater(() -> {
                grep = null;
                applyFilter();
            });
        });

        onlyKnownSuffix = new JCheckBox();
        // The initial state comes from saved preferences, and the listener writes each change back
        // before refiltering.
        onlyKnownSuffix.setSelected(Preferences.getInstance().isOnlySuffix());
        onlyKnownSuffix.setText("Show Only Suffix With App Associated");
        onlyKnownSuffix.addActionListener(l -> {
            SwingUtilities.invokeLater(() -> {
                grep = null;
                Preferences.getInstance().setOnlySuffix(onlyKnownSuffix.isSelected());
                applyFilter();
            });
        });

        allMatches = new JCheckBox();
        allMatches.setSelected(false);
        allMatches.setText("Show All Content Matches");
        allMatches.addActionListener(l -> {
        });

        optionsBox.add(onlyFavorites);
        optionsBox.add(onlyKnownDocs);
        optionsBox.add(onlyKnownSuffix);
        optionsBox.add(allMatches);

        mainBox.add(optionsBox);

        Box countBox = Box.createHorizontalBox();
        filesShowingLabel = new JLabel();
        countBox.add(filesShowingLabel);
        mainBox.add(countBox);

        // refresh the shown file count every three seconds
        Timer filesShowingTimer = new Timer();
        // java.util.Timer runs this on its own thread, which is why updateFilesShowing hops to the
        // event thread before touching the label; the first run is immediate, then every 3000 ms.
        filesShowingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                updateFilesShowing();
            }
        }, 0, 3000);
    }

    /**
     * With the flag set, applyFilter is a no-op while the fields are reset; one explicit
     * applyFilter then runs with all text empty and both time bounds at -1.
     */
    public void clear() {
        setClearing(true);
        grep = null;
        grepText.setText("");
        minDaysOldText.setText("");
        minTime = -1;
        maxDaysOldText.setText("");
        maxTime = -1;
        findText.setText("");
        tagText.setText("");
        setClearing(false);
        applyFilter();
    }

    private void updateFilesShowing() {
    	SwingUtilities.invokeLater(() -> {
    		// With a sorter the count is the filtered view rows; without one it falls back to
    		// every model row.
    		filesShowingLabel.setText("Files Showing: " +
			    (table.getRowSorter() == null ? model.getRowCount() : table.getRowSorter().getViewRowCount()));
		});
    }

    /**
     * Registers on the table's current sorter only, so it must be called again after defineSorter
     * installs a new one; with no sorter it does nothing.
     */
    public void initSorter() {
    	@SuppressWarnings("unchecked")
		TableRowSorter<FileModel> sorter = (TableRowSorter<FileModel>) table.getRowSorter();
    	if(sorter != null) {
    		sorter.addRowSorterListener(e -> {
				// The count is read on SORTED events, once the view has been rebuilt.
				if(e.getType().equals(RowSorterEvent.Type.SORTED)) {
				    filesShowingLabel.setText("Files Showing: " + sorter.getViewRowCount());
				}
			});
		}
	}

	/**
	 * Replaces the table's sorter with a new one over tm using the given filter, holding the table
	 * model's monitor while swapping.
	 */
	public void defineSorter(FileModel tm, RowFilter<FileModel, Integer> filter) {
		synchronized(table.getModel()) {
			TableRowSorter<FileModel> sorter = new TableRowSorter<FileModel>(tm);
			sorter.setRowFilter(filter);
			table.setRowSorter(sorter);
        }
    }

    private synchronized void setClearing(boolean value) {
        this.clearing = value;
    }

    private synchronized boolean getClearing() {
        return this.clearing;
    }

	public void applySimpleFilter() {
		((FileModel) table.getModel()).addTempFilter(null);
	}

    public void applyFilter() {
        // Skips filtering while clear is resetting fields.
        if ( getClearing()) {
            return;
        }

        model.applyFilter(onlyKnownSuffix.isSelected(),
			tagText.getText(),
			findText.getText(),
			onlyKnownDocs.isSelected(),
			onlyFavorites.isSelected(),
			grep,
			minTime,
			maxTime);
    }

	private void applyDateFind() {
        boolean changed = false;
        // Captured before the bounds are reset, so emptying both fields after an earlier age
        // filter still counts as a change.
        boolean previouslySet = minTime > -1 || maxTime > -1;
        
    	minTime = -1;
    	maxTime = -1;
    	if(!minDaysOldText.getText().isEmpty()) {
    		try {
    			// Non-numeric text throws before changed is set, so this bound stays -1 and this
    			// field alone triggers no refilter.
    			int value = Integer.parseInt(minDaysOldText.getText());
    			changed = true;
    			// Min Days Old becomes the upper time bound because older files have smaller
    			// timestamps; e.g. 3 gives maxTime = now - 3 × 86,400,000 = now - 259,200,000.
    			maxTime = System.currentTimeMillis() - (MILLIS_PER_DAY * value);
    		} catch (NumberFormatException ex) {
    			
    		}
    	}
    	
    	if(!maxDaysOldText.getText().isEmpty()) {
    		try {
    			int value = Integer.parseInt(maxDaysOldText.getText());
    			changed = true;
    			// Max Days Old becomes the lower time bound; e.g. 7 gives minTime = now -
    			// 604,800,000.
    			minTime = System.currentTimeMillis() - (MILLIS_PER_DAY * value);
    		} catch (NumberFormatException ex) {
    			
    		}
        }
        
        if(previouslySet && minTime == -1 && maxTime == -1) {
            changed = true;
        }

        // Refilters when any field parsed or when earlier bounds were dropped; re-entering the
        // same number still refilters, since any successful parse counts.
        if(changed) {
            grep = null;
            applyFilter();
        }
    }

    private void addTextListener(JTextField textField) {
        // All three document event kinds drop the content search and queue a refilter on the event
        // thread, so each keystroke refilters.
        textField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent ex) {
                grep = null;
                SwingUtilities.invokeLater(()-> applyFilter());
            }

            @Override
            public void removeUpdate(DocumentEvent ex) {
                grep = null;
                SwingUtilities.invokeLater(()-> applyFilter());
            }

            @Override
            public void insertUpdate(DocumentEvent ex) {
                grep = null;
                SwingUtilities.invokeLater(()-> applyFilter());
            }
        });
    }

    @Override
    public JComponent getInitialFocus() {
        return findText;
    }

    @Override
    public void setVisible(boolean value) {
        // The count is refreshed before the panel appears so it does not show a stale value until
        // the next timer tick.
        if(value) {
            updateFilesShowing();
        }
        getPanel().setVisible(value);
        // Focus is requested after the panel is made visible, since requestFocusInWindow needs a
        // showing component.
        if(value && getInitialFocus() != null) {
            getInitialFocus().requestFocusInWindow();
        }
    }	
}
