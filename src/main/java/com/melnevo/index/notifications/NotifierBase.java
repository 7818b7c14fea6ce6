package com.melnevo.index.notifications;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.common.html.HtmlEscapers;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.mail.MailSender;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.user.UserAliasLookup;

/**
 * Base class of the notifiers that the {@link NotificationTrigger} runs after an analyzed commit: each checks its
 * conditions on the {@link NotificationContext} and mails the users concerned.
 */
public abstract class NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The project and commit to notify about. */
	protected final NotificationContext notificationContext;

	/** Resolves user names and aliases to users. */
	protected final UserAliasLookup userAliasLookup;

	/** Constructor. */
	protected NotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		this.notificationContext = notificationContext;
		this.userAliasLookup = userAliasLookup;
	}

	/** Checks the conditions of this notifier and sends the mails due. */
	public abstract void checkConditionsAndNotify() throws StorageException;

	/** Returns whether the user may view the project. */
	protected boolean mayAccessProject(User user, PublicProjectId projectId) throws StorageException {
		return createPermissions(user).userHasProjectPermission(projectId, EProjectPermission.VIEW);
	}

	/**
	 * Returns whether the requestor may see the data of the user with the given name in the project: his own, that
	 * of users he may view, or any if he may view all user data of the project.
	 */
	protected boolean mayAccessUser(User requestor, PublicProjectId projectId, String username)
			throws StorageException {
		if (requestor.getUsername().equals(username)) {
			return true;
		}
		ServicePermissions permissions = createPermissions(requestor);
		return permissions.hasBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.VIEW)
				|| permissions.userHasProjectPermission(projectId, EProjectPermission.VIEW_ALL_USER_DATA);
	}

	/**
	 * Sends the HTML mail to the user if he has a mail address and may view the project of the context. A failure is
	 * logged, so that the other recipients are still notified.
	 */
	protected void notifyUser(User user, String subject, String htmlContent) throws StorageException {
		if (StringUtils.isEmpty(user.getEmailAddress())) {
			LOGGER.warn("Could not send notification e-mail due to missing e-mail address for user: {}",
					user.getUsername());
			return;
		}
		if (!mayAccessProject(user, notificationContext.getPrimaryPublicId())) {
			return;
		}
		try {
			notificationContext.getMailSender().sendHtmlMail(List.of(user.getEmailAddress()), subject, htmlContent,
					notificationContext.getGlobalStorageSystem());
		} catch (MailSender.MailException e) {
			LOGGER.warn("Could not send notification e-mail to user {}: {}", user.getUsername(), e.getMessage());
		}
	}

	/** Mails the user that the rule with the given name is violated at the notified commit. */
	protected void notifyAboutViolation(User user, String ruleName, NotificationThresholdViolationInfo info)
			throws StorageException {
		String projectName = notificationContext.getProjectReadableName();
		StringBuilder content = new StringBuilder();
		content.append("Hello ").append(htmlEscape(user.getFullName())).append(",<br><br>");
		content.append("the notification rule <b>").append(htmlEscape(ruleName))
				.append("</b> is violated in the Melnevo project <b>").append(htmlEscape(projectName))
				.append("</b>:<br><ul><li>").append(htmlEscape(info.getDescription())).append("</li></ul>");
		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
		if (!StringUtils.isEmpty(baseUrl)) {
			String link = new MelnevoCommitLinkProvider(baseUrl, notificationContext.getPrimaryPublicId(),
					notificationContext.getCommit().toUnresolvedCommitDescriptor()).createCommitDetailsLink();
			content.append("<a href=\"").append(htmlEscape(link)).append("\">View the commit</a><br><br>");
		}
		content.append("<i>This e-mail was automatically generated by Melnevo.</i>");
		notifyUser(user, "Notification rule '" + ruleName + "' violated in " + projectName, content.toString());
	}

	/** Escapes the text for HTML mails. */
	protected static String htmlEscape(String text) {
		return HtmlEscapers.htmlEscaper().escape(text);
	}

	/** Returns the permissions of the user, as a service call of the user would see them. */
	private ServicePermissions createPermissions(User user) throws StorageException {
		GlobalStorageSystem globalStorageSystem = notificationContext.getGlobalStorageSystem();
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = notificationContext.getIndexLayer()
				.getStorageCacheProvider().getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class);
		UserPermissionsProvider provider = new UserPermissionsProvider(
				globalStorageSystem.openGlobalIndex(UserGroupIndex.class), permissionIndex, permissionCacheAccess);
		return new ServicePermissions(provider.getUserPermissions(user), null,
				globalStorageSystem.openGlobalIndex(ProjectIndex.class), permissionIndex);
	}
}
