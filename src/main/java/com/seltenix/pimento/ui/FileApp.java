/*
 * Builds and runs the main window: a toolbar switches between the main file table and the side
 * panels (find and filter, log, folders) and opens the apps, configuration and about dialogs. main
 * checks for a valid serial number, offers registration when there is none, and only then creates
 * the single instance. The constructor queues init on the Swing event thread, and show queues
 * making the frame visible, so init runs first. Two listeners share selectedRows and selectedFiles
 * to put the user's selection back after each model change, and closing the window closes
 * Preferences.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.model.FileModel;
import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.persistence.PimentoDB;
import com.seltenix.pimento.persistence.Preferences;
import com.seltenix.pimento.util.Checker;
import com.seltenix.pimento.util.ColumnResizer;
import com.seltenix.pimento.util.CompressedNumberFormat;
import com.seltenix.pimento.util.LicenseRegisterTool;
import com.seltenix.pimento.util.NumberRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

public class FileApp implements WindowListener {

    private static final String title = "Pimento";
    private static FileApp instance;

    private JFrame frame;
    private JToolBar toolbar;
    private FileFindPanel findPanel;
    private LogPanel logPanel;
    private Box mainBox;
    private FileTableMouseListener tableListener;
    JScrollPane mainTableScroll;
    JTable fileTable;
    /**
     * Panels switched by the toolbar, filled in init in the order find, log, folders; registerKeys
     * and both toolbar actions walk this whole list.
     */
    private List<PanelDisplay> panels = new ArrayList<>();
    Logger logger = Logger.getLogger("com.seltenix.pimento");
    /**
     * Key set passed to every serial-number check in this class; filled once by the static block.
     */
    private static Set<Long> keys;
    /**
     * Shared by main and the About dialog, so registration checks against the same keys as startup
     * does.
     */
    private static Function<BigInteger, Boolean> validationCall;
    private FileModel fileModel;

    static {
	keys = new HashSet<Long>();
	keys.add(600000877L);
    }
    static {
	validationCall = (licenseNum -> Checker.VerifyValidSerialNumber(licenseNum, keys, null));
    }

    /**
     * Creating the instance only schedules init, so the frame exists only after the event thread
     * has run it.
     */
    public static FileApp getInstance() {
	if (instance == null) {
	    synchronized (FileApp.class) {
		instance = new FileApp();
	    }
	}
	return instance;
    }

    private FileApp() {
	// Building the UI is deferred to the event thread; frame stays null until init runs, which is
	// why show also goes through invokeLater.
	javax.swing.SwingUtilities.invokeLater(this::init);
    }

    public void init() {
	try {
	    // Set before any component is created so that every component uses it; on failure the
	    // trace is printed and the default look and feel stays.
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {
	    e.printStackTrace();
	}

	frame = new JFrame(title);

	mainBox = Box.createVerticalBox();
	frame.setContentPane(mainBox);
	frame.setSize(1000, 750);
	// Window listeners run before the close operation, so windowClosing here closes Preferences
	// before the JVM exits.
	frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
	frame.getRootPane().registerKeyboardAction(null, null, JComponent.WHEN_FOCUSED);
	frame.addWindowListener(this);

	mainTableScroll = new JScrollPane();
	logPanel = new LogPanel();
	fileTable = new JTable();
	mainTableScroll.setViewportView(fileTable);
	frame.getContentPane().add(mainTableScroll, BorderLayout.CENTER);
	// Callback handed to the model to size the columns: column 1 is held between 50 and 80 pixels
	// and column 2 is fixed at 130.
	fileModel = new FileModel(() -> {
	    Map<Integer, Integer> minWidths = new HashMap<>();
	    Map<Integer, Integer> maxWidths = new HashMap<>();
	    maxWidths.put(1, 80);
	    minWidths.put(1, 50);
	    minWidths.put(2, 130);
	    maxWidths.put(2, 130);
	    ColumnResizer.adjustColumnPreferredWidths(fileTable, maxWidths, minWidths);
	});

	// Asks only on a first run, when the model is empty and no roots are stored. Cancel leaves the
	// table empty until roots are added through Config.
	if (fileModel.getRowCount() == 0) {
	    // provide default starting point
	    Set<String> roots = PimentoDB.getInstance().retrieveFileRoots();
	    if (roots.isEmpty()) {
		// first time stuff
		int rtn = JOptionPane.showConfirmDialog(frame,
			"Pimento will start by showing files under your user directory. Click Config on toolbar to add or remove locations.",
			"Use Home Confirmation", JOptionPane.OK_CANCEL_OPTION);
		if (rtn == JOptionPane.OK_OPTION) {
		    String home = System.getProperty("user.home");
		    fileModel.addRoot(home, true);
		}
	    }
	}
	// Set only after the first-run prompt, so a home root accepted there is already in the model.
	fileTable.setModel(fileModel);
	mainTableScroll.setInheritsPopupMenu(true);
	tableListener = new FileTableMouseListener(fileTable);
	frame.addMouseListener(tableListener);
	mainTableScroll.addMouseListener(tableListener);
	mainBox.addMouseListener(tableListener);
	fileTable.setRowSelectionAllowed(true);

	// Column 1 is drawn in compressed number form; it is also the column the resize callback holds
	// between 50 and 80 pixels.
	fileTable.getColumnModel().getColumn(1).setCellRenderer(new NumberRenderer(new CompressedNumberFormat()));

	Box toolBox = Box.createHorizontalBox();
	toolbar = new JToolBar();
	toolBox.add(toolbar);
	toolBox.add(Box.createHorizontalGlue()); 
	mainBox.add(toolBox);
	mainBox.add(mainTableScroll);
	// drawFindPanel creates findPanel, so it must run before the panels list and the toolbar use
	// it; it also needs tableListener, created just above.
	drawFindPanel();
	drawLogPanel();
	FolderDisplay folderDisplay = new FolderDisplay(fileModel);

	// registerKeys walks this list, so it must run after these adds or no panel gets the key
	// binding.
	panels.add(findPanel);
	panels.add(logPanel);
	panels.add(folderDisplay);

	configButton(toolbar.add(new ShowPanelAction(findPanel, "Find&Filter")));
	toolbar.addSeparator(new Dimension(8, 10));

	configButton(toolbar.add(new ShowPanelAction(logPanel, "Log")));
	toolbar.addSeparator(new Dimension(8, 10));

	configButton(toolbar.add(new ShowPanelAction(folderDisplay, "Folders")));
	toolbar.addSeparator(new Dimension(8, 10));

	configButton(toolbar.add(new MainFilesAction(this)));
	toolbar.addSeparator(new Dimension(8, 10));

	configButton(toolbar.add(AppsDialog.getAction()));
	toolbar.addSeparator(new Dimension(8, 10));

	configButton(toolbar.add(FilesConfigDialog.getAction(fileTable, frame)));
	toolbar.addSeparator(new Dimension(8, 10));

	// Replaces the 70-pixel width set by configButton so the longer label fits.
	configButton(toolbar.add(new AboutAction())).setPreferredSize(new Dimension(100, 20));

	registerKeys();

	// Row indices are kept so the selection can be put back after the model changes. Selection is
	// restored by index, where the same file still stands. A model change makes the table clear
	// its selection and its lead row; that clear is not recorded, so the rows kept are the ones
	// to put back.
	fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

	    @Override
	    public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting() || fileTable.getSelectionModel().getLeadSelectionIndex() == -1) {
		    return;
		}
		// Replaced on each settled change, so the set holds the latest selection and not a union
		// of earlier ones.
		selectedRows.clear();
		selectedFiles = FileTableMouseListener.getSelectedRows(fileTable);
		int[] rows = fileTable.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
		    selectedRows.add(rows[i]);
		}
	    }

	});

	fileModel.addTableModelListener(new TableModelListener() {

	    @Override
	    public void tableChanged(TableModelEvent e) {
		// Deferred to a later turn of the event thread so that the table's own handling of this
		// change, which can clear the selection, finishes first.
		SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run() {
			if (!selectedRows.isEmpty()) {
			    // Each re-selection records the selection again, so this walks copies. A row
			    // that a re-sort gave to another file stays unselected.
			    List<PimFile> files = selectedFiles;
			    // Example: rows {2, 5} stored with files A and B; after a re-sort leaves A at row
			    // 2 and puts C at row 5, only row 2 is selected again.
			    new ArrayList<>(selectedRows).stream().filter(r -> files.contains(fileModel.getRowFile(r)))
				    .forEach(r -> fileTable.addRowSelectionInterval(r, r));
			}
		    }
		});
	    }

	});

    }

    /**
     * Resets the stored settings to a home-only start: clears the tag restrictions, deletes every
     * root except the home directory, saves home if no root is left, and removes all favorites and
     * all suffix associations for the apps.
     */
    public void setDefaults() {
	File home = new File(System.getProperty("user.home"));
	logger.info("Home is " + home.getAbsolutePath());
	Preferences prefs = Preferences.getInstance();
	prefs.removeAllTagRestrictions();

	Set<String> roots = PimentoDB.getInstance().retrieveFileRoots();
	for (String root : roots) {
	    if (!root.equals(home.getAbsolutePath())) {
		fileModel.deleteRoot(root);
	    }
	}
	// Read again because deleteRoot changed what is stored; the earlier set still lists the
	// deleted roots.
	roots = PimentoDB.getInstance().retrieveFileRoots();
	if (roots.isEmpty()) {
	    PimentoDB.getInstance().saveFileRoot(home.getAbsolutePath());
	    roots.add(home.getAbsolutePath());
	}

	// Walks a copy, so removing favorites does not change the collection being iterated.
	new ArrayList<>(prefs.getFavorites()).forEach(pf -> prefs.removeFavorite(pf));

	prefs.getAppsList().forEach(f -> prefs.removeSuffixesForApp(f));

    }

    /**
     * Returns its argument so calls can chain, as the About button does to set its own size.
     */
    private JButton configButton(JButton b) {
	b.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
	b.setPreferredSize(new Dimension(70, 20));
	return b;
    }

    /**
     * Written by the selection listener and read by the model listener; the TreeSet keeps the row
     * indices unique and ascending.
     */
    Set<Integer> selectedRows = new TreeSet<>();
    List<PimFile> selectedFiles = new ArrayList<>();

    /**
     * Ctrl-R clears the find panel from whichever panel has focus, because the binding goes into
     * each panel's input map for a focus inside it.
     */
    private void registerKeys() {
	Action resetAction = new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		findPanel.clear();
	    }
	};
	for (PanelDisplay pd : panels) {
	    JComponent content = pd.getPanel();
	    content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ctrl r"), "resetforms");
	    content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ctrl R"), "resetforms");
	    content.getActionMap().put("resetforms", resetAction);
	}

    }

    /**
     * Gives the find panel's table dragging with file transfer, the shared mouse listener and the
     * header sort listener; tableListener must exist already, which init ensures.
     */
    private void configureTable(JTable table) {
	table.setInheritsPopupMenu(true);
	table.setDragEnabled(true);
	table.setTransferHandler(new FileTransferHandler());
	table.addMouseListener(tableListener);
	defineSorter((FileModel) table.getModel(), null, table);

    }

    private void drawLogPanel() {
	frame.getContentPane().add(logPanel.getPanel());
    }

    private void drawFindPanel() {
	findPanel = new FileFindPanel(fileTable);
	frame.getContentPane().add(findPanel.getPanel());
	configureTable(findPanel.getPanelTable());
	findPanel.initSorter();
    }

    private static final String appBase = "Pimento";

    /**
     * Shows one panel and hides the others; the scroll area stays visible unless the panel hides
     * the file table, and it shows the panel's own table when there is one, otherwise the file
     * table.
     */
    public class ShowPanelAction extends AbstractAction {
	private PanelDisplay display;

	public ShowPanelAction(PanelDisplay pd, String name) {
	    super(name, null);
	    display = pd;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    panels.forEach(p -> {
		if ((p != display) && (p != null)) {
		    p.setVisible(false);
		}
	    });
	    if (display != null) {
		display.setVisible(true);
		mainTableScroll.setVisible(!display.hideFileTable());
		if (display.getPanelTable() != null) {
		    mainTableScroll.setViewportView(display.getPanelTable());
		} else if (!display.hideFileTable()) {
		    mainTableScroll.setViewportView(fileTable);
		}
	    }
	    // Makes the box lay out again after its children changed visibility.
	    mainBox.revalidate();
	}

    }
    
    /**
     * Hides every panel and puts the file table back in the scroll area, undoing whatever
     * ShowPanelAction swapped in.
     */
    public class MainFilesAction extends AbstractAction {
	FileApp app;
	public MainFilesAction(FileApp app) {
	    super("Files", null);
	    this.app = app;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    panels.forEach(p -> p.setVisible(false));
	    mainTableScroll.setViewportView(fileTable);
	    mainTableScroll.setVisible(true);
	    mainBox.revalidate();
	}
	
    }

    /**
     * Adds a header click listener that calls changeSort on the main file model; a click more than
     * 1.5 seconds after the previous one first stores the clicked column as the sort key. Example:
     * clicks at 0 and 1000 ms: lastClick starts at -1, so the first click stores the key and the
     * second only calls changeSort.
     */
    public void defineSorter(FileModel tm, RowFilter<FileModel, Integer> filter, JTable table) {
	final JTableHeader header = table.getTableHeader();
	header.addMouseListener(new MouseAdapter() {
	    long lastClick = -1l;

	    @Override
	    public void mouseClicked(MouseEvent mouseEvent) {
		long newClick = System.currentTimeMillis();
		// Converts the view column to the model column so that moved columns store the right key;
		// columnAtPoint gives -1 outside any column, and that click is ignored.
		int index = table.convertColumnIndexToModel(header.columnAtPoint(mouseEvent.getPoint()));
		if (index >= 0) {
		    synchronized (this) {
			if ((newClick - lastClick) > 1500l) {
			    Preferences.getInstance().setFileSortKey(index);
			}
			lastClick = newClick;
			((FileModel) (fileTable.getModel())).changeSort();
		    }
		}
	    }
	});


    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
	// The only window event with work to do; the other handlers are empty.
	Preferences.getInstance().close();
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    public void show() {
	javax.swing.SwingUtilities.invokeLater(() -> frame.setVisible(true));
    }

    private class AboutAction extends AbstractAction {

	public AboutAction() {
	    super("About Pimento", null);
	}
	
	private String getVersion() {
	    return "1.0";
	}
	
	private String getBuildDate() {
	    return "";
	}

	/**
	 * Builds the text from JVM and OS properties and the stored serial number, then offers three
	 * buttons; only the second, index 1, starts registration.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	    String vmImpVersion = System.getProperty("java.vm.version");
	    String vmVersion = System.getProperty("java.vm.specification.version");
	    String osVersion = System.getProperty("os.name");
	    String title = "PimentoFS";
	    String lineSep = System.getProperty("line.separator");
	    StringBuffer text = new StringBuffer();
	    text.append(title).append(" version ").append(getVersion()).append(lineSep);
	    text.append("Copyright Northwind Labs, 2023-2024").append(lineSep);
	    BigInteger num = Checker.findSerialNumber(appBase);
	    text.append("License ").append(num);
	    Date expiration = Checker.getExpiration(num);
	    DateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd");
	    // The expiry is shown only when the checker returns a date for this number.
	    text.append(expiration == null ? "" : " expires on " + dateOnly.format(expiration)).append(lineSep);
	    text.append("Java VM version ").append(vmVersion).append(" (").append(vmImpVersion).append(")");
	    text.append(lineSep);
	    text.append("OS version ").append(osVersion).append(lineSep);
	    text.append("Includes components developed by the Apache Commons project\n");
	    text.append(
		    "All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n");
	    text.append(
		    "See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
	    text.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
	    text.append("The Google Guava libary is used under the Apache license. \n");
	    text.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");

	    String[] options = { "OK", "Register New License", "Getting Started" };
	    int result = JOptionPane.showOptionDialog(frame, text.toString(), "About Pimento", JOptionPane.OK_OPTION,
		    JOptionPane.INFORMATION_MESSAGE, null, options, null);
	    // Closing the dialog returns -1, which is handled like OK.
	    if (result == 1) {
		// register new license
		LicenseRegisterTool lrt = new LicenseRegisterTool(appBase, "Pimento", validationCall);
		lrt.performRegisterLicense();
	    }
	}

    }

    public static void main(String[] args) {

	// Checks the stored serial number before any UI is built; on failure the user is told, and the
	// app starts only if registration reports success.
	BigInteger serialNumber = Checker.findSerialNumber(appBase);
	if (Checker.VerifyValidSerialNumber(serialNumber, keys, null)) {
	    FileApp app = getInstance();
	    app.show();

	} else {
	    JOptionPane.showMessageDialog(null, "You do not have a valid Pimento license installed.");
	    LicenseRegisterTool lrt = new LicenseRegisterTool(appBase, "Pimento", validationCall);
	    if (lrt.performRegisterLicense()) {
		FileApp app = getInstance();
		app.show();
	    }
	}

    }

}
