package com.melnevo.ide.intellij.notification.util;

import com.google.common.base.Preconditions;
import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Utility for showing notifications. */
public class NotificationUtils {

	/**
	 * Balloon notifications pop up for the user; the display id comes from the message bundle and
	 * keys the settings registered below.
	 */
	private static final NotificationGroup BALLOON_NOTIFICATION_GROUP = NotificationGroup.balloonGroup(
			MessageBundles.getMessage(NotificationUtils.class, "NotificationUtils.balloonGroup.displayId"));
	/**
	 * Log-only notifications never pop up and are written to the event log only.
	 */
	private static final NotificationGroup TEXT_ONLY_NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup(
			MessageBundles.getMessage(NotificationUtils.class, "NotificationUtils.textOnlyGroup.displayId"));
	private static final String MELNEVO = "Melnevo";

	/** Registers the standard notification settings for this plugin. */
	public static void registerNotificationSettings() {
		// Forces the display type of both groups, so a user's earlier change to these groups is
		// overwritten each time this runs.
		NotificationsConfiguration configuration = NotificationsConfiguration.getNotificationsConfiguration();
		configuration.changeSettings(BALLOON_NOTIFICATION_GROUP.getDisplayId(), NotificationDisplayType.BALLOON,
				true, false);
		configuration.changeSettings(TEXT_ONLY_NOTIFICATION_GROUP.getDisplayId(), NotificationDisplayType.NONE, true,
				false);
	}

	/** Returns a handler that opens the settings dialog of the given configurable class. */
	public static Consumer<AnActionEvent> showingSettingsDialog(
			Class<? extends Configurable> settingsDialogClass) {
		// The project is taken from the event at click time, so it follows the window the
		// notification was clicked in.
		return event -> ShowSettingsUtil.getInstance().showSettingsDialog(event.getProject(), settingsDialogClass);
	}

	/**
	 * Shows a balloon notification. See {@link #displayBalloon(NotificationType, Project, String, String, String,
	 * Consumer)} .
	 */
	public static void displayBalloon(NotificationType notificationType, @Nullable Project project, String title,
									  String content) {
		displayBalloon(notificationType, project, title, content, null, null);
	}

	/**
	 * Shows a balloon notification. The notification is displayed in relation to the given project. If no project is
	 * given, then the current project (e.g. determined by the currently opened editor tab) is used instead. If a
	 * notificationActionHandler is specified, then the specified actionText will be available as action within the
	 * notification i.e. a link.
	 */
	public static void displayBalloon(NotificationType notificationType, @Nullable Project project, String title,
									  String content, @Nullable String actionText,
									  @Nullable Consumer<AnActionEvent> notificationActionHandler) {
		// Action text and handler must be given together or both left null; a link without a
		// handler or a handler without a label is rejected.
		Preconditions.checkArgument(actionText == null == (notificationActionHandler == null));
		Notification notification = BALLOON_NOTIFICATION_GROUP.createNotification(title, content, notificationType,
				null);
		if (notificationActionHandler != null) {
			// Dumb-aware so the link stays usable while the IDE is indexing.
			notification.addAction(new DumbAwareAction(actionText) {
				@Override
				public void actionPerformed(AnActionEvent e) {
					notificationActionHandler.consume(e);
				}
			});
		}
		notifyProject(notification, project);
	}

	/**
	 * Shows a log text notification. This is similar to a balloon notification, but does not get displayed to the user
	 * directly. Instead, it only gets written to the event log. Use this for information that goes into detail and
	 * does not need the user's focus.
	 */
	public static void displayLogText(NotificationType notificationType, @Nullable Project project, String content) {
		// Log entries always carry the fixed title "Melnevo" instead of a caller-provided one.
		notifyProject(
				TEXT_ONLY_NOTIFICATION_GROUP.createNotification(MELNEVO, content, notificationType,
						null), project);
	}

	/**
	 * Both paths post to the UI thread via invokeLater, so callers may run on any thread and the
	 * notification appears later, never synchronously.
	 */
	private static void notifyProject(Notification notification, @Nullable Project project) {
		if (project != null) {
			ApplicationManager.getApplication().invokeLater(() -> notification.notify(project));
		} else {
			// Without a project, the project is resolved asynchronously from the focused
			// component; if none is focused, the notification is shown with a null project.
			ApplicationManager.getApplication().invokeLater(
					() -> DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(
							dataContext -> notification.notify(
									dataContext.getData(PlatformDataKeys.PROJECT))));
		}
	}

}
