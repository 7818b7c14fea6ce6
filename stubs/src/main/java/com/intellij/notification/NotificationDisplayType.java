// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.notification;

/** Stand-in: how notifications of a group are displayed. */
public enum NotificationDisplayType {

	/** Only logged. */
	NONE,

	/** Shown in a balloon. */
	BALLOON
}
