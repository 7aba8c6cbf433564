package com.seltenix.pimento.util;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows a Number through the given NumberFormat, right-aligned as JTable
 * shows numbers.
 */
public class NumberRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	private NumberFormat format;

	public NumberRenderer(NumberFormat format) {
		this.format = format;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		setText(value == null ? "" : format.format(value));
	}
}
