package com.seltenix.pimento.util;

import com.google.common.base.Throwables;
import com.seltenix.pimento.model.PimFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ProcessRunner {

	private static Logger logger = Logger.getLogger("com.seltenix.pimento.util");

	/**
	 * Returns true as soon as the process starts. It never waits for exit or checks the exit code.
	 * The target, if given, is the only argument.
	 */
	public static boolean run(final File app, final PimFile target) {

		final List<String> args = new ArrayList<>();
		args.add(app.getAbsolutePath());
		if (target != null) {

			args.add(target.getFile().getAbsolutePath());
		}

		final ProcessBuilder pb = new ProcessBuilder(args);
		logger.info(pb.command().toString());

		// We want to look and return if we got a valid start.
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process = pb.start();
		} catch (final IOException ioe) {

			logger.warning(ioe.toString());
			logger.info(Throwables.getStackTraceAsString(ioe));
			logger.info("Args were ");
			logger.info(args.toString());
		}

		if (process == null) {

			logger.warning("Still could not start subprocess");
			return false;
		}

		/*
		 * We have a process, so now we start a thread that just reads the output an sends
		 * them to the logger. That way it doesn't just sit there stalled in the output buffer.
		 */
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));
		// Stderr is merged into stdout, so this one reader drains both and the child does not
		// block on a full pipe.
		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				String line = null;
				try (reader) {
					while ((line = reader.readLine()) != null) {

						// JVM preference and reflective-access warnings are kept out of the log.
						if (!(line.contains("Could not open/create prefs root node")
								|| line.contains("WindowsPreferences") || line.contains("reflective access"))) {
							logger.info(line);
						}
					}
				} catch (final IOException io) {
					io.printStackTrace();
				}

			}
		});

		t.start();
		return true;

	}

}
