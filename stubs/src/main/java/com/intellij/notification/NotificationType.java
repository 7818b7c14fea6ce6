// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.notification;

/** Stand-in: the kinds of notifications. */
public enum NotificationType {

	/** An information. */
	INFORMATION,

	/** A warning. */
	WARNING,

	/** An error. */
	ERROR
}
