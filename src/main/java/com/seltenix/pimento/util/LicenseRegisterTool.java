/*
 * Prompts the user for a license number, checks it with the supplied function and, when it is
 * accepted, stores it via Checker under the base name. Input that is not a plain integer is
 * treated as the path of a file holding a license=value line. As an ActionListener it lets a
 * button or menu item start the same flow.
 */
package com.seltenix.pimento.util;

import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * This can be used to have a fairly standard way to let a user register/enter a license serial number. It uses an
 * underlying function that does the real work of checking a number.
 *
 */
public class LicenseRegisterTool implements ActionListener {

	private String baseName;
	private String displayAppName;
	private Function<BigInteger, Boolean> validationCall;

	public LicenseRegisterTool(final String baseName, final String displayAppName,
			final Function<BigInteger, Boolean> validationCall) {

		this.baseName = baseName;
		this.displayAppName = displayAppName;
		this.validationCall = validationCall;
	}

	/**
	 * Returns true only when a number was parsed and the validation function accepted it;
	 * cancelling returns false without showing any message.
	 */
	public boolean performRegisterLicense() {

		boolean valid = false;
		String licenseStr = JOptionPane
				.showInputDialog("Please enter your license number in the box below");
		BigInteger licenseNum = null;
		try {
			if (licenseStr == null) {

				// User cancelled.
				return false;
			}
			licenseStr = licenseStr.trim();
			licenseNum = new BigInteger(licenseStr);
		} catch (final NumberFormatException nfe) {

			// See if the user clicked on a file with it. If we have
			// one, try to read out the values so we can validate
			licenseNum = readKeyFromFileName(licenseStr);

			// The bad-format message is followed by the invalid-key message below, because a null
			// number leaves valid false.
			if (licenseNum == null) {
				JOptionPane
				.showMessageDialog(null, "license string \"" + licenseStr
						+ "\" was not a valid format");
			}
		}

		if (licenseNum != null) {

			valid = validationCall.apply(licenseNum);
		}

		if (valid && licenseNum != null) {

			Checker.saveNewSerialNumber(baseName, licenseNum);
			JOptionPane.showMessageDialog(null, "Thank you for registering your license.");

			return true;
		} else {
			try {
				// Every rejected attempt waits two seconds before the message, and an interrupt
				// simply cuts the wait short.
				Thread.sleep(2000);
			} catch (final InterruptedException ie) {
			}
			JOptionPane.showMessageDialog(null,
					"The license key you have provided is invalid for this version of " + displayAppName);
			return false;
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or has no parsable key. A line " License =
	 * 42 " splits on '=' into two parts and yields 42. Lines with no '=' or several are ignored,
	 * and a later valid license line replaces an earlier one.
	 */
	private BigInteger readKeyFromFileName(final String licenseStr) {

		final Map<String, Object> readValues = Maps.newTreeMap();
		final File f = new File(licenseStr);
		final Logger logger = Logger.getLogger("spry.ui");

		if (f.exists()) {

			List<String> lines;
			try {
				lines = Files.readAllLines(f.toPath());
			} catch (final IOException ioe) {

				logger.warning(ioe.toString() + " trying to read key properties file " + f.getAbsolutePath());
				return null;
			}
			new StringBuilder();
			lines.forEach(line -> {
				final String[] parts = line.trim().split("=");

				if (parts.length == 2) {
					parts[0] = parts[0].trim();
					if (parts[0].toLowerCase().equals("license")) {
						try {
							final BigInteger license = new BigInteger(parts[1].trim());
							readValues.put("license", license);
						} catch (final NumberFormatException nfe) {

							logger.warning("Invalid key value " + parts[1].trim() + " in license file");
						}
					}
				}

			});

		}

		return (BigInteger) (readValues.get("license"));

	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		performRegisterLicense();
	}

}
