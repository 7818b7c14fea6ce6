package com.melnevo.index.repository.git.debug_dump.replay;

import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A connector to a git repository built from a debug dump. The commit graph, the branch names and the commit tree
 * are read from the dump instead of being created from an actual git repository.
 */
public class GitDebugDumpRepositoryConnection extends GitRepositoryConnection {

	/**
	 * A map to read the commit graph from the provided dump
	 */
	private final Map<String, CommitGraphNode> nodesByName;

	/**
	 * A map to read the branch names by commit name from the provided dump
	 */
	private final Map<String, String> branchesByCommitName;

	/**
	 * A commit tree from the provided dump
	 */
	private final IChangeRetrieverCommitTree commitTree;

	/**
	 * Branch head refs read from the dump; handed unchanged to every commit graph built by this
	 * connection.
	 */
	private final Collection<BranchHeadRef> branchHeadRefs;

	/**
	 * Replays a dump directory instead of cloning: the dump path is passed as the repository URI
	 * so the base class has a location, but no git access happens afterwards.
	 */
	public GitDebugDumpRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep, Path debugDumpPath, String userName, String password,
			@Nullable GitPrivateKeyOption privateKeyOption, ICancelable cancelable,
			boolean keepResurrectedBranchHistory) throws RepositoryException {
		super(
				connectorBaseParameterStep,
				gitParameterStep,
				new GitCredentials(userName, password, debugDumpPath.toUri(), privateKeyOption),
				cancelable,
				false,
				true
		);

		// Reading the commit graph first also reads the post-label branch names, so a dump missing
		// either file fails here before anything is persisted.
		nodesByName = GitRepositoryDebugDumpReader.readCommitGraph(debugDumpPath);
		branchesByCommitName = GitRepositoryDebugDumpReader.readBranchesByCommitName(debugDumpPath);

		// The branch names and default branch root revision must be in the git info index before
		// labeling, because the base class reads them from there.
		try {
			GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();

			gitInfoIndex.persistBranchNamesByCommitName(branchesByCommitName);
			gitInfoIndex.storeInitialDefaultBranchRootRevision(
					GitRepositoryDebugDumpReader.readInitialDefaultBranchRootRevision(debugDumpPath));
		} catch (StorageException e) {
			// A storage failure is turned into an assertion failure, so construction does not
			// continue with a half-filled index.
			CCSMAssert.fail("Could not persist branch names by commit name", e);
		}

		branchHeadRefs = GitRepositoryDebugDumpReader.readBranchHeadRefs(debugDumpPath);

		// The pre-label tree is kept because labeling and expansion must start from the state
		// before the dumped run labeled it.
		commitTree = GitRepositoryDebugDumpReader.readCommitTree(debugDumpPath, EGitRepositoryDumpState.PRE_LABEL);

		// Assigned after super(), so it is not yet set while the base constructor runs.
		this.keepResurrectedBranchHistory = keepResurrectedBranchHistory;
	}

	/**
	 * Ignores the old nodes and the cross-repository index: every call returns a graph over the
	 * same dumped node map.
	 */
	@Override
	public RawCommitGraph buildCommitGraph(List<? extends ICommitTreeNode> oldNodes,
										   CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess) {
		return new RawCommitGraph(nodesByName, branchHeadRefs);
	}

	/**
	 * The caller's branch map and commit tree are replaced with the dumped ones, so labeling
	 * starts from the dump's pre-label state.
	 */
	@Override
	protected @NonNull PathBuildingBranchLabeler createBranchLabeler(Map<String, String> branchByCommitFromGitInfoIndex,
																	 ICommitTree ignored,
																	 Map<String, CommitGraphNode> nodesByName,
																	 Collection<BranchHeadRef> branchHeadRefs) {
		return super.createBranchLabeler(branchesByCommitName, commitTree, nodesByName, branchHeadRefs);
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree ignored)
			throws RepositoryException, RescheduleRequestedException {
		// the passed commit tree is already post label, but we need to pass a pre-label one
		return super.expandCommitTreeNodes(commitTree);
	}

	/**
	 * Exposes the pre-label tree read from the dump, not a tree rebuilt by labeling.
	 */
	public ICommitTree getCommitTree() {
		return commitTree;
	}

	@Override
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException {
		// A debug dump is already synchronized, by skipping this step we avoid interacting with the missing git
		// repository
		return true;
	}

	/**
	 * Without this override the base class would try to read branch pointers from a git repository
	 * that does not exist.
	 */
	@Override
	protected void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName) {
		// Same as synchronize() above: skip this step, because we do not have git
	}
}
