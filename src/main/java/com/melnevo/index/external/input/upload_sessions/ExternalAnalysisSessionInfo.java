package com.melnevo.index.external.input.upload_sessions;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Information about an external analysis upload session. Defines a "session" with its {@link #sessionId} and metadata
 * such as commit and user and whether it was uploaded to Melnevo or an {@link IExternalStorageConfiguration external
 * storage} by the given user, a message describing the upload and the partition.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public class ExternalAnalysisSessionInfo implements Serializable {

	/**
	 * Bumping this breaks deserialization of session infos already stored or contained in backups.
	 */
	private static final long serialVersionUID = 1L;

	/** Maximum number of uniform paths in one batch. */
	private static final int MAX_BATCH_SIZE = 200;

	/** Factor applied to the report size in MiB to estimate the needed memory. */
	private static final int REPORT_BLOW_UP = 100;

	/** ID of session for which this data was uploaded. */
	private final String sessionId;

	/** Commit for which this data was uploaded. */
	private final CommitDescriptor commit;

	/** The name of the user that uploaded the data. */
	private final String username;

	/** Message describing the upload. */
	private final String message;

	/** Partition name. */
	private final String partition;

	/** Flag indicating if the upload session is currently open or already committed. */
	private boolean open = true;

	/** The timestamp of the upload. */
	private final long uploadTimestamp;

	/** The user given revision or null if unset. */
	@Nullable
	private final String revision;

	/** The user given repository or null if unset. */
	@Nullable
	private final String repository;

	/**
	 * The {@link IExternalStorageConfiguration} this session uses to store everything, or null if the upload is not
	 * stored in external storage.
	 */
	@Nullable
	private final IExternalStorageConfiguration targetStorage;

	/**
	 * Whether this session is a migration session.
	 */
	private final boolean isMigration;

	/**
	 * How to handle existing uploads with the same partition and ending on the same commit.
	 */
	private final EExistingUploadHandling existingUploadHandling;

	/** Maximum length of a single report added to this session so far. */
	private long maxReportSize = 0;

	/**
	 * Private so instances come only from the builder, which checks that the required values are
	 * set.
	 */
	private ExternalAnalysisSessionInfo(String id, @Nullable IExternalStorageConfiguration targetStorage,
			@Nullable String repository, @Nullable String revision, CommitDescriptor commit, String username,
			String message, String partition, long uploadtimestamp, boolean isMigration,
			EExistingUploadHandling existingUploadHandling) {
		this.sessionId = id;
		this.targetStorage = targetStorage;
		this.repository = repository;
		this.revision = revision;
		this.commit = commit;
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.uploadTimestamp = uploadtimestamp;
		this.isMigration = isMigration;
		this.existingUploadHandling = existingUploadHandling;
	}

	/** The ID of the upload session this data was uploaded in. */
	public String getSessionId() {
		return sessionId;
	}

	/** Returns the {@link IExternalStorageConfiguration} this session uses to store everything. */
	public Optional<IExternalStorageConfiguration> getTargetStorage() {
		return Optional.ofNullable(targetStorage);
	}

	public boolean isMigration() {
		return isMigration;
	}

	public EExistingUploadHandling getExistingUploadHandling() {
		return existingUploadHandling;
	}

	/**
	 * Returns the repository, or an empty optional if unset.
	 */
	public Optional<String> getRepository() {
		return Optional.ofNullable(repository);
	}

	/**
	 * Returns the revision, or an empty optional if unset.
	 */
	public Optional<String> getRevision() {
		return Optional.ofNullable(revision);
	}

	/**
	 * The commit for which this data was uploaded.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** The name of the user that uploaded the data. */
	public String getUsername() {
		return username;
	}

	/** Message describing the upload. */
	public String getMessage() {
		return message;
	}

	/** Message describing the upload, combined with the partition. */
	public String getMessageWithPartition() {
		return "%s (%s)".formatted(message, partition);
	}

	/** Partition name. */
	public String getPartition() {
		return partition;
	}

	/** Returns whether the upload session is currently open or already has been committed. */
	public boolean isOpen() {
		return open;
	}

	/** Returns the timestamp when the files were uploaded. */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** Indicates that this upload session was committed, and should no longer be open. */
	public void setCommitted() {
		open = false;
	}

	/** Returns the maximum report size to help scale the batch size. */
	public long getMaxReportSize() {
		return maxReportSize;
	}

	/** If the uploads have been uploaded to external storage. */
	public boolean isUploadToExternalStorage() {
		return targetStorage != null;
	}

	/**
	 * Returns an upper limit for how many files to upload at once based on previously seen file size. Based on
	 * {@link #MAX_BATCH_SIZE} and on heuristics.
	 */
	public int getUniformPathBatchSize() {
		// Estimated memory in MiB for the largest report seen so far
		long neededMemory = maxReportSize / 1024 / 1024 * REPORT_BLOW_UP;
		// Reports under 1 MiB round down to zero, as does an empty session, so the full batch size
		// is used.
		if (neededMemory <= 0) {
			return MAX_BATCH_SIZE;
		}
		// A budget of 2048 MiB spread over the estimate; for a 3 MiB report the estimate is 300,
		// giving 6 paths per batch, and reports of 21 MiB or more clamp to 1.
		int batchSize = (int) (2048 / neededMemory);
		return Math.min(MAX_BATCH_SIZE, Math.max(batchSize, 1));
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalAnalysisSessionInfo that = (ExternalAnalysisSessionInfo) o;
		// Includes the mutable open flag and maxReportSize, so equality and hash change once a
		// session is committed or sees a larger report; avoid keeping instances in hash-based
		// collections across such changes.
		return open == that.open && uploadTimestamp == that.uploadTimestamp && maxReportSize == that.maxReportSize
				&& isMigration == that.isMigration && existingUploadHandling == that.existingUploadHandling
				&& Objects.equals(sessionId, that.sessionId) && Objects.equals(commit, that.commit)
				&& Objects.equals(username, that.username) && Objects.equals(message, that.message)
				&& Objects.equals(partition, that.partition) && Objects.equals(revision, that.revision)
				&& Objects.equals(repository, that.repository) && Objects.equals(targetStorage, that.targetStorage);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sessionId, commit, username, message, partition, open, uploadTimestamp, revision,
				repository, targetStorage, maxReportSize, isMigration, existingUploadHandling);
	}

	/**
	 * Takes the given import info and updates the {@link #maxReportSize}.
	 */
	public void updateMaxReportSize(ExternalAnalysisImportInfos value) {
		for (var reportInfo : value.filterByType(ExternalAnalysisImportInfoReport.class)) {
			// Size is measured as the length of the report data, not in bytes; the maximum only
			// grows, never shrinks.
			maxReportSize = Math.max(maxReportSize, reportInfo.getData().length());
		}
	}

	/** Returns a comparator for comparing session based on the upload timestamps. */
	public static Comparator<ExternalAnalysisSessionInfo> compareByUploadTimestamp() {
		return Comparator.comparingLong(ExternalAnalysisSessionInfo::getUploadTimestamp);
	}

	/** Returns a {@link Builder} that is configured with the current settings. */
	public Builder newBuilder() {
		// The open flag and maxReportSize are not carried over, so the copy starts open with a
		// size of zero.
		return new Builder().withUploadTimestamp(uploadTimestamp).withRepository(repository).withPartition(partition)
				.withCommit(commit).withMessage(message).withUsername(username).withSessionId(sessionId)
				.withTargetStorage(targetStorage).withRevision(revision).withIsMigration(isMigration)
				.withExistingUploadHandling(existingUploadHandling);
	}

	/** Creates a new {@link Builder}. */
	public static Builder.SessionIdStage builder() {
		// Starts the staged chain, which forces session ID, username, message, commit, partition
		// and timestamp in this order before build is reachable.
		return new Builder().new SessionIdStage();
	}

	/** Builder for {@link ExternalAnalysisSessionInfo}. */
	public static class Builder {

		/**
		 * Guards against a second build, which would otherwise yield a second instance from the
		 * same mutable state.
		 */
		private boolean built = false;
		@Nullable
		private String sessionId;
		@Nullable
		private CommitDescriptor commit;
		@Nullable
		private String revision;
		@Nullable
		private String repository;
		@Nullable
		private IExternalStorageConfiguration targetStorage;
		@Nullable
		private String username;
		@Nullable
		private String message;
		@Nullable
		private String partition;
		@Nullable
		private Long uploadTimestamp;
		private boolean isMigration = false;
		/**
		 * Defaults to ACCUMULATE unless a caller sets another handling.
		 */
		private EExistingUploadHandling existingUploadHandling = EExistingUploadHandling.ACCUMULATE;

		private Builder() {
		}

		/** Sets the {@link #sessionId}. */
		public Builder withSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		/** Sets the {@link #commit}. */
		public Builder withCommit(CommitDescriptor commit) {
			this.commit = commit;
			return this;
		}

		/** Sets the {@link #revision}. */
		public Builder withRevision(@Nullable String revision) {
			this.revision = revision;
			return this;
		}

		/** Sets the {@link #repository}. */
		public Builder withRepository(@Nullable String repository) {
			this.repository = repository;
			return this;
		}

		/** Sets the {@link #targetStorage}. */
		public Builder withTargetStorage(@Nullable IExternalStorageConfiguration targetStorage) {
			this.targetStorage = targetStorage;
			return this;
		}

		/** Sets the {@link #username}. */
		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}

		/** Sets the {@link #message}. */
		public Builder withMessage(String message) {
			this.message = message;
			return this;
		}

		/** Sets the {@link #partition}. */
		public Builder withPartition(String partition) {
			// The value is stored before validation, so a rejected name still stays in the
			// builder.
			this.partition = partition;
			validatePartitionName(partition);
			return this;
		}

		/** Validate partition name. */
		public static void validatePartitionName(@Nullable String name) throws IllegalArgumentException {
			if (StringUtils.isEmpty(name)) {
				throw new IllegalArgumentException("Partition name may not be empty.");
			} else if (name.contains("##")) {
				throw new IllegalArgumentException("Partition name may not contain '##'.");
			}
		}

		/** Sets the {@link #uploadTimestamp} */
		public Builder withUploadTimestamp(long uploadTimestamp) {
			this.uploadTimestamp = uploadTimestamp;
			return this;
		}

		/** Sets the {@link #isMigration}. */
		public Builder withIsMigration(boolean isMigration) {
			this.isMigration = isMigration;
			return this;
		}

		/** Sets the {@link #existingUploadHandling}. */
		public Builder withExistingUploadHandling(EExistingUploadHandling existingUploadHandling) {
			this.existingUploadHandling = existingUploadHandling;
			return this;
		}

		/**
		 * Builds an {@link ExternalAnalysisSessionInfo} with the collected information.
		 *
		 * @throws IllegalStateException whenever {@link #build()} is called twice or a required value is missing.
		 */
		public ExternalAnalysisSessionInfo build() throws IllegalStateException {
			// Marks the builder as used before the required-value checks, so a build that fails on
			// a missing value cannot be retried.
			ensureOnlyBuiltOnce();

			Preconditions.checkState(sessionId != null, "Session ID must not be null.");
			Preconditions.checkState(username != null, "Username must not be null.");
			Preconditions.checkState(message != null, "Message must not be null.");
			Preconditions.checkState(commit != null, "Commit must not be null.");
			Preconditions.checkState(partition != null, "Partition must not be null.");
			Preconditions.checkState(uploadTimestamp != null, "Upload timestamp must not be null.");

			return new ExternalAnalysisSessionInfo(sessionId, targetStorage, repository, revision, commit, username,
					message, partition, uploadTimestamp, isMigration, existingUploadHandling
			);
		}

		private void ensureOnlyBuiltOnce() {
			Preconditions.checkState(!built, "Object was already built.");
			built = true;
		}

		/**
		 * Stage of {@link Builder} for setting the session id.
		 */
		public class SessionIdStage {

			/**
			 * Sets the {@link ExternalAnalysisSessionInfo#sessionId}
			 */
			public UserNameStage withSessionId(String sessionId) {
				Builder.this.withSessionId(sessionId);
				return new UserNameStage();
			}

			/**
			 * Sets the {@link ExternalAnalysisSessionInfo#sessionId}
			 */
			public UserNameStage withSessionId(UUID sessionId) {
				return withSessionId(sessionId.toString());
			}
		}

		/**
		 * Stage of {@link Builder} for setting the username.
		 */
		public class UserNameStage {

			/**
			 * Sets the {@link ExternalAnalysisSessionInfo#username}
			 */
			public MessageStage withUsername(String username) {
				Builder.this.withUsername(username);
				return new MessageStage();
			}
		}

		/**
		 * Stage of {@link Builder} for setting the message.
		 */
		public class MessageStage {

			/**
			 * Sets the {@link ExternalAnalysisSessionInfo#message}
			 */
			public CommitStage withMessage(String message) {
				Builder.this.withMessage(message);
				return new CommitStage();
			}
		}

		/**
		 * Stage of {@link Builder} for setting the commit.
		 */
		public class CommitStage {

			/**
			 * Sets the {@link ExternalAnalysisSessionInfo#commit}
			 */
			public PartitionStage withCommit(CommitDescriptor commit) {
				Builder.this.withCommit(commit);
				return new PartitionStage();
			}
		}

		/**
		 * Stage of {@link Builder} for setting the partition.
		 */
		public class PartitionStage {

			/**
			 * Sets the {@link ExternalAnalysisSessionInfo#partition}
			 */
			public UploadTimestampStage withPartition(String partition) {
				Builder.this.withPartition(partition);
				return new UploadTimestampStage();
			}
		}

		/**
		 * Stage of {@link Builder} for setting the upload timestamp.
		 */
		public class UploadTimestampStage {

			/**
			 * Sets the {@link ExternalAnalysisSessionInfo#uploadTimestamp}
			 */
			public Builder withUploadTimestamp(long uploadTimestamp) {
				Builder.this.withUploadTimestamp(uploadTimestamp);
				// Returns the plain builder, so optional values can be set afterwards before
				// build.
				return Builder.this;
			}
		}
	}
}
