/*
 * Applies a caller-supplied move or copy action to each selected file, deriving each target from
 * the destination, and refuses with a dialog when several files would go to one non-directory
 * destination.
 */
package com.seltenix.pimento.util;

import com.seltenix.pimento.model.PimFile;

import java.io.File;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class FileUtils {

	private static Logger logger = Logger.getLogger("com.seltenix.pimento.ui");

	public static void moveOrCopy(final List<PimFile> selected, final File dest, final BiConsumer<File, File> cmd) {

		if (!dest.isDirectory() && selected.size() > 1) {
			logger.warning("Cannot copy multiple files to one File");

			JOptionPane.showMessageDialog(null, "Cannot copy multiple files to one file");
			return;
		}
		logger.info("Destination is " + dest.getAbsolutePath());

		try {
			for (final PimFile f : selected) {

				File newF = null;
				// After the check above, a non-directory destination arrives here with at most one
				// file and is used as its exact target path. An existing directory receives the
				// file under its own name.
				if (dest.isFile()) {

					newF = dest;
				} else if (dest.exists()) {

					newF = new File(dest, f.getFile().getName());
				} else {

					newF = new File(dest.getParentFile(), dest.getName());
				}

				cmd.accept(f.getFile(), newF);
				logger.info(f.getFile().getAbsolutePath() + " " + newF.getAbsolutePath());
			}
		} catch (final Throwable t) {

			t.printStackTrace();
		}

	}

}
