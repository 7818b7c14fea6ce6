/*
 * Builds a two-branch Git repository in a temporary directory, sets up a project on it through the
 * artificial merge request connector, and checks both the merge request the connector stores and
 * the merge base found in the stored history. Before anything is read, the setup callback
 * registers the external account and the clone directory option in the project's index layer. The
 * project then updates with the retriever, persister and content updater, in that order, and runs
 * the synchronizer. The assertions read the merge request index and the commit descriptor index of
 * that same project. The test mode toggle is forced on for the run and written back in finally.
 */
package com.melnevo.index.repository.git.mock_connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.ConnectorProject;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.git.GitChangePersister;
import com.melnevo.index.repository.git.GitContentUpdater;
import com.melnevo.index.repository.git.TwoBranchRepository;

/**
 * A project on a local Git repository through the artificial merge request connector (test mode): the connector's
 * triggers read the history, its synchronizer stores the merge request of a branch, and the merge base that the merge
 * request services start from is found in the stored history.
 */
class ArtificialMergeRequestTest {

	/** The merge request of branch "feature" into "master" is stored with its head; its merge base is the fork. */
	@Test
	void mergeRequestOfABranchIsStoredWithItsMergeBase(@TempDir Path directory) throws Exception {
		// The assertions treat commit three as the head of feature, four as a later commit on
		// master, and two as the point where the branches meet.
		TwoBranchRepository repository = TwoBranchRepository.create(directory.resolve("repo"));
		ConnectorConfiguration configuration = new ConnectorConfiguration("Artificial Merge Request Connector",
				"Connector Identifier");
		configuration.setOptionValue("Connector Identifier", "repo");
		// "local" must equal the name of the ExternalAccount registered in the setup callback,
		// whose URI is the repository's directory.
		configuration.setOptionValue("Account", "local");
		configuration.setOptionValue("Repository Path", "team/repo");
		configuration.setOptionValue("Included file names", "**.txt");
		configuration.setOptionValue("Default branch name", "master");
		// This single "feature -> master" pair is what makes exactly one merge request expected
		// below.
		configuration.setOptionValue("Branches for artificial merge requests", "feature -> master");
		// the shared test server runs in test mode: the toggle is restored, not switched off
		boolean testMode = EFeatureToggle.ENABLE_TEST_MODE.isEnabled();
		// The value saved just above is restored in finally, even if an assertion fails.
		EFeatureToggle.ENABLE_TEST_MODE.setFeatureToggle(true);
		try {
			ConnectorProject.inContainer(() -> {
				// The callback runs against the project's index layer before the update, so the
				// account and the clone directory already exist when the retriever reads the
				// repository.
				ConnectorProject project = new ConnectorProject(configuration, indexLayer -> {
					indexLayer.openGlobalIndex(ExternalAccountIndex.class).setExternalAccount(
							new ExternalAccount("local", repository.directory().toUri().toString()));
					RepositoryCloneOption clones = new RepositoryCloneOption();
					// Clones go under the temporary directory, so they are removed along with the
					// repository.
					clones.cloneDirectory = directory.resolve("clones").toString();
					ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
							RepositoryCloneOption.OPTION_ID, null, clones,
							indexLayer.openGlobalIndex(ServerOptionIndex.class));
				});
				// The classes run in the order given: the change retriever first, then the
				// persister, then the content updater.
				project.update(ArtificialMergeRequestChangeRetriever.class, GitChangePersister.class,
						GitContentUpdater.class);
				project.run(ArtificialMergeRequestSynchronizer.class, null);

				ProjectStorageSystem storage = project.indexLayer.openProjectStorageSystem(project.projectId);
				List<MergeRequest> mergeRequests = storage.openProjectIndex(MergeRequestIndex.class, null)
						.getAllMergeRequests();
				assertEquals(1, mergeRequests.size());
				MergeRequest mergeRequest = mergeRequests.get(0);
				assertEquals("feature", mergeRequest.sourceBranch);
				assertEquals("master", mergeRequest.targetBranch);
				// sourceHead holds the commit's name as a string, so it is compared with name()
				// rather than with the commit object.
				assertEquals(repository.three().name(), mergeRequest.sourceHead);

				// Commit times are multiplied by 1000 because the descriptors take milliseconds,
				// while Git records whole seconds.
				MergeBaseInfo mergeBase = MergeBaseResolver.computeMergeBaseInfo(
						new CommitDescriptor("feature", repository.three().getCommitTime() * 1000L),
						new CommitDescriptor("master", repository.four().getCommitTime() * 1000L),
						CommitDescriptorIndex.open(project.indexLayer, project.projectId)).orElseThrow();
				// The expected merge base lies on master at commit two's time, which is the fork
				// point of feature.
				assertEquals(new CommitDescriptor("master", repository.two().getCommitTime() * 1000L),
						mergeBase.getMergeBase());
			});
		} finally {
			EFeatureToggle.ENABLE_TEST_MODE.setFeatureToggle(testMode);
		}
	}
}
