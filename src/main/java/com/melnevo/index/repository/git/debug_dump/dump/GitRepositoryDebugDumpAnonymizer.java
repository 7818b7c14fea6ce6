package com.melnevo.index.repository.git.debug_dump.dump;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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

	private final Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> commitGraphsByState = new HashMap<>();

	private final Map<EGitRepositoryDumpState, Collection<BranchHeadRef>> branchHeadRefsByState = new HashMap<>();

	private @Nullable GitConnectorConfigurationDump configurationDump;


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
		commitGraphsByState.forEach((state, graph) -> {
			Map<String, CommitGraphNodeDump> anonymized = new HashMap<>();
			graph.forEach((name, node) -> anonymized.put(name, anonymizer.anonymize(node)));
			anonymizer.commitGraphsByState.put(state, anonymized);
		});
		branchHeadRefsByState.forEach((state, refs) -> anonymizer.branchHeadRefsByState.put(state, CollectionUtils.map(
				refs, ref -> new BranchHeadRef(anonymizer.anonymizeBranchName(ref.branchName()), ref.headRevision()))));
		anonymizer.configurationDump = anonymizer.anonymize(configurationDump);
		return anonymizer;
	}

	private CommitGraphNodeDump anonymize(CommitGraphNodeDump node) {
		return new CommitGraphNodeDump(node.name, node.message, node.commitTimestamp, node.authorTime,
				anonymizeBranchName(node.branchName), anonymizeNodes(node.parents), anonymizeNodes(node.successors));
	}

	private @Nullable List<CommitGraphNodeDump> anonymizeNodes(@Nullable List<CommitGraphNodeDump> nodes) {
		if (nodes == null) {
			return null;
		}
		return CollectionUtils.map(nodes, this::anonymize);
	}

	/**
	 * Returns the configuration with branch patterns that select the anonymized names of exactly those known
	 * branches the original patterns selected.
	 */
	private GitConnectorConfigurationDump anonymize(GitConnectorConfigurationDump configuration) {
		return new GitConnectorConfigurationDump(configuration.defaultBranchName,
				anonymizePatterns(configuration.branchIncludePatterns),
				anonymizePatterns(configuration.branchExcludePatterns),
				anonymizePatterns(configuration.importantBranchPatterns), configuration.startRevisionOrDate,
				configuration.endRevisionOrDate, configuration.branchingEnabled,
				configuration.keepResurrectedBranchHistory);
	}

	private List<Pattern> anonymizePatterns(List<Pattern> patterns) {
		List<Pattern> anonymized = new ArrayList<>();
		anonymizedBranchNames.forEach((original, name) -> {
			if (patterns.stream().anyMatch(pattern -> pattern.matcher(original).matches())) {
				anonymized.add(Pattern.compile(Pattern.quote(name)));
			}
		});
		if (patterns.stream().anyMatch(pattern -> pattern.matcher(defaultBranchName).matches())) {
			anonymized.add(Pattern.compile(Pattern.quote(defaultBranchName)));
		}
		return anonymized;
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

	/** Returns the commit graphs with anonymized branch names. */
	public Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> getAnonymizedCommitGraphsByState() {
		return commitGraphsByState;
	}

	/** Returns the branch heads with anonymized branch names. */
	public Map<EGitRepositoryDumpState, Collection<BranchHeadRef>> getAnonymizedBranchHeadRefsByState() {
		return branchHeadRefsByState;
	}

	/** Returns the connector configuration with branch patterns for the anonymized branch names. */
	public @Nullable GitConnectorConfigurationDump getAnonymizedConfigurationDump() {
		return configurationDump;
	}
}
