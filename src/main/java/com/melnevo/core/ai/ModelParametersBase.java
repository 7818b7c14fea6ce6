package com.melnevo.core.ai;

import com.melnevo.core.user.User;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * The context of a request for an AI model: the task, and (if known) the requesting user with their groups, the project
 * and task details (e.g. the review agent). Model routing rules select models based on these values; usage is recorded
 * per user, project, task and task details.
 */
public abstract class ModelParametersBase {

	private final EAiTask task;
	private final @Nullable String user;
	private final @Nullable List<String> groupIds;
	private final @Nullable String project;
	private final @Nullable String taskDetails;
	private final @Nullable String userIpAddress;
	private final ERateLimitHandling rateLimitHandling;

	/** Constructor. */
	protected ModelParametersBase(BuilderBase<?, ?> builder) {
		this.task = builder.task;
		this.user = builder.user;
		this.groupIds = builder.groupIds == null ? null : List.copyOf(builder.groupIds);
		this.project = builder.project;
		this.taskDetails = builder.taskDetails;
		this.userIpAddress = builder.userIpAddress;
		this.rateLimitHandling = builder.rateLimitHandling;
	}

	/** Returns the task. */
	public EAiTask getTask() {
		return task;
	}

	/** Returns the name of the requesting user, if known. */
	public @Nullable String getUser() {
		return user;
	}

	/** Returns the ids of the groups of the requesting user, if known. */
	public @Nullable List<String> getGroupIds() {
		return groupIds;
	}

	/** Returns the (public) id of the project the request is made for, if any. */
	public @Nullable String getProject() {
		return project;
	}

	/** Returns details of the task (e.g. the name of the review agent), if any. */
	public @Nullable String getTaskDetails() {
		return taskDetails;
	}

	/** Returns the IP address of the requesting user, if known. */
	public @Nullable String getUserIpAddress() {
		return userIpAddress;
	}

	/** Returns how requests deal with the provider's rate limits. */
	public ERateLimitHandling getRateLimitHandling() {
		return rateLimitHandling;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[task=" + task + ", user=" + user + ", project=" + project
				+ ", taskDetails=" + taskDetails + "]";
	}

	/** Base class of the builders of the parameters. */
	public abstract static class BuilderBase<B extends BuilderBase<B, P>, P extends ModelParametersBase> {

		private final EAiTask task;
		private @Nullable String user;
		private @Nullable List<String> groupIds;
		private @Nullable String project;
		private @Nullable String taskDetails;
		private @Nullable String userIpAddress;
		private ERateLimitHandling rateLimitHandling = ERateLimitHandling.FAIL;

		/** Constructor. */
		protected BuilderBase(EAiTask task) {
			this.task = task;
		}

		/** Returns this builder. */
		protected abstract B self();

		/** Builds the parameters. */
		public abstract P build();

		/** Sets the requesting user (name and groups). */
		public B setUser(User user) {
			return setUser(user.getUsername(), new ArrayList<>(user.getGroupIds()));
		}

		/** Sets the name and the group ids of the requesting user. */
		public B setUser(@Nullable String username, @Nullable List<String> groupIds) {
			this.user = username;
			this.groupIds = groupIds;
			return self();
		}

		/** Sets the project. */
		public B setProject(@Nullable PublicProjectId projectId) {
			this.project = projectId == null ? null : projectId.toString();
			return self();
		}

		/** Sets the (public) id of the project. */
		public B setProject(@Nullable String projectId) {
			this.project = projectId;
			return self();
		}

		/** Sets the task details (e.g. the name of the review agent). */
		public B setTaskDetails(@Nullable String taskDetails) {
			this.taskDetails = taskDetails;
			return self();
		}

		/** Sets the IP address of the requesting user. */
		public B setUserIpAddress(@Nullable String userIpAddress) {
			this.userIpAddress = userIpAddress;
			return self();
		}

		/** Sets how requests deal with the provider's rate limits. */
		public B setRateLimitHandling(ERateLimitHandling rateLimitHandling) {
			this.rateLimitHandling = rateLimitHandling;
			return self();
		}
	}
}
