package com.melnevo.index.merge_request;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.ConsumerWithException;

import com.melnevo.commons.service.client.ServiceCallException;

/** Edits the Melnevo section (between a start and an end marker) of merge request descriptions. */
public class MergeRequestAnnotationUtils {

	private MergeRequestAnnotationUtils() {
		// static utility
	}

	/**
	 * Puts the given badges between the start and end markers into the description, replacing an existing Melnevo
	 * section, at the top or the bottom of the description. The update action is only executed if the description
	 * changed.
	 */
	public static void updateDescription(@Nullable String oldDescription, String melnevoBadges, String startMarker,
			String endMarker, boolean badgeAtTopPosition,
			ConsumerWithException<String, ServiceCallException> updateDescription) throws ServiceCallException {
		String description = oldDescription == null ? "" : oldDescription;
		String descriptionWithoutBadges = Pattern
				.compile(Pattern.quote(startMarker.trim()) + ".*" + Pattern.quote(endMarker.trim()) + "\\s*",
						Pattern.DOTALL)
				.matcher(description).replaceAll("").trim();
		String section = startMarker + "\n\n" + melnevoBadges + "\n\n" + endMarker;
		String newDescription = badgeAtTopPosition ? section + "\n\n" + descriptionWithoutBadges
				: descriptionWithoutBadges + "\n\n" + section;
		if (!newDescription.trim().equals(description.trim())) {
			updateDescription.accept(newDescription.trim());
		}
	}

	/**
	 * Returns the description with the given warning at the start of the Melnevo section. A warning written earlier
	 * from the same format (whose {@code %s} placeholders stand for any text) is removed first. A description without
	 * Melnevo section gets one at its end.
	 */
	public static String compileDescriptionWithLimitCommentWarning(String warningMessage,
			@Nullable String description, String startMarker, String endMarker, String warningFormat) {
		String formatRegex = Arrays.stream(warningFormat.split("%s", -1)).map(Pattern::quote)
				.collect(Collectors.joining(".*?"));
		String text = Pattern.compile(formatRegex + "\\R*").matcher(description == null ? "" : description)
				.replaceAll("");
		int start = text.indexOf(startMarker.trim());
		if (start < 0) {
			return (text.trim() + "\n\n" + startMarker + "\n\n" + warningMessage + "\n\n" + endMarker).trim();
		}
		int insertionPoint = start + startMarker.trim().length();
		return text.substring(0, insertionPoint) + "\n\n" + warningMessage + text.substring(insertionPoint);
	}
}
