/*
 * Uploads Gerrit review results for commits whose commit tree node is empty. The framework injects
 * the global and project indexes, and setContentIndex supplies the commit tree index and its
 * delta, which process reads. Process exits early in shadow mode or outside the relevant analysis
 * states. Otherwise it walks each added or changed commit tree key, keeps keys that name a Gerrit
 * branch, an EMPTY node and the latest commit on that branch, and runs one uploader per surviving
 * key. The uploader is given the project's only Gerrit connector identifier.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.comments.FindingClustersByPathIndex;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This trigger only uploads results if the built revision is empty. Otherwise {@link GerritAnalysisResultUploadTrigger}
 * will handle the upload.
 */
@ASolmeRioProcessor(description = "Triggered on every commit for a Gerrit project, becomes active if commit is empty")
public class GerritEmptyCommitResultUploadTrigger extends GerritTriggerBase {

	/** Matches commit tree keys of the form {@code branchName:commitHash}. */
	private static final Pattern KEY_PATTERN = Pattern.compile("^(?<branchName>[^:]+):(?<commitHash>[^:]+)$");

	/** Global {@link ServerOptionIndex}. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/** The index to get data about the built commit. */
	public CommitTreeIndex commitTreeIndex;

	/** The delta of the commit tree index with the previous run. */
	private KeyDelta commitTreeDelta;

	/** Global {@link ProjectIndex}. */
	@ASolmeRioFieldParameter(parameter = "projects", attribute = "r-global")
	public ProjectIndex projectIndex;

	/** {@link MetaIndex} of current project. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex projectMetaIndex;

	/** {@link FindingClustersByPathIndex} of the current project. */
	@ASolmeRioFieldParameter(parameter = "finding-clusters-by-path", attribute = "r-index")
	public FindingClustersByPathIndex findingClustersByPathIndex;

	/** Set indexes. */
	@ASolmeRioParameter(name = "commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The commitTreeDelta.") KeyDelta commitTreeDelta) {
		// The annotation declares exactly one commit-tree parameter, and process dereferences
		// commitTreeDelta, so this setter must have run before process.
		this.commitTreeIndex = commitTreeIndex;
		this.commitTreeDelta = commitTreeDelta;
	}

	@Override
	public Void process() throws SolmeRioException {
		// Either condition ends the run with no upload, leaving every key in the delta untouched.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)
				|| !VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
						.contains(analysisProgressIndex.getAnalysisState())) {
			return null;
		}

		// Only keys added or changed since the previous run are examined, and unchanged keys are
		// not revisited.
		List<String> addedOrChangedKeysAsStrings = commitTreeDelta.getAddedOrChangedKeysAsStrings();
		String projectAlias = ProjectUtils.resolveProjectAlias(projectName, projectIndex);
		// The identifier is resolved once before the loop, and resolution fails with an assertion
		// when the project has more than one Gerrit connector.
		String gerritRepositorIdentifier = getGerritRepositoryConnectorId(projectMetaIndex);

		for (String key : addedOrChangedKeysAsStrings) {
			// A key such as "feature:3f2a" matches with branchName "feature" and commitHash
			// "3f2a". Keys with no colon, or with two colons such as "a:b:c", fail to match and
			// are skipped.
			Matcher matcher = KEY_PATTERN.matcher(key);
			if (!matcher.matches()) {
				continue;
			}

			String branchName = matcher.group("branchName");
			String commitHash = matcher.group("commitHash");
			if (!GerritUtils.isGerritBranch(branchName)) {
				continue;
			}

			CommitTree commitTree = commitTreeIndex.loadTree();
			// The node is looked up by both hash and branch name, because a revision is identified
			// by the pair.
			ICommitTreeNode node = commitTree.getNodeByRevision(new CommitTreeRevision(commitHash, branchName));

			// Nodes in any state other than EMPTY are skipped here.
			if (node.getState() != ECommitTreeNodeState.EMPTY) {
				continue;
			}

			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled, isIgnoreYellowFindingsForCommentsEnabled,
					isDetailedLineCommentsEnabled, isVotingEnabled);

			// The scheduling commit is built from the node's branch and its adjusted timestamp,
			// not from the hash. The same descriptor drives the latest-commit check, the links,
			// the comment engine and the uploader.
			CommitDescriptor schedulingCommit = new CommitDescriptor(node.getRevision().getBranchName(),
					node.getAdjustedTimestamp().getAsLong());
			// Commits that CommitVotingTriggerBase reports as not the latest on their branch are
			// skipped.
			if (CommitVotingTriggerBase.isNotLatestCommitOnBranch(schedulingCommit, commitTree)) {
				continue;
			}

			MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(BaseUrlOption.getBaseUrl(serverOptionIndex),
					projectAlias, schedulingCommit);
			ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(schedulingCommit,
					getTrackedFindingsByIdIndex(branchName), findingClustersByPathIndex, linkProvider);
			// The uploader shares the link provider and review comment engine built above, so its
			// comments link to this scheduling commit. Each matching key triggers its own execute
			// call.
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(schedulingCommit, "",
					reviewLabel, ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName), commitDescriptorIndex,
					repositoryLogIndex, repositoryLogFileIndex,
					getTrackedFindingsByIdIndex(branchName), findingChurnListIndex,
					analysisProgressIndex, findingBlacklistIndex, rawElementHistoryStore, gerritConfigurationParameters,
					linkProvider, getAccountCredentials(), voteIncludeSupport, gerritRepositorIdentifier, reviewCommentEngine,
					getLogger());
			gerritAnalysisResultUploader.execute();
		}
		return null;
	}

	@SuppressWarnings({ "solmerio:pmd:libAvoidOptional", "solmerio:pmd:libAvoidMethodsWithOptionalParameter" })
	public static String getGerritRepositoryConnectorId(MetaIndex projectMetaIndex)
			throws StorageException, AssertionError {
		List<ConnectorConfiguration> connectors = GerritAnalysisResultUploadTrigger
				.getAllGerritConnectors(projectMetaIndex);
		// An empty list passes this assertion, and two or more connectors fail it. With exactly
		// one connector, getAny returns that connector.
		CCSMAssert.isFalse(connectors.size() > 1, "Only ever works for a single gerrit connector per project."
				+ " Using more than one is not supported.");
		return CollectionUtils.getAny(connectors).getIdentifier();
	}

}
