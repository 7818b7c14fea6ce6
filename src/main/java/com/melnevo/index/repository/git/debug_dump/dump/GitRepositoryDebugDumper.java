/*
 * Collects snapshots of a git repository's state at named dump states and writes them as
 * pretty-printed JSON files into a new dump directory. It can also write an anonymized copy of the
 * same files. Each record method stores a copy or a derived view in a map keyed by
 * EGitRepositoryDumpState, so recording the same state twice keeps only the latest value.
 * performDump later passes writeDump to DebugDumperRegistry and picks the rollback event only if a
 * rollback exception was recorded. Record and dump calls go through runSafe, so their exceptions
 * are logged as warnings instead of reaching the indexing code.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.debug.DebugDumpOption;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.NonNull;

/** Provides a debug dump of the state of a git repository and the corresponding connector configuration that should help debugging errors during indexing. */
public final class GitRepositoryDebugDumper implements
		IGitRepositoryDebugDumper {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * File name prefixes: dumpMap writes one file per recorded state, named prefix + "_" + the
	 * state's readable name + ".json", for example repository-state_<readable name>.json.
	 */
	public static final String REPOSITORY_STATE = "repository-state";
	public static final String BRANCH_NAMES_BY_COMMIT_NAME = "branch-names-by-commit-name";
	public static final String INITIAL_DEFAULT_BRANCH_ROOT_REVISION = "initial-default-branch-root-revision";
	private static final String COMMIT_TREES_HUMAN_READABLE = "commit-trees-human-readable";
	public static final String COMMIT_TREES_SERIALIZED = "commit-trees-serialized";
	public static final String COMMIT_GRAPHS = "commit-graphs";
	/**
	 * Full file names written once per dump, not once per state.
	 */
	public static final String CONNECTOR_CONFIGURATION_JSON = "connector-configuration.json";
	public static final String BRANCH_HEAD_REFS = "branch-head-refs";
	private static final String BRANCH_LABELER_ARGS_TXT = "branch-labeler-args.txt";
	private static final String ROLLBACK_ID_PREFIX = "rollback-id_";
	/**
	 * Subdirectory of the dump directory that receives every anonymized file except the
	 * anonymization mapping.
	 */
	private static final String ANONYMIZED_DUMP_DIRECTORY = "anonymized";
	private static final String ANONYMIZATION_MAPPING_FILE_NAME = "anonymization-mapping.json";

	/**
	 * Built once in the constructor from the connector settings. It feeds the configuration JSON,
	 * the branch labeler arguments and the anonymizer.
	 */
	private final GitConnectorConfigurationDump configurationDump;

	private final DebugDumpOption option;
	private final Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, IChangeRetrieverCommitTree> commitTreesByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> commitGraphsByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevisionByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, Collection<BranchHeadRef>> branchHeadRefsByState = new HashMap<>();
	private final ProjectInfo projectInfo;
	/** The recorded rollback exception, if any. Determines the dump event and the name of the dump directory. */
	private RepositoryNeedsRollbackException rollbackException;

	/** Creates a new {@link GitRepositoryDebugDumper} instance storing all necessary configuration parameters for producing the Debug dump. */
	public GitRepositoryDebugDumper(ProjectInfo projectInfo, String defaultBranchName,
									IncludeExcludeRegexSupport branchPatternSupport,
									PatternList importantBranchPatterns, String startRevisionOrDate,
									String endRevisionOrDate, boolean branchingEnabled, DebugDumpOption option,
									boolean keepResurrectedBranchHistory) {
		this.projectInfo = projectInfo;
		this.option = option;

		configurationDump = new GitConnectorConfigurationDump(defaultBranchName, branchPatternSupport,
				importantBranchPatterns, startRevisionOrDate, endRevisionOrDate, branchingEnabled,
				keepResurrectedBranchHistory);
	}

	/**
	 * Runs the action and logs any Exception as a warning labelled with the operation name, so a
	 * failing record or dump step never interrupts indexing. Errors are not caught and still
	 * propagate.
	 */
	private static void runSafe(RunnableWithException<?> action, String operation) {
		try {
			action.run();
		} catch (Exception e) {
			LOGGER.warn("Error during {}", operation, e);
		}
	}

	@Override
	public void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository) {
		// The repository is read through JGit at call time. If getRepositoryDump throws, put is
		// never reached, so any earlier entry for that state stays unchanged.
		runSafe(() -> repositoryDumpsByState.put(state, getRepositoryDump(repository)), "recordRepositoryState");
	}

	@Override
	public void recordBranchNamesByCommitName(EGitRepositoryDumpState state,
											  Map<String, String> branchNamesByCommitName) {
		// Map.copyOf takes an unmodifiable snapshot and throws on null keys or values; runSafe
		// then only logs the failure, and nothing is recorded for that state.
		runSafe(() -> branchNamesByCommitNameByState.put(state, Map.copyOf(branchNamesByCommitName)),
				"recordBranchNamesByCommitName");
	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState state, IChangeRetrieverCommitTree commitTree) {
		runSafe(() -> commitTreesByState.put(state, commitTree.deepCopy()), "recordCommitTree");
	}

	@Override
	public void recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState state,
													   String initialDefaultBranchRootRevision) {
		runSafe(() -> initialDefaultBranchRootRevisionByState.put(state, initialDefaultBranchRootRevision),
				"recordInitialDefaultBranchRootRevision");
	}

	@Override
	public void recordCommitGraph(EGitRepositoryDumpState state, Map<String, CommitGraphNode> nodesByName) {
		// Nodes are converted to CommitGraphNodeDump at call time, so only that conversion is kept
		// for the state.
		runSafe(() -> commitGraphsByState.put(state, getCommitGraphNodeDump(nodesByName)), "recordCommitGraph");
	}

	@Override
	public void recordRollbackException(RepositoryNeedsRollbackException rollbackException) {
		// Only one rollback exception is held, and a later call replaces it. Whether it is set
		// decides both the dump event and the directory name in writeDump.
		runSafe(() -> this.rollbackException = rollbackException, "recordRollbackException");
	}

	@Override
	public void recordBranchHeadRefs(EGitRepositoryDumpState state, Collection<BranchHeadRef> branchHeadRefs) {
		// The collection is stored as passed, without a copy, unlike the maps and commit trees
		// recorded above.
		runSafe(() -> branchHeadRefsByState.put(state, branchHeadRefs), "recordExtractedBranchesWithHeadCommit");
	}

	private static Map<String, CommitGraphNodeDump> getCommitGraphNodeDump(Map<String, CommitGraphNode> nodesByName) {
		// Maps.transformValues returns a lazy view. Map.copyOf forces every node to be converted
		// now, so the stored map no longer reads from nodesByName.
		return Map.copyOf(Maps.transformValues(nodesByName, node -> new CommitGraphNodeDump(node)));
	}

	@Override
	public void performDump() {
		runSafe(() -> {
			// The event chosen here matches the one writeDump puts into the directory name, so
			// both stay consistent for the same dump.
			if (rollbackException != null) {
				DebugDumperRegistry.writeDump(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, projectInfo, option, this::writeDump);
			} else {
				DebugDumperRegistry.writeDump(EDebugDumpEvent.USER_REQUESTED_GIT_DUMP, projectInfo, option, this::writeDump);
			}
		}, "performDump");
	}

	/** Extracts a dump of the git repository wrapping git operations getting all necessary data */
	public static GitRepositoryDump getRepositoryDump(GitMainRepository repository) throws RepositoryException {
		// try-with-resources closes the Git handle. The commits are therefore copied into an
		// ImmutableList before the handle closes, while the lazy log iterable can still be read.
		try (Git git = repository.createGit()) {
			// log().all() walks the commits reachable from all refs, not just HEAD.
			List<RevCommit> commits = ImmutableList.copyOf(git.log().all().call());
			// ListMode.ALL lists remote-tracking branches as well as local ones.
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			// The boolean only selects the constructor that converts JGit Ref and RevCommit
			// objects into dump objects.
			return new GitRepositoryDump(refs, commits, true);
		} catch (GitAPIException | IOException e) {
			// Checked JGit and IO failures are wrapped, so callers only handle
			// RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Writes the dump into a new directory below the given parent directory. An anonymized dump is written in
	 * addition if the dump option requests anonymization.
	 */
	private void writeDump(File parentDirectory) throws JsonSerializationException, IOException {
		// e.g. <rollback id or random UUID>_<timestamp>_<event>
		Path dumpDirectory;

		// With a rollback, the directory is named after the rollback id, so the dump can be
		// matched to the rollback that triggered it.
		if (rollbackException != null) {
			dumpDirectory = Files.createDirectories(parentDirectory.toPath()
					.resolve(rollbackException.getRollbackId() + "_" +
							System.currentTimeMillis() + "_" + EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK));
			// Marker file whose name and content both carry the id: a rollback id of 7 gives
			// rollback-id_7.txt containing "7".
			Path rollbackIdPath = dumpDirectory.resolve(ROLLBACK_ID_PREFIX + rollbackException.getRollbackId() + ".txt");
			FileSystemUtils.writeFileUTF8(rollbackIdPath, String.valueOf(rollbackException.getRollbackId()));
		} else {
			// A random UUID keeps the names of two user-requested dumps distinct even if they
			// start in the same millisecond.
			Path tempDir = parentDirectory.toPath()
					.resolve(UUID.randomUUID() + "_" + System.currentTimeMillis() + "_" + EDebugDumpEvent.USER_REQUESTED_GIT_DUMP);
			LOGGER.warn("Writing dump '{}'.", tempDir);
			// createDirectories creates missing parent directories and does not fail if the
			// directory already exists.
			dumpDirectory = Files.createDirectories(tempDir);
		}

		// The regular files are written first. Any exception stops the method, so the anonymized
		// files and the configuration files are then not written.
		writeRegularDump(dumpDirectory);

		// The anonymizer is built from the same maps the regular dump just wrote, so both sets
		// cover the same states.
		if (option.anonymize) {
			GitRepositoryDebugDumpAnonymizer anonymizer = GitRepositoryDebugDumpAnonymizer.createAnonymizer(
					repositoryDumpsByState, branchNamesByCommitNameByState,
					initialDefaultBranchRootRevisionByState, commitTreesByState, commitGraphsByState,
					branchHeadRefsByState, configurationDump
			);
			writeAnonymizedDump(anonymizer, dumpDirectory);
		}

		// The configuration is written last, into the top-level dump directory, next to the
		// regular files.
		Path connectorConfigurationPath = dumpDirectory.resolve(CONNECTOR_CONFIGURATION_JSON);
		FileSystemUtils.writeFileUTF8(connectorConfigurationPath,
				JsonUtils.serializeToJSONPrettyPrinted(configurationDump));
		Path branchLabelerArgumentsPath = dumpDirectory.resolve(BRANCH_LABELER_ARGS_TXT);
		// The same settings rendered as command line parameters for the branch labeler, stored as
		// plain text.
		FileSystemUtils.writeFileUTF8(branchLabelerArgumentsPath,
				configurationDump.toGitBranchLabelerCommandLineParameters());
	}

	/**
	 * Only states that were actually recorded produce files. A state missing from a map simply has
	 * no file for that prefix.
	 */
	private void writeRegularDump(Path dumpDirectory) throws JsonSerializationException, IOException {
		dumpMap(repositoryDumpsByState, REPOSITORY_STATE, dumpDirectory);
		dumpMap(branchNamesByCommitNameByState, BRANCH_NAMES_BY_COMMIT_NAME, dumpDirectory);
		dumpMap(initialDefaultBranchRootRevisionByState, INITIAL_DEFAULT_BRANCH_ROOT_REVISION, dumpDirectory);

		// Commit trees are written twice: as the readable text from getCommitTreeDump, and as
		// Base64 of their Java-serialized bytes.
		dumpMap(getCommitTreeDumpsByState(commitTreesByState), COMMIT_TREES_HUMAN_READABLE, dumpDirectory);
		dumpMap(getSerializedCommitTreeDumpsByState(commitTreesByState), COMMIT_TREES_SERIALIZED, dumpDirectory);

		dumpMap(commitGraphsByState, COMMIT_GRAPHS, dumpDirectory);
		dumpMap(branchHeadRefsByState, BRANCH_HEAD_REFS, dumpDirectory);
	}

	/**
	 * The mapping from original to anonymized branch names is written into the top-level
	 * directory. Only after that is dumpDirectory switched to the anonymized subdirectory.
	 */
	private static void writeAnonymizedDump(GitRepositoryDebugDumpAnonymizer anonymizer, Path dumpDirectory) throws JsonSerializationException, IOException {
		// write anonymization mapping first
		FileSystemUtils.writeFileUTF8(dumpDirectory.resolve(ANONYMIZATION_MAPPING_FILE_NAME),
				JsonUtils.serializeToJSONPrettyPrinted(anonymizer.getAnonymizedBranchNamesByOriginalBranchName()));

		// Reassigning the parameter sends every file written below into the anonymized
		// subdirectory.
		dumpDirectory = dumpDirectory.resolve(ANONYMIZED_DUMP_DIRECTORY);

		dumpMap(anonymizer.getAnonymizedRepositoryDumpsByState(), REPOSITORY_STATE, dumpDirectory);
		dumpMap(anonymizer.getAnonymizedBranchNamesByCommitNameByState(), BRANCH_NAMES_BY_COMMIT_NAME, dumpDirectory);
		dumpMap(anonymizer.getInitialDefaultBranchRootRevision(), INITIAL_DEFAULT_BRANCH_ROOT_REVISION, dumpDirectory);

		var anonymizedCommitTreesByState = anonymizer.getAnonymizedCommitTreesByState();
		dumpMap(getCommitTreeDumpsByState(anonymizedCommitTreesByState), COMMIT_TREES_HUMAN_READABLE, dumpDirectory);
		dumpMap(getSerializedCommitTreeDumpsByState(anonymizedCommitTreesByState), COMMIT_TREES_SERIALIZED, dumpDirectory);

		dumpMap(anonymizer.getAnonymizedCommitGraphsByState(), COMMIT_GRAPHS, dumpDirectory);
		dumpMap(anonymizer.getAnonymizedBranchHeadRefsByState(), BRANCH_HEAD_REFS, dumpDirectory);

		// write the anonymized config
		Path connectorConfigurationPath = dumpDirectory.resolve(CONNECTOR_CONFIGURATION_JSON);
		// Only the configuration JSON is written for the anonymized set; no branch labeler
		// arguments file is written there.
		FileSystemUtils.writeFileUTF8(connectorConfigurationPath,
				JsonUtils.serializeToJSONPrettyPrinted(anonymizer.getAnonymizedConfigurationDump()));
	}

	private static Map<EGitRepositoryDumpState, String> getCommitTreeDumpsByState(
			Map<EGitRepositoryDumpState, IChangeRetrieverCommitTree> commitTreesByState
	) {
		Map<EGitRepositoryDumpState, String> commitTreeDumpsByState = new HashMap<>();
		// The result is a new map, so the caller's map of commit trees is not changed.
		commitTreesByState.forEach((state, commitTree) -> commitTreeDumpsByState.put(state, commitTree.getCommitTreeDump()));
		return commitTreeDumpsByState;
	}

	private static Map<EGitRepositoryDumpState, String> getSerializedCommitTreeDumpsByState(
			Map<EGitRepositoryDumpState, IChangeRetrieverCommitTree> commitTreesByState
	) {
		Map<EGitRepositoryDumpState, String> serializedCommitTreeDumpsByState = new HashMap<>();
		commitTreesByState.forEach((state, commitTree) -> {
			try {
				// If serialization fails for one state, that failure is only logged and the state
				// is skipped. The serialized files can therefore cover fewer states than the
				// readable ones.
				serializedCommitTreeDumpsByState.put(state, Base64.getEncoder().encodeToString(
						SerializationUtils.serializeToByteArray(commitTree)
				));
			} catch (IOException e) {
				LOGGER.warn("Unable to dump commit tree data", e);
			}
		});
		return serializedCommitTreeDumpsByState;
	}

	private static <V> void dumpMap(
			Map<EGitRepositoryDumpState, V> map,
			String fileNamePrefix,
			Path dumpDirectory
	)
			throws IOException, JsonSerializationException {
		// HashMap iteration order is unspecified, but each state goes to its own file, so the
		// order does not affect the output.
		for (Map.Entry<EGitRepositoryDumpState, V> entry : map.entrySet()) {
			Path repositoryStatePath = dumpDirectory.resolve(constructFilename(fileNamePrefix, entry.getKey()));
			FileSystemUtils.writeFileUTF8(repositoryStatePath, JsonUtils.serializeToJSONPrettyPrinted(entry.getValue()));
		}
	}

	/**
	 * Shared naming rule for per-state files: prefix "commit-graphs" and readable name "x" give
	 * "commit-graphs_x.json".
	 */
	public static @NonNull String constructFilename(String fileNamePrefix, EGitRepositoryDumpState dumpState) {
		return fileNamePrefix + "_" + dumpState.getReadableName() + ".json";
	}
}
