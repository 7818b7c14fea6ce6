package com.melnevo.index.ai.merge_request.diff_formatting;

import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.merge_request.diff.FileDiffResult;

/**
 * Formats a file diff with the line number in the new file in front of every context and added line, so that
 * locations in the new file can be read off directly.
 */
public class LineNumberedFileDiffFormatter extends UnifiedFormatFileDiffFormatter {

	@Override
	protected List<String> formatHeader(FileDiffResult fileDiff) {
		String path = fileDiff.currentFileName() != null ? fileDiff.currentFileName() : fileDiff.oldFileName();
		return List.of("File: " + path + " (" + fileDiff.changeType().name().toLowerCase() + ")");
	}

	@Override
	protected String formatLine(char prefix, @Nullable Integer newLineNumber, String text) {
		String number = newLineNumber == null ? "" : newLineNumber.toString();
		return String.format("%c%6s | %s", prefix, number, text);
	}
}
