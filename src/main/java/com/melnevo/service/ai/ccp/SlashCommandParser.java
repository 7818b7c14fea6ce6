package com.melnevo.service.ai.ccp;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Recognizes the slash commands vendors accept in issue/PR comments, independent of any
 * vendor API. Only trigger detection is supported: a body that starts with
 * {@code /melnevo review} (case-insensitive, leading whitespace allowed) maps to
 * {@link ESlashCommand#REVIEW}.
 */
public final class SlashCommandParser {

	/** The prefix that introduces a slash command in a comment body. */
	public static final String COMMAND_PREFIX = "/melnevo";

	/**
	 * Trigger of the form {@code /melnevo <command>} at the start of the body; the command word is
	 * captured.
	 */
	private static final Pattern TRIGGER_PATTERN = Pattern.compile("(?i)\\A\\s*" + COMMAND_PREFIX + "\\s+(\\w+)");

	private SlashCommandParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * @return the command for a body that starts with a trigger, for example the body
	 * '{@code /melnevo review for me}' yields {@link ESlashCommand#REVIEW}.
	 */
	public static Optional<ESlashCommand> parse(@Nullable String body) {
		// A null or empty body never carries a trigger, so it is rejected before running the
		// pattern.
		if (body == null || body.isEmpty()) {
			return Optional.empty();
		}
		Matcher matcher = TRIGGER_PATTERN.matcher(body);
		// find() rather than matches(): the \A anchor pins the trigger to the start, and any text
		// after the command word is ignored, so "/melnevo review please" still matches.
		if (!matcher.find()) {
			return Optional.empty();
		}
		// A known prefix with an unknown command word, such as "/melnevo deploy", yields empty
		// rather than an error.
		return ESlashCommand.fromName(matcher.group(1));
	}

	/**
	 * Slash commands recognized in issue/PR comments.
	 */
	public enum ESlashCommand {
		/**
		 * {@code /melnevo review} (case-insensitive): requests an agentic review.
		 */
		REVIEW("review");

		private final String commandName;

		ESlashCommand(String commandName) {
			this.commandName = commandName;
		}

		/**
		 * @return the first command whose name matches {@code name}, so e.g. {@code "Review"} returns
		 * {@link #REVIEW}.
		 */
		static Optional<ESlashCommand> fromName(String name) {
			// Matching ignores case because the pattern's (?i) flag lets "Review" or "REVIEW"
			// through as the captured word.
			for (ESlashCommand command : values()) {
				if (command.commandName.equalsIgnoreCase(name)) {
					return Optional.of(command);
				}
			}
			return Optional.empty();
		}
	}
}
