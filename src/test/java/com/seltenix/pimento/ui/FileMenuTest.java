/*
 * Exercises the main table's right-click file menu and checks its effects on disk, in preferences,
 * the database, the clipboard and the table. start writes apps/mark.sh, a shell script that
 * appends "run" and its arguments to ran.out beside it, makes it executable and launches the
 * program. The three @Order tests build on one another: the first registers mark.sh for some
 * suffixes, the second opens a file with it, and the third runs it from the Apps window and
 * removes it. Tests without @Order come after them in JUnit's annotation ordering, and each writes
 * its own files under home.
 */
package com.seltenix.pimento.ui;

import static com.seltenix.pimento.ui.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltenix.pimento.model.PimFile;
import com.seltenix.pimento.persistence.PimentoDB;
import com.seltenix.pimento.persistence.Preferences;

import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JList;
import javax.swing.TransferHandler;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileMenuTest {
	static File app;
	static File ran;

	@BeforeAll
	static void start() throws Exception {
		newHome(FileMenuTest.class);
		// Each run of the script adds one line to ran.out, which the later tests read and count.
		app = write("apps/mark.sh", "#!/bin/sh\necho \"run $@\" >> \"$(dirname \"$0\")/ran.out\"\n");
		app.setExecutable(true);
		ran = new File(app.getParentFile(), "ran.out");
		launch();
	}

	static void menu(String item, File... files) throws Exception {
		// fileMenu waits for every file's row, selects them and builds the popup, and the item is
		// then clicked on a later event-thread turn.
		click(fileMenu(files), item);
	}

	@Test
	@Order(1)
	void addAsApplicationAndAssociateASuffix() throws Exception {
		menu("Add/Update As Application", app);
		Window suffixes = window("Set mark.sh Associations");
		// The text is typed with a space and mixed case, and the asserts below find the suffixes
		// stored upper-case as DAT and LOG.
		fill(suffixes, "dat, Log");
		click(suffixes, "OK");
		// This waits on preferences, then checks that the database holds the same association.
		waitFor(() -> Preferences.getInstance().getSuffixApps().get("LOG").contains(app), "the typed suffixes saved");
		assertTrue(PimentoDB.getInstance().getSuffixApps().get("DAT").contains(app));

		File data = write("data/set.xyz", "xyz");
		// The .xyz suffix has no app yet, so this menu item asks which app to tie it to.
		menu("Associate This Suffix with Application", data);
		Window choose = window("Choose Application to Associate");
		pick(choose, "mark.sh");
		click(choose, "OK");
		waitFor(() -> Preferences.getInstance().getSuffixApps().get("XYZ").contains(app), "the chosen app for .xyz");
	}

	@Test
	@Order(2)
	void openWithTheAssociatedApp() throws Exception {
		// The upper-case suffix still matches the xyz association from the first test, which is
		// what puts the Open With mark.sh item in the menu.
		File data = write("data/run.XYZ", "xyz");
		menu("Open With mark.sh", data);
		// The script records "run" followed by the file's path, and the opened file also joins the
		// recent files.
		waitFor(() -> ran.exists() && Files.readString(ran.toPath()).contains("run " + data.getPath()), "the app run on the file");
		assertTrue(Preferences.getInstance().getRecentFiles().contains(new PimFile(data)));
	}

	@Test
	@Order(3)
	void appsListsRunsAndDeletesAnApp() throws Exception {
		click(frame(), "Apps");
		Window apps = window("Configured Apps");
		JList<?> list = edt(() -> find(apps, JList.class, l -> true));
		edt(() -> {
			// The Apps window's list holds the one app registered by the first test.
			assertEquals("mark.sh", list.getModel().getElementAt(0));
			list.setSelectedIndex(0);
			return null;
		});
		// The line count is taken before Run, so exactly one more line means one run.
		long before = Files.readAllLines(ran.toPath()).size();
		click(apps, "Run");
		waitFor(() -> Files.readAllLines(ran.toPath()).size() == before + 1, "the app run");
		click(apps, "Delete From List");
		waitFor(() -> list.getModel().getSize() == 0, "the app dropped from the list");
		assertTrue(Preferences.getInstance().getAppsList().isEmpty());
	}

	@Test
	void openWithDefaultAppAndOpenPathAreRecorded() throws Exception {
		File f = write("open/doc.txt", "doc");
		waitShown(f, true);
		edt(() -> {
			select(f);
			// Selection and the double press happen in one event-thread turn, and a double press
			// opens the file with the default app.
			press(table, 2);
			return null;
		});
		// opened reads the log file named by the PIMENTO_OPEN_LOG environment variable, one opened
		// path per line.
		waitFor(() -> opened().contains(f.getPath()), "the default app to get the file");
		assertTrue(Preferences.getInstance().getRecentFiles().contains(new PimFile(f)));
		menu("Open Path", f);
		// Open Path hands over the file's parent folder rather than the file.
		waitFor(() -> opened().contains(f.getParent()), "the default app to get the folder");
	}

	@Test
	void unzipGunzipUntarAndGzip() throws Exception {
		// write creates the empty file and its folder, and the stream then overwrites the file
		// with the archive.
		File zip = write("arch/in.zip", "");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("zipped.txt"));
			out.write("zipped".getBytes());
		}
		File gz = write("arch/notes.txt.gz", "");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write("notes".getBytes());
		}
		File tar = write("arch/in.tar", "");
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
			// The second entry's name climbs out of arch into home.
			for (String name : List.of("t/tarred.txt", "../escaped.txt")) {
				TarArchiveEntry e = new TarArchiveEntry(name);
				// The declared size has to match the five bytes of "tarry" written for each entry.
				e.setSize(5);
				out.putArchiveEntry(e);
				out.write("tarry".getBytes());
				out.closeArchiveEntry();
			}
		}
		// A single menu action handles all three selected archives, writing into their own folder,
		// and the gzip output loses its .gz ending.
		menu("Unzip/Gunzip/Untar File Here", zip, gz, tar);
		// Only the tar's entry is waited for before the zip and gzip outputs are read.
		waitFor(() -> new File(home, "arch/t/tarred.txt").exists(), "the tar extracted");
		assertEquals("zipped", Files.readString(new File(home, "arch/zipped.txt").toPath()));
		assertEquals("notes", Files.readString(new File(home, "arch/notes.txt").toPath()));
		// An entry that climbs out of the folder is not written.
		assertFalse(new File(home, "escaped.txt").exists());

		File plain = write("arch/plain.txt", "plain text");
		menu("Gzip Selected Files", plain);
		// Gzip writes the packed copy beside the source with .gz added, and it is read back to
		// compare its text.
		File packed = new File(home, "arch/plain.txt.gz");
		waitShown(packed, true);
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(packed.toPath()))) {
			assertEquals("plain text", new String(in.readAllBytes()));
		}
	}

	@Test
	void copyNamesToClipboard() throws Exception {
		menu("Copy Names to Clipboard", write("names/n1.txt", "1"), write("names/n2.txt", "2"));
		// The clipboard holds one name per line, and the names are compared as a set so their
		// order does not matter.
		waitFor(() -> Set.of(clipboard().split(System.lineSeparator())).equals(Set.of("n1.txt", "n2.txt")), "the names");
	}

	@Test
	void copyToAPickedFolderAndMoveToATypedName() throws Exception {
		// dest gets a file so that, once keep.txt shows, the folder is known to the program before
		// the destination dialog opens.
		File dest = write("dest/keep.txt", "k").getParentFile();
		File copied = write("paths/copied.txt", "c");
		waitShown(new File(dest, "keep.txt"), true);
		menu("Copy to Different Path", copied);
		Window dialog = window("Choose Destination Path");
		// The known folders narrow as text is typed and widen again as it is deleted.
		fill(dialog, dest.getPath() + "-none");
		// No known folder's path begins with dest's path followed by "-none", so the list empties,
		// and clearing the text fills it again.
		waitFor(() -> choices(dialog) == 0, "no folder to match");
		fill(dialog, "");
		waitFor(() -> choices(dialog) > 0, "the folders back");
		pick(dialog, dest.getPath());
		click(dialog, "OK");
		waitShown(new File(dest, "copied.txt"), true);
		// A copy leaves the source in place.
		assertTrue(copied.exists());

		File moved = write("paths/moved.txt", "m");
		menu("Move to Different Path", moved);
		Window typed = window("Choose Destination Path");
		// A path naming a new file inside dest moves the file and renames it in one step.
		fill(typed, new File(dest, "renamed.txt").getPath());
		click(typed, "OK");
		waitShown(new File(dest, "renamed.txt"), true);
		waitShown(moved, false);
		assertFalse(moved.exists());

		// Several files cannot go to one existing file.
		menu("Copy to Different Path", copied, new File(dest, "keep.txt"));
		Window many = window("Choose Destination Path");
		fill(many, new File(dest, "renamed.txt").getPath());
		click(many, "OK");
		assertEquals("Cannot copy multiple files to one file", answer("Message", null, "OK"));
		// renamed.txt still holds "m" from the earlier move, so the refused copy wrote nothing.
		assertEquals("m", Files.readString(new File(dest, "renamed.txt").toPath()));
		// Nor to one new name, where each would replace the one before.
		menu("Move to Different Path", copied, new File(dest, "keep.txt"));
		Window fresh = window("Choose Destination Path");
		fill(fresh, new File(dest, "fresh.txt").getPath());
		click(fresh, "OK");
		assertEquals("Cannot copy multiple files to one file", answer("Message", null, "OK"));
		// Neither source moved and no fresh.txt appeared.
		assertFalse(new File(dest, "fresh.txt").exists());
		assertTrue(copied.exists() && new File(dest, "keep.txt").exists());
	}

	static int choices(Window dialog) throws Exception {
		// This is the size of the dialog's first list, which holds the known folders matching the
		// typed text.
		return edt(() -> find(dialog, JList.class, l -> true).getModel().getSize());
	}

	@Test
	void renameAndDelete() throws Exception {
		File f = write("rename/before.txt", "r");
		menu("Rename", f);
		// The Input pane takes the new name, which stays in the same folder.
		answer("Input", "after.txt", "OK");
		File after = new File(home, "rename/after.txt");
		waitShown(after, true);
		waitShown(f, false);
		menu("Delete File", after);
		waitShown(after, false);
		assertFalse(after.exists());
		// With nothing selected, the menu of the last selection is gone.
		assertNull(edt(() -> {
			table.clearSelection();
			press(table, 1);
			return table.getComponentPopupMenu();
		}));
	}

	@Test
	void addAndRemoveFavoritesAreKeptInTheDatabase() throws Exception {
		File f = write("fav/liked.txt", "f");
		// The next wait reads the database, not preferences, to show the change is stored.
		menu("Add To Favorites", f);
		waitFor(() -> favorites().contains(f.getPath()), "the favorite saved");
		menu("Remove From Favorites", f);
		waitFor(() -> !favorites().contains(f.getPath()), "the favorite removed");
	}

	static Set<String> favorites() {
		// A TreeSet is filled from the database, and each entry's toString is compared with
		// File.getPath by callers.
		Set<PimFile> stored = new TreeSet<>();
		PimentoDB.getInstance().retrieveFavorites(stored);
		return stored.stream().map(PimFile::toString).collect(java.util.stream.Collectors.toSet());
	}

	@Test
	void ignoreSelectedPathsDropsTheFolderAndLaterFilesStillShow() throws Exception {
		File f1 = write("ign/a/f1.txt", "1");
		File f2 = write("ign/a/f2.txt", "2");
		File top = write("ign/top.txt", "t");
		waitShown(f2, true);
		waitShown(top, true);
		// Ignoring f1's path drops its folder ign/a, which takes f2 with it, while top.txt in the
		// folder above stays.
		menu("Ignore Selected Paths", f1);
		waitFor(() -> shown("ign").equals(List.of("top.txt")), "the ignored folder's rows to leave");
		// The table is re-sorted and then given a pause, to check the ignored rows stay out after
		// the rebuild.
		model.changeSort();
		Thread.sleep(500);
		assertEquals(List.of("top.txt"), shown("ign"));
		// f3 lands in the ignored folder while later.txt does not, so only later.txt should show,
		// compared as a set since row order may vary.
		write("ign/a/f3.txt", "3");
		File later = write("ign/later.txt", "l");
		waitShown(later, true);
		assertEquals(Set.of("top.txt", "later.txt"), Set.copyOf(shown("ign")));
	}

	@Test
	void dragExportsTheSelectedFile() throws Exception {
		File f = write("drag/dragged.txt", "d");
		// fileMenu is used only to select f's row.
		fileMenu(f);
		// A private Clipboard receives the export so the system clipboard is left alone.
		Clipboard clip = new Clipboard("drag");
		edt(() -> {
			table.getTransferHandler().exportToClipboard(table, clip, TransferHandler.COPY);
			return null;
		});
		assertEquals(List.of(f), clip.getData(DataFlavor.javaFileListFlavor));
	}
}
