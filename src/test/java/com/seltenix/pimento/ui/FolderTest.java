/*
 * Tests the folder view, which replaces the file table in the main scroll pane, together with its
 * right-click folder menu. start writes several folders, including foldx, whose name begins with
 * the letters of fold, then launches and switches to Folders. It keeps the folder JTable once the
 * viewport's view is no longer the file table. rows lists the FolderModel's row files, and menu
 * waits for a folder's row, selects it and clicks a popup item. The tests share one home and one
 * ignore list, so each test removes the restrictions it adds before it ends.
 */
package com.seltenix.pimento.ui;

import static com.seltenix.pimento.ui.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltenix.pimento.model.FolderModel;
import com.seltenix.pimento.persistence.Preferences;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FolderTest {
	static JTable folders;

	@BeforeAll
	static void start() throws Exception {
		newHome(FolderTest.class);
		write("fold/a.txt", "a");
		write("fold/sub/b.txt", "b");
		write("keep/k.txt", "k");
		write("full/f.txt", "f");
		write("foldx/x.txt", "x");
		launch();
		click(frame(), "Folders");
		waitFor(() -> FileApp.getInstance().mainTableScroll.getViewport().getView() != table, "the folder view");
		// The folder table is read out of the viewport on the event thread.
		folders = edt(() -> (JTable) FileApp.getInstance().mainTableScroll.getViewport().getView());
	}

	static List<File> rows() throws Exception {
		return edt(() -> {
			List<File> dirs = new ArrayList<>();
			for (int r = 0; r < folders.getRowCount(); r++) {
				dirs.add(((FolderModel) folders.getModel()).getRowFile(r));
			}
			return dirs;
		});
	}

	/** Selects the folder's row and clicks the folder menu's item. */
	static void menu(String item, File dir) throws Exception {
		waitFor(() -> rows().contains(dir), dir + " in the folder table");
		edt(() -> {
			// The index is looked up again on the event thread, in the same turn as the selection,
			// since rows may shift in between.
			int r = rows().indexOf(dir);
			folders.setRowSelectionInterval(r, r);
			return null;
		});
		// The item comes from the folder table's own popup, and Fixture.click presses it on a
		// later event-thread turn.
		click(folders.getComponentPopupMenu(), item);
	}

	@Test
	void foldersShowsTheFolderTableAndFilesTheFileTable() throws Exception {
		// The home folder is itself a row.
		waitFor(() -> rows().contains(new File(home, "fold/sub")) && rows().contains(home), "the folders");
		assertTrue(edt(() -> folders.isShowing() && !table.isShowing()));
		click(frame(), "Files");
		waitFor(() -> table.isShowing() && !folders.isShowing(), "the file table back");
		click(frame(), "Folders");
		waitFor(() -> folders.isShowing(), "the folder table again");
	}

	@Test
	void ignoreAFolderAndItsSubfoldersThenEditAndClearTheList() throws Exception {
		File fold = new File(home, "fold");
		File sub = new File(fold, "sub");
		waitShown(new File(sub, "b.txt"), true);
		// Ignoring fold also drops sub, and the files under both leave the file table.
		menu("Ignore This Folder and Subfolders", fold);
		waitFor(() -> !rows().contains(fold) && !rows().contains(sub), "the folders to leave");
		waitFor(() -> shown("fold").isEmpty(), "their files to leave");
		// A folder whose name only begins with the same letters stays.
		assertTrue(rows().contains(new File(home, "foldx")));
		assertEquals(List.of("x.txt"), shown("foldx"));

		// Any row opens the edit, so keep is used, and the Config window it opens is found by its
		// revert button.
		menu("Edit Ignored Folder List", new File(home, "keep"));
		Window config = window("Revert To Default Config");
		List<String> ignored = column(config, "Ignored Tags");
		// The ignored list holds both the folder and its subfolder.
		assertTrue(ignored.containsAll(List.of(fold.getPath(), sub.getPath())), ignored.toString());
		click(config, "OK");

		// Clearing the list brings both folders back.
		menu("Clear Ignored Folder List", new File(home, "keep"));
		waitFor(() -> rows().contains(fold) && rows().contains(sub), "the folders back");
	}

	@Test
	void createASubfolderThenDeleteItAndFailToDeleteAFullOne() throws Exception {
		File keep = new File(home, "keep");
		File hidden = new File(keep, "hidden");
		// hidden is on the ignore list before it exists, so creating it should not add a row.
		Preferences.getInstance().addTagRestrictions(Set.of(hidden.getPath()));
		AtomicInteger told = new AtomicInteger();
		// The listener counts model events, to show that creating a folder notifies the table.
		folders.getModel().addTableModelListener(e -> told.incrementAndGet());
		menu("Create Subfolder", keep);
		answer("Input", "hidden", "OK");
		menu("Create Subfolder", keep);
		answer("Input", "made", "OK");
		File made = new File(keep, "made");
		// The table is told of the new folder, and one that the ignore list names stays out.
		waitFor(() -> made.isDirectory() && rows().contains(made) && told.get() > 0, "the new folder");
		assertFalse(rows().contains(hidden));
		// The restriction is removed so later tests see keep's subfolders.
		Preferences.getInstance().removeTagRestriction(hidden.getPath());
		menu("Delete Folder", made);
		waitFor(() -> !made.exists(), "the empty folder deleted");

		File full = new File(home, "full");
		menu("Delete Folder", full);
		// full still holds f.txt, so deleting it fails, and the message pane's text is returned by
		// answer.
		assertEquals("Could not delete " + full.getPath(), answer("Message", null, "OK"));
		assertTrue(full.exists());
	}

	@Test
	void anEmptyFolderTableIsNotReloadedOnEachCount() throws Exception {
		click(frame(), "Folders");
		FolderModel folderModel = (FolderModel) folders.getModel();
		AtomicInteger changes = new AtomicInteger();
		edt(() -> {
			// Every known folder is ignored and the filters are applied again, and the listener is
			// added only afterwards so only later events are counted.
			Preferences.getInstance().addTagRestrictions(folderModel.getAllDirs().stream().map(File::getPath).toList());
			folderModel.updateFilters();
			folderModel.addTableModelListener(e -> changes.incrementAndGet());
			return null;
		});
		waitFor(() -> folders.isShowing() && rows().isEmpty(), "every folder hidden");
		// A one-second wait gives any repeated reloads of the empty table time to fire.
		Thread.sleep(1000);
		int seen = changes.get();
		edt(() -> {
			// The restrictions are lifted before the assert, so a failure does not leave the other
			// tests with an empty folder table.
			Preferences.getInstance().removeAllTagRestrictions();
			folderModel.updateFilters();
			return null;
		});
		assertTrue(seen < 3, seen + " changes");
	}

	@Test
	void copyPathAndOpenInExplorer() throws Exception {
		File keep = new File(home, "keep");
		menu("Copy Path to Clipboard", keep);
		// The clipboard must hold exactly the folder's path.
		waitFor(() -> keep.getPath().equals(clipboard()), "the path on the clipboard");
		menu("Open In Explorer", keep);
		// The folder itself, not a file in it, must be handed to the desktop.
		waitFor(() -> opened().contains(keep.getPath()), "the desktop to get the folder");
	}
}
