/*
 * Collects snapshots of one Git connector run, keyed by EGitRepositoryDumpState, and writes them
 * to JSON files only when performDump is called with a rollback. Each record method keeps one
 * value per state, so recording the same state twice replaces the earlier value. performDump
 * stores the rollback exception and passes writeDump to DebugDumperRegistry, which supplies the
 * target directory. Anything recorded after performDump is not written by that call.
 */
package com.melnevo.index.repository.git.debug_dump;

import com.google.common.collect.ImmutableList;
import com.melnevo.index.repository.git.GitMainRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Records the state of a Git repository connector at relevant stages during a
 * single update run. This data is written if a rollback exception is detected in
 * the {@link #performDump(RepositoryNeedsRollbackException)} call.
 */
public class GitRepositoryDebugDumper implements IGitRepositoryDebugDumper {
	private static final Logger LOGGER = LogManager.getLogger();

	private final GitConnectorConfigurationDump configurationDump;
	/**
	 * A state that was never recorded simply has no entry, and dumpMap then writes no file for it.
	 */
	private final Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, Map<String, Long>> startTimestampsByBranchByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, String> commitTreesByState = new HashMap<>();
	private final ProjectInfo projectInfo;
	/**
	 * Null until performDump sets it; writeDump reads the rollback id from it.
	 */
	private RepositoryNeedsRollbackException rollbackException;

	/** Public constructor for {@link GitRepositoryDebugDumperFactory} */
	public GitRepositoryDebugDumper(ProjectInfo projectInfo, String defaultBranchName,
			IncludeExcludeRegexSupport branchPatternSupport, PatternList importantBranchPatterns,
			String startRevisionOrDate, String endRevisionOrDate) {
		this.projectInfo = projectInfo;
		// The configuration is captured once here and written as a single file, not per state.
		configurationDump = new GitConnectorConfigurationDump(defaultBranchName, branchPatternSupport,
				importantBranchPatterns, startRevisionOrDate, endRevisionOrDate);
	}

	@Override
	public void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository)
			throws RepositoryException {
		// The snapshot is taken at call time, so later commits or branch changes do not alter it.
		repositoryDumpsByState.put(state, getRepositoryDump(repository));
	}

	@Override
	public void recordBranchNamesByCommitName(EGitRepositoryDumpState state,
			Map<String, String> branchNamesByCommitName) {
		// Map.copyOf stores an immutable copy, so later changes by the caller do not leak into the
		// dump; it throws on null keys or values.
		branchNamesByCommitNameByState.put(state, Map.copyOf(branchNamesByCommitName));
	}

	@Override
	public void recordStartTimestampsByBranch(EGitRepositoryDumpState state,
			Map<String, Long> startTimestampsByBranch) {
		startTimestampsByBranchByState.put(state, Map.copyOf(startTimestampsByBranch));
	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState state, ICommitTree commitTree) {
		// Only the tree's dump string is kept, which fixes its content at this moment.
		commitTreesByState.put(state, commitTree.getCommitTreeDump());
	}

	@Override
	public void performDump(RepositoryNeedsRollbackException rollbackException) {
		// Must be set before the registry runs writeDump, which reads the rollback id.
		this.rollbackException = rollbackException;
		try {
			DebugDumperRegistry.writeDump(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK,
					projectInfo, this::writeDump);
		} catch (IOException | JsonSerializationException e) {
			// IO and serialization failures are logged and not rethrown, so performDump does not
			// throw for them.
			LOGGER.warn("Unable to dump repository information after rollback.", e);
		}
	}

	/** Dumps each entry in the given map into its own file in the `dumpDirectory` */
	private static <V> void dumpMap(Map<EGitRepositoryDumpState, V> map, String fileNamePrefix, Path dumpDirectory)
			throws IOException, JsonSerializationException {
		for (Map.Entry<EGitRepositoryDumpState, V> entry : map.entrySet()) {
			// For example, prefix "repository-state" with PRE_LABEL gives
			// "repository-state_pre-label.json".
			Path repositoryStatePath = dumpDirectory
					.resolve(fileNamePrefix + "_" + entry.getKey().getReadableName() + ".json");
			FileSystemUtils.writeFile(repositoryStatePath.toFile(),
					JsonUtils.serializeToJSONPrettyPrinted(entry.getValue()));
		}
	}

	/** Returns a {@link GitRepositoryDump} for the given `repository` */
	private static GitRepositoryDump getRepositoryDump(GitMainRepository repository) throws RepositoryException {
		// try-with-resources closes the Git handle once commits and refs are read.
		try (Git git = repository.createGit()) {
			// log().all() walks commits reachable from every ref; the returned iterable is copied
			// into a list.
			List<RevCommit> commits = ImmutableList.copyOf(git.log().all().call());
			// ListMode.ALL lists local and remote-tracking branches alike.
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			return new GitRepositoryDump(refs, commits);
		} catch (GitAPIException | IOException e) {
			// Both failure types surface as RepositoryException from recordRepositoryState.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Writes the properties recorded in this instance into a new subdirectory of the
	 * given `directory`
	 */
	private void writeDump(File directory) throws JsonSerializationException, IOException {
		// The current-millis prefix gives each dump its own subdirectory under the registry's
		// directory.
		Path dumpDirectory = Files.createDirectories(directory.toPath().resolve(
				System.currentTimeMillis() + "_" + EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK));

		dumpMap(repositoryDumpsByState, "repository-state", dumpDirectory);

		dumpMap(branchNamesByCommitNameByState, "branch-names-by-commit-name", dumpDirectory);

		dumpMap(startTimestampsByBranchByState, "start-timestamps-by-branch", dumpDirectory);

		dumpMap(commitTreesByState, "commit-trees", dumpDirectory);

		Path connectorConfigurationPath = dumpDirectory.resolve("connector-configuration.json");
		FileSystemUtils.writeFile(connectorConfigurationPath.toFile(),
				JsonUtils.serializeToJSONPrettyPrinted(configurationDump));

		Path branchLabelerArgumentsPath = dumpDirectory.resolve("branch-labeler-args.txt");
		FileSystemUtils.writeFile(branchLabelerArgumentsPath.toFile(),
				configurationDump.toGitBranchLabelerCommandLineParameters());

		// The rollback id appears in both the file name and the content, e.g. id 42 gives
		// "rollback-id_42.txt" holding "42".
		Path rollbackIdPath = dumpDirectory.resolve("rollback-id_" + rollbackException.getRollbackId() + ".txt");
		FileSystemUtils.writeFile(rollbackIdPath.toFile(), rollbackException.getRollbackId() + "");
	}
}
