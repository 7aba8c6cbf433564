/*
 * Runs the application end to end as ordered JUnit tests, each building on the state the previous
 * one left. The first test launches the app and ends with a trial licence and an open frame; the
 * later tests read that frame's table and answer its dialogs. `prepare` fills a new home with
 * files of known sizes that the tests then look for. Event-thread work goes through `edt`, and
 * dialogs are answered through `answer`.
 */
package com.seltenix.pimento.ui;

import static com.seltenix.pimento.ui.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltenix.pimento.util.Checker;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	@BeforeAll
	static void prepare() throws Exception {
		newHome(StartTest.class);
		// The file holds 602931 zero bytes, and the size column is expected to show 602.93K, so
		// 602931 / 1000 = 602.931 is cut to two decimals.
		Files.write(write("start/big.bin", "").toPath(), new byte[602931]);
		// The files are 10, 2000 and 300 bytes, so sorting by size gives an order that differs
		// from the order of their names.
		write("sort/small.txt", "x".repeat(10));
		write("sort/large.txt", "x".repeat(2000));
		write("sort/middle.txt", "x".repeat(300));
	}

	@Test
	@Order(1)
	void licenceCheckRefusesAnInvalidSerialAndStartsOnTheTrial() throws Exception {
		// A stored serial of 12345 is refused, so main shows a message and then asks for a key;
		// cancelling that leaves no frame.
		Checker.saveNewSerialNumber("Pimento", "12345");
		Thread main = new Thread(() -> FileApp.main(new String[0]));
		main.start();
		assertEquals("You do not have a valid Pimento license installed.", answer("Message", null, "OK"));
		answer("Input", null, "Cancel");
		// The join is bounded at 10 s so a hung main fails the next assertion instead of stalling
		// the run.
		main.join(10000);
		assertFalse(main.isAlive());
		assertNull(frame());

		// With no stored serial the code makes its own trial.
		java.util.prefs.Preferences.userNodeForPackage(Checker.class).remove("Pimento");
		launch();
		Date expiry = Checker.getExpiration(Checker.findSerialNumber("Pimento"));
		// The new trial must expire more than 13 days from now, that is 13 × 24 × 3600 × 1000 =
		// 1,123,200,000 ms ahead.
		assertTrue(expiry.getTime() > System.currentTimeMillis() + 13L * 24 * 3600 * 1000);
	}

	@Test
	@Order(2)
	void firstRunListsTheHomeFilesWithCompactSizes() throws Exception {
		File big = new File(home, "start/big.bin");
		waitShown(big, true);
		assertEquals(List.of("Name", "Size", "Created", "Path"), edt(() -> List.of(table.getColumnName(0),
				table.getColumnName(1), table.getColumnName(2), table.getColumnName(3))));
		String size = edt(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(row(big), 1), row(big), 1)).getText());
		assertEquals("602.93K", size);
	}

	@Test
	@Order(3)
	void createdAndDeletedFilesComeAndGo() throws Exception {
		File f = write("live/new.txt", "new");
		waitShown(f, true);
		waitShown(write("live/newer.txt", "newer"), true);
		// The newest file is at the top: it stays selected while an older one leaves.
		model.changeSort();
		// Row 0 is selected on the event thread, and its indices are kept to compare after the
		// older file is removed.
		int[] top = edt(() -> {
			table.setRowSelectionInterval(0, 0);
			return table.getSelectedRows();
		});
		f.delete();
		waitShown(f, false);
		waitFor(() -> Arrays.equals(top, table.getSelectedRows()), "the selection kept");

		// A folder deleted and made again is watched again.
		File first = write("live/dir/first.txt", "1");
		waitShown(first, true);
		first.delete();
		// The folder is deleted only after its one file, because File.delete does nothing to a
		// non-empty directory.
		first.getParentFile().delete();
		waitShown(first, false);
		waitShown(write("live/dir/second.txt", "2"), true);
	}

	@Test
	@Order(4)
	void headerClickSortsAndASecondClickReverses() throws Exception {
		waitFor(() -> shown("sort").size() == 3, "the sort files");
		clickHeader(1);
		waitFor(() -> shown("sort").equals(List.of("large.txt", "middle.txt", "small.txt")), "sort by size");
		// A click within 1.5 s of the last one keeps the sort key.
		Thread.sleep(1600);
		// This second click comes 1.6 s after the first, and the order is expected to flip.
		clickHeader(1);
		waitFor(() -> shown("sort").equals(List.of("small.txt", "middle.txt", "large.txt")), "reversed sort by size");
	}

	private static void clickHeader(int column) throws Exception {
		edt(() -> {
			JTableHeader header = table.getTableHeader();
			Rectangle r = header.getHeaderRect(column);
			// A synthetic single left click 5 pixels inside the header cell is dispatched straight
			// to the header, so no real mouse is needed.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Test
	@Order(5)
	void aboutShowsTheExpiryAndRegisterRefusesInvalidLicences() throws Exception {
		BigInteger trial = Checker.findSerialNumber("Pimento");
		click(frame(), "About Pimento");
		assertTrue(answer("About Pimento", null, "Register New License").contains("License " + trial + " expires on "));
		answer("Input", "12345", "OK");
		assertEquals("The license key you have provided is invalid for this version of Pimento",
				answer("Message", null, "OK"));

		File key = write("key.txt", "license=abc\nlicense=1=2\n");
		click(frame(), "About Pimento");
		answer("About Pimento", null, "Register New License");
		// The key file's path is entered, which gives a format error for its contents followed by
		// the general refusal.
		answer("Input", key.getPath(), "OK");
		assertEquals("license string \"" + key.getPath() + "\" was not a valid format", answer("Message", null, "OK"));
		assertEquals("The license key you have provided is invalid for this version of Pimento",
				answer("Message", null, "OK"));
		// Both refused registrations leave the stored trial serial unchanged.
		assertEquals(trial, Checker.findSerialNumber("Pimento"));
	}
}
