/*
 * Tests the Find&Filter panel's name, path, day, content and checkbox filters against files
 * written once in start. old.txt is backdated ten days to fall between the day bounds, and start
 * waits for the last file to show. Before each test, Clear is clicked and the four rows under find
 * are awaited. Text fields are addressed by their index among every JTextField in the frame, and
 * Apply buttons by index too: the first is used with the day bounds and the second with the
 * content search. expect compares sorted names, so it needs the names passed in sorted order.
 */
package com.seltenix.pimento.ui;

import static com.seltenix.pimento.ui.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltenix.pimento.persistence.Preferences;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FindTest {
	/** The Find&Filter panel's fields, in the order it lays them out. */
	static final int NAME = 0, PATH = 1, MAX_DAYS = 2, MIN_DAYS = 3, CONTENT = 4;

	@BeforeAll
	static void start() throws Exception {
		newHome(FindTest.class);
		write("find/alpha.txt", "a");
		write("find/beta.txt", "b");
		// Ten days expressed in milliseconds.
		write("find/old.txt", "o").setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		write("find/sub/gamma.txt", "g");
		write("grep/a/one.txt", "hello world\n");
		write("grep/a/b/two.log", "foo bar baz\nfoo again\n");
		write("suffix/UP.TXT", "u");
		write("suffix/low.txt", "l");
		write("suffix/other.md", "o");
		launch();
		click(frame(), "Find&Filter");
		waitShown(new File(home, "suffix/other.md"), true);
	}

	@BeforeEach
	void clear() throws Exception {
		click(frame(), "Clear");
		// Four rows, because shown counts files in subfolders too: alpha, beta, old and sub/gamma.
		waitFor(() -> shown("find").size() == 4, "all rows after Clear");
	}

	static void type(int field, String text) throws Exception {
		edt(() -> {
			// Only the text is set, and the name and path tests below narrow the rows with no
			// Apply click.
			all(frame(), JTextField.class, f -> true).get(field).setText(text);
			return null;
		});
	}

	static void apply(int which) throws Exception {
		// The Apply buttons are collected in component order, and which picks one of them.
		AbstractButton apply = edt(() -> all(frame(), AbstractButton.class, b -> "Apply".equals(b.getText())).get(which));
		edt(() -> {
			apply.doClick();
			return null;
		});
	}

	static void expect(String dir, String... names) throws Exception {
		waitFor(() -> shown(dir).stream().sorted().toList().equals(List.of(names)), dir + " showing " + List.of(names));
	}

	@Test
	void namePathAndDayBoundsNarrowTheRowsAndClearBringsThemBack() throws Exception {
		// The wildcard pattern matches alpha.txt and no other name.
		type(NAME, "al*a.txt");
		expect("find", "alpha.txt");
		type(NAME, "");
		type(PATH, "find/sub");
		expect("find", "gamma.txt");
		type(PATH, "");
		// The name text allows old or alpha, the five-day maximum then drops the ten-day-old file,
		// and a five-day minimum keeps only it.
		type(NAME, "old|alpha");
		type(MAX_DAYS, "5");
		apply(0);
		expect("find", "alpha.txt");
		type(MAX_DAYS, "");
		type(MIN_DAYS, "5");
		apply(0);
		expect("find", "old.txt");
		// The status label must read the model's current row count.
		waitFor(() -> find(frame(), JLabel.class, l -> ("Files Showing: " + model.getRowCount()).equals(l.getText())) != null,
				"the Files Showing count");
		click(frame(), "Clear");
		expect("find", "alpha.txt", "beta.txt", "gamma.txt", "old.txt");
		// After Clear, no text field holds any text.
		assertTrue(edt(() -> all(frame(), JTextField.class, f -> !f.getText().isEmpty()).isEmpty()));
	}

	@Test
	void contentSearchTakesPlainTextOrARegularExpressionAndLogsMatches() throws Exception {
		// The path text includes FindTest, the home folder's own name, so it matches inside home's
		// path.
		type(PATH, "FindTest/grep");
		expect("grep", "one.txt", "two.log");
		type(CONTENT, "foo.*baz");
		apply(1);
		expect("grep", "two.log");
		type(CONTENT, "hello world");
		apply(1);
		expect("grep", "one.txt");
		// With a '+' it is a regular expression, which no line holds literally.
		type(CONTENT, "ba+r ba+z");
		apply(1);
		expect("grep", "two.log");

		String two = new File(home, "grep/a/b/two.log").getPath();
		// With plain "foo", only the first matching line of each file is logged.
		type(CONTENT, "foo");
		apply(1);
		waitFor(() -> log().contains("grep matched " + two + ": foo bar baz"), "the first match logged");
		assertFalse(log().contains("foo again"));
		click(frame(), "Show All Content Matches");
		// Once the box is ticked, applying again logs every matching line, including the second
		// line of two.log.
		apply(1);
		waitFor(() -> log().contains("grep matched " + two + ": foo again"), "every match logged");
	}

	static String log() throws Exception {
		// This is the text of the frame's only text area, where matches and log lines appear.
		return edt(() -> find(frame(), JTextArea.class, a -> true).getText());
	}

	@Test
	void showOnlyFavoritesPreviouslyUsedAndSuffixWithApp() throws Exception {
		Preferences prefs = Preferences.getInstance();
		// Favorites and recently opened files are set straight in preferences, using the table's
		// row objects.
		prefs.addFavorite(model.getRowFile(row(new File(home, "find/alpha.txt"))));
		prefs.fileOpened(model.getRowFile(row(new File(home, "find/beta.txt"))));
		// Any file may serve as the app, since only the association with txt is being tested.
		prefs.addSuffixApp("txt", new File(home, "find/old.txt"));

		click(frame(), "Show Only Favorites");
		expect("find", "alpha.txt");
		// Clear keeps a ticked box in force.
		edt(() -> {
			find(frame(), AbstractButton.class, b -> "Clear".equals(b.getText())).doClick();
			return null;
		});
		expect("find", "alpha.txt");
		click(frame(), "Show Only Favorites");
		click(frame(), "Show Only Previously Used");
		expect("find", "beta.txt");
		click(frame(), "Show Only Previously Used");
		// Unticking the box brings back all four rows.
		expect("find", "alpha.txt", "beta.txt", "gamma.txt", "old.txt");

		click(frame(), "Show Only Suffix With App Associated");
		// The suffix is matched whatever its case.
		expect("suffix", "UP.TXT", "low.txt");
		// The ticked box is stored in preferences, and unticking it clears the stored value again.
		waitFor(() -> prefs.isOnlySuffix(), "the choice kept in preferences");
		click(frame(), "Show Only Suffix With App Associated");
		expect("suffix", "UP.TXT", "low.txt", "other.md");
		assertFalse(prefs.isOnlySuffix());
	}

	@Test
	void logViewShowsTheLogLines() throws Exception {
		click(frame(), "Files");
		click(frame(), "Log");
		// The line goes through java.util.logging under the program's package logger and should
		// reach the text area.
		Logger.getLogger("com.seltenix.pimento").info("a line for the log view");
		// The window is laid out again, so the log gets the table's room and gives it back.
		waitFor(() -> log().contains("a line for the log view")
				&& find(frame(), JTextArea.class, a -> true).getParent().getHeight() > 0 && !table.isShowing(), "the log view");
		click(frame(), "Files");
		waitFor(() -> table.isShowing() && table.getParent().getHeight() > 0, "the table back");
	}
}
