package com.melnevo.index.tracking;

import eu.galriro.check.framework.core.QualityModel;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/** Utility methods to compute the finding delta between the findings of two revisions. */
public final class FindingDeltaUtils {

	/** Returns a normalized representation of a findings message for matching purposes. */
	public static String getNormalizedFindingMessage(IndexFinding finding) {
		String message = finding.getMessage();
		if (message == null) {
			// A null message normalizes to the empty string, so all findings without a message
			// match one another.
			return "";
		}

		if (shouldSkipMessageNormalization(finding)) {
			return message;
		}

		if (shouldNormalizeNonCodeMessagePart(finding)) {
			return normalizeNonCodeMessagePart(finding.getMessage());
		}

		// Only ASCII letters survive, so messages that differ only in numbers, punctuation or
		// whitespace match. For example, "Line 12: Foo!" becomes "linefoo".
		return normalizeMessagePart(message);
	}

	/**
	 * Normalizes a part of a finding message for matching purposes.
	 *
	 * @return the lower-cased ASCII letters of that message part
	 */
	private static String normalizeMessagePart(String messagePart) {
		StringBuilder result = new StringBuilder(messagePart.length());
		for (int i = 0; i < messagePart.length(); i++) {
			char c = messagePart.charAt(i);
			// only keep a-z and A-Z letters, no numbers or symbols
			if (c >= 'a' && c <= 'z') {
				result.append(c);
			} else if (c >= 'A' && c <= 'Z') {
				result.append(c);
			}
		}
		// Lower-casing the result makes the match independent of letter case.
		return result.toString().toLowerCase();
	}

	/** Returns whether the finding is a Simulink finding that was not uploaded externally. */
	private static boolean shouldNormalizeNonCodeMessagePart(IndexFinding finding) {
		return isSimulinkFinding(finding) && !isFromExternalUpload(finding);
	}

	/**
	 * Normalizes a message which contains embedded code. Code must be embedded within backticks ({@code `}). Code
	 * elements are left as is, text elements are normalized using {@link #normalizeMessagePart}. If a closing backtick
	 * sequence is missing, the message is returned unchanged.
	 *
	 * @return A normalized representation of the passed message.
	 */
	@VisibleForTesting
	static String normalizeNonCodeMessagePart(String message) {
		StringBuilder builder = new StringBuilder();
		int backtick;
		int currentIndex = 0;
		int indexAfterBacktickClosing;
		// Text outside backtick code spans is normalized, and code spans are copied verbatim,
		// backticks included. For example, "A 1 `x y` B" gives "a`x y`b".
		while ((backtick = message.indexOf('`', currentIndex)) != -1) {
			builder.append(normalizeMessagePart(message.substring(currentIndex, backtick)));
			// A run of n backticks opens a span that only an identical run of n closes, as in
			// Markdown code spans, so single backticks can sit inside double-backtick code.
			int numberOfOpeningBackticks = countConsecutiveCharsFrom(message, backtick, '`');
			int indexOfClosingSequence = message.indexOf(StringUtils.fillString(numberOfOpeningBackticks, '`'),
					backtick + numberOfOpeningBackticks);
			// Even if earlier spans were already normalized, the whole original message is
			// returned without normalization.
			if (indexOfClosingSequence == -1) {
				// closing sequence is missing -> leave the message unchanged
				return message;
			}

			indexAfterBacktickClosing = indexOfClosingSequence + numberOfOpeningBackticks;
			builder.append(message, backtick, indexAfterBacktickClosing);
			currentIndex = indexAfterBacktickClosing;
		}

		builder.append(normalizeMessagePart(message.substring(currentIndex)));
		return builder.toString();
	}

	/** Counts the number of consecutive characters starting from the given from value until a different char shows up */
	private static int countConsecutiveCharsFrom(String input, int from, char matchingChar) {
		if (from >= input.length()) {
			return 0;
		}
		for (int i = from; i < input.length(); i++) {
			if (input.charAt(i) != matchingChar) {
				return i - from;
			}
		}
		// The run reaches the end of the string. For example, "ab``" from 2 gives 2.
		return input.length() - from;
	}

	/**
	 * Determines if the finding's message should be returned or {@link #normalizeMessagePart} should be applied for
	 * finding tracking.
	 */
	private static boolean shouldSkipMessageNormalization(IndexFinding finding) {
		if (isArchitectureFinding(finding) || isReviewFinding(finding)) {
			return true;
		}
		// Simulink findings never take this branch. They are normalized instead, unless they come
		// from an external upload, in which case they fall through to full normalization.
		if (!isSimulinkFinding(finding) && isFromExternalUpload(finding) && hasFileLevelLocation(finding)) {
			// file-level findings from external uploads (other than Simulink) keep their message as is
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the given finding is an architecture finding, which originates in an
	 * architecture model violation.
	 */
	private static boolean isArchitectureFinding(IndexFinding finding) {
		return finding.getGroupName().equals(QualityModel.EGroup.ARCHITECTURE_CONFORMANCE.getName());
	}

	/** Returns true if the given finding belongs to the code review group. */
	private static boolean isReviewFinding(IndexFinding finding) {
		return finding.getGroupName().equals(QualityModel.EGroup.CODE_REVIEW.getName());
	}

	/** Returns true if the given finding is a simulink finding. */
	private static boolean isSimulinkFinding(IndexFinding finding) {
		return finding.getLocation() instanceof QualifiedNameLocation;
	}

	/** Returns true if the finding was not created in real time, i.e. was uploaded from some external resource. */
	private static boolean isFromExternalUpload(IndexFinding finding) {
		return !finding.isRealTime();
	}

	/** Returns true if the finding is an {@link ElementLocation} that is not a subclass. This represents file-level findings. */
	private static boolean hasFileLevelLocation(IndexFinding finding) {
		ElementLocation location = finding.getLocation();
		// Exact class equality is used, so subclasses of ElementLocation with finer locations are
		// not treated as file-level.
		return location.getClass().equals(ElementLocation.class);
	}

	private FindingDeltaUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
