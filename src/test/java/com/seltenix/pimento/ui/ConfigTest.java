/*
 * Tests the Config window through Fixture, sharing one home and one launch of the program. Beside
 * the home sits a second folder holding elsewhere.txt, whose row in the main table shows whether
 * that folder is a root. The two tests run in @Order sequence and the second relies on the first
 * leaving the home root in place. The first adds and removes roots and an ignored tag, and the
 * second loads roots, tags, favorites and a suffix app, then checks that Revert To Default Config
 * clears them all.
 */
package com.seltenix.pimento.ui;

import static com.seltenix.pimento.ui.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltenix.pimento.persistence.PimentoDB;
import com.seltenix.pimento.persistence.Preferences;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest {
	static File other;
	static File otherFile;

	@BeforeAll
	static void start() throws Exception {
		newHome(ConfigTest.class);
		// The folder sits next to home rather than inside it, so it can only appear in the table
		// by being added as a root of its own.
		other = new File(home.getParentFile(), "ConfigTestRoot");
		otherFile = new File(other, "elsewhere.txt");
		other.mkdirs();
		// newHome empties only home, so a late.txt left here by an earlier run is removed; the
		// first test expects late.txt to be made only after this folder stops being a root.
		new File(other, "late.txt").delete();
		java.nio.file.Files.writeString(otherFile.toPath(), "e");
		write("mine.txt", "m");
		// Launch has to follow newHome and the file writes so the program starts in this home.
		launch();
	}

	static Window config() throws Exception {
		click(frame(), "Config");
		// Fixture.window matches button text as well as titles, so the dialog is found by its
		// revert button.
		return window("Revert To Default Config");
	}

	static void select(Window config, String column, String value) throws Exception {
		// The row index comes from the column's listed values, and the table is found by its
		// single column heading.
		int r = column(config, column).indexOf(value);
		edt(() -> {
			find(config, JTable.class, x -> column.equals(x.getColumnName(0))).setRowSelectionInterval(r, r);
			return null;
		});
	}

	@Test
	@Order(1)
	void addAndDeleteAFileRootAndDeleteATag() throws Exception {
		// The tag is put in preferences before the window opens so it is there to delete at the
		// end of this test.
		Preferences.getInstance().addTagRestrictions(Set.of("/no/such/folder"));
		Window config = config();
		click(config, "Add File Root");
		Window chooser = window("Add A Root Folder");
		edt(() -> {
			JFileChooser c = find(chooser, JFileChooser.class, x -> true);
			c.setSelectedFile(other);
			c.approveSelection();
			return null;
		});
		// The main table has to show the new root's file first, then the Config list has to show
		// the root.
		waitShown(otherFile, true);
		waitFor(() -> column(config, "File Root").contains(other.getPath()), "the root listed");

		// The home's path begins the other root's path; only the home's own files leave.
		File mine = new File(home, "mine.txt");
		select(config, "File Root", home.getPath());
		click(config, "Delete File Root");
		waitShown(mine, false);
		assertTrue(edt(() -> row(otherFile) >= 0));
		edt(() -> {
			// The home root is put back through the model so the later steps and the second test
			// still have it.
			model.addRoot(home.getPath(), true);
			return null;
		});
		waitShown(mine, true);

		select(config, "File Root", other.getPath());
		click(config, "Delete File Root");
		waitShown(otherFile, false);
		waitFor(() -> !column(config, "File Root").contains(other.getPath()), "the root gone from the list");
		assertEquals(Set.of(home.getPath()), PimentoDB.getInstance().retrieveFileRoots());
		// A file made there afterwards stays out.
		File late = new File(other, "late.txt");
		java.nio.file.Files.writeString(late.toPath(), "l");
		// later.txt showing proves a scan has run since late.txt was written, and the half-second
		// pause adds margin before late.txt is checked.
		waitShown(write("later.txt", "l"), true);
		Thread.sleep(500);
		assertTrue(edt(() -> row(late) < 0));

		select(config, "Ignored Tags", "/no/such/folder");
		click(config, "Delete Tag");
		waitFor(() -> column(config, "Ignored Tags").isEmpty(), "the tag gone from the list");
		assertTrue(Preferences.getInstance().getIgnoredTags().isEmpty());
		click(config, "OK");
		waitFor(() -> !config.isShowing(), "Config to close");
	}

	@Test
	@Order(2)
	void revertToDefaultConfig() throws Exception {
		Preferences prefs = Preferences.getInstance();
		model.addRoot(other.getPath(), true);
		waitShown(otherFile, true);
		prefs.addTagRestrictions(Set.of("/no/such/folder"));
		// Favorites are taken from the table's own row objects, one under each root.
		prefs.addFavorite(model.getRowFile(row(otherFile)));
		prefs.addFavorite(model.getRowFile(row(new File(home, "mine.txt"))));
		prefs.addSuffixApp("txt", otherFile);

		Window config = config();
		click(config, "Revert To Default Config");
		answer("Confirm Revert", null, "OK");
		// The revert drops the added root, so its file leaves the table.
		waitShown(otherFile, false);
		assertEquals(Set.of(home.getPath()), PimentoDB.getInstance().retrieveFileRoots());
		assertTrue(prefs.getIgnoredTags().isEmpty());
		assertTrue(prefs.getFavorites().isEmpty());
		assertTrue(PimentoDB.getInstance().getSuffixApps().isEmpty());
		assertTrue(prefs.getAppsList().isEmpty());
		// A fresh Config window is opened, and the list must hold exactly the home root.
		assertEquals(List.of(home.getPath()), column(config(), "File Root"));
	}
}
