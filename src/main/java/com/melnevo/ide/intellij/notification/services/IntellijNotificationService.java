/*
 * Shows the shared notification service's messages inside IntelliJ, turning each request into
 * either a log entry or a balloon whose texts come from the message bundle looked up by this
 * class. Balloons for configuration problems carry a link that opens the settings page or, for an
 * invalid TOML file, that file. The project may be null: methods that need one check it and throw
 * IllegalStateException, while the others pass it on as given. Several overrides do nothing but
 * throw IllegalStateException. Pre-commit errors are shown once per distinct message for the life
 * of the instance.
 */
package com.melnevo.ide.intellij.notification.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.impl.NotificationServiceBase;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.net.URI;
import java.util.Collection;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PreCommit3Result;

/**
 * IntelliJ implementation of the {@link INotificationService} defined in 'ide-commons'.
 */
public class IntellijNotificationService extends NotificationServiceBase {

	/**
	 * Null when the service is not project-scoped; project-scoped warnings reject that case with
	 * checkState.
	 */
	private final Project project;
	/**
	 * Error texts already shown by showPreCommitError; a concurrent set lets several threads add
	 * to it without extra locking, and nothing clears it, so it grows with each distinct message.
	 */
	private final Set<String> showPreCommit3ErrorHistory = Sets.newConcurrentHashSet();

	/**
	 * Constructor.
	 */
	public IntellijNotificationService(@Nullable Project project) {
		this.project = project;
	}

	@Override
	public void showPreCommitResultsAvailableInfo(TargetSlot targetSlot, Collection<FindingUpdate> findingUpdates) {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

	@Override
	public void showPreCommitError(PreCommit3Result result) {
		// A result without an error fails with IllegalArgumentException before anything is
		// recorded or shown.
		Preconditions.checkArgument(result.hasError());

		String message = result.getError();

		// add returns false when the same text was recorded before, so an error repeated on every
		// pre-commit run is shown only the first time. A null message would make the backing
		// concurrent map throw NullPointerException.
		if (!showPreCommit3ErrorHistory.add(message)) {
			return;
		}

		NotificationUtils.displayLogText(NotificationType.ERROR, project, message);
	}

	@Override
	public void showConnectionError(String message) {
		// The balloon takes a title, the content with the message filled in, the link text and the
		// action that opens the Melnevo settings page; no project check is made here, unlike the
		// project-scoped warnings.
		NotificationUtils.displayBalloon(NotificationType.ERROR, project, MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.connectionError.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.connectionError.content", message),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.connectionError.link"),
				NotificationUtils.showingSettingsDialog(MelnevoSettingsPage.class));
	}

	@Override
	public void showEmptyPreCommitMessage() {
		throw new IllegalStateException("Obsoleted by pre-commit 3.0 support");
	}

	@Override
	protected void showResourceOutsideMappingRootWarning(ResourceReference resource) {
		// checkState throws IllegalStateException with this text when the service has no project.
		Preconditions.checkState(project != null, "Project missing in project-scoped service notification.");

		NotificationUtils.displayLogText(NotificationType.WARNING, project,
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.resourceOutsideMappingRoot.message",
						resource.toDisplayString()));
	}

	@Override
	protected void showNoServersConfiguredWarning() {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showMelnevoServerUnknownWarning(ResourceReference mappingRoot, String serverName) {
		Preconditions.checkState(project != null, "Project missing in project-scoped service notification.");

		NotificationUtils.displayBalloon(NotificationType.WARNING, project, MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.melnevoServerUnknownBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.melnevoServerUnknownBalloon.message", serverName),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.melnevoServerUnknownBalloon.link"),
				NotificationUtils.showingSettingsDialog(MelnevoSettingsPage.class));
	}

	@Override
	protected void showNoMelnevoServerWarning(ResourceReference mappingRoot) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showNoMelnevoProjectWarning(ResourceReference mappingRoot) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showMelnevoProjectUnknownWarning(ResourceReference mappingRoot) {
		Preconditions.checkState(project != null, "Project missing in project-scoped service notification.");

		NotificationUtils.displayBalloon(NotificationType.WARNING, project, MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.unknownMelnevoProjectBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.unknownMelnevoProjectBalloon.message", mappingRoot.toDisplayString()),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.unknownMelnevoProjectBalloon.link"),
				NotificationUtils.showingSettingsDialog(MelnevoSettingsPage.class));
	}

	@Override
	protected void showMappingRootNotConfiguredWarning(ResourceReference mappingRoot) {
		throw new IllegalStateException("Obsoleted by .melnevo.toml support");
	}

	@Override
	protected void showNoMappingFoundWarning(ResourceReference mappingRoot) {
		Preconditions.checkState(project != null, "Project missing in project-scoped service notification.");

		// Unlike the other warning balloons, this one has no link or action.
		NotificationUtils.displayBalloon(NotificationType.WARNING, project, MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.noMappingFoundBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.noMappingFoundBalloon.message", mappingRoot.toDisplayString()));
	}

	@Override
	public void showServerUrlNotFoundError(URI serverUrl) {
		// The server URL is filled into the content text; like the connection error, this runs
		// without a project check.
		NotificationUtils.displayBalloon(NotificationType.ERROR, project, MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFoundError.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFoundError.content", serverUrl),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.serverUrlNotFoundError.link"),
				NotificationUtils.showingSettingsDialog(MelnevoSettingsPage.class));
	}

	@Override
	protected void showTomlConfigInvalidWarning(ResourceReference tomlFileReference, String message) {
		Preconditions.checkState(project != null, "Project missing in project-scoped service notification.");

		// The file is looked up once, when the balloon is shown, on the local file system only,
		// using the decoded path of the reference's URI; the link later opens whatever this lookup
		// returned.
		VirtualFile tomlFile = LocalFileSystem.getInstance().findFileByPath(tomlFileReference.toUri().getPath());
		// The link opens the file in the project of the click event rather than the service's
		// stored project.
		NotificationUtils.displayBalloon(NotificationType.WARNING, project, MessageBundles
						.getMessage(getClass(), "IntellijNotificationService.tomlConfigInvalidBalloon.title"),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.tomlConfigInvalidBalloon.message", message),
				MessageBundles.getMessage(getClass(), "IntellijNotificationService.tomlConfigInvalidBalloon.link"),
				event -> OpenFileAction.openFile(tomlFile, event.getProject()));
	}

	@Override
	public void reportUserFriendlyError(String message) {
		// The three report methods differ only in notification type and write plain log text with
		// no balloon or link.
		NotificationUtils.displayLogText(NotificationType.ERROR, project, message);
	}

	@Override
	public void reportUserFriendlyWarning(String message) {
		NotificationUtils.displayLogText(NotificationType.WARNING, project, message);
	}

	@Override
	public void reportUserFriendlyInfo(String message) {
		NotificationUtils.displayLogText(NotificationType.INFORMATION, project, message);
	}
}
