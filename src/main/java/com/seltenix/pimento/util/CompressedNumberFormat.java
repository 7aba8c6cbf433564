/*
 * Formats numbers compactly, with a G, M or K suffix for magnitudes above a billion, a million or
 * a thousand. Scaled values get two decimals and others get none. Parsing is not supported and
 * always returns null.
 */
package com.seltenix.pimento.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class CompressedNumberFormat extends NumberFormat {
	private static final long serialVersionUID = 1L;

	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		String letter = "";
		double factor = 1.0;
		// The thresholds are strict: 1000 prints "1000", 1500 prints "1.50K" and -2500000 prints
		// "-2.50M".
		if (Math.abs(number) > 1e9) {
			letter = "G";
			factor = 1e9;
		} else if (Math.abs(number) > 1e6) {
			letter = "M";
			factor = 1e6;
		} else if (Math.abs(number) > 1000) {
			letter = "K";
			factor = 1000;
		}
		if (factor == 1) {
			toAppendTo.append(String.format("%.0f",number));
		} else {
			toAppendTo.append(String.format("%.2f",number/factor));
		}
		toAppendTo.append(letter);
		return toAppendTo;
	}

	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return format((double) number,toAppendTo,pos);	
	}

	public Number parse(String source, ParsePosition parsePosition) {
		return null;
	}

}
