// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: how the notifications of each group are displayed. */
public class NotificationsConfiguration {

	private static final NotificationsConfiguration INSTANCE = new NotificationsConfiguration();

	private final Map<String, NotificationDisplayType> displayTypes = new ConcurrentHashMap<>();

	/** Returns the configuration. */
	public static NotificationsConfiguration getNotificationsConfiguration() {
		return INSTANCE;
	}

	/** Sets how the group's notifications are displayed. */
	public void changeSettings(String groupId, NotificationDisplayType displayType, boolean shouldLog,
			boolean shouldReadAloud) {
		displayTypes.put(groupId, displayType);
	}

	/** Returns how the group's notifications are displayed. */
	public NotificationDisplayType getDisplayType(String groupId, NotificationDisplayType defaultType) {
		return displayTypes.getOrDefault(groupId, defaultType);
	}
}
