package com.seltenix.pimento.util;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ColumnResizer {
	/**
	 *  <P>Perform preferred resizing of columns, with no maximum
	 *  or minimum widths
	 */
	public static void adjustColumnPreferredWidths(JTable table) {
		adjustColumnPreferredWidths(table, new HashMap<Integer,Integer>(), new HashMap<Integer,Integer>());
		
	}
	/**
	 *  <P>Perform preferred resizing of columns, up to a maximum size
	 *  for each column as specified by the map of column index -> max size,
	 *  and with minimum sizes as specified by the map of column index -> min size
	 *
	 *  <P>This happens later on the event dispatch thread
	 */
	public static void adjustColumnPreferredWidths(JTable table, Map<Integer,Integer> maxWidths, Map<Integer,Integer> minWidths) {
		if (table == null) return;
		SwingUtilities.invokeLater(new ResizingRunnable(table, maxWidths, minWidths));
	}
	
	/** Does the resizing. Run on the event dispatch thread */
	private static class ResizingRunnable implements Runnable {
		private JTable table;
		private Map<Integer,Integer> absoluteMaxWidths;
		private Map<Integer,Integer> minWidths;
		
		public ResizingRunnable(JTable t, Map<Integer,Integer> mw, Map<Integer,Integer> minWidths) {
			table = t;
			absoluteMaxWidths = mw;
			this.minWidths = minWidths;
		}
		
		public void run() {
			synchronized(table) {
				TableColumnModel columnModel = table.getColumnModel();
				int priorIndex = 1;
				int h = 0;
				
				// Prepare an array large enough to hold the maximum size
				// for each column
				int[] maxWidth = new int[table.getColumnCount()];
							
				try {

					// First loop over a sample of the rows (all rows for small
					// tables, a growing stride for larger ones, up to 5000) and
					// find the widest component in each of the columns.
					int row = 0;
					while (row < table.getRowCount() && row < 5000) {
						for (int col=0; col<maxWidth.length; col++) {
							TableCellRenderer rend = null;

							try {
								if (row >= table.getRowCount()) {
									System.out.println("row " + row + ", row count " + table.getRowCount() + " in ColumnResizer for table with model of type " + table.getModel().getClass().toString() + " id " + System.identityHashCode(table.getModel()));
								} else if (col >= table.getColumnCount()) {
										return;
								} else {									
									rend = table.getCellRenderer(row, col);
								}
							} catch (ArrayIndexOutOfBoundsException ab) { // Shouldn't happen
								System.out.println(ab + " for model of type " + table.getModel().getClass());
								ab.printStackTrace();
							}
							if (rend != null) {
								try {
								Object value = table.getValueAt(row, col);
								if (value != null) {
									Component comp = rend.getTableCellRendererComponent(
										table, value,
										false, false, row, col);
									maxWidth[col] = Math.max(comp.getPreferredSize().width, maxWidth[col]);
								}
								} catch (Throwable e) {
								}
							}
						}
						if (table.getRowCount() > 50) {
							h = row;
							row += priorIndex;
							priorIndex = h;
						} else {
							row++;
						}

					}

					// Now apply the sizes to each column
					for (int col=0; col<maxWidth.length && col < columnModel.getColumnCount(); col++) {
						TableColumn column = columnModel.getColumn(col);

						// Get the column header renderer - if
						// one has not been set then grab
						// the default renderer from the tableHeader
						TableCellRenderer headerRenderer = column.getHeaderRenderer();
						if (headerRenderer == null) {
							headerRenderer = table.getTableHeader().getDefaultRenderer();
						}

						// Now grab the header component so we know
						// how wide it would like to be
						Object headerValue = column.getHeaderValue();
						Component headerComp = headerRenderer.getTableCellRendererComponent(
								table, headerValue,
								false, false,
								0, col);

						// Now set the current value of maxWidth to
						// the larger of the header or content width
						try {
							maxWidth[col] = Math.max(maxWidth[col], headerComp.getPreferredSize().width);

							// Now check the maxWidth value to avoid
							// overly large columns
							Integer externalMax = absoluteMaxWidths.get(col);
							if (externalMax != null && externalMax < maxWidth[col]) {
								maxWidth[col] = externalMax;
							}

							// Set the new size, give an extra pixel
							// of space
							column.setPreferredWidth(maxWidth[col] +1);
							Integer minWidth = minWidths.get(col);
							if (minWidth != null) {
								column.setMinWidth(minWidth);
							}
							
						} catch (ArrayIndexOutOfBoundsException ai) {											
							System.out.println("index is " + col + " for max size " + maxWidth.length);
						}
					}	
				} catch (Throwable t) { // Don't let a runtime error kill the UI
				}
			}
		}
	}
}
