// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in: a notification. Notifying logs it (balloon notifications at a higher level than log-only ones) and
 * records it in the event log that {@link #getEventLog()} returns, with its actions.
 */
public class Notification {

	private static final Logger LOGGER = Logger.getLogger(Notification.class.getName());

	private static final List<Notification> EVENT_LOG = new CopyOnWriteArrayList<>();

	private final NotificationGroup group;
	private final String title;
	private final String content;
	private final NotificationType type;
	private final List<AnAction> actions = new CopyOnWriteArrayList<>();
	private volatile Project project;

	/** Constructor. */
	Notification(NotificationGroup group, String title, String content, NotificationType type) {
		this.group = group;
		this.title = title;
		this.content = content;
		this.type = type;
	}

	/** Adds an action (a link) to the notification. */
	public void addAction(AnAction action) {
		actions.add(action);
	}

	/** Shows the notification for the project (which may be null). */
	public void notify(Project project) {
		this.project = project;
		EVENT_LOG.add(this);
		Level level = group.getDisplayType() == NotificationDisplayType.BALLOON ? Level.INFO : Level.FINE;
		LOGGER.log(level, "[{0}] {1}: {2}", new Object[] { type, title, content });
	}

	/** Returns the notifications shown so far, oldest first. */
	public static List<Notification> getEventLog() {
		return EVENT_LOG;
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}

	/** Returns the type. */
	public NotificationType getType() {
		return type;
	}

	/** Returns the actions. */
	public List<AnAction> getActions() {
		return actions;
	}

	/** Returns the project the notification was shown for, or null. */
	public Project getProject() {
		return project;
	}
}
