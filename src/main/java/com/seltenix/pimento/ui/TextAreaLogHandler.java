/*
 * A logging handler that mirrors each log message into a Swing text component, in addition to the
 * stream output done by its superclass. A JTextArea gets the message appended as a line and is
 * trimmed to the newest maxLines lines. Any other text component shows only the latest message.
 * Filtering, duplicate skipping and display all run later on the event dispatch thread.
 */
package com.seltenix.pimento.ui;

import java.util.function.Function;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class TextAreaLogHandler extends StreamHandler {

	public static final int DEFAULT_MAX_LINES = 1000;
	private JTextComponent textComponent =  null;
	private JTextArea textArea = null;
	private int maxLines = DEFAULT_MAX_LINES;
	private String prevMessage = null;
	/**
	 * Messages for which this returns false are dropped before display. The default accepts all.
	 */
	private Function<String,Boolean> filter = s -> true;

	public TextAreaLogHandler(JTextComponent component) {
		if (component instanceof JTextArea) {
			this.textArea = (JTextArea) component;
		} else {
			this.textComponent = component;
		}
	}

	@Override
	public void publish(LogRecord record) {
		if ((textComponent != null || textArea != null) && (record != null && record.getMessage() != null)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String message = record.getMessage();
					if (filter != null) {
						if (!filter.apply(message)) {
							return;
						}
					}
					if (prevMessage != null && prevMessage.equals(message)) { // Skip consecutive duplicate messages
						return;
					}
					prevMessage = message;
					if (textArea != null) {
						textArea.append(record.getMessage());
						if (!record.getMessage().endsWith(System.getProperty("line.separator"))) {
							textArea.append(System.getProperty("line.separator"));
						}
						int lines = textArea.getLineCount();

						if (lines > maxLines) {
							try {
								textArea.replaceRange("",
										0,
										textArea.getLineStartOffset(lines-maxLines));
							} catch (BadLocationException ble) {
								ble.printStackTrace();
							}
						}
					} else if (textComponent != null) {
						textComponent.setText(record.getMessage());
						textComponent.setCaretPosition(0);
					}
				}
			});

		}
		// Runs for every record, even when nothing is shown in the component.
		super.publish(record);
	}
	public int getMaxLines() { return maxLines; }
	public void setMaxLines(int maxLines) { this.maxLines = maxLines; }

}
