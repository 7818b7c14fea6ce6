package com.melnevo.core.utils;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.text.TextContentRenderer;

/** Converts Markdown into other formats. */
public final class MarkdownUtils {

	private static final Parser PARSER = Parser.builder().build();

	private static final TextContentRenderer TEXT_RENDERER = TextContentRenderer.builder().build();

	private MarkdownUtils() {
		// static only
	}

	/** Returns the plain text of the Markdown (markup removed, e.g. "**bold**" becomes "bold"). */
	public static String translateMarkdownToText(String markdown) {
		return TEXT_RENDERER.render(PARSER.parse(markdown)).strip();
	}
}
