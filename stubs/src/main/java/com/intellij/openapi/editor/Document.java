// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the text of a file as edited in the IDE. */
public class Document {

	private String text;
	private List<Integer> lineStarts;
	private boolean modified;

	/** Constructor. */
	public Document(String text) {
		setTextWithoutModification(text);
	}

	/** Returns the text. */
	public synchronized String getText() {
		return text;
	}

	/** Replaces the text; the document then has unsaved changes. */
	public synchronized void setText(String text) {
		setTextWithoutModification(text);
		modified = true;
	}

	private void setTextWithoutModification(String text) {
		this.text = text;
		lineStarts = new ArrayList<>(List.of(0));
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lineStarts.add(i + 1);
			}
		}
	}

	/** Returns whether there are unsaved changes. */
	public synchronized boolean isModified() {
		return modified;
	}

	/** Marks the document as saved. */
	public synchronized void setSaved() {
		modified = false;
	}

	/** Returns the number of lines. */
	public synchronized int getLineCount() {
		return lineStarts.size();
	}

	/** Returns the length of the text. */
	public synchronized int getTextLength() {
		return text.length();
	}

	/** Returns the offset at which the 0-based line starts. */
	public synchronized int getLineStartOffset(int line) {
		return lineStarts.get(line);
	}

	/** Returns the 0-based line of the offset. */
	public synchronized int getLineNumber(int offset) {
		int line = 0;
		while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= offset) {
			line++;
		}
		return line;
	}
}
