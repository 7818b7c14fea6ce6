package com.melnevo.service.upload.base;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.external.input.RejectOldUploadsOption;

import jakarta.ws.rs.BadRequestException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/**
 * Defines the general base logic for external data upload (coverage, reports, ...) to the service that
 * is reused by the external result service and its child services.
 *
 * @param <S> The query option class. Must be a subtype of {@link ExternalUploadServiceQueryOptions} and extended
 *            by returned APIs to document any service-specific parameters.
 */
public abstract class ExternalUploadServiceBase<S extends ExternalUploadServiceQueryOptions> extends ApiBase {

	/** {@link Logger}. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Error message thrown in case the revision could not be found. */
	public static final String REVISION_NOT_FOUND_ERROR = "Revision provided in the query parameter could not be found.";

	/** Error message thrown in case the timestamp has to be rejected. */
	public static final String TIMESTAMP_TOO_OLD_ERROR = "Upload was rejected, because it refers to a timestamp too far back in time.";

	/** The name of the uploaded file parameter. */
	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

	/** The description of the session parameter that is used in various upload services. */
	public static final String SESSION_PARAMETER_DESCRIPTION =
			"If session ID is provided, the results will be appended to the given session "
					+ "instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.";

	/**
	 * Creates and returns the commit of the upload.
	 */
	protected CommitDescriptor getUploadCommit(S parameters) throws BadRequestException, StorageException {
		// A git tag is exclusive with both other ways of naming a commit; a non-default commit
		// value counts as a timestamp having been given, so only the default "at head" descriptor
		// may accompany a tag.
		if (parameters.getGitTag() != null
				&& (parameters.getRevision() != null || !parameters.getCommit().isDefaultAtHead())) {
			throw new BadRequestException(
					"The 'git-tag' parameter cannot be combined with 'revision' or 'timestamp'. "
							+ "Provide exactly one way to identify the commit.");
		}

		// Exactly one of the two branches below assigns this, so it is never left unassigned.
		CommitDescriptor resolvedCommit;
		if (parameters.getGitTag() != null) {
			resolvedCommit = RevisionResolver.resolveRevisionFromGitTag(
					parameters.getGitTag(),
					parameters.getRepository(),
					getUser().getUsername(),
					serviceInfo.getInternalId(),
					getIndexLayer()
			);
		} else {
			resolvedCommit = RevisionResolver.resolveRevisionOrCommit(
					parameters.getCommit(),
					parameters.getRevision(),
					parameters.getRepository(),
					getUser().getUsername(),
					serviceInfo.getInternalId(),
					getIndexLayer()
			);
		}
		// An unknown branch only logs a warning and the upload still proceeds; it is not rejected
		// here.
		checkBranchExists(resolvedCommit.getBranchName());

		// The age check runs on the resolved commit, so a tag or revision is judged by the
		// timestamp of the commit it points to.
		if (shouldRejectUpload(resolvedCommit)) {
			throw getUploadRejectedException(resolvedCommit);
		}
		return resolvedCommit;
	}

	private void checkBranchExists(String branchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		// The default branch is checked separately from the branch name list, so a name is
		// accepted if it matches either.
		if (!(branchName.equals(repositoryStatus.getDefaultBranchName())
				|| repositoryStatus.getBranchNames().contains(branchName))) {
			LOGGER.warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	/**
	 * Checks if the given commit used for the external upload should be rejected based on the latest-allowed upload age
	 */
	protected boolean shouldRejectUpload(CommitDescriptor commit) throws StorageException {
		RejectOldUploadsOption rejectOldUploadsOption = getRejectOldUploadsOption();
		// Without the project option no age limit applies and every upload is accepted.
		if (rejectOldUploadsOption == null) {
			return false;
		}
		// With no maximum days configured the bound falls back to the epoch, so no commit with a
		// non-negative timestamp is rejected. Example: 30 days from now gives now minus 30 days as
		// the lowest allowed timestamp.
		Instant lowestAllowedUploadTimestamp = rejectOldUploadsOption.getMaxUploadDays().map(Duration::ofDays)
				.map(duration -> DateTimeUtils.now().minus(duration)).orElse(Instant.EPOCH);
		// Strictly older than the bound is rejected; a commit exactly at the bound is accepted.
		// Both values are epoch milliseconds.
		return commit.getTimestamp() < lowestAllowedUploadTimestamp.toEpochMilli();
	}

	/**
	 * Constructs the {@link BadRequestException} thrown to the user
	 */
	@SuppressWarnings("java:S2259")
	/* Like its caller, this method is only reached when {@link #getRejectOldUploadsOption} does not return null.
	 * The null-check here is only for the compiler.
	 */
	protected BadRequestException getUploadRejectedException(CommitDescriptor rejectedCommit) throws StorageException {
		// The option is read again here rather than passed in, so it is looked up a second time
		// from the project options.
		return new BadRequestException("Rejecting upload, because it refers to a timestamp too far" +
				" back in time (Max allowed days: " +
				Objects.requireNonNull(getRejectOldUploadsOption()).getMaxUploadDays().map(Object::toString).orElse("n/a") +
				"). Given commit timestamp: " +
				rejectedCommit.getTimestamp() +
				" [" + DateTimeUtils.getUiFormattedDateString(rejectedCommit.getTimestamp()) +
				"]). The allowed value for the maximum upload age can be changed in the project options in the section "
				+ "'External Uploads'.");
	}

	/**
	 * Reads the maximum age of uploads from the project options
	 */
	private @Nullable RejectOldUploadsOption getRejectOldUploadsOption() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		// Returns null when the option is not set, which callers treat as no age limit.
		return projectOptionRegistry.getOption("<p>", "upload.max-age",
				null, RejectOldUploadsOption.class, projectOptionIndex);
	}

	/**
	 * Returns whether the first of the given commits is the upload commit.
	 */
	protected static boolean firstCommitKeyIsUploadCommit(CommitDescriptor uploadCommit,
			List<CommitDescriptor> commits) {
		// An empty list yields false rather than failing on the first element.
		return !commits.isEmpty() && commits.getFirst().equals(uploadCommit);
	}

}
