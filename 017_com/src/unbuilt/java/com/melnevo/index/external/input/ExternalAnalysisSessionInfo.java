package com.melnevo.index.external.input;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Collection of information about a single import session.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public class ExternalAnalysisSessionInfo implements Serializable {

	/**
	 * The class is serialized into the index and contained in backups, so changing fields affects
	 * reading stored sessions; keep this version in mind when doing so.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique identifier of this session. */
	private final String sessionId;

	/** Name of the committing user. */
	private final String username;

	/**
	 * Contains the message that will be appended to the final commit message. If the partition name is present the
	 * partition name will also be appended to the final commit message.
	 */
	private final String message;

	/** The name of the partition into which the data is to be imported. */
	private final String partition;

	/** Whether or not this session is still open. */
	private boolean open = true;

	/** Regular uploads shift their commit if the commit timestamp is in the future. */
	private final boolean moveUploadToLastCommit;

	/**
	 * Upload start time as passed to the builder; the builder requires it to be set.
	 */
	private final long uploadTimestamp;

	/** The revision of the commit the session should be uploaded to. */
	private final @Nullable String revision;

	/** The repository of the commit the session should be uploaded to. */
	private final @Nullable String repository;

	/**
	 * When null, the session is a regular upload whose commit went through timestamp adjustment;
	 * when set, the commit was kept as resolved.
	 */
	private final @Nullable ExternalStorageBackend targetStorage;

	/** The commit to which data is to be imported. */
	private final CommitDescriptor commit;

	/**
	 * The maximum report size across all reports in the entire session.
	 * 
	 * If no report is given, the size is 0, which is also the default value.
	 */
	private long maxReportSize = 0L;

	/** Specific constructor to construct external storage and regular upload session infos. */
	private ExternalAnalysisSessionInfo(String sessionId, @Nullable ExternalStorageBackend targetStorage,
										@Nullable String repository, @Nullable String revision,
										CommitDescriptor commit, String username, String message, String partition,
										boolean moveUploadToLastCommit, long uploadTimestamp) {
		this.sessionId = sessionId;
		this.targetStorage = targetStorage;
		this.repository = repository;
		this.revision = revision;
		this.commit = commit;
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.moveUploadToLastCommit = moveUploadToLastCommit;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Unique identifier of this session. */
	public String getSessionId() {
		return sessionId;
	}

	public Optional<ExternalStorageBackend> getTargetStorage() {
		return Optional.ofNullable(targetStorage);
	}

	public Optional<String> getRepository() {
		return Optional.ofNullable(repository);
	}

	public Optional<String> getRevision() {
		return Optional.ofNullable(revision);
	}

	/** Commit to which data is to be imported. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Name of the committing user. */
	public String getUsername() {
		return username;
	}

	/**
	 * Contains the message that will be appended to the final commit message. If the partition name is present the
	 * partition name will also be appended to the final commit message.
	 */
	public String getMessage() {
		return message;
	}

	/** Contains the message and partition of this session */
	public String getMessageWithPartition() {
		// For example, message "nightly" and partition "unit" give "nightly (unit)"; the partition
		// is always appended, even if it is empty.
		return "%s (%s)".formatted(message, partition);
	}

	/** The name of the partition into which the data is to be imported. */
	public String getPartition() {
		return partition;
	}

	/** Returns true if the session was not yet committed/aborted, false otherwise. */
	public boolean isOpen() {
		return open;
	}

	/** Returns true if the upload should be put on the last commit of the branch if it is in the future. */
	public boolean shouldMoveUploadToLastCommit() {
		return moveUploadToLastCommit;
	}

	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Sets this session to being in commit phase. */
	public void setCommitted() {
		// There is no way back: once closed, a session stays closed.
		this.open = false;
	}

	/** @see #maxReportSize */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		// Exact class comparison, not instanceof, so subclass instances never equal this class.
		if (o == null || getClass() != o.getClass())
			return false;
		ExternalAnalysisSessionInfo that = (ExternalAnalysisSessionInfo) o;
		// Mutable state (open and maxReportSize) is part of equality and the hash code, so an
		// instance changes its hash when committed or updated; avoid keeping it in hash-based
		// collections across such changes.
		return open == that.open && moveUploadToLastCommit == that.moveUploadToLastCommit
				&& uploadTimestamp == that.uploadTimestamp && maxReportSize == that.maxReportSize
				&& Objects.equals(sessionId, that.sessionId) && Objects.equals(commit, that.commit)
				&& Objects.equals(username, that.username) && Objects.equals(message, that.message)
				&& Objects.equals(partition, that.partition) && Objects.equals(revision, that.revision)
				&& Objects.equals(repository, that.repository) && Objects.equals(targetStorage, that.targetStorage);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sessionId, commit, username, message, partition, open, moveUploadToLastCommit,
				uploadTimestamp, revision, repository, targetStorage, maxReportSize);
	}

	/**
	 * Updates the {@link #maxReportSize} to the maximum between the report sizes as previously calculated and the
	 * {@code value} supplied now.
	 */
	public void updateMaxReportSize(ExternalAnalysisImportInfos value) {
		for (ExternalAnalysisImportInfoReport reportInfo : value.filterByType(ExternalAnalysisImportInfoReport.class)) {
			// Sizes are string lengths of the report data, in characters, not bytes. The value
			// only grows: for example, reports of 10 and 40 after an earlier maximum of 25 leave
			// 40. Input with no reports leaves the value unchanged.
			maxReportSize = Math.max(maxReportSize, reportInfo.getData().length());
		}
	}

	/** Creates a new builder for this {@link ExternalAnalysisSessionInfo}, initialized with the values of {@code this}. */
	public Builder newBuilder() {
		// The copy carries over neither the open flag nor maxReportSize, so the built instance
		// starts open with a size of 0. The builder is unstaged, so build() still enforces the
		// required fields.
		return new Builder().withMoveUploadToLastCommit(moveUploadToLastCommit)
				.withUploadTimestamp(uploadTimestamp)
				.withRepository(repository)
				.withPartition(partition)
				.withCommit(commit)
				.withMessage(message)
				.withUsername(username)
				.withSessionId(sessionId)
				.withTargetStorage(targetStorage)
				.withRevision(revision);
	}

	/**
	 * Creates a new instance
	 */
	public static Builder.SessionIdStage builder() {
		// The staged chain forces session ID, username, message, commit, partition and upload
		// timestamp in that order. Only after the last stage is the full builder returned for
		// optional fields and build().
		return new Builder().new SessionIdStage();
	}

	/**
	 * Builder for an instance of {@link ExternalAnalysisSessionInfo}. Segmented into stages, so that certain parameters are
	 * provided in a certain order. The stages are represented by inner classes. This ensures that, when others want to use
	 * this builder, they just have to call the correct methods in the order in which the stages are defined, and the only
	 * next closest method calls are shown by the IDE's code completion. Additionally, the order in which the stages are
	 * defined is the order in which the to-be-provided variables will be set.
	 */
	public static class Builder {
		/**
		 * Set on the first build() call, even if a later precondition fails, so a builder can
		 * never be reused after a failed build.
		 */
		private boolean built = false;
		private @Nullable String sessionId;
		private @Nullable CommitDescriptor commit;
		private @Nullable String revision;
		private @Nullable String repository;
		private @Nullable ExternalStorageBackend targetStorage;
		private @Nullable String username;
		private @Nullable String message;
		private @Nullable String partition;
		/**
		 * Boxed so that "never set" can be told apart from a timestamp of 0.
		 */
		private @Nullable Long uploadTimestamp;
		private boolean moveUploadToLastCommit = false;

		/** Prevent direct instantiation of this class. */
		private Builder() {
			/* no-op */
		}

		/**
		 * Saves the unique identifier of the session.
		 *
		 * Returns the self to enable fluid API style.
		 */
		public Builder withSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		/**
		 * Returns the self to enable fluid API style.
		 */
		public Builder withCommit(CommitDescriptor commit) {
			this.commit = commit;
			return this;
		}

		/**
		 * Returns the self to enable fluid API style.
		 */
		public Builder withRevision(@Nullable String revision) {
			this.revision = revision;
			return this;
		}

		/**
		 * Returns the self to enable fluid API style.
		 */
		public Builder withRepository(@Nullable String repository) {
			this.repository = repository;
			return this;
		}

		/**
		 * Returns the self to enable fluid API style.
		 */
		public Builder withTargetStorage(@Nullable ExternalStorageBackend targetStorage) {
			this.targetStorage = targetStorage;
			return this;
		}

		/**
		 * Saves the name of the user that is responsible for the making this upload.
		 *
		 * Returns the self to enable fluid API style.
		 */
		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}

		/**
		 * Saves a message that is to be saved alongside the upload.
		 *
		 * Returns the self to enable fluid API style.
		 */
		public Builder withMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Saves the name of the partition into which
		 * the data is to be imported.
		 *
		 * Returns the self to enable fluid API style.
		 */
		public Builder withPartition(String partition) {
			this.partition = partition;
			// The value is stored before validation, so if validation throws, the builder already
			// holds the rejected name.
			ExternalAnalysisResultIndex.validatePartitionName(partition);
			return this;
		}


		/**
		 * Flag that decides if regular external analysis uploads, which are uploaded to the future, should be moved to
		 * the last commit on the branch.
		 */
		public Builder withMoveUploadToLastCommit(boolean moveUploadToLastCommit) {
			this.moveUploadToLastCommit = moveUploadToLastCommit;
			return this;
		}


		/**
		 * Saves the time at which the upload started.
		 *
		 * Returns the self to enable fluid API style.
		 */
		public Builder withUploadTimestamp(long uploadTimestamp) {
			this.uploadTimestamp = uploadTimestamp;
			return this;
		}

		/**
		 * Builds the {@link ExternalAnalysisSessionInfo} object. {@link #build()} may be called only once.
		 */
		public ExternalAnalysisSessionInfo build() throws IllegalStateException {
			// This check runs before the null checks, so a build that fails on a missing field
			// still uses up the builder.
			ensureOnlyBuiltOnce();
			Preconditions.checkState(sessionId != null, "Session ID must not be null.");
			Preconditions.checkState(username != null, "Username must not be null.");
			Preconditions.checkState(message != null, "Message must not be null.");
			Preconditions.checkState(commit != null, "Commit must not be null.");
			Preconditions.checkState(partition != null, "Partition must not be null.");
			Preconditions.checkState(uploadTimestamp != null, "Upload timestamp must not be null.");

			return new ExternalAnalysisSessionInfo(sessionId, targetStorage, repository, revision, commit, username,
					message, partition, moveUploadToLastCommit, uploadTimestamp);
		}

		private void ensureOnlyBuiltOnce() {
			Preconditions.checkState(!built, "Object was already built.");
			built = true;
		}

		/* Code completion stages */

		public class SessionIdStage {
			public UserNameStage withSessionId(String sessionId) {
				Builder.this.withSessionId(sessionId);
				return new UserNameStage();
			}
		}

		public class UserNameStage {
			public MessageStage withUsername(String username) {
				Builder.this.withUsername(username);
				return new MessageStage();
			}
		}

		public class MessageStage {
			public CommitStage withMessage(String message) {
				Builder.this.withMessage(message);
				return new CommitStage();
			}
		}

		public class CommitStage {
			public PartitionStage withCommit(CommitDescriptor commit) {
				Builder.this.withCommit(commit);
				return new PartitionStage();
			}
		}

		public class PartitionStage {
			public UploadTimestampStage withPartition(String partition) {
				Builder.this.withPartition(partition);
				return new UploadTimestampStage();
			}
		}

		public class UploadTimestampStage {
			public Builder withUploadTimestamp(long uploadTimestamp) {
				Builder.this.withUploadTimestamp(uploadTimestamp);
				return Builder.this;
			}
		}

	}
}
