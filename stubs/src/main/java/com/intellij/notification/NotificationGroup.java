// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.notification;

/** Stand-in: a group of notifications with its default display type. */
public class NotificationGroup {

	private final String displayId;
	private final NotificationDisplayType defaultDisplayType;

	private NotificationGroup(String displayId, NotificationDisplayType defaultDisplayType) {
		this.displayId = displayId;
		this.defaultDisplayType = defaultDisplayType;
	}

	/** Creates a group shown in balloons. */
	public static NotificationGroup balloonGroup(String displayId) {
		return new NotificationGroup(displayId, NotificationDisplayType.BALLOON);
	}

	/** Creates a group that is only logged. */
	public static NotificationGroup logOnlyGroup(String displayId) {
		return new NotificationGroup(displayId, NotificationDisplayType.NONE);
	}

	/** Returns the group's ID. */
	public String getDisplayId() {
		return displayId;
	}

	/** Returns how the group's notifications are displayed now. */
	public NotificationDisplayType getDisplayType() {
		return NotificationsConfiguration.getNotificationsConfiguration().getDisplayType(displayId,
				defaultDisplayType);
	}

	/** Creates a notification of the group. */
	public Notification createNotification(String title, String content, NotificationType type,
			NotificationListener listener) {
		return new Notification(this, title, content, type);
	}
}
