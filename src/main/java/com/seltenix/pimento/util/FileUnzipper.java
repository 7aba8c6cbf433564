/*
 * Expands a file into a destination directory based on its upper-cased name suffix, and gzips a
 * file next to itself. A .gz file is decompressed to a single file with the suffix dropped. Names
 * ending in ZIP, CLASS or JMPADDIN are extracted with zip4j, and TAR names go through untar, which
 * keeps every entry inside the destination. One shared instance is reached through getInstance,
 * and extraction failures are printed or logged rather than thrown, while gzip lets write failures
 * propagate.
 */
package com.seltenix.pimento.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class FileUnzipper {

	private static FileUnzipper instance = new FileUnzipper();

	private Logger logger;

	private FileUnzipper() {
		logger = Logger.getLogger("com.seltenix.pimento");
	}

	public static FileUnzipper getInstance() {
		return instance;
	}

	/**
	 * Only the .gz branch fills the returned list. Zip and tar extractions return it empty, a null
	 * or missing input also gives an empty list, and a .gz read failure returns null.
	 */
	public List<File> unzip(final File initial, final File destDir) {

		final List<File> files = new ArrayList<>();

		if (initial != null && initial.exists()) {

			final String ucase = initial.getName().toUpperCase();
			if (ucase.endsWith(".GZ")) {

				// Drops the last suffix, so "data.csv.gz" becomes "data.csv"; the .GZ check above
				// guarantees a dot exists.
				final String targetName = initial.getName().substring(0,
						initial.getName().lastIndexOf("."));
				final File targetFile = new File(destDir, targetName);

				if (targetFile.exists()) {
					targetFile.delete();
				}
				try (FileInputStream fis = new FileInputStream(initial); GZIPInputStream gis = new GZIPInputStream(fis)) {

					Files.copy(gis, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// Only the last-modified time is carried over, so the extracted file keeps the
					// archive's date.
					copyFileDates(initial, targetFile);
					files.add(targetFile);
				} catch (final IOException ioe) {
					System.err.println(ioe.toString());
					return null;
				}
			} else if (ucase.endsWith("ZIP") || ucase.endsWith("CLASS") || ucase.endsWith("JMPADDIN")) {
				try {
					logger.info(
							"About to unzip " + initial.getAbsolutePath() + " to " + destDir.getAbsolutePath());
					final ZipFile zf = new ZipFile(initial.getAbsolutePath());
					zf.extractAll(destDir.getAbsolutePath());
				} catch (final ZipException ze) {
					System.err.println(ze.toString());
				}
			} else if (ucase.endsWith("TAR")) {

				untar(initial, destDir);
			} else {
				logger.info("No unzipping available for " + initial.getAbsolutePath());
			}
		} else {

			System.err.println("Failed initial condition for " + initial);
		}
		return files;
	}

	private void untar(final File initial, final File destDir) {
		try (TarArchiveInputStream fin = new TarArchiveInputStream(new FileInputStream(initial))) {

			TarArchiveEntry entry;
			// Directory entries are skipped; folders are instead created on demand from each
			// file's parent path.
			while ((entry = fin.getNextTarEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				final File curfile = new File(destDir, entry.getName());
				// Canonical paths resolve ".." and symbolic links, so an entry such as "../x"
				// lands outside destDir and is skipped.
				if (!isWithin(destDir, curfile)) {
					logger.warning("Skipping tar entry outside " + destDir.getAbsolutePath() + ": " + entry.getName());
					continue;
				}
				final File parent = curfile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				try (FileOutputStream fos = new FileOutputStream(curfile)) {
					// Reads from the tar stream stop at the end of the current entry, so this
					// copies only that entry's bytes.
					IOUtils.copy(fin, fos);
				}
			}
		} catch (final IOException ioe) {
			System.err.println(ioe.toString());
		}
	}

	/**
	 * Path.startsWith compares whole name elements, so "/out2/a" does not count as within "/out".
	 * Canonicalizing can throw, and untar's outer catch then reports it and ends the extraction.
	 */
	private boolean isWithin(final File dir, final File f) throws IOException {
		final Path base = dir.getCanonicalFile().toPath();
		return f.getCanonicalFile().toPath().startsWith(base);
	}

	private void copyFileDates(final File from, final File to) {

		if (from.exists() && to.exists()) {

			try {
				final BasicFileAttributes attr = Files.readAttributes(from.toPath(), BasicFileAttributes.class);
				final Path toPath = to.toPath();
				Files.setLastModifiedTime(toPath, attr.lastModifiedTime());
			} catch (final IOException ioe) {

				System.err.println(ioe.toString());
			}
		}
	}

	public File gzip(final File initial) throws IOException {

		if (!initial.exists()) {

			return null;
		}

		// The output sits beside the input with ".gz" appended, so "log.txt" becomes "log.txt.gz".
		final File newF = new File(initial.getParentFile(), initial.getName() + ".gz");

		// If the target already exists it is deleted and null is returned without compressing, so
		// only a call that finds no target writes one.
		if (newF.exists()) {

			if (!newF.delete()) {

				logger.warning("Could not delete existing " + newF.getAbsolutePath());
			}
			return null;
		}
		try (GZIPOutputStream os = new GZIPOutputStream(new FileOutputStream(newF))) {

			try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(initial))) {

				int len = 0;
				final byte[] buffer = new byte[1024];
				while ((len = fis.read(buffer)) != -1) {

					os.write(buffer, 0, len);
				}
			}
		}
		logger.info("Created " + newF.getAbsolutePath());
		return newF;
	}

}
