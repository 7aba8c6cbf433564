/*
 * Opens a window where the suffixes associated with one application file are edited as a
 * comma-separated list. The field is pre-filled from the Preferences suffix map. OK replaces every
 * suffix mapped to that file with the trimmed, non-empty entries typed, while Cancel and closing
 * the window keep the stored suffixes unchanged.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.persistence.Preferences;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileSuffixDialog {
    private JFrame dialog = null;
    private PimFile app = null;
    public FileSuffixDialog(final PimFile pf) {
        this.app = pf;
        initialize();
    }

    private void initialize() {
        dialog = new JFrame();
        dialog.setTitle("Set " + app.getFile().getName() + 
			" Associations");
        JPanel panel = new JPanel();
        Box mainBox = Box.createVerticalBox();
        panel.add(mainBox);
        Box mainLine = Box.createHorizontalBox();
        mainBox.add(mainLine);
        JLabel suffixLabel = new JLabel("Comma Separated Suffixes");
        mainLine.add(suffixLabel);
        JTextField suffixes = new JTextField(40);
        mainLine.add(suffixes);
        // Pre-fills with the suffixes already mapped to this file, so editing starts from the
        // current state.
        suffixes.setText(makeCurrentSuffixString());
        
        Box defaultLine = Box.createHorizontalBox();
        final JCheckBox defaultCheck = new JCheckBox("Default App Option");
        mainBox.add(defaultLine);
        
        Box buttonLine = Box.createHorizontalBox();
        mainBox.add(buttonLine);
        
        final JButton ok = new JButton("OK");
        buttonLine.add(ok);
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(l -> {
           dialog.dispose();
        });
        
        ok.addActionListener(l -> {
           // An empty field leaves existing associations untouched, though the window still
           // closes.
           if(suffixes.getText().length() > 0) {
            String[] values = suffixes.getText().split(",");

            // Old suffixes are removed first so the typed list replaces them; e.g. " txt, ,md"
            // stores txt and md and skips the blank entry.
            Preferences.getInstance().removeSuffixesForApp(app.getFile());
            for (String value : values) {
                value = value.trim();

                if (!value.isEmpty()) {
                    Preferences.getInstance().addSuffixApp(value, app.getFile());
                }
            }
           }

           if(dialog != null) {
            dialog.dispose();
           }
           // Nulling the field makes the windowClosing handler's null check skip a second dispose.
           dialog = null;
        });
        
        buttonLine.add(Box.createHorizontalStrut(20));
        buttonLine.add(cancel);
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setVisible(true);
        dialog.requestFocus();
        suffixes.requestFocusInWindow();
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                if (dialog != null) {
                    dialog.dispose();
                }
                dialog = null;
            }
        });
    }
    
    private String makeCurrentSuffixString() {
        // Keeps entries whose value equals this file and joins their sorted keys, e.g. pdf→app,
        // txt→app, doc→other gives "pdf,txt".
        return Preferences.getInstance().getSuffixApps()
                .entries()
                .stream()
                .filter(e -> e.getValue().equals(app.getFile()))
                .map(e -> e.getKey())
                .sorted()
                .collect(Collectors.joining(","));
    }
    
    private boolean isCurrentDefault() {
        return false;
    }
}
