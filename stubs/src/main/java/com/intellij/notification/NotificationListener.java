// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

/** Stand-in: reacts to links clicked in notifications. */
@FunctionalInterface
public interface NotificationListener {

	/** A link of the notification was clicked. */
	void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
