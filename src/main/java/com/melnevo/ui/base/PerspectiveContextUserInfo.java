package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.permissions.PermissionSummary;
import com.melnevo.core.user.User;
import com.melnevo.index.event_announcement.EventAnnouncement;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Information about the currently logged-in user and his/her permissions relevant in all perspectives. */
public class PerspectiveContextUserInfo {

	/** The current user. */
	@JsonProperty
	public final User currentUser;

	/** Indicates whether the current user is an admin. */
	@JsonProperty
	public final boolean isAdmin;

	/** The user options available for the current user. */
	@JsonProperty
	public final Map<String, IOption> userOptions;

	/** Summary of the current user's permissions. */
	@JsonProperty
	public final PermissionSummary permissionSummary;

	/**
	 * The currently "active" event of the current promotion event, or null if no such event is
	 * currently active or the current user hid it.
	 */
	@JsonProperty
	public final @Nullable EventAnnouncement eventAnnouncement;

	@JsonProperty
	private final boolean canChangePassword;

	/**
	 * Serialized for the UI; when true the client shows the satisfaction feedback prompt.
	 */
	@JsonProperty
	private final boolean promptForUserSatisfactionFeedback;

	/**
	 * isAdmin is taken from the permission summary rather than passed in, so the two can never
	 * disagree.
	 */
	public PerspectiveContextUserInfo(User currentUser, Map<String, IOption> userOptions,
			PermissionSummary permissionSummary, @Nullable EventAnnouncement eventAnnouncement,
			boolean canChangePassword, boolean promptForUserSatisfactionFeedback) {
		this.currentUser = currentUser;
		this.userOptions = userOptions;
		this.permissionSummary = permissionSummary;
		this.isAdmin = permissionSummary.isAdmin();
		this.eventAnnouncement = eventAnnouncement;
		this.canChangePassword = canChangePassword;
		this.promptForUserSatisfactionFeedback = promptForUserSatisfactionFeedback;
	}
}
