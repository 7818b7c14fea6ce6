/*
 * Gathers git connector settings from command line options into fields, builds a repository
 * connection on top of in-memory stores only, and expands a fresh in-memory commit tree from that
 * connection. A subclass first lets the option setters run, then calls
 * createGitRepositoryConnection, which reads the fields when it builds its parameters, and passes
 * the result to expandCommitTree. A debug dump path takes precedence over the repository URL.
 * Every index gets its own new InMemoryStore, so nothing is kept between calls or runs.
 */
package com.melnevo.index.repository.git;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.replay.GitDebugDumpRepositoryConnection;

/**
 * Base class of command line tools that read a git repository (or a git debug dump) into a commit tree in memory,
 * configured like a git connector (see the options).
 */
public abstract class GitCommandLineToolBase extends CommandLineBase<Exception> {

	/** The default branch. */
	protected String defaultBranchName = GitRefUtils.MASTER_BRANCH;

	/** The directory of a git debug dump to replay instead of a repository, if any. */
	protected @Nullable Path debugDumpPath;

	/**
	 * Required unless debugDumpPath is set; createGitRepositoryConnection throws a
	 * RepositoryException when both are missing.
	 */
	private @Nullable String repositoryUrl;

	private @Nullable String username;

	/**
	 * May stay null, like username; both are passed on as they are to the credentials or the dump
	 * connection.
	 */
	private @Nullable String password;

	/**
	 * Defaults to a git-tool-clones subdirectory of the JVM temp directory, for example
	 * /tmp/git-tool-clones when java.io.tmpdir is /tmp.
	 */
	private Path cloneDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "git-tool-clones");

	/**
	 * Left empty, it means every branch, because createGitRepositoryConnection then uses the
	 * pattern .* in its place.
	 */
	private final List<String> branchIncludePatterns = new ArrayList<>();

	private final List<String> branchExcludePatterns = new ArrayList<>();

	private final List<String> importantBranchPatterns = new ArrayList<>();

	private @Nullable String startRevisionOrDate;

	private @Nullable String endRevisionOrDate;

	private boolean branchingEnabled = true;

	/**
	 * Only read when a debug dump is replayed; the live repository connection does not receive it.
	 */
	private boolean keepResurrectedBranchHistory = false;

	@Option(shortName = 'r', longName = "repository", description = "URL or path of the git repository")
	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	@Option(shortName = 'u', longName = "user", description = "User name for the repository")
	public void setUsername(String username) {
		this.username = username;
	}

	@Option(longName = "password", description = "Password or access token for the repository")
	public void setPassword(String password) {
		this.password = password;
	}

	@Option(longName = "clone-directory", description = "Directory the repository is cloned into")
	public void setCloneDirectory(String cloneDirectory) {
		this.cloneDirectory = Paths.get(cloneDirectory);
	}

	@Option(shortName = 'd', longName = "debug-dump", description = "Directory of a git debug dump to replay")
	public void setDebugDumpPath(String debugDumpPath) {
		this.debugDumpPath = Paths.get(debugDumpPath);
	}

	@Option(longName = "default", description = "Name of the default branch")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@Option(longName = "include", description = "Regex of branches to include (repeatable)")
	public void addBranchIncludePattern(String pattern) {
		branchIncludePatterns.add(pattern);
	}

	@Option(longName = "exclude", description = "Regex of branches to exclude (repeatable)")
	public void addBranchExcludePattern(String pattern) {
		branchExcludePatterns.add(pattern);
	}

	@Option(longName = "important", description = "Regex of important branches (repeatable)")
	public void addImportantBranchPattern(String pattern) {
		importantBranchPatterns.add(pattern);
	}

	@Option(longName = "start", description = "First revision or date to analyze")
	public void setStartRevisionOrDate(String startRevisionOrDate) {
		this.startRevisionOrDate = startRevisionOrDate;
	}

	@Option(longName = "end", description = "Last revision or date to analyze")
	public void setEndRevisionOrDate(String endRevisionOrDate) {
		this.endRevisionOrDate = endRevisionOrDate;
	}

	@Option(longName = "branching-enabled", description = "Whether branches are analyzed (true/false)")
	public void setBranchingEnabled(String branchingEnabled) {
		// Boolean.parseBoolean yields true only for "true" in any case, so "yes" or a typo turns
		// branching off rather than failing.
		this.branchingEnabled = Boolean.parseBoolean(branchingEnabled);
	}

	@Option(longName = "keep-resurrected-branch-history", description = "Whether the history of resurrected branches is kept (true/false)")
	public void setKeepResurrectedBranchHistory(String keepResurrectedBranchHistory) {
		this.keepResurrectedBranchHistory = Boolean.parseBoolean(keepResurrectedBranchHistory);
	}

	/** Creates the connection to the repository or, if a debug dump is given, to the replayed dump. */
	protected GitRepositoryConnection createGitRepositoryConnection() throws RepositoryException {
		// Copies the patterns, so adding .* does not change the field, and each call starts again
		// from the patterns the user gave.
		List<String> includes = new ArrayList<>(branchIncludePatterns);
		if (includes.isEmpty()) {
			includes.add(".*");
		}
		// The start and end revisions may be null when the options were not given; they are handed
		// to the builder unchanged.
		RepositoryConnectorBaseParameterStep baseParameters = RepositoryConnectorBaseParameterStep
				.builder("git-tool", defaultBranchName).withBranchPattern(includes, branchExcludePatterns)
				.withBranchingEnabled(branchingEnabled).withStartRevision(startRevisionOrDate)
				.withEndRevision(endRevisionOrDate).build();
		// Each index gets its own new InMemoryStore, so two connections from this method share no
		// index state.
		GitIndices indices = new GitIndices(new GitRepositoryInfoIndex(new InMemoryStore()),
				new ServerOptionIndex(new InMemoryStore()), new AccessTokenIndex(new InMemoryStore()),
				new PostponedRollbackIndex(new InMemoryStore()), new RepositoryRevisionIndex(),
				new PendingGarbageCollectionIndex(new InMemoryStore()),
				new CrossRepositoryMergeRequestSourceBranchesIndex(new InMemoryStore()));
		// The branching layer is in-memory as well, so nothing from the clone's bookkeeping
		// outlives the process.
		GitRepositoryConnectorParameterStep gitParameters = GitRepositoryConnectorParameterStep
				.builder(indices, IBranchingLayer.create(new InMemoryStore()))
				.withImportantBranchPatterns(importantBranchPatterns).withCloneDirectory(cloneDirectory).build();
		// The dump is checked before the URL, so when both are given the repository URL is
		// ignored.
		if (debugDumpPath != null) {
			return new GitDebugDumpRepositoryConnection(baseParameters, gitParameters, debugDumpPath, username,
					password, null, ICancelable.neverCanceled(), keepResurrectedBranchHistory);
		}
		if (repositoryUrl == null) {
			throw new RepositoryException("Either a repository or a debug dump must be given.");
		}
		URI location;
		try {
			// Applies the same URL adjustment as the git connector; a configuration error is
			// wrapped so callers handle RepositoryException only.
			location = GitRepositoryConnector.adjustGitUrlAndConvertToUri(repositoryUrl);
		} catch (ProjectConfigurationException e) {
			throw new RepositoryException(e);
		}
		// Username and password may be null here when the options were omitted.
		return new GitRepositoryConnection(baseParameters, gitParameters,
				new GitCredentials(username, password, location, null), ICancelable.neverCanceled());
	}

	/**
	 * Synchronizes the repository and reads its commits into a new in-memory commit tree.
	 *
	 * @param scheduleAllNodes whether all nodes get their adjusted timestamps and the schedulable ones are scheduled
	 */
	protected CommitTree expandCommitTree(GitRepositoryConnection connection, boolean scheduleAllNodes)
			throws RepositoryException, RescheduleRequestedException, StorageException {
		// Loads from an empty new store, so the tree starts with no nodes each time.
		CommitTree commitTree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		// Synchronizes before expanding, so the nodes are read from the repository state just
		// fetched.
		connection.synchronize();
		connection.expandCommitTreeNodes(commitTree);
		if (scheduleAllNodes) {
			// Adjusts timestamps before scheduling, using a throwaway in-memory timestamp index,
			// so no adjustment survives this call.
			new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore())).adjustTimestamps(commitTree.getAllRawNodes());
			// Both lists are new and discarded after the call; only the changes to the tree itself
			// are kept.
			commitTree.extractAndUpdateSchedulableCommits(new ArrayList<>(), new ArrayList<>());
		}
		return commitTree;
	}
}
