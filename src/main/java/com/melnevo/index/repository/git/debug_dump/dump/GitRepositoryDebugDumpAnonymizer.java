package com.melnevo.index.repository.git.debug_dump.dump;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.committree.CommitTree;
import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.GitRefUtils;

/**
 * Creates a copy of the recorded states of a git debug dump in which all branch names except the default branch are
 * replaced by generated names ("branch-1", "branch-2", ...), so that the dump can be shared. Commit graphs and
 * head refs are not part of the anonymized dump. The mapping of the original to the generated names is kept.
 */
public class GitRepositoryDebugDumpAnonymizer {

	private final String defaultBranchName;

	/** The generated names by original branch name, in the order of generation. */
	private final Map<String, String> anonymizedBranchNames = new LinkedHashMap<>();

	private final Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState = new HashMap<>();

	private final Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState = new HashMap<>();

	private final Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevisionByState;

	private final Map<EGitRepositoryDumpState, IChangeRetrieverCommitTree> commitTreesByState = new HashMap<>();


	private GitRepositoryDebugDumpAnonymizer(String defaultBranchName,
			Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevisionByState) {
		this.defaultBranchName = defaultBranchName;
		this.initialDefaultBranchRootRevisionByState = initialDefaultBranchRootRevisionByState;
	}

	/** Creates the anonymized copies of the given recorded states. */
	public static GitRepositoryDebugDumpAnonymizer createAnonymizer(
			Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState,
			Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState,
			Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevisionByState,
			Map<EGitRepositoryDumpState, IChangeRetrieverCommitTree> commitTreesByState,
			Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> commitGraphsByState,
			Map<EGitRepositoryDumpState, Collection<BranchHeadRef>> branchHeadRefsByState,
			GitConnectorConfigurationDump configurationDump) {
		GitRepositoryDebugDumpAnonymizer anonymizer = new GitRepositoryDebugDumpAnonymizer(
				configurationDump.defaultBranchName, initialDefaultBranchRootRevisionByState);
		repositoryDumpsByState.forEach((state, dump) -> anonymizer.repositoryDumpsByState.put(state,
				new GitRepositoryDump(CollectionUtils.map(dump.refs, anonymizer::anonymize), dump.commits)));
		branchNamesByCommitNameByState.forEach((state, branchNames) -> {
			Map<String, String> anonymized = new HashMap<>();
			branchNames.forEach((commit, branch) -> anonymized.put(commit, anonymizer.anonymizeBranchName(branch)));
			anonymizer.branchNamesByCommitNameByState.put(state, anonymized);
		});
		commitTreesByState.forEach((state, tree) -> {
			if (tree instanceof CommitTree commitTree) {
				anonymizer.commitTreesByState.put(state,
						commitTree.deepAnonymizedCopy(anonymizer::anonymizeBranchName));
			}
		});
		return anonymizer;
	}

	/** Returns the generated name of the branch; the default branch and anonymous branches keep their names. */
	private @Nullable String anonymizeBranchName(@Nullable String branchName) {
		if (branchName == null || branchName.equals(defaultBranchName)
				|| GitRefUtils.isAnonymousBranchName(branchName)) {
			return branchName;
		}
		return anonymizedBranchNames.computeIfAbsent(branchName,
				name -> "branch-" + (anonymizedBranchNames.size() + 1));
	}

	private RefDump anonymize(RefDump ref) {
		RefDump target = null;
		if (ref.target != null) {
			target = anonymize(ref.target);
		}
		String name = ref.name;
		if (name.startsWith(GitRefUtils.BRANCH_HEAD_REF_PREFIX)) {
			name = GitRefUtils.createBranchHeadRefName(anonymizeBranchName(GitRefUtils.determineBranchName(name)));
		}
		return new RefDump(name, ref.objectId, ref.peeledObjectId, target);
	}

	/** Returns the generated names by original branch name. */
	public Map<String, String> getAnonymizedBranchNamesByOriginalBranchName() {
		return anonymizedBranchNames;
	}

	/** Returns the repository states with anonymized ref names. */
	public Map<EGitRepositoryDumpState, GitRepositoryDump> getAnonymizedRepositoryDumpsByState() {
		return repositoryDumpsByState;
	}

	/** Returns the branch labels of the commits with anonymized branch names. */
	public Map<EGitRepositoryDumpState, Map<String, String>> getAnonymizedBranchNamesByCommitNameByState() {
		return branchNamesByCommitNameByState;
	}

	/** Returns the root revisions of the initial default branch (which contain no branch names). */
	public Map<EGitRepositoryDumpState, String> getInitialDefaultBranchRootRevision() {
		return initialDefaultBranchRootRevisionByState;
	}

	/** Returns the commit trees with anonymized branch names. */
	public Map<EGitRepositoryDumpState, IChangeRetrieverCommitTree> getAnonymizedCommitTreesByState() {
		return commitTreesByState;
	}
}
