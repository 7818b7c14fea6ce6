package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

import com.google.common.hash.Hashing;

/**
 * A git repository cloned (bare) into the clone directory of a {@link GitRepositoryConnection}, or a local repository
 * given by a file URI. It reads commits, files and changes, including those of submodules through its
 * {@link ISubModuleRegistry}.
 */
public abstract class GitRepositoryBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The folder below the clone directory that holds the clones of this checkout version, as the clone directory
	 * listing ({@code GitRepositoryClonesService}) expects.
	 */
	private static final String CHECKOUT_VERSION = "v1";

	/** The connection this repository belongs to. */
	protected final GitRepositoryConnection connection;

	/** The location of the remote (or local) repository; null for repositories that are not backed by a clone. */
	private final @Nullable URI location;

	private final ICancelable cancelable;

	/** The local (cloned) repository; null for repositories that are not backed by a clone. */
	private final @Nullable Repository repository;

	/** Resolves files of submodules. Created lazily, as it may depend on subclass state. */
	private @Nullable ISubModuleRegistry subModuleRegistry;

	/** Constructor for repositories that are not backed by a clone (e.g. replayed ones). */
	protected GitRepositoryBase(GitRepositoryConnection connection) {
		this.connection = connection;
		this.location = null;
		this.cancelable = ICancelable.neverCanceled();
		this.repository = null;
	}

	/** Connects to the repository at the given location, cloning it if it is no local repository. */
	protected GitRepositoryBase(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		this.connection = connection;
		this.location = location;
		this.cancelable = cancelable;
		if (GitUtils.getProtocolFromUri(location).filter(protocol -> protocol == EGitProtocol.FILE).isPresent()) {
			this.repository = GitUtils.getExistingLocalRepository(location);
		} else {
			Path cloneDirectory = connection.getCloneDirectory().resolve(CHECKOUT_VERSION)
					.resolve(getCloneDirectoryName(location));
			moveCloneOfEarlierLayout(connection.getCloneDirectory().resolve(getCloneDirectoryName(location)),
					cloneDirectory);
			this.repository = GitUtils.cloneAndSetUpRepository(cloneDirectory, location, connection.getCredentials(),
					cancelable, getDefaultBranchNameForSetup());
		}
	}

	/**
	 * Moves a clone made directly into the clone directory (before clones were kept per checkout version) to its
	 * place, so it is used further instead of cloned again. If that fails, the repository is cloned again.
	 */
	private static void moveCloneOfEarlierLayout(Path earlierDirectory, Path cloneDirectory) {
		if (!Files.isDirectory(earlierDirectory) || Files.exists(cloneDirectory)) {
			return;
		}
		try {
			Files.createDirectories(cloneDirectory.getParent());
			Files.move(earlierDirectory, cloneDirectory);
		} catch (IOException e) {
			LOGGER.warn("Could not move the clone {} to {}", earlierDirectory, cloneDirectory, e);
		}
	}

	/** Returns the name of the directory (below the clone directory) the given location is cloned into. */
	private static String getCloneDirectoryName(URI location) {
		return Hashing.sha256().hashString(stripUserInfo(location).toString(), StandardCharsets.UTF_8).toString()
				.substring(0, 32);
	}

	/** Returns the given location without user name and password. */
	private static URI stripUserInfo(URI location) {
		if (location.getUserInfo() == null) {
			return location;
		}
		try {
			return new URI(location.getScheme(), null, location.getHost(), location.getPort(), location.getPath(),
					location.getQuery(), location.getFragment());
		} catch (URISyntaxException e) {
			return location;
		}
	}

	/** Creates the registry resolving the submodules of this repository. */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/** Returns the branch checked out when cloning or null for the remote's default. */
	protected abstract @Nullable String getDefaultBranchNameForSetup();

	/** Checks that the default branch exists in the repository. */
	protected abstract void validateDefaultBranchName() throws RepositoryException;

	private ISubModuleRegistry getSubModuleRegistry() {
		if (subModuleRegistry == null) {
			subModuleRegistry = createSubModuleRegistry();
		}
		return subModuleRegistry;
	}

	/** Returns the location of the repository. */
	public @Nullable URI getLocation() {
		return location;
	}

	/** Returns a description of the location without credentials. */
	public String getLocationDescription() {
		if (location == null) {
			return String.valueOf(getLocalDirectory());
		}
		return stripUserInfo(location).toString();
	}

	/** Returns the JGit repository. */
	public Repository getRepository() {
		return repository;
	}

	/** Returns the directory of the local repository. */
	public Path getLocalDirectory() {
		return getRepository().getDirectory().toPath();
	}

	/** Creates a {@link Git} for the repository, which the caller has to close. */
	public Git createGit() {
		return new Git(getRepository());
	}

	/** Returns whether the repository has a remote to fetch from. */
	public boolean hasRemoteConfiguration() {
		return location != null && GitUtils.hasRemoteConfiguration(getRepository(), location);
	}

	/** Fetches the branches and tags from the remote. */
	public void synchronize() throws RepositoryException {
		synchronize(List.of());
	}

	/**
	 * Fetches the branches and tags and the given additional ref specs from the remote. Ref specs that failed too
	 * often are skipped; failures of the others are recorded.
	 */
	public void synchronize(Collection<RefSpec> additionalRefSpecs) throws RepositoryException {
		if (!hasRemoteConfiguration()) {
			return;
		}
		GitUtils.fetchFromRemote(getRepository(), location, connection.getCredentials(), cancelable);
		for (RefSpec refSpec : connection.filterIgnoredRefSpecs(additionalRefSpecs)) {
			try (Git git = createGit()) {
				GitUtils.configureCommand(location, connection.getCredentials(), git.fetch(), cancelable)
						.setRemote(Constants.DEFAULT_REMOTE_NAME).setRefSpecs(refSpec).call();
			} catch (GitAPIException e) {
				LOGGER.warn("Failed to fetch ref spec '{}' from {}: {}", refSpec, getLocationDescription(),
						e.getMessage());
				try {
					connection.storeFailedFetch(refSpec.getSource());
				} catch (StorageException storageException) {
					throw new RepositoryException(storageException);
				}
			}
		}
		validateDefaultBranchName();
	}

	/** Synchronizes the submodules of this repository up to the given depth. */
	public void initAndSynchronizeSubModules(int recursionDepth) throws RepositoryException {
		getSubModuleRegistry().initAndSynchronizeSubModules(recursionDepth);
	}

	/** Returns the branch head refs (and, if requested, the remote tracking refs). */
	public List<Ref> getAllBranches(boolean includeRemoteRefs) throws RepositoryException {
		try {
			List<Ref> refs = new ArrayList<>(getRepository().getRefDatabase().getRefsByPrefix(Constants.R_HEADS));
			if (includeRemoteRefs) {
				refs.addAll(getRepository().getRefDatabase().getRefsByPrefix(Constants.R_REMOTES));
			}
			return refs;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the commit for the given revision, branch or tag. */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(getRepository(), revision);
	}

	/** Returns the commit for the given revision or empty if the repository does not contain it. */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			return Optional.of(getCommit(revision));
		} catch (RepositoryException | IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/** Returns the commit time (in milliseconds) of the given revision, if it exists. */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		try {
			return GitUtils.getTimestampFromRevision(getRepository(), revision);
		} catch (RevisionSyntaxException e) {
			return Optional.empty();
		}
	}

	/** Returns the id of the object at the given path of the commit. */
	public Optional<ObjectId> getId(RevCommit commit, String path) throws RepositoryException {
		return GitUtils.getId(getRepository(), commit, path);
	}

	/** Returns the content of the file at the given path of the commit as UTF-8 text. */
	public Optional<String> getTextContent(RevCommit commit, String path) throws RepositoryException {
		return readFile(commit, path).map(content -> new String(content, StandardCharsets.UTF_8));
	}

	/** Returns the content of the regular file at the given path of the commit. */
	private Optional<byte[]> readFile(RevCommit commit, String path) throws RepositoryException {
		try (TreeWalk walk = TreeWalk.forPath(getRepository(), path, commit.getTree())) {
			if (walk == null || !GitUtils.isActualFile(walk.getRawMode(0))) {
				return Optional.empty();
			}
			return Optional.of(getRepository().open(walk.getObjectId(0)).getBytes());
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the content of the file at the given path, looking into submodules up to the given depth. */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth) throws RepositoryException {
		RevCommit commit = getCommit(revision);
		Optional<byte[]> content = readFile(commit, path);
		if (content.isPresent()) {
			return content;
		}
		return getSubModuleRegistry().getContent(path, commit, recursionDepth);
	}

	/** Returns the paths of all files of the commit, including those of submodules up to the given depth. */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		return crawl(commit, "", recursionDepth);
	}

	/** Returns the paths of all files of the commit prefixed with the base path, including submodule files. */
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		Set<String> paths = new HashSet<>();
		try (TreeWalk walk = new TreeWalk(getRepository())) {
			walk.addTree(commit.getTree());
			walk.setRecursive(true);
			while (walk.next()) {
				if (GitUtils.isActualFile(walk.getRawMode(0))) {
					paths.add(basePath + walk.getPathString());
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		paths.addAll(getSubModuleRegistry().crawl(commit, basePath, recursionDepth));
		return paths;
	}

	/**
	 * Records the changes between the parent commit and the commit in the change set, including changes in
	 * submodules. Moved and copied files are recorded as added with their origin.
	 *
	 * @param branchName the branch of the parent commit, used for the origin of moved files
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {
		CommitDescriptor originCommit = new CommitDescriptor(branchName, GitUtils.getCommitTimestamp(parentCommit));
		try (DiffFormatter formatter = GitUtils.createDiffFormatter(getRepository())) {
			for (DiffEntry diff : formatter.scan(parentCommit.getTree(), commit.getTree())) {
				Optional<ChangeType> changeType = GitUtils.determineChangeType(diff);
				if (changeType.isEmpty()) {
					continue;
				}
				String newPath = basePath + diff.getNewPath();
				String oldPath = basePath + diff.getOldPath();
				switch (changeType.get()) {
				case ADD -> changeSet.addChange(newPath, ERepositoryChangeType.ADD);
				case MODIFY -> changeSet.addChange(newPath, ERepositoryChangeType.EDIT);
				case DELETE -> changeSet.addChange(oldPath, ERepositoryChangeType.DELETE);
				case RENAME -> {
					changeSet.addChange(oldPath, ERepositoryChangeType.DELETE);
					changeSet.addChange(newPath, ERepositoryChangeType.ADD, oldPath, originCommit);
				}
				case COPY -> changeSet.addChange(newPath, ERepositoryChangeType.ADD, oldPath, originCommit);
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		getSubModuleRegistry().createChangeEntries(commit, parentCommit, changeSet, branchName, basePath,
				recursionDepth);
	}

	/**
	 * Connects to (and clones) the submodule at the given URL, which may be relative to this repository's location.
	 * Returns empty if that fails.
	 */
	public Optional<GitSubModuleRepository> createSubModule(String url, Supplier<String> messageContextSupplier) {
		try {
			URI subModuleUri = new URI(url);
			if (!subModuleUri.isAbsolute() && location != null) {
				subModuleUri = URI.create(location.toString().replaceAll("/*$", "/")).resolve(subModuleUri);
			}
			return Optional.of(new GitSubModuleRepository(connection, subModuleUri, cancelable));
		} catch (URISyntaxException | IllegalArgumentException | RepositoryException e) {
			LOGGER.warn("Could not connect to submodule '{}' of {} ({}): {}", url, getLocationDescription(),
					messageContextSupplier.get(), e.getMessage());
			return Optional.empty();
		}
	}

	/** Closes the local repository. */
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}
}
