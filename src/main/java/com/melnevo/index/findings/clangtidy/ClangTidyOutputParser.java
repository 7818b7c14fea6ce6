package com.melnevo.index.findings.clangtidy;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility class to parse clang-tidy output
 */
public class ClangTidyOutputParser {

	/**
	 * Groups: 1 file, 2 line, 3 column, 4 severity, 5 message, 6 bracketed check IDs. The first
	 * group is greedy, so a path that itself contains colons still parses because the digits must
	 * follow the last matching colon pair.
	 */
	private static final Pattern ISSUE_LINE_PATTERN = Pattern
			.compile("^(.*):(\\d+):(\\d+):\\s*(warning|error):(.*)\\s*\\[(.*)]$");

	private static final String WARNINGS_AS_ERRORS_MARKER = "-warnings-as-errors";

	/** Line format: HelloWorld.cpp:6:3: warning: no previous prototype for function 'greet' [misc-no-recursion] */
	public static List<ClangTidyResultItem> parseIssueLine(String issueLine) {
		Matcher matcher = ISSUE_LINE_PATTERN.matcher(issueLine);
		if (!matcher.matches()) {
			// -> line does not contain an issue
			return List.of();
		}

		// Only the literal "error" severity maps to ERROR; every "warning" line becomes
		// GENERIC_ERROR_OR_WARNING.
		EClangTidyResultCategory type = EClangTidyResultCategory.GENERIC_ERROR_OR_WARNING;
		if ("error".equals(matcher.group(4))) {
			type = EClangTidyResultCategory.ERROR;
		}
		String sourceFile = matcher.group(1);
		// Cannot fail on the digits themselves, but a value beyond int range throws
		// NumberFormatException to the caller.
		int lineNumber = Integer.parseInt(matcher.group(2));
		int lineColumn = Integer.parseInt(matcher.group(3));
		String message = matcher.group(5).trim();
		List<ClangTidyResultItem> resultItems = new ArrayList<>();
		// One result item is produced per check ID, so a line naming two checks yields two items
		// with identical position and message.
		for (String bracketEntry : matcher.group(6).split(",")) {
			String checkId = bracketEntry.trim();
			// The checkId may actually be multiple IDs separated by a comma, for example when a finding is created
			// by a checker combination and "WarningsAsErrors" is enabled for any of the sub-checks.
			// Example: HelloWorld.cpp:2:10: error: return type must be 'int' [clang-diagnostic-main, -warnings-as-errors]
			if (WARNINGS_AS_ERRORS_MARKER.equals(checkId)) {
				// skip that part of the ID
				continue;
			}
			ClangTidyResultItem item = new ClangTidyResultItem(type, sourceFile, lineNumber, lineColumn, message,
					checkId);
			resultItems.add(item);
		}
		return resultItems;
	}

	/**
	 * Immutable value holder for one parsed finding; a single clang-tidy line may produce several
	 * of these.
	 */
	public static class ClangTidyResultItem {
		public final EClangTidyResultCategory type;
		public final String sourceFile;
		public final int lineNumber;
		public final int lineColumn;
		public final String message;
		public final String checkId;

		@VisibleForTesting
		public ClangTidyResultItem(EClangTidyResultCategory type, String sourceFile, int lineNumber, int lineColumn,
								   String message, String checkId) {
			this.type = type;
			this.sourceFile = sourceFile;
			this.lineNumber = lineNumber;
			this.lineColumn = lineColumn;
			this.message = message;
			this.checkId = checkId;
		}
	}

	public enum EClangTidyResultCategory {
		ERROR, GENERIC_ERROR_OR_WARNING
	}
}
