/*
 * Stores, loads and validates numeric serial numbers for a named application. A serial is valid
 * when it is nonzero, not blacklisted, and divisible by one of the caller's keys. Failing that, it
 * is also valid when it is divisible by tempKey with a quotient that is a future millisecond time,
 * which is how trial serials from makeTrialSerialNumber carry their expiry. Serials are kept in
 * user Preferences under appName; if Preferences throw SecurityException, a license file in a "qc"
 * folder in the user's home is used instead. findSerialNumber ties these together and creates a
 * trial serial when nothing usable is found.
 */
package com.seltenix.pimento.util;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public final class Checker {
	private static DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	/**
	 * Multiplier for trial serials; getExpireDateForKey divides by it to recover the expiry time.
	 */
	private static BigInteger tempKey = BigInteger.valueOf(600001391L);
	private static final long licenseDays = 14L;
	private static Logger logger = Logger.getLogger("com.seltenix.pimento.util");
	/**
	 * getLicenseFile tests this static field, not its own parameter of the same name.
	 */
	private static boolean allowTemp = false;

	public static boolean VerifyValidSerialNumber(BigInteger serialNumber, Set<Long> keyList, Set<BigInteger> blackList) {
		boolean result = VerifyValidSerialNumber(serialNumber, keyList, blackList, false);
		return result;
	}

	private static boolean VerifyValidSerialNumber(BigInteger serialNumber, Set<Long> keyList, Set<BigInteger> blackList, boolean verbose) {
		boolean isValid = false;
		// An empty key list prints a message and yields false before the blacklist is even
		// consulted.
		if (keyList.size()==0) {
			System.out.println("No valid keys are defined\n");
		} else if (!(serialNumber.equals(BigInteger.ZERO))) {
			if (blackList != null) {
				if (blackList.contains(serialNumber)) {
					return false;
				}
			}
			Iterator<Long> iter = keyList.iterator();
			// Stops at the first key that divides the serial. For example, keys {7} and serial 21
			// give 21 mod 7 = 0, so the serial is valid.
			while (iter.hasNext() && !isValid) {
				Long nextKey = iter.next();
				if (serialNumber.mod(BigInteger.valueOf(nextKey)).equals(BigInteger.ZERO)) {
					isValid = true;
				}
			}
			if (!isValid) { // Special - look for a time-limited number
				Date expiration = getExpiration(serialNumber);
				if (expiration != null && expiration.getTime() > System.currentTimeMillis()) {
					isValid = true;
				}
			}

		}
		return isValid;
	}

	/**
	 * Read the stored serial number for appName from preferences,
	 * or from the license file if preferences cannot be used.
	 */
	public static BigInteger getNewSerialNumber(String appName) {
		BigInteger serialNumber = null;
		String licenseStr = null;
		try {
			Preferences prefs = Preferences.userNodeForPackage(Checker.class);
			if (prefs != null) {
				// Returns null when no entry exists for appName, which leaves the result null.
				licenseStr = prefs.get(appName, null);
			}
		} catch (java.lang.SecurityException se) {
			logger.info("Security exception reading prefs, use license file instead");
			File file = getLicenseFile(appName, false);
			if (file.exists()) {
				try {
					licenseStr = Files.toString(file,Charset.defaultCharset());
				} catch (IOException i) {
					i.printStackTrace();
				}
			}
		}
		if (licenseStr != null && licenseStr.length() > 0) {
			// Only the leading digits of the stored text are used.
			serialNumber = getSerialFromStr(licenseStr.getBytes());
			printExpiration(serialNumber);

		}
		return serialNumber;
	}

	static BigInteger makeTrialSerialNumber(long duration) {
		long expiration = System.currentTimeMillis();
		// For example, duration 14 adds 14*24*3600*1000 = 1,209,600,000 ms. The arithmetic is done
		// in long because duration is long.
		expiration += duration * 24 /*hours*/ * 3600 /*s per hour*/ * 1000 /*seconds in ms*/;
		BigInteger newSerial = BigInteger.valueOf(expiration);
		// Multiplying makes the later division by tempKey recover the expiry time with zero
		// remainder.
		newSerial = newSerial.multiply(tempKey);
		return newSerial;
	}

	static BigInteger makeAndSaveTrialSerialNumber(String appName) {
		BigInteger newSerial = makeTrialSerialNumber(licenseDays);
		saveNewSerialNumber(appName,newSerial);
		return newSerial;
	}

	public static BigInteger findSerialNumber(String appName) {
		return findSerialNumber(appName, true);
	}

	public static void saveNewSerialNumber(String appName, BigInteger value) {
		// A null value is saved as an empty string, which getNewSerialNumber treats as no serial
		// because of its length check.
		String serialStr = value == null ? "" : value.toString();
		saveNewSerialNumber(appName, serialStr);
	}

	/**
	 * Save the given serial string for appName
	 */
	public static void saveNewSerialNumber(String appName, String serialStr) {
		try {
			java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(Checker.class);
			if (prefs != null) {
				prefs.put(appName, serialStr);
			}
		} catch (java.lang.SecurityException se) {
			logger.info("Security exception using prefs, use license file instead");
			File file = getLicenseFile(appName, false);
			try {
				Files.write(serialStr, file, Charset.defaultCharset());
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}
	
	public static Date getExpiration(BigInteger serialNumber) {
		Date expireDate = getExpireDateForKey(tempKey,serialNumber);
		return expireDate;
	}
	
	private static Date getExpireDateForKey(BigInteger key, BigInteger serialNumber) {
		// A serial equal to T*tempKey gives quotient T and remainder 0, so the result is Date(T).
		// Any nonzero remainder returns null.
		BigInteger[] results = serialNumber.divideAndRemainder(key);
		if (results[1].equals(BigInteger.ZERO)) {
			Date expireDate = new Date(results[0].longValue());
			return expireDate;
		}
		return null;
	}
	
	public static void printExpiration(BigInteger serialNumber) {
		Date expiration = getExpiration(serialNumber);
		if (expiration != null) {
			logger.fine("Temporary license will expire on " + df.format(expiration) + ".");
		} else {
			logger.fine("Not using a temporary license.");
		}
	}

	/**
	 * Look for a serial number in preferences, then in the license file;
	 * create and save a trial serial number if none is found.
	 */
	public static BigInteger findSerialNumber(String appName, boolean showErrors) {
		BigInteger serialNum = null;
		serialNum = getNewSerialNumber(appName);
		if (serialNum != null) return serialNum;
		InputStream licenseStream = null;
		File licenseFile = getLicenseFile(appName, false);
		// Only the first 512 bytes are read. Bytes left unfilled stay zero and end the digit scan.
		if (licenseFile.exists() && licenseFile.length() != 0) {
			try {
				licenseStream = new FileInputStream(licenseFile);
				byte[] contents = new byte[512];
				try {
					licenseStream.read(contents);
					licenseStream.close();
				} catch (java.io.IOException ie) {
					
				}
				try {
					// A file with no leading digit makes new BigInteger("") throw
					// NumberFormatException, which leads to a new trial serial. A parsed value is
					// copied into Preferences.
					serialNum = getSerialFromStr(contents);
					saveNewSerialNumber(appName, serialNum);
				} catch (NumberFormatException n) {
					System.out.println("format exception");
					serialNum = null;
				}
			} catch (IOException e1) {
			}
		}
		
		if (serialNum == null) {
			serialNum = makeAndSaveTrialSerialNumber(appName);
		}
		return serialNum;
	}

	/**
	 * Collects digits up to the first non-digit byte: "12345\n" gives 12345. With no leading digit
	 * the empty string throws NumberFormatException.
	 */
	public static BigInteger getSerialFromStr(byte[] contents) {
		if (contents == null) {
			return null;
		}
		StringBuffer num = new StringBuffer();
		for (int i = 0; i < contents.length; i++) {
			if (Character.isDigit((char) contents[i])) {
				num.append(Character.digit((char) contents[i],10));
			} else {
				break;
			}
		}
		return new BigInteger(num.toString());
	}

	/**
	 * Create the name of the license file.
	 */

	private static String getLicenseFileName(String appName) {
		StringBuffer licenseName = new StringBuffer(appName);
		// The test ignores case: "QuickLoad" becomes ".QuickLoad.license.install".
		if (appName.toLowerCase().startsWith("quickload")) {
			licenseName.insert(0, ".");
		}
		licenseName.append(".license.install");
		return licenseName.toString();
	}
	
	public static File getLicenseFile(String appName, boolean allowTemp) {
		String userHomePath = System.getProperty("user.home");
		String licenseName = getLicenseFileName(appName);
		File userQcDir = new File(userHomePath,"qc");
		// Returns the path without creating the file itself.
		if (userQcDir.exists() && userQcDir.isDirectory()) {
			File qcDirFile = new File(userQcDir, licenseName.toString());
			return qcDirFile;
		}	else {	// No qc directory
			if (Checker.allowTemp) return null;	// then no license can be stored
			if (!userQcDir.exists()) {				// If directory doesn't exist
				boolean made = userQcDir.mkdir();
				if (made) {
					return new File(userQcDir, licenseName);
				} else {
					JOptionPane.showMessageDialog(null, "Please report the following error: could not create license dir " + userQcDir.getAbsolutePath());
					return null;
				}
			} else { // File exists but is not a directory; try to replace it with a directory
				// If the delete fails, control falls through to return null.
				boolean erased = userQcDir.delete();
				if (erased) {
					if (userQcDir.mkdir()) {
						return new File(userQcDir, licenseName);
					}
					else return null;
				}
			}
			return null;
		}
	}
}
