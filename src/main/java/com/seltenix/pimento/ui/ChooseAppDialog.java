/*
 * Lets the user pick one of the apps already present in the stored suffix-to-app mapping and
 * associates the given file's suffix with that app. initialize gathers the apps into a map sorted
 * by name, fills the list from its keys, and the OK handler maps the chosen name back to its file
 * before calling addSuffixApp. OK and Cancel both close the window, and OK with no selection
 * closes it without changing any preference.
 */
package com.seltenix.pimento.ui;

import com.google.common.collect.Multimap;
import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.persistence.Preferences;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ChooseAppDialog {

    private JFrame dialog = null;
    private Map<String, File> apps = null;
    private PimFile file;
    private static Logger logger = Logger.getLogger("com.seltenix.pimento.ui");

    /**
     * Builds and shows the window during construction; the file is kept so OK can read its suffix
     * later.
     */
    ChooseAppDialog(PimFile f) {
	this.file = f;
	initialize();

    }

    private void initialize() {
	apps = new TreeMap<String, File>();
	Multimap<String, File> suffixApps = Preferences.getInstance().getSuffixApps();
	for (File app : suffixApps.values()) {
	    // put overwrites, so among apps with the same file name the last one met is kept, whereas
	    // AppsDialog keeps the first.
	    apps.put(app.getName(), app);
	}

	dialog = new JFrame();
	dialog.setTitle("Choose Application to Associate");
	JPanel panel = new JPanel();
	Box mainBox = Box.createVerticalBox();
	panel.add(mainBox);

	Box mainLine = Box.createHorizontalBox();
	mainBox.add(mainLine);

	JLabel choicesLabel = new JLabel("Known Applications");
	mainLine.add(choicesLabel);

	JScrollPane scroll = new JScrollPane();
	JList<String> choice = new JList<>();
	DefaultListModel<String> boxModel = new DefaultListModel<String>();
	// TreeMap keys come out sorted, so the list is alphabetical by file name.
	apps.keySet().forEach(d -> boxModel.addElement(d));
	choice.setModel(boxModel);
	// Starts with no selection, so OK pressed at once changes nothing.
	choice.setSelectedIndex(-1);
	choice.setVisibleRowCount(12);
	scroll.setViewportView(choice);
	mainLine.add(scroll);

	Box buttonLine = Box.createHorizontalBox();
	mainBox.add(buttonLine);
	JButton ok = new JButton("OK");
	buttonLine.add(ok);

	JButton cancel = new JButton("Cancel");

	cancel.addActionListener(l -> dialog.dispose());

	ok.addActionListener(l -> {
	    if (choice.getSelectedValue() != null) {
		String app = choice.getSelectedValue();
		logger.info("app is " + app);
		File pathChoice = apps.get(app);
		// Adds an association from the target file's suffix to the chosen app file.
		Preferences.getInstance().addSuffixApp(file.getSuffix(), pathChoice);
	    }

	    if (dialog != null) {
		dialog.dispose();
	    }
	    // Cleared so the window-closing handler does not dispose the frame a second time.
	    dialog = null;

	});

	buttonLine.add(Box.createHorizontalStrut(20));
	buttonLine.add(cancel);
	dialog.setContentPane(panel);
	dialog.pack();
	dialog.setVisible(true);
	dialog.requestFocus();
	choice.requestFocusInWindow();

	dialog.addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent e) {
		if (dialog != null) {
		    dialog.dispose();
		}
		dialog = null;
	    }
	});

    }

}
