package com.seltenix.pimento.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.seltenix.pimento.model.FileModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the program as FileApp.main does, in a home of the test class's own under target/, and
 * drives its windows the way a user would.
 */
final class Fixture {
	static File home;
	static JTable table;
	static FileModel model;

	/** Must run before any of the program's classes load: they read user.home once. */
	static File newHome(Class<?> test) throws IOException {
		home = new File(System.getProperty("user.home"), test.getSimpleName()).getAbsoluteFile();
		if (home.exists()) {
			try (Stream<Path> paths = Files.walk(home.toPath())) {
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		return home;
	}

	/** Runs FileApp.main, answers the first run's home question with OK and waits for the window. */
	static void launch() throws Exception {
		new Thread(() -> FileApp.main(new String[0])).start();
		answer("Use Home Confirmation", null, "OK");
		waitFor(() -> frame() != null, "the main window");
		table = FileApp.getInstance().fileTable;
		model = (FileModel) table.getModel();
	}

	static File write(String path, String text) throws IOException {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	static Frame frame() {
		return Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "Pimento".equals(f.getTitle()))
				.findFirst().orElse(null);
	}

	static <T> T edt(Callable<T> call) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return call.call();
		}
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	static void waitFor(Callable<Boolean> condition, String what) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (edt(condition)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	static <T extends Component> List<T> all(Component root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && test.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				found.addAll(all(c, type, test));
			}
		}
		return found;
	}

	static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		List<T> found = all(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	/** A showing window whose title, or one of whose buttons or labels, reads text. */
	static Window window(String text) throws Exception {
		Window[] result = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				String title = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && (text.equals(title) || w != frame() && find(w, Component.class, c -> text.equals(
						c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null)) != null)) {
					result[0] = w;
					return true;
				}
			}
			return false;
		}, "window " + text);
		return result[0];
	}

	/** Clicks later, as a modal dialog that the click opens would block the caller. */
	static void click(Container in, String text) throws Exception {
		AbstractButton b = edt(() -> find(in, AbstractButton.class, x -> text.equals(x.getText())));
		assertNotNull(b, text);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Answers a JOptionPane: types text (if any), clicks button and returns the pane's message. */
	static String answer(String title, String text, String button) throws Exception {
		Window w = window(title);
		if (text != null) {
			fill(w, text);
		}
		String message = edt(() -> String.valueOf(find(w, JOptionPane.class, p -> true).getMessage()));
		click(w, button);
		waitFor(() -> !w.isShowing(), title + " to close");
		return message;
	}

	/** Types text into the window's first text field. */
	static void fill(Window w, String text) throws Exception {
		edt(() -> {
			find(w, JTextField.class, f -> true).setText(text);
			return null;
		});
	}

	/** Selects value in the window's first list. */
	static void pick(Window w, String value) throws Exception {
		edt(() -> {
			find(w, JList.class, l -> true).setSelectedValue(value, false);
			return null;
		});
	}

	/** The values of the table, inside the window, whose one column is headed column. */
	static List<String> column(Window in, String column) throws Exception {
		return edt(() -> {
			JTable t = find(in, JTable.class, x -> column.equals(x.getColumnName(0)));
			List<String> values = new ArrayList<>();
			for (int r = 0; r < t.getRowCount(); r++) {
				values.add((String) t.getValueAt(r, 0));
			}
			return values;
		});
	}

	static int row(File f) {
		for (int r = 0; r < model.getRowCount(); r++) {
			if (model.getRowFile(r) != null && model.getRowFile(r).getFile().equals(f)) {
				return r;
			}
		}
		return -1;
	}

	/** Names of the rows under home/dir, in table order. */
	static List<String> shown(String dir) throws Exception {
		String prefix = new File(home, dir).getPath() + File.separator;
		return edt(() -> {
			List<String> names = new ArrayList<>();
			for (int r = 0; r < model.getRowCount(); r++) {
				if (model.getRowFile(r) != null && model.getRowFile(r).getFile().getPath().startsWith(prefix)) {
					names.add(model.getRowFile(r).getFile().getName());
				}
			}
			return names;
		});
	}

	static void waitShown(File f, boolean shown) throws Exception {
		waitFor(() -> (row(f) >= 0) == shown, f + (shown ? " to show" : " to leave"));
	}

	/** Selects the files' rows and presses the mouse as a user does, so the right-click menu is built. */
	static Container fileMenu(File... files) throws Exception {
		for (File f : files) {
			waitShown(f, true);
		}
		return edt(() -> {
			select(files);
			press(table, 1);
			return table.getComponentPopupMenu();
		});
	}

	/** On the event thread, in the same turn as what uses the selection: a table change can clear it. */
	static void select(File... files) {
		table.clearSelection();
		for (File f : files) {
			table.addRowSelectionInterval(row(f), row(f));
		}
	}

	static void press(JTable t, int clicks) {
		MouseEvent e = new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, clicks, false,
				MouseEvent.BUTTON1);
		for (MouseListener l : t.getMouseListeners()) {
			if (l instanceof FileTableMouseListener) {
				l.mousePressed(e);
			}
		}
	}

	static String clipboard() throws Exception {
		return edt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	/** What the desktop stand-in (stubs/desktop) was asked to open. */
	static List<String> opened() throws IOException {
		Path log = Path.of(System.getenv("PIMENTO_OPEN_LOG"));
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}
}
