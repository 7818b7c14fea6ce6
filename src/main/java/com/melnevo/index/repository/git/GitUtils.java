package com.melnevo.index.repository.git;

import com.google.common.base.Preconditions;
import com.google.common.net.HttpHeaders;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.common.util.OsUtils;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.EmptyProgressMonitor;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides Git related functionality.
 */
public final class GitUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A timeout in seconds for all git operations that require network
	 * connectivity (i.e. pull/fetch, clone). Can be configured using the
	 * <code>-Dcom.melnevo.git-timeout-secs</code> flag. Defaults to 5 minutes.
	 */
	public static final int GIT_OPERATIONS_TIMEOUT_SECONDS = Integer.getInteger("com.melnevo.git-timeout-secs", 300);

	/**
	 * The threshold in MB of what large file means. Files larger than this will be
	 * streamed instead of being loaded directly into memory.
	 * 
	 * Can be configured using the <code>-Dcom.melnevo.git-largefile-threshold-mb</code> flag.
	 * 
	 * @see WindowCacheConfig#setStreamFileThreshold(int)
	 */
	public static final String LARGE_FILE_THRESHOLD_FLAG = "com.melnevo.git-largefile-threshold-mb";
	/**
	 * The flag value is in MB and is multiplied by 1024 * 1024, e.g. 50 becomes 52428800 bytes.
	 * When the flag is unset, -1 becomes -1048576, which stays negative and so leaves the default
	 * stream threshold in place.
	 */
	private static final int LARGE_FILE_THRESHOLD = Integer.getInteger(LARGE_FILE_THRESHOLD_FLAG, -1) * 1024 * 1024;

	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git repository along the path: ";
	/** Path separator used by Git. */
	public static final String SEPARATOR = "/";

	static {
		// A negative threshold means the flag was not given, so the global JGit window cache is
		// only replaced when a size was configured explicitly.
		if (LARGE_FILE_THRESHOLD >= 0) {
			WindowCacheConfig windowCacheConfig = new WindowCacheConfig();
			windowCacheConfig.setStreamFileThreshold(LARGE_FILE_THRESHOLD);
			windowCacheConfig.install();
		}
		// re-configure HTTPTransport to allow recording the "Retry-After" HTTP header for retries after 429 responses
		HttpTransport.setConnectionFactory(new RetryAfterRecorder());
	}

	/** Creates a credentials provider without credentials, for repositories that need no authentication. */
	public static MelnevoGitCredentialsProvider createEmptyCredentialsProvider() {
		return MelnevoGitCredentialsProvider.createEmptyProvider();
	}

	/**
	 * Returns a local git repository that is already existing at the given location.
	 * If it does not exist, throws an exception.
	 */
	private static Repository getExistingLocalRepository(Path gitRepoDir) throws RepositoryException {
		// A normal open is tried first; only if that fails is the path and each of its parents
		// probed, so a path inside a bare repository still resolves.
		return openRepository(gitRepoDir).or(() -> searchForBareRepositoryAlongPath(gitRepoDir))
				.orElseThrow(() -> new RepositoryException(
						REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + gitRepoDir));
	}

	/**
	 * Returns a local git repository that is already existing at the given location.
	 * If it does not exist, throws an exception.
	 */
	public static Repository getExistingLocalRepository(URI uri) throws RepositoryException {
		return getExistingLocalRepository(Paths.get(uri));
	}

	private static Optional<Repository> openRepository(Path gitRepoDir) {
		try {
			return Optional.of(Git.open(gitRepoDir.toFile()).getRepository());
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	private static Optional<Repository> searchForBareRepositoryAlongPath(Path repoPath) {
		// check for the complete path and all parent paths (in reverse order of length)
		while (repoPath != null) {
			Optional<Repository> bareRepository = openBareRepository(repoPath);
			if (bareRepository.isPresent()) {
				return bareRepository;
			}
			repoPath = repoPath.getParent();
		}
		return Optional.empty();
	}

	
	private static Optional<Repository> openBareRepository(Path repoPath) {
		// A nonexistent path is skipped without calling Git.open, and the search moves on to the
		// parent.
		if (!Files.exists(repoPath)) {
			return Optional.empty();
		}

		// opens empty or non-empty repos
		return openRepository(repoPath);
	}

	/**
	 * Creates a local clone of the upstream repository and prepares the initial
	 * state of the repository.
	 */
	public static Repository cloneAndSetUpRepository(Path localDirectory, URI location,
			MelnevoGitCredentialsProvider credentials, ICancelable cancelable, @Nullable String defaultBranch) throws RepositoryException {
		// The write lock covers the existence check, the clone and the cleanup after a failed
		// clone, so two callers cannot clone into the same directory at the same time.
		try (GitWriteLockManager.GitDirectoryLock autoReleaseLock = GitWriteLockManager.lockGitDirectoryForWriting(localDirectory)) {
			try {
				// If a clone is already present it is reused and no network access happens; the
				// default branch is not checked in that case.
				Optional<Repository> existingClone = openExistingClone(localDirectory);
				if (existingClone.isPresent()) {
					return existingClone.get();
				}

				CloneCommand cloneCommand = configureCommand(location, credentials, Git.cloneRepository(), cancelable)
						.setBare(true)
						.setURI(location.toString())
						.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS)
						.setDirectory(localDirectory.toFile());

				if (defaultBranch != null) {
					cloneCommand.setBranch(defaultBranch);
				}

				return cloneCommand.call().getRepository();
			} catch (GitAPIException e) {
				try {
					// A failed clone may leave a partial directory behind. It is removed so the next
					// attempt does not mistake it for an existing clone, and a failure to delete is
					// attached as a suppressed exception.
					FileSystemUtils.deleteRecursively(localDirectory);
				} catch (IOException ioException) {
					e.addSuppressed(ioException);
				}
				String errorMessage = buildRepositorySetupErrorMessage(localDirectory, location, defaultBranch);
				throw new RepositoryException(errorMessage, e);
			}
		}
	}

	/**
	 * Fetches from the remote represented by the given repository and URI. Does
	 * nothing if {@link #hasRemoteConfiguration(Repository, URI)} returns
	 * {@code false}.
	 */
	static void fetchFromRemote(Repository repo, URI location, MelnevoGitCredentialsProvider credentials,
			ICancelable cancelable) throws RepositoryException {
		if (!hasRemoteConfiguration(repo, location)) {
			return;
		}
		try {
			new GitRefFetcher(() -> new Git(repo), location, credentials, cancelable).fetch();
		} catch (GitAPIException e) {
			throw new RepositoryException("Failed to fetch from remote: " + location, e);
		}
	}

	/**
	 * Returns whether there is a remote for the given repository.
	 *
	 * <p>Returns {@code false} for local {@code file:} URIs. For all other URIs,
	 * returns whether the repository has an {@code origin} remote URL configured.</p>
	 */
	static boolean hasRemoteConfiguration(Repository repo, URI location) {
		// For file: URIs there is nothing to fetch, so false is returned without looking at the
		// repository config.
		if (getProtocolFromUri(location).filter(protocol -> protocol == EGitProtocol.FILE).isPresent()) {
			return false;
		}
		return repo.getConfig().getString("remote", "origin", "url") != null;
	}

	private static String buildRepositorySetupErrorMessage(Path localDirectory, URI location, String defaultBranch) {
		return "Error during git repository setup. Tried to initialize '" + location + "' in local directory '"
				+ localDirectory + "' with the default branch '" + defaultBranch + "'.";
	}

	/**
	 * Runs a native git command on the given git repository and returns the result
	 * of the command execution.
	 *
	 * @param repository the git repository to run the command on.
	 * @param timeout the result of the command execution will include a {@link
	 *                 org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult#terminatedByTimeoutOrInterruption()
	 *                 timeout/interruption flag} indicating whether the process was terminated by timeout and/or
	 *                 interruption. If you want the timeout state to trigger an exception, use
	 *                 {@link org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult#assertSuccess()}.
	 * @param command the git command to run.
	 * @param args the arguments for the native git command.
	 * @return the result of the command execution.
	 * @throws IOException if an I/O error occurs during the execution of the
	 *                    command.
	 */
	public static ExecutionResult runNativeGitCommand(Repository repository, Duration timeout, ENativeGitCommand command,
			String... args) throws IOException {
		return runNativeGitCommand(repository, repository.getDirectory()
				.getAbsolutePath(), timeout, command, args);
	}

	/**
	 * Runs a native git command on the given git repository and returns the result
	 * of the command execution.
	 *
	 * @param repository the git repository to run the command on.
	 * @param repositoryPath the path to the git repository to run the command on.
	 * @param timeout the result of the command execution will include a {@link
	 *                 org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult#terminatedByTimeoutOrInterruption() timeout/interruption
	 *                 flag} indicating whether the process was terminated by timeout and/or interruption. If you want
	 *                 the timeout state to trigger an exception, use {@link
	 *                 org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult#assertSuccess()}.
	 * @param command the native git command to run.
	 * @param args the arguments for the native git command.
	 * @return the result of the command execution.
	 * @throws IOException if an I/O error occurs during the execution of the
	 *                     command.
	 */
	public static ExecutionResult runNativeGitCommand(Repository repository, String repositoryPath, Duration timeout,
			ENativeGitCommand command, String... args) throws IOException {
		checkNativeGitCommandArguments(command, args);
		// The layout is the git executable, then the subcommand, then the arguments, e.g. {"git",
		// "gc", "x"} for two leading slots plus one argument.
		String[] processCommand = new String[2 + args.length];
		processCommand[0] = OsUtils.isWin32() ? "git.exe" : "git";
		processCommand[1] = command.getCommandName();
		System.arraycopy(args, 0, processCommand, 2, args.length);
		LOGGER.info("Running native git command '{}' on repository '{}'.", () -> String.join(" ", processCommand), () -> {
			return repositoryPath;
		});
		ExecutionResult result = ProcessUtils.execute(
				new ProcessBuilder(processCommand).directory(repository.getDirectory()), null, timeout);
		// Failures are only logged here; the caller decides whether to throw, for example through
		// assertSuccess.
		if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
			LOGGER.error(
					"Problem running native git command '{}' on repository '{}' (process exit code: {} | terminated by timeout or interruption: " +
							"{}). Standard output:\n{}\n\nError output:\n{}",
					String.join(" ", processCommand), repositoryPath, result.getReturnCode(),
					result.terminatedByTimeoutOrInterruption(), result.getStdout(), result.getStderr()
			);
		}
		return result;
	}

	/**
	 * Verifies that the arguments for a native git command don't look like a switch (starting with '-'). This is to
	 * prevent the use of switches that can change the behavior of the command you're actually trying to run, or even
	 * execute programs on the target machine, enabling remote command execution.
	 * @param command the native git command to check arguments for.
	 * @param args the arguments for the native git command to check.
	 */
	@VisibleForTesting
	static void checkNativeGitCommandArguments(ENativeGitCommand command, String... args) {
		for (String arg : args) {
			// Empty arguments and arguments starting with a dash are both rejected with an
			// IllegalArgumentException, so no option can be injected through args.
			Preconditions.checkArgument(!StringUtils.isEmpty(arg) && !arg.startsWith("-"),
					"Illegal argument '%s' for native git command '%s'! Arguments must not be blank or start with a dash.",
					arg, command.getCommandName());
		}
	}

	/**
	 * Configures the given command to use authentication if credentials (or an SSH
	 * key file) are present.
	 */
	public static <COMMAND_TYPE extends TransportCommand<C, T>, C extends GitCommand<T>, T> COMMAND_TYPE configureCommand(
			URI location,
			@Nullable MelnevoGitCredentialsProvider credentialsProvider, COMMAND_TYPE command,
			ICancelable cancelable) {
		command.setTransportConfigCallback(
				transport -> configureTransport(transport, location, credentialsProvider));
		command.setCredentialsProvider(credentialsProvider);
		configureShutdownSupport(command, cancelable);
		return command;
	}

	private static void configureTransport(Transport transport, URI location, @Nullable MelnevoGitCredentialsProvider credentialsProvider) {
		transport.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS);

		// A custom SSH session factory is only installed when a private key is present; otherwise
		// the transport keeps its default SSH handling.
		if (transport instanceof SshTransport sshTransport && hasSshPrivateKeyConfigured(credentialsProvider)) {
			sshTransport.setSshSessionFactory(new ApacheMinaSshSessionFactory(location, credentialsProvider));
		}

		if (transport instanceof TransportHttp transportHttp) {
			// HTTP transports require a credentials provider, so a null provider fails here with a
			// NullPointerException.
			Preconditions.checkNotNull(credentialsProvider);
			// An empty username combined with a non-empty password is treated as a token and sent
			// as a Bearer Authorization header. This branch takes precedence over preemptive basic
			// auth.
			if (StringUtils.isEmpty(credentialsProvider.getUsername(location))
					&& !StringUtils.isEmpty(credentialsProvider.getPassword(location))) {
				transportHttp.setAdditionalHeaders(Map.of(
						HttpHeaders.AUTHORIZATION,
						"Bearer " + credentialsProvider.getPassword(location))
				);
			} else if (EFeatureToggle.ENABLE_PREEMPTIVE_GIT_BASIC_AUTH.isEnabled()) {
				String password = credentialsProvider.getPassword(location);
				// Preemptive basic auth is skipped when there is no password, and the transport
				// falls back to its normal challenge-based authentication.
				if (password != null) {
					transportHttp.setPreemptiveBasicAuthentication(credentialsProvider.getUsername(location), password);
				}
			}
		}
	}

	private static void configureShutdownSupport(GitCommand<?> command, ICancelable cancelable) {
		// looked up via reflection, as not every command offers a progress monitor setter
		try {
			// A command without a public setProgressMonitor(ProgressMonitor) is left without
			// cancellation support rather than failing.
			Method setProgressMonitor = command.getClass().getMethod("setProgressMonitor", ProgressMonitor.class);
			setProgressMonitor.invoke(command, createShutdownAndCancelAwareProgressMonitor(cancelable));
		} catch (NoSuchMethodException e) {
			// the command has no progress monitor -> ignore it
		} catch (InvocationTargetException | IllegalAccessException e) {
			LOGGER.error("Unable to set progress monitor of command: {}", command.getClass(), e);
		}
	}

	private static ProgressMonitor createShutdownAndCancelAwareProgressMonitor(ICancelable cancelable) {
		return new ShutdownAndCancelAwareProgressMonitor(cancelable);
	}

	private static boolean hasSshPrivateKeyConfigured(@Nullable MelnevoGitCredentialsProvider credentials) {
		return credentials != null && !StringUtils.isEmpty(credentials.getSshPrivateKey());
	}

	/**
	 * Converts a URI to an URIish.
	 */
	public static URIish toURIish(URI uri) {
		try {
			return new URIish(uri.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Every URI should be URIish", e);
		}
	}

	private static Optional<Repository> openExistingClone(Path localDirectory) throws RepositoryException {
		if (!Files.exists(localDirectory)) {
			return Optional.empty();
		}

		try {
			// An existing directory that is not a repository is deleted so the clone can proceed
			// into it; any other open error is raised as an exception.
			return Optional.of(Git.open(localDirectory.toFile()).getRepository());
		} catch (RepositoryNotFoundException e) {
			LOGGER.warn("Deleting '{}' to clone into it, as it does not contain a git repository.", localDirectory);
			try {
				FileSystemUtils.deleteRecursively(localDirectory);
			} catch (IOException ioException) {
				throw new RepositoryException(
						"Could not delete '" + localDirectory + "', which does not contain a git repository. Delete it manually.",
						ioException);
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not open the local clone in '" + localDirectory + "'.", e);
		}
		return Optional.empty();
	}

	/**
	 * Tries to parse a commit object from a revision string.
	 * 
	 * @param repository          a {@link Repository} object.
	 * @param revisionBranchOrTag a revision string pointing to a branch, tag or
	 *                            commit.
	 * @return a {@link RevCommit} if the given string points to a valid object in
	 *         the given repository.
	 * @throws RepositoryException if an I/O error occurred or the given string does
	 *                             not refer to a (parsable) commit object.
	 */
	public static RevCommit getCommit(Repository repository, String revisionBranchOrTag) throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// A ref name is tried first and the argument is only parsed as a hex id when no ref
			// matches. A string that is neither a ref nor a valid id makes ObjectId.fromString
			// throw an unchecked exception, not a RepositoryException.
			Ref head = repository.findRef(revisionBranchOrTag);
			if (head != null) {
				// getLeaf follows symbolic refs such as HEAD to the ref that actually holds the
				// id.
				return revWalk.parseCommit(head.getLeaf()
						.getObjectId());
			} else {
				return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the {@link ObjectId} at the given commit and path.
	 */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String path)
			throws RepositoryException {
		try (TreeWalk walk = TreeWalk.forPath(repository, path, commit.getTree())) {
			// TreeWalk.forPath returns null when the path does not exist in the commit.
			if (walk == null) {
				return Optional.empty();
			}
			return Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates an initialized {@link DiffFormatter} for the given
	 * {@link Repository}.
	 */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Provides a {@link TreeWalk} for the given {@link Repository}. We recommend
	 * setting the trees to walk by calling
	 * {@link TreeWalk#reset(ObjectId, ObjectId)} on the result.
	 */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		// ANY_DIFF together with recursion yields only files that differ between the trees that
		// are added later.
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Returns the {@link EGitProtocol} of the given Git URL, or <code>null</code> if the URL is not a recognized Git
	 * URL.
	 */
	public static @Nullable EGitProtocol getProtocolFromUrl(String url) {
		return EGitProtocol.fromUri(url).orElse(null);
	}

	public static Optional<EGitProtocol> getProtocolFromUri(URI uri) {
		return EGitProtocol.fromUri(uri);
	}

	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision)
			throws RevisionSyntaxException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// resolve returns null for an unknown revision, which gives an empty result. Malformed
			// syntax throws RevisionSyntaxException, while I/O errors give an empty result.
			ObjectId commitId = repository.resolve(revision);
			if (commitId != null) {
				RevCommit commit = revWalk.parseCommit(commitId);
				return Optional.of(getCommitTimestamp(commit));
			}
		} catch (IOException e) {
			return Optional.empty();
		}

		return Optional.empty();
	}

	/**
	 * Returns the hash of the object the given tag (or other ref) points to, peeled if possible, or
	 * {@link Optional#empty()} if the ref can't be found or read.
	 */
	public static Optional<String> getTaggedRevision(Repository repository, String tagName) {
		try {
			Ref headRef = repository.findRef(tagName);
			if (headRef == null) {
				return Optional.empty();
			}

			Ref peeledRef = repository.getRefDatabase()
					.peel(headRef);
			ObjectId objectId;
			// For an annotated tag the peeled id is the tagged object; for lightweight tags or
			// branches the ref's own id is used.
			if (peeledRef.getPeeledObjectId() != null) {
				objectId = peeledRef.getPeeledObjectId();
			} else {
				objectId = peeledRef.getObjectId();
			}

			return Optional.ofNullable(objectId)
					.map(ObjectId::name);
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the timestamp of the given commit in milliseconds.
	 */
	public static long getCommitTimestamp(RevCommit commit) {
		return commit.getCommitterIdent()
				.getWhen()
				.getTime();
	}

	/**
	 * Returns an adjusted URL. Converts the scp-style syntax of an SSH URL to a URL
	 * that can be parsed by Java URI parser
	 * (see git@github.com:org/repo.git onto ssh://git@github.com/org/repo.git). Does not
	 * modify any other URL types.
	 */
	public static @NonNull String rewriteGitAtUrl(@NonNull String url) {
		return rewriteGitAtUrl(url, false);
	}

	/**
	 * See {@link #rewriteGitAtUrl(String)}.
	 * <p>
	 * Also allows converting the protocol to https (instead of ssh). Note that this
	 * will only be done if the given URL is in ssh URL form. See also spotbugs
	 * warnings about request forgeries for URL conversions to https.
	 */
	public static @NonNull String rewriteGitAtUrl(@NonNull String url, boolean convertSshToHttps) {
		if (!StringUtils.startsWithOneOf(url, "ssh://", "git@")) {
			// do not modify URLs that aren't in ssh URL style
			return url;
		}

		// strip the colon after the host of scp-like git urls (but not after the port number), as Java's URI can't handle it:
		// git@github.com:org/repo.git -> git@github.com/org/repo.git
		url = url.replaceFirst(":(?!\\d|//)", "/");

		if (url.startsWith("git@")) {
			// add the protocol and authority, Java's URI can't handle root-less paths without them
			// git@github.com/org/repo.git -> ssh://git@github.com/org/repo.git
			url = "ssh://" + url;
		}

		if (convertSshToHttps) {
			url = url.replaceFirst("ssh://git@", "https://");
		}

		return url;
	}

	/**
	 * Determines the change type in the context of JGIT.
	 * Due to diff made by JGIT internally (e.g. to determine whether a file was moved) are not part of the IDiff,
	 * we are computing the change mode here to have to re-compute it at several specific points.
	 * <p>Unfortunately, we can not ignore the ChangeType that is provided with the DiffEntry since it encodes
	 * additional information (COPY, RENAME) and not just a raw status change (ADDED/MODIFIED/DELETED) as the extended
	 * form is lost when using this as a replacement for the DiffEntry's changetype.
	 *
	 * @param diff The diff JGit internally calculated.
	 * @return The particular type of operation this diff embodies or {@link Optional#empty()} if no operation could be
	 * derived at all.
	 */
	public static Optional<ChangeType> determineChangeType(DiffEntry diff) {
		// Modes other than regular or executable file, such as symlinks, gitlinks, trees or
		// missing entries, count as "not a file". This is how a symlink replaced by a file comes
		// out as ADD.
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());

		// When both sides are real files, the diff's own type is kept so that RENAME and COPY
		// survive.
		if (wasActualFile && isActualFile) {
			return Optional.of(diff.getChangeType());
		} else if (!wasActualFile && isActualFile) {
			return Optional.of(ChangeType.ADD);
		} else if (wasActualFile) {
			return Optional.of(ChangeType.DELETE);
		} else {
			// Neither side is a real file, for example a symlink change, so no file operation is
			// reported.
			return Optional.empty();
		}
	}

	private static boolean isActualFile(FileMode mode) {
		return isActualFile(mode.getBits());
	}

	/**
	 * Checks whether the file mode denoted by the given mode bit vector represents an actual file on disk, i.e. it is either a
	 * regular file or an executable.
	 */
	public static boolean isActualFile(int modeBits) {
		return FileMode.REGULAR_FILE.equals(modeBits) || FileMode.EXECUTABLE_FILE.equals(modeBits);
	}

	/**
	 * Parses the branch name from the given ref. If the given ref is not a branch head ref, this returns
	 * {@link Optional#empty()}.
	 */
	public static Optional<String> getBranchNameFromRef(Ref ref) {
		if (!isBranchHeadRef(ref)) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.stripPrefix(ref.getName(), Constants.R_HEADS));
	}

	/**
	 * Returns whether the given git reference is a branch head ref.
	 */
	public static boolean isBranchHeadRef(Ref ref) {
		return ref.getName().startsWith(Constants.R_HEADS);
	}

	/**
	 * Returns the time of the commit from the committer's local perspective.
	 */
	public static long extractLocalCommitTime(RevCommit commit) {
		return commit.getCommitterIdent().getWhen().getTime()
				+ commit.getCommitterIdent().getTimeZoneOffset() * 60_000L;
	}

	/**
	 * Returns the committer time of the given commit as an {@link Instant}.
	 */
	public static Instant getCommitTime(RevCommit revCommit) {
		return Instant.ofEpochMilli(getCommitTimestamp(revCommit));
	}

	/**
	 * Checks if the given repository is safe for concurrent reads.
	 * Thread-safe repositories are not affected by {@link FileRepository#detectPackFiles()} which is run implicitly
	 * in methods such as {@link FileRepository#exactRef(String)}. For thread-safe repos, pack changes are detected at
	 * opening, so no refresh is necessary.
	 */
	public static boolean isThreadSafe(Repository repository) {
        // Only an InMemoryRepository is reported as thread safe.
        return switch (repository) {
            // A FileRepository detects pack files on reads such as ref lookups, so concurrent reads are not safe
            case FileRepository ignored1 -> false;
            // An InMemoryRepository is known to be thread-safe on concurrent reads
            case InMemoryRepository ignored -> true;
            default ->
                // We don't know whether this is safe to access concurrently, so return false.
                false;
        };
	}

	/**
	 * An {@link EmptyProgressMonitor} that checks for cancellation based
	 * on {@link ICancelable#isCanceled()}. In addition to that this checks if the thread was interrupted
	 * and whether the application received a stop signal (via {@link ShutdownManager#getInstance()}).
	 */
	private static class ShutdownAndCancelAwareProgressMonitor extends EmptyProgressMonitor {

		private final ICancelable cancelable;

		private ShutdownAndCancelAwareProgressMonitor(ICancelable cancelable) {
			this.cancelable = cancelable;
		}

		@Override
		public boolean isCancelled() {
			// Cancellation also happens on thread interruption or application shutdown, so long
			// fetches and clones stop promptly.
			return cancelable.isCanceled()
					|| Thread.currentThread().isInterrupted()
					|| ShutdownManager.getInstance().isShutdownStarted();
		}
	}

	private GitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
