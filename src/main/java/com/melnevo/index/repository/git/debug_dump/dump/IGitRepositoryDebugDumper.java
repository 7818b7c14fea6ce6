package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Collection;
import java.util.Map;

import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;

/** Records parts of a {@link GitMainRepository} and the connector's state while indexing and "debug dumps" them. */
public interface IGitRepositoryDebugDumper {

	/** Records the state of the repository (refs and commits) at the given dump state. */
	void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository);

	/** Records the branch names by commit name at the given dump state. */
	void recordBranchNamesByCommitName(EGitRepositoryDumpState state, Map<String, String> branchNamesByCommitName);

	/** Records a copy of the commit tree at the given dump state. */
	void recordCommitTree(EGitRepositoryDumpState state, IChangeRetrieverCommitTree commitTree);

	/** Records the root revision of the initial default branch at the given dump state. */
	void recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState state, String initialDefaultBranchRootRevision);

	/** Records the commit graph at the given dump state. */
	void recordCommitGraph(EGitRepositoryDumpState state, Map<String, CommitGraphNode> nodesByName);

	/** Records the rollback exception that causes the dump. */
	void recordRollbackException(RepositoryNeedsRollbackException rollbackException);

	/** Records the heads of the branches at the given dump state. */
	void recordBranchHeadRefs(EGitRepositoryDumpState state, Collection<BranchHeadRef> branchHeadRefs);

	/** Writes out everything that was recorded. */
	void performDump();
}
