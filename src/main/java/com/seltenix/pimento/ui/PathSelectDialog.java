/*
 * Shows a frame where the user types or picks a destination folder, or a folder plus file name,
 * and on OK passes the resulting File to the supplied consumer. The constructor builds and
 * displays the window at once. The text field's document listener narrows the list of known
 * directories from the model on every edit, and choosing a list entry copies it back into the text
 * field. OK checks that the path or its parent exists before calling the consumer, and OK, Cancel
 * and window-close each dispose the frame.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.model.FileModel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PathSelectDialog {
	private JFrame dialog = null;
	private FileModel model = null;
	private static Logger logger = Logger.getLogger("com.seltenix.pimento.ui");
	private Consumer<File> cmd = null;
	private Vector<String> allDirs = null;
	
	/**
	 * Constructing the object is enough to display the window. A null cmd is tolerated: OK then
	 * only closes the frame.
	 */
	PathSelectDialog(FileModel model, Consumer<File> cmd) {
		this.model = model;
		this.cmd = cmd;
		initialize();
	}

	private void initialize() {
		this.dialog = new JFrame();
		dialog.setTitle("Choose Destination Path");
		Box mainBox = Box.createVerticalBox();
	
		Box labelLine = Box.createHorizontalBox();
		JLabel label = new JLabel("You can enter or select destination folder or complete destination folder + name");
		labelLine.add(label);
		mainBox.add(labelLine);
		Box searchLine = Box.createHorizontalBox();
		mainBox.add(searchLine);
		JTextField search = new JTextField();
		search.setColumns(20);
		searchLine.add(search);
		Box mainLine = Box.createHorizontalBox();
		mainBox.add(mainLine);
		JLabel choicesLabel = new JLabel("Known Destinations");
		mainLine.add(choicesLabel);
		JList<String> choice = new JList<>();
		// Full list of directories, used for filtering by the search text
		this.allDirs = model.getAllDirectoriesList();
		DefaultListModel<String> boxModel = new DefaultListModel<String>();
		model.getAllDirectoriesList().forEach(d -> boxModel.addElement(d));
		choice.setModel(boxModel);
		// Index -1 clears the selection, so the selection listener does not fill the search field
		// before the user acts.
		choice.setSelectedIndex(-1);
		// Insert, remove and attribute changes all refilter from the full current text, so each
		// kind of edit gives the same list.
		search.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { // Fires when text is inserted in the search box
				updateModelFilter(search.getText(),choice);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateModelFilter(search.getText(),choice);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateModelFilter(search.getText(),choice);
			}	
		});
		choice.setVisibleRowCount(12);
		// The written text fires the document listener, and updateModelFilter returns early
		// because the text equals the selection. The null check skips the moment a new model
		// clears the selection.
		choice.addListSelectionListener(e -> {
				if (choice.getSelectedValue()!=null) search.setText(choice.getSelectedValue()); 
		});
		JScrollPane scroll = new JScrollPane(choice);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mainLine.add(scroll);
		
		Box buttonLine = Box.createHorizontalBox();
		mainBox.add(buttonLine);
		JButton ok = new JButton("OK");
		buttonLine.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(l -> {
			dialog.dispose();
		});
		ok.addActionListener(l -> {
			// Empty text closes the window without calling the consumer.
			if (!search.getText().isEmpty()) {
				File pathChoice = new File(search.getText());
				System.err.println("pathChoice is " + pathChoice.getAbsolutePath());
				// Accepts an existing path, or a new name whose parent folder exists. For example,
				// "/tmp/new.txt" passes when /tmp exists, but a bare relative name that does not
				// exist has no parent and is rejected.
				if (!(pathChoice.exists()) && (pathChoice.getParentFile() == null || !pathChoice.getParentFile().exists())) {
					logger.warning("Cannot copy to not existent parent " + (pathChoice.getParentFile() == null ? pathChoice.getAbsolutePath() : pathChoice.getParentFile().getAbsolutePath()));
					pathChoice = null;
				}
				if (this.cmd != null && pathChoice != null) {
					this.cmd.accept(pathChoice);
				}
			}
			if (this.dialog != null) {
				this.dialog.dispose();
			}
			// Clearing the field lets the window-close listener and later presses skip a second
			// dispose.
			this.dialog = null;
		});
		buttonLine.add(Box.createHorizontalStrut(20));
		buttonLine.add(cancel);
		this.dialog.setContentPane(mainBox);
		this.dialog.pack();
		this.dialog.setVisible(true);
		this.dialog.requestFocus();
		choice.requestFocusInWindow();
		// Make sure the frame is disposed when the user closes the window
		this.dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (dialog != null) {
					dialog.dispose();
				}
				dialog = null;
			}
		});
	}

	/**
	 * Matching is a case-insensitive substring test against allDirs: "doc" keeps "/home/Docs".
	 * Empty text matches every entry, because indexOf("") is 0, which restores the full list.
	 */
	private void updateModelFilter(String newValue, JList<String> choice) {
		if (choice.getSelectedValue()!=null && choice.getSelectedValue().equals(newValue)) return;	
		String uValue = newValue.toUpperCase();
		Vector<String> newV = 
			allDirs.stream()
				.filter(s -> s.toUpperCase().indexOf(uValue) > -1)
				.collect(Collectors.toCollection(Vector::new));
		DefaultListModel<String> newModel = new DefaultListModel<>();
		newV.forEach(s -> newModel.addElement(s));
		// The model swap is deferred with invokeLater so the list is replaced after the current
		// document notification has finished.
		SwingUtilities.invokeLater(() -> {
			choice.setModel(newModel);
		});
	}
}
