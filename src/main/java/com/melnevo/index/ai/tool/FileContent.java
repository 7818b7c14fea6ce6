package com.melnevo.index.ai.tool;

/**
 * A page of the content of a file, as returned to agents.
 *
 * @param path       the path of the file
 * @param content    the lines of the page, prefixed with their line numbers
 * @param startLine  the first line of the page (1-based)
 * @param endLine    the last line of the page (inclusive), {@code startLine - 1} for an empty page
 * @param totalLines the number of lines of the file
 * @param truncated  whether the file has lines after the page
 */
public record FileContent(String path, String content, int startLine, int endLine, int totalLines,
		boolean truncated) {
}
