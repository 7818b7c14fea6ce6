package com.melnevo.index.notifications;

/** Thrown if a notification rule is configured in a way that it cannot be evaluated. */
public class InvalidNotificationRuleException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		super(createMessage(rule, message));
	}

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message, Throwable cause) {
		super(createMessage(rule, message), cause);
	}

	private static String createMessage(INotificationRule rule, String message) {
		return "Invalid notification rule '" + rule.getRuleName() + "': " + message;
	}
}
