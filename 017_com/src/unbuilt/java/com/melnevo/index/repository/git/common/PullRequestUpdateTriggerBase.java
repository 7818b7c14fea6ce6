package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.MergeRequestIndex;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.client.ServiceCallException;

/**
 * Updates the association between a pull request (aka a PR or MR) and its current head commit and target branch.
 *
 * If the pull request is still open, it is reassociated with its newest source commit and a pull request annotation
 * trigger is executed on that commit if it is known. Otherwise, the pull request is removed.
 */
public abstract class PullRequestUpdateTriggerBase<T> extends PrivilegedTriggerBase {

	public static final String SEPARATOR = "#:#";

	public void execute() throws StorageException {
		// The parameter is expected as repository, SEPARATOR, number, optionally followed by
		// SEPARATOR and a ref id, and the split happens at most twice. For "repo#:#42" this gives "repo" and 42.
		String[] parameters = jobDescriptor.getParameter().split(SEPARATOR, 3);
		try {
			updatePullRequest(parameters[0], Long.parseLong(parameters[1]));
		} catch (NumberFormatException | ServiceCallException | IOException | URISyntaxException |
				 ProjectConfigurationException e) {
			// A parameter that is not numeric, or a remote failure, is logged rather than thrown,
			// so the job ends without updating the index.
			getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Fetches the current state of the given pull request and reassociates it, or removes it if it is no longer open.
	 */
	protected void updatePullRequest(String repositoryName, long pullRequestId) throws StorageException,
			ServiceCallException, IOException, URISyntaxException, ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
		SchemaAwareStorageSystem projectStorageSystem =
				storageLayer.openProjectStorageSystem(jobDescriptor.getProjectName());

		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		// The remote state is fetched first, and the stored association is then updated or removed
		// from that state.
		T pullRequest = fetchPullRequest(globalStorageSystem, projectStorageSystem, repositoryName, pullRequestId);
		reassociatePullRequest(repositoryName, pullRequest, pullRequestId, mergeRequestIndex, projectStorageSystem);
	}

	/**
	 * Reassociates the pull request with its head commit and target branch if it is still open and executes the
	 * annotation trigger on the head commit if it is known. Otherwise, removes the pull request.
	 */
	protected void reassociatePullRequest(String repositoryName, T pullRequest, long pullRequestId,
										  MergeRequestIndex mergeRequestIndex,
										  SchemaAwareStorageSystem projectStorageSystem) throws
			ServiceCallException, StorageException {
		// A null result is handled like a closed pull request, so its association is removed.
		if (pullRequest != null && !isClosed(pullRequest)) {
			// The association is updated before the annotation runs, because the annotation
			// trigger looks up the merge request by the head revision.
			mergeRequestIndex.reassociateMergeRequest(repositoryName, pullRequestId,
					getSourceHeadCommitSha1(pullRequest), getTargetBranch(pullRequest));

			RepositoryRevisionIndex repositoryRevisionIndex =
					projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
			Optional<CommitDescriptor> commit =
					repositoryRevisionIndex.getFirstCommit(getSourceHeadCommitSha1(pullRequest));
			if (commit.isPresent()) {
				executePullRequestAnnotationTrigger(commit.get(), pullRequestId);
			}
		} else {
			mergeRequestIndex.removeMergeRequest(repositoryName, pullRequestId);
		}
	}

	/** Obtains the current state of the pull request as provided by the connector */
	protected abstract T fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
										  SchemaAwareStorageSystem projectStorageSystem, String repositoryName,
										  long pullRequestId)
			throws StorageException, ServiceCallException, URISyntaxException, IOException,
			ProjectConfigurationException;

	/** @return whether this pull request is closed */
	protected abstract boolean isClosed(T pullRequest);

	/** @return the newest commit on the pull request */
	protected abstract String getSourceHeadCommitSha1(T pullRequest) throws StorageException, ServiceCallException;

	/** @return the branch to which the pull request aims to merge */
	protected abstract String getTargetBranch(T pullRequest);

	/** @return the {@link PullRequestAnnotationTriggerBase} to trigger on the pull request */
	protected abstract PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger();

	/** Executes the annotation trigger on the given commit and current pull request */
	private void executePullRequestAnnotationTrigger(CommitDescriptor commit, long pullRequestId)
			throws StorageException {
		PullRequestAnnotationTriggerBase annotationTrigger = createPullRequestAnnotationTrigger();
		// The annotation trigger runs synchronously inside this job with the same storage and
		// logger. The final consumer does nothing.
		annotationTrigger.init(new JobDescriptor(jobDescriptor.getProjectName(),
						annotationTrigger.getClass(), commit, "Pullrequest trigger for pull request " + pullRequestId),
				storageLayer, getLogger(), specificationLoader, profilingMonitor, lockProvider, instanceConfiguration,
				x -> {
				});
		annotationTrigger.execute();
	}

	/**
	 * Builds the parameter string for this trigger
	 *
	 * @param refId optional reference id, only appended if not null
	 */
	public static String buildParameter(String repository, long number, String refId) {
		// For example, "repo", 42 and "r1" give "repo#:#42#:#r1", while a null refId gives
		// "repo#:#42".
		if (refId == null) {
			return repository + SEPARATOR + number;
		} else {
			return repository + SEPARATOR + number + SEPARATOR + refId;
		}
	}
}
