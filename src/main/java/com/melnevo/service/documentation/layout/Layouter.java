package com.melnevo.service.documentation.layout;

import java.util.List;

/** Builds a document from headings, paragraphs, lists and tables in the format of a layout. */
public class Layouter {

	private final MarkdownLayout layout;

	private final StringBuilder document = new StringBuilder();

	/** Constructor. */
	public Layouter(MarkdownLayout layout) {
		this.layout = layout;
	}

	/** Appends a heading of the given level (1 is the top level). */
	public Layouter heading(int level, String text) {
		document.append(layout.heading(level, text));
		return this;
	}

	/** Appends a paragraph; blank texts are skipped. */
	public Layouter paragraph(String text) {
		if (!text.isBlank()) {
			document.append(layout.paragraph(text));
		}
		return this;
	}

	/** Appends a bullet list; empty lists are skipped. */
	public Layouter bulletList(List<String> items) {
		if (!items.isEmpty()) {
			document.append(layout.bulletList(items));
		}
		return this;
	}

	/** Appends a table; tables without rows are skipped. */
	public Layouter table(List<String> header, List<List<String>> rows) {
		if (!rows.isEmpty()) {
			document.append(layout.table(header, rows));
		}
		return this;
	}

	/** Returns the document built so far. */
	public String getDocument() {
		return document.toString();
	}
}
