package com.seltenix.pimento.util;

import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Some utility routines for doing things with strings.
 *
 */
public class StringUtils {

	static Logger logger = Logger.getLogger("com.seltenix.pimento");

	/**
	 * Take the string given that should be either a regular expression or a version of a wildcard and
	 * convert it to a Pattern that we want. If the pattern is bad for some reason return just null for the pattern.
	 */
	public static Pattern readRegExOrWildcard(final String nameText, final boolean forceWildcardFromStar) {

		// Null or empty input gives null.
		Pattern p = null;
		String s = nameText;
		if (nameText != null && !nameText.isEmpty()) {

			 // As a wildcard only a trailing dot becomes literal, and other regex characters pass
			 // through: "foo*." becomes "foo.*\.". Without the flag the text is the regular
			 // expression itself. Either is matched case-insensitively.
			 if (forceWildcardFromStar) {
				 if (s.endsWith(".")) {
					 s = s.substring(0, s.length() - 1) + "\\.";
				 }
				 s = s.replaceAll("\\*", ".*");
			 }

			try {
				p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
			} catch (final PatternSyntaxException pse) {

				logger.info("Bad pattern " + nameText);
			}
		}

		return p;
	}

}
