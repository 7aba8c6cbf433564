/*
 * Searches file contents line by line for a text, as a regex when the text contains "*" or "+" and
 * otherwise as a plain substring. start() must run before the predicate from getGrep() is used,
 * because start() sets the pattern that the predicate reads. setStop() makes every later test
 * return false without opening the file.
 */
package com.seltenix.pimento.commands;

import com.seltenix.pimento.model.PimFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Grep {
	private String text = null;
	private boolean stop = false;
	Pattern grepPattern = null;
	private Logger logger = Logger.getLogger("com.seltenix.pimento");
	private boolean showAll = false;
	public Grep() {
	}

	public Grep(String text, boolean showAll) {
		super();
		this.text = text;
		this.showAll = showAll;
	}


	public void start() { 
		// Only "*" or "+" turn on regex mode: "foo.bar" stays a literal substring test, while
		// "a+(" fails to compile and falls back to a quoted literal pattern.
		boolean useGrepPattern = this.text.contains("*") ||
				this.text.contains("+");
		if ( useGrepPattern ) {
			try { 
				this.grepPattern = this.text.isEmpty() ? null : Pattern.compile(this.text);
			} catch ( PatternSyntaxException pse ) {
				try {
					this.grepPattern = Pattern.compile(Pattern.quote(this.text));
				} catch ( PatternSyntaxException pse2 ) {
					logger.info(text + " failed to compile as regex, searching as a literal string");
					throw pse2;
				}
			}
		}
	}

	public void setStop() {
		this.stop = true;
	}

	public Predicate<PimFile> getGrep() {

		return (PimFile pimFile) -> {
			if ( stop ) {
				return false;
			}
			boolean matchedFile = false;
			try (BufferedReader reader = new BufferedReader(new FileReader(pimFile.getFile()))) {
				String line = null;
				while ( (line = reader.readLine()) != null ) {
					// grepPattern stays null in literal mode, so the plain contains() test is
					// used.
					boolean matched = this.grepPattern == null ? line.contains(this.text) : this.grepPattern.matcher(line).find();
					if ( matched   ) {
						if ( line.length() > 500 ) 
							logger.info("grep matched " + pimFile.getFile().getAbsolutePath() + ": " + line.substring(0, 500));
						else 
							logger.info("grep matched " + pimFile.getFile().getAbsolutePath() + ": " + line);

						// With showAll the loop reads to the end so every matching line is logged;
						// otherwise the first match ends the read.
						if ( ! showAll ) {
							return true;
						} else { 
							matchedFile = true;
						}
					}
				}


			} catch (IOException io) {
				// An IO failure ends the read, and the predicate returns whatever matched before
				// it.
				if ( ! io.toString().contains("FileNotFound") && ! io.toString().contains("cloud file provider")) { //some errors are expected
					System.err.println(io.toString() + " for " + pimFile.getFile().getAbsolutePath());
				}
			}
			return matchedFile;
		};

	}
}
