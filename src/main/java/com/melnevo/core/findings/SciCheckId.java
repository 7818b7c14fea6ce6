package com.melnevo.core.findings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The id of an SAP Code Inspector (SCI) check as used in findings: the name of the check, optionally followed by the
 * message code in brackets, e.g. {@code EXTENDED_CHECK[0001]}.
 */
public record SciCheckId(String checkName, String messageCode) {

	/** The format of check ids. */
	private static final Pattern CHECK_ID_PATTERN = Pattern.compile("([^\\[\\]]+)(?:\\[([^\\[\\]]*)\\])?");

	/** Characters that must not occur in file names. */
	private static final Pattern UNSAFE_FILE_NAME_CHARACTERS = Pattern.compile("[^A-Za-z0-9_\\-.\\[\\]]");

	/** Splits the check id into check name and message code (empty if there is none). */
	public static SciCheckId from(String checkId) {
		Matcher matcher = CHECK_ID_PATTERN.matcher(checkId.strip());
		if (!matcher.matches()) {
			return new SciCheckId(checkId.strip(), "");
		}
		String messageCode = matcher.group(2) == null ? "" : matcher.group(2).strip();
		return new SciCheckId(matcher.group(1).strip(), messageCode);
	}

	/**
	 * Returns the name of the file in which the description of the check is stored.
	 *
	 * @throws SciFormatException
	 *             if the check id is empty or malformed.
	 */
	public static String deriveFileNameFromCheckId(String checkId) throws SciFormatException {
		String trimmed = checkId.strip();
		if (trimmed.isEmpty() || !CHECK_ID_PATTERN.matcher(trimmed).matches()) {
			throw new SciFormatException("Not a valid SCI check id: '" + checkId + "'");
		}
		SciCheckId id = from(trimmed);
		String name = id.messageCode().isEmpty() ? id.checkName() : id.checkName() + "[" + id.messageCode() + "]";
		return UNSAFE_FILE_NAME_CHARACTERS.matcher(name).replaceAll("_") + ".html";
	}
}
