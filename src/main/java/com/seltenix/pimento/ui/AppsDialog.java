/*
 * Shows a window listing each distinct app file found among the values of the stored suffix-to-app
 * mapping, keyed by file name, and lets the user run the selected app, open its file-association
 * editor, or remove all of its suffix associations. getAction returns an action that builds and
 * shows a new window each time it fires, all within the constructor. recreateModel rebuilds the
 * name-to-file map and the sorted name list together from Preferences. The three buttons look up
 * the selected name in that map, so the map and the list must always be replaced as a pair.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.persistence.Preferences;
import com.seltenix.pimento.util.ProcessRunner;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class AppsDialog {
	public static final String TITLE = "Apps";
	 
    private JPanel appsPanel;
    private JList<String> appsList;
    private List<String> apps;
    /**
     * Name-to-file lookup for the buttons; when two app files share a name, only the first one met
     * in the preference values is kept, so the others cannot be reached from this list.
     */
    private Map<String, File> appMap;
    private JFrame dialog = null;
    
    public static Action getAction() {
    	return new AppsAction();
    }
    
    private static  class AppsAction extends AbstractAction {
    	public AppsAction() {
			super(TITLE);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each trigger builds an independent window; several can be open at once, each with
			// its own copy of the list.
			new AppsDialog(); 
		}
    	
    }
   
    
    public AppsDialog() {
       init();
    }
    
    private void init() {
    
    	dialog = new JFrame();
    	
        appsPanel = new JPanel();
        appsPanel.setVisible(true);
        Box mainBox = Box.createVerticalBox();
        JLabel appsLabel = new JLabel("Configured Apps");
        mainBox.add(appsLabel);
        Box hBox = Box.createHorizontalBox();
        mainBox.add(hBox);
       
        appsPanel.add(mainBox);
        appsList = new JList<String>();
        appsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Must follow the creation of appsList, because recreateModel installs a new model on it.
        recreateModel();
       
        JScrollPane pane = new JScrollPane();
        pane.setViewportView(appsList);
        hBox.add(pane);
        JButton delete = new JButton("Delete From List");
        delete.addActionListener(e -> {
            if (appsList.getSelectedValue() == null) {
        	JOptionPane.showMessageDialog(appsPanel, "No App is Selected");
        	return;
            }
           
            // The list is rebuilt from the suffix map, so an app drops out of it once no suffix
            // points to it any more.
            Preferences.getInstance().removeSuffixesForApp(appMap.get(appsList.getSelectedValue()));
            recreateModel(); 
        });

        JButton run = new JButton("Run");
        run.addActionListener(e -> {
            if (appsList.getSelectedValue() == null) {
        	JOptionPane.showMessageDialog(appsPanel, "No App is Selected");
        	return;
            }
            
            ProcessRunner.run(appMap.get(appsList.getSelectedValue()), null);
        });
        
        JButton edit = new JButton("Edit File Associations");
        edit.addActionListener(e -> {
            if (appsList.getSelectedValue() == null) {
        	JOptionPane.showMessageDialog(appsPanel, "No App is Selected");
        	return;
            }
            
            // Only the delete button calls recreateModel, so association changes made in this
            // editor show here only after a delete or in a newly opened window.
            new FileSuffixDialog(new PimFile(appMap.get(appsList.getSelectedValue())));
        });
       
        Box actions = Box.createVerticalBox();
        hBox.add(actions);
 
        actions.add(run);
        actions.add(edit);
        actions.add(delete);
       
        JLabel instructions = new JLabel("Add apps by right clicking app executable, choosing Add/Update as App");
        mainBox.add(instructions);
       
        dialog.setContentPane(appsPanel);
        dialog.pack();
        dialog.setVisible(true);
        dialog.requestFocus();
        // The frame keeps its default close operation, so this listener is what disposes it; the
        // field is cleared so the frame is not disposed twice.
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

    /**
     * Replaces the map and the list, then installs a fresh model whose methods read the apps field
     * each time they are called; example: values a.exe, b.exe, a.exe give the list [a.exe, b.exe].
     */
    private void recreateModel() {
 	appMap = new TreeMap<>();
	apps = new ArrayList<>();
	for (File f: Preferences.getInstance().getSuffixApps().values()) {
	    if (!appMap.containsKey(f.getName())) {
	    	appMap.put(f.getName(), f);	
	        apps.add(f.getName()); 
	    }
	}
	// Natural String order is case-sensitive, so "Zed" sorts before "app".
	apps.sort((n1,n2) -> n1.compareTo(n2));
	appsList.setModel(new AbstractListModel<String>() {
		@Override
		public String getElementAt(int index) {
		    return apps.get(index);
		}

		@Override
		public int getSize() {
		    return apps.size();
		}
	});
	
    }

}
