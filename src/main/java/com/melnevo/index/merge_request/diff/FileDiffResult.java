package com.melnevo.index.merge_request.diff;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.lib.commons.diff.DiffDescription;

/**
 * The line diff of one file.
 *
 * @param oldFileName     the path of the file before the change, {@code null} for added files
 * @param currentFileName the path of the file after the change, {@code null} for deleted files
 * @param oldLines        the lines before the change
 * @param newLines        the lines after the change
 * @param changeType      how the file changed
 * @param diff            the changed lines of both sides
 */
public record FileDiffResult(@Nullable String oldFileName, @Nullable String currentFileName, List<String> oldLines,
		List<String> newLines, EElementHistoryChangeType changeType, DiffDescription diff) {
}
