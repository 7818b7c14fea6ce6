package com.melnevo.service.documentation.layout;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Renders the elements of a document as Markdown. */
public class MarkdownLayout {

	/** Returns a heading of the given level (1 is the top level). */
	public String heading(int level, String text) {
		return "#".repeat(Math.max(1, level)) + " " + escape(text) + "\n\n";
	}

	/** Returns a paragraph. Line breaks of the text are kept. */
	public String paragraph(String text) {
		return escape(text).strip() + "\n\n";
	}

	/** Returns a bullet list of the items. */
	public String bulletList(List<String> items) {
		StringBuilder result = new StringBuilder();
		for (String item : items) {
			result.append("- ").append(escape(item)).append('\n');
		}
		return result.append('\n').toString();
	}

	/** Returns a table with the given header and rows (each as long as the header). */
	public String table(List<String> header, List<List<String>> rows) {
		StringBuilder result = new StringBuilder();
		appendRow(result, header);
		appendRow(result, header.stream().map(column -> "---").toList());
		for (List<String> row : rows) {
			appendRow(result, row);
		}
		return result.append('\n').toString();
	}

	private static void appendRow(StringBuilder result, List<String> cells) {
		result.append('|');
		for (String cell : cells) {
			result.append(' ').append(escape(cell).replace("\n", "<br>").replace("|", "\\|")).append(" |");
		}
		result.append('\n');
	}

	/** Escapes characters that have a meaning in Markdown. */
	private static String escape(String text) {
		return StringUtils.escapeMarkdownChars(text);
	}
}
