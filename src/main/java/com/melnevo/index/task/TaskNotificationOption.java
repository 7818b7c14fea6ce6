package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A user-option to configure if a task notification will be sent when a task is changed, created or a comment was added.
 * <p>
 * The {@link #validate} method accepts every configuration.
 */
@ExportToTypeScript
@Option(id = TaskNotificationOption.OPTION_ID, name = TaskNotificationOption.OPTION_NAME, type = EOptionType.USER, hidden = true,
        category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class TaskNotificationOption implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is referenced by the option annotation; changing it detaches previously stored user
	 * settings.
	 */
	public static final String OPTION_ID = "tasks.mail.notifications";
	public static final String OPTION_NAME = "Task Notification Settings";

	@JsonProperty
	@OptionFieldDescription(name = "Send me an email, if a task was created with me as assignee.")
	public boolean notifyOnTaskCreation = false;

	@JsonProperty
	@OptionFieldDescription(name = "Send me an email, if a task has changed and I am either assignee or author.")
	public boolean notifyOnTaskChange = false;

	@JsonProperty
	@OptionFieldDescription(name = "Send me an email, if a comment was added to a task, where I am either assignee or author.")
	public boolean notifyOnCommentAdd = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Returning null signals that the configuration is valid; every combination of the three
		// flags is accepted.
		return null;
	}

	/** Possible task notification events. */
	public enum ETaskNotificationEvent {
		/** the task notification event on task creation */
		TASK_CREATE("created", "Created by "),
		/** the task notification event on task change */
		TASK_CHANGE("updated", "Updated by "),
		/** the task notification event on comment addition */
		COMMENT_ADD("commented on", "Comment from ");

		/** The text snippet that is used within the subject of their corresponding email. */
		@JsonProperty
		private final String subjectTextSnippet;
		/** The text snippet that is used within the body of their corresponding email. */
		@JsonProperty
		private final String bodyTextSnippet;

		private ETaskNotificationEvent(String subjectTextSnippet, String bodyTextSnippet) {
			this.subjectTextSnippet = subjectTextSnippet;
			this.bodyTextSnippet = bodyTextSnippet;
		}

		/**
		 * The text snippet that is used within the subject of their corresponding email.
		 */
		public String getSubjectTextSnippet() {
			return subjectTextSnippet;
		}

		/**
		 * The text snippet that is used within the body of their corresponding email.
		 */
		public String getBodyTextSnippet() {
			return bodyTextSnippet;
		}
	}

	/**
	 * Returns which {@link ETaskNotificationEvent}s the user has opted into.
	 */
	public EnumSet<ETaskNotificationEvent> getTaskNotificationEvents() {
		// Starts empty, so a user who enabled nothing gets an empty set rather than null; each
		// flag adds at most one constant independently.
		EnumSet<ETaskNotificationEvent> result = EnumSet.noneOf(ETaskNotificationEvent.class);
		if (notifyOnTaskCreation) {
			result.add(ETaskNotificationEvent.TASK_CREATE);
		}
		if (notifyOnTaskChange) {
			result.add(ETaskNotificationEvent.TASK_CHANGE);
		}
		if (notifyOnCommentAdd) {
			result.add(ETaskNotificationEvent.COMMENT_ADD);
		}
		// Iteration over the EnumSet follows declaration order of the constants, independent of
		// the order the flags are checked.
		return result;
	}
}
