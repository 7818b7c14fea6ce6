/*
 * Builds and submits an external job that runs the platform's merge request update trigger for one
 * merge request. The connector's repository type picks the trigger class through a switch. The job
 * is bound to the project, carries the merge request identifier as its parameter and is pinned to
 * the latest indexed commit of the source branch when the index has one. The project, commit index
 * and index layer given to the constructor are shared by every scheduling call.
 */
package com.melnevo.index.merge_request;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.mock_connector.ArtificialMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;

/**
 * Schedules the platform's {@link MergeRequestUpdateTriggerBase merge request update trigger} for a merge request of a
 * project, on the latest analyzed commit of the merge request's source branch.
 */
public class MergeRequestUpdateTriggerScheduler {

	private final InternalProjectId projectId;

	/**
	 * Queried on each call for the newest indexed commit of the merge request's source branch.
	 */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Handed to the scheduler communicator together with each built job.
	 */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public MergeRequestUpdateTriggerScheduler(InternalProjectId projectId, CommitDescriptorIndex commitDescriptorIndex,
			IndexLayer indexLayer) {
		this.projectId = projectId;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.indexLayer = indexLayer;
	}

	/**
	 * Schedules the update trigger of the given connector's platform for the merge request, so that it votes on the
	 * merge request even if nothing voting-relevant changed.
	 */
	public void scheduleUpdateTriggerWithForcedVote(MergeRequest mergeRequest, ConnectorConfiguration connector,
			EMergeRequestUpdateTriggerSchedulingReason reason) throws StorageException {
		// A connector without a repository type cannot select a trigger, so it fails before any
		// job is built, with the same exception type as an unsupported type.
		ERepositoryConnector type = connector.getRepositoryType().orElseThrow(() -> new StorageException(
				"Connector " + connector.getIdentifier() + " has no repository type."));
		// The scheduling reason is formatted from the numeric merge request ID, while the job
		// parameter carries the full identifier.
		JobDescriptor.Builder job = JobDescriptor.forProject(projectId)
				.withPrivilegedTrigger(getUpdateTriggerClass(type))
				.withSchedulingReason(reason.format(mergeRequest.identifier.id()))
				.withParameter(new MergeRequestUpdateTriggerBase.JobParameter(mergeRequest.identifier, true, null));
		// The lookup is empty if the source branch has no indexed commit yet, for example right
		// after the branch was pushed.
		Optional<CommitDescriptor> sourceHead = commitDescriptorIndex.getLatestCommitForBranch(mergeRequest.sourceBranch)
				.map(ParentedCommitDescriptor::getCommit);
		// Without a commit the job is still scheduled, just not pinned to a commit of the source
		// branch.
		if (sourceHead.isPresent()) {
			job.withCommit(ISchedulingCommit.plain(sourceHead.get()));
		}
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, job.build());
	}

	/** Returns the merge request update trigger of the given platform. */
	private static Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> getUpdateTriggerClass(
			ERepositoryConnector type) throws StorageException {
		// Each connector type that supports merge requests maps to its own trigger; for example,
		// GITEA selects the Gitea trigger.
		return switch (type) {
			case GITHUB -> GitHubMergeRequestUpdateTrigger.class;
			case GITLAB -> GitLabMergeRequestUpdateTrigger.class;
			case BITBUCKET -> BitbucketCloudMergeRequestUpdateTrigger.class;
			case BITBUCKET_SERVER -> BitbucketServerMergeRequestUpdateTrigger.class;
			case AZURE_DEVOPS_GIT -> AzureDevOpsGitMergeRequestUpdateTrigger.class;
			case SCM_MANAGER -> ScmManagerMergeRequestUpdateTrigger.class;
			case GITEA -> GiteaMergeRequestUpdateTrigger.class;
			case ARTIFICIAL_MERGE_REQUEST -> ArtificialMergeRequestUpdateTrigger.class;
			// Any other connector type has no trigger, and this surfaces as a StorageException to
			// the caller of scheduleUpdateTriggerWithForcedVote.
			default -> throw new StorageException("Connector type " + type + " has no merge request update trigger.");
		};
	}
}
