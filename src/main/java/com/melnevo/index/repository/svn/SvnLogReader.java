package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Reads the log of one repository root for a set of targets (the main repository location and/or externals living in
 * that root) and converts it into {@link SvnChangeEntry}s with working copy paths.
 * <p>
 * Directory copies and deletions are expanded into file changes (by crawling the directory), so that the change
 * entries only contain included file paths. Copied files keep their (included) origin.
 */
/* package */ class SvnLogReader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** A session at the repository root; all server paths are relative to its location. */
	private final SVNRepository rootRepository;

	/** The key of the root under which the entries are stored. */
	private final String repositoryRootKey;

	/** The targets whose server paths are logged. */
	private final List<SvnExternalTarget> targets;

	/** The target of the main repository location, if it is part of {@link #targets}. */
	private final @Nullable SvnExternalTarget mainTarget;

	private final PredicateWithException<String, RepositoryException> isPathIncluded;

	private final Predicate<String> canSubPathsBeIncluded;

	private final Function<String, Optional<String>> branchNameExtractor;

	private final SvnRepositoryExecutor repositoryExecutor;

	/** Cache of revision timestamps, used for the origin timestamps of copies. */
	private final Map<Long, Long> revisionTimestamps = new HashMap<>();

	/* package */ SvnLogReader(SVNRepository rootRepository, String repositoryRootKey,
			List<SvnExternalTarget> targets, @Nullable SvnExternalTarget mainTarget,
			PredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnRepositoryExecutor repositoryExecutor) {
		this.rootRepository = rootRepository;
		this.repositoryRootKey = repositoryRootKey;
		this.targets = targets;
		this.mainTarget = mainTarget;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.branchNameExtractor = branchNameExtractor;
		this.repositoryExecutor = repositoryExecutor;
	}

	/**
	 * A read entry together with the directory changes below the main repository location (as working copy paths),
	 * which may change svn:externals definitions.
	 */
	/* package */ record ReadEntry(SvnChangeEntry entry, Set<String> modifiedDirectories,
			Map<String, Boolean> addedDirectoriesWithCopyFlag, Set<String> deletedDirectories) {

		/** Whether any directory below the main location was added, modified or deleted. */
		/* package */ boolean hasDirectoryChanges() {
			return !modifiedDirectories.isEmpty() || !addedDirectoriesWithCopyFlag.isEmpty()
					|| !deletedDirectories.isEmpty();
		}
	}

	/**
	 * Reads up to {@code limit} entries committed at or after the given timestamp, in ascending revision order.
	 */
	/* package */ List<ReadEntry> read(long fromTimestamp, int limit) throws RepositoryException {
		try {
			long latestRevision = rootRepository.getLatestRevision();
			long startRevision = Math.max(1, SVNUtils.getRevisionForTimestamp(rootRepository, fromTimestamp - 1) + 1);
			if (startRevision > latestRevision) {
				return Collections.emptyList();
			}

			List<ReadEntry> result = new ArrayList<>();
			long previousTimestamp = fromTimestamp;
			for (SVNLogEntry logEntry : readLog(startRevision, latestRevision, limit)) {
				ReadEntry entry = convert(logEntry, previousTimestamp);
				previousTimestamp = entry.entry().getTimestamp();
				result.add(entry);
			}
			return result;
		} catch (SVNException e) {
			throw new RepositoryException("Failed to read the log of " + rootRepository.getLocation(), e);
		}
	}

	/** Reads the raw log of all logged server paths. */
	private List<SVNLogEntry> readLog(long startRevision, long endRevision, int limit)
			throws SVNException, RepositoryException {
		List<String> paths = new ArrayList<>(new LinkedHashSet<>(getLoggedPaths()));
		List<SVNLogEntry> entries = new ArrayList<>();
		try {
			rootRepository.log(paths.toArray(new String[0]), startRevision, endRevision, true, false, limit,
					entries::add);
			return entries;
		} catch (SVNException e) {
			if (paths.size() == 1 && mainTarget != null) {
				throw e;
			}
			LOGGER.warn("Failed to read the log of " + paths + " in " + rootRepository.getLocation()
					+ ". Reading the paths one by one.", e);
		}

		// One of the paths may not exist at the end revision (e.g. an external pointing to a deleted directory).
		TreeMap<Long, SVNLogEntry> entriesByRevision = new TreeMap<>();
		for (String path : paths) {
			List<SVNLogEntry> pathEntries = new ArrayList<>();
			try {
				rootRepository.log(new String[] { path }, startRevision, endRevision, true, false, limit,
						pathEntries::add);
			} catch (SVNException e) {
				if (mainTarget != null && path.equals(mainTarget.getRepositorySuffix())) {
					throw e;
				}
				LOGGER.warn("Skipping the log of external path " + path + " in " + rootRepository.getLocation() + ": "
						+ e.getMessage());
				continue;
			}
			for (SVNLogEntry pathEntry : pathEntries) {
				entriesByRevision.putIfAbsent(pathEntry.getRevision(), pathEntry);
			}
		}
		return new ArrayList<>(entriesByRevision.values()).subList(0, Math.min(limit, entriesByRevision.size()));
	}

	/** Returns the server paths of all targets that follow the head (i.e. have no fixed revision). */
	private List<String> getLoggedPaths() {
		List<String> paths = new ArrayList<>();
		for (SvnExternalTarget target : targets) {
			if (!target.hasFixedRevision()) {
				paths.add(target.getRepositorySuffix());
			}
		}
		return paths;
	}

	/** Converts a raw log entry. Entries without date get the timestamp of the previous entry. */
	private ReadEntry convert(SVNLogEntry logEntry, long previousTimestamp) throws SVNException, RepositoryException {
		long revision = logEntry.getRevision();
		long timestamp = previousTimestamp;
		if (logEntry.getDate() != null) {
			timestamp = logEntry.getDate().getTime();
		}
		SvnChangeEntry entry = new SvnChangeEntry(revision, repositoryRootKey, timestamp,
				StringUtils.emptyIfNull(logEntry.getAuthor()), StringUtils.emptyIfNull(logEntry.getMessage()));
		ReadEntry readEntry = new ReadEntry(entry, new LinkedHashSet<>(), new LinkedHashMap<>(),
				new LinkedHashSet<>());

		// Changes per working copy path; later changes of the same path win, so explicit file changes override
		// the ones derived from directory operations.
		Map<String, Change> changes = new LinkedHashMap<>();
		List<SVNLogEntryPath> changedPaths = new ArrayList<>(logEntry.getChangedPaths().values());
		// Directories first, so the explicit file changes below them are applied afterwards.
		changedPaths.sort((first, second) -> first.getPath().compareTo(second.getPath()));
		for (SVNLogEntryPath changedPath : changedPaths) {
			Optional<String> serverPath = SVNUtils.toLocationRelativePath(rootRepository, changedPath.getPath());
			if (serverPath.isEmpty()) {
				continue;
			}
			SVNNodeKind kind = determineKind(changedPath, serverPath.get(), revision);
			for (SvnExternalTarget target : targets) {
				if (target.containsServerPath(serverPath.get())) {
					processChange(changedPath, serverPath.get(), kind, target, readEntry, changes);
				} else if (kind == SVNNodeKind.DIR && isAncestor(serverPath.get(), target.getRepositorySuffix())
						&& changedPath.getType() != SVNLogEntryPath.TYPE_MODIFIED) {
					// A parent of the target's directory was added, deleted or replaced, which affects the whole
					// target
					processDirectoryChange(changedPath, serverPath.get(), target.getRepositorySuffix(), target,
							readEntry, changes);
				}
			}
		}

		for (Map.Entry<String, Change> change : changes.entrySet()) {
			Change info = change.getValue();
			entry.addChange(change.getKey(), info.changeType(), info.originPath(), info.originTimestamp());
		}
		return readEntry;
	}

	/** Determines the node kind of a changed path, asking the server if the log does not tell. */
	private SVNNodeKind determineKind(SVNLogEntryPath changedPath, String serverPath, long revision) {
		SVNNodeKind kind = changedPath.getKind();
		if (kind != null && kind != SVNNodeKind.UNKNOWN && kind != SVNNodeKind.NONE) {
			return kind;
		}
		long revisionToCheck = revision;
		if (changedPath.getType() == SVNLogEntryPath.TYPE_DELETED) {
			revisionToCheck = revision - 1;
		}
		try {
			return rootRepository.checkPath(serverPath, revisionToCheck);
		} catch (SVNException e) {
			LOGGER.debug("Could not determine kind of " + serverPath + " at revision " + revisionToCheck, e);
			return SVNNodeKind.UNKNOWN;
		}
	}

	/** Records the change of one server path as seen through the given target. */
	private void processChange(SVNLogEntryPath changedPath, String serverPath, SVNNodeKind kind,
			SvnExternalTarget target, ReadEntry readEntry, Map<String, Change> changes)
			throws SVNException, RepositoryException {
		if (kind == SVNNodeKind.DIR) {
			processDirectoryChange(changedPath, serverPath, serverPath, target, readEntry, changes);
			return;
		}

		String workingCopyPath = target.resolveServerToWcPath(serverPath);
		if (!isPathIncluded.test(workingCopyPath)) {
			return;
		}
		char type = changedPath.getType();
		switch (type) {
		case SVNLogEntryPath.TYPE_DELETED -> changes.put(workingCopyPath, Change.of(ERepositoryChangeType.DELETE));
		case SVNLogEntryPath.TYPE_MODIFIED -> changes.put(workingCopyPath, Change.of(ERepositoryChangeType.EDIT));
		default -> {
			// Added or replaced
			if (isCopy(changedPath)) {
				changes.put(workingCopyPath, createCopyChange(changedPath, "", target));
			} else if (type == SVNLogEntryPath.TYPE_REPLACED) {
				changes.put(workingCopyPath, Change.of(ERepositoryChangeType.EDIT));
			} else {
				changes.put(workingCopyPath, Change.of(ERepositoryChangeType.ADD));
			}
		}
		}
	}

	/**
	 * Records the change of a directory, expanding copies and deletions into file changes.
	 *
	 * @param changedDirectory
	 *            the server path of the changed directory
	 * @param affectedDirectory
	 *            the server path of the directory whose files are affected, which is either the changed directory or
	 *            (if a parent of a target's directory was changed) the target's directory
	 */
	private void processDirectoryChange(SVNLogEntryPath changedPath, String changedDirectory,
			String affectedDirectory, SvnExternalTarget target, ReadEntry readEntry, Map<String, Change> changes)
			throws SVNException, RepositoryException {
		boolean isMainTarget = target == mainTarget;
		long revision = readEntry.entry().getRevision();
		String workingCopyPath = target.resolveServerToWcPath(affectedDirectory);
		char type = changedPath.getType();

		if (type == SVNLogEntryPath.TYPE_MODIFIED) {
			// Property change, e.g. of svn:mergeinfo (merges) or svn:externals
			if (isMainTarget) {
				readEntry.entry().addRootRepoModifiedDirectory(workingCopyPath);
				readEntry.modifiedDirectories().add(workingCopyPath);
			}
			if (canSubPathsBeIncluded.test(workingCopyPath)) {
				branchNameExtractor.apply(workingCopyPath).ifPresent(readEntry.entry()::addBranchName);
			}
			return;
		}

		if (type == SVNLogEntryPath.TYPE_DELETED || type == SVNLogEntryPath.TYPE_REPLACED) {
			if (isMainTarget) {
				readEntry.deletedDirectories().add(workingCopyPath);
			}
			for (String deletedFile : crawlFiles(affectedDirectory, revision - 1, target)) {
				changes.put(target.resolveServerToWcPath(deletedFile), Change.of(ERepositoryChangeType.DELETE));
			}
		}

		if (type == SVNLogEntryPath.TYPE_ADDED || type == SVNLogEntryPath.TYPE_REPLACED) {
			boolean copied = isCopy(changedPath);
			if (isMainTarget) {
				readEntry.addedDirectoriesWithCopyFlag().put(workingCopyPath, copied);
			}
			if (!copied) {
				// The files of a new directory are listed in the log on their own
				return;
			}
			for (String addedFile : crawlFiles(affectedDirectory, revision, target)) {
				String relativeFilePath = StringUtils.stripPrefix(addedFile, changedDirectory + "/");
				changes.put(target.resolveServerToWcPath(addedFile),
						createCopyChange(changedPath, relativeFilePath, target));
			}
		}
	}

	/** Whether the changed path was copied from another path. */
	private static boolean isCopy(SVNLogEntryPath changedPath) {
		return changedPath.getCopyPath() != null && changedPath.getCopyRevision() >= 0;
	}

	/** Whether the first server path is a proper ancestor of the second one. */
	private static boolean isAncestor(String ancestor, String path) {
		return !path.isEmpty() && (ancestor.isEmpty() || path.startsWith(ancestor + "/"));
	}

	/**
	 * Creates an added file whose origin is the copy source plus the given relative path, if that origin is visible
	 * through the target and included. Otherwise the file is a plain addition.
	 */
	private Change createCopyChange(SVNLogEntryPath copiedPath, String relativePath, SvnExternalTarget target)
			throws SVNException, RepositoryException {
		Change plainAddition = Change.of(ERepositoryChangeType.ADD);
		Optional<String> copySource = SVNUtils.toLocationRelativePath(rootRepository, copiedPath.getCopyPath());
		if (copySource.isEmpty()) {
			return plainAddition;
		}
		String originServerPath = copySource.get();
		if (!relativePath.isEmpty()) {
			originServerPath = originServerPath + "/" + relativePath;
		}
		if (!target.containsServerPath(originServerPath)) {
			return plainAddition;
		}
		String originPath = target.resolveServerToWcPath(originServerPath);
		if (!isPathIncluded.test(originPath)) {
			return plainAddition;
		}
		long originTimestamp = getRevisionTimestamp(copiedPath.getCopyRevision());
		if (originTimestamp < 0) {
			return plainAddition;
		}
		return new Change(ERepositoryChangeType.ADD, originPath, originTimestamp);
	}

	/** A change of a working copy path, with origin path and timestamp both set or both {@code null}. */
	private record Change(ERepositoryChangeType changeType, @Nullable String originPath,
			@Nullable Long originTimestamp) {

		/** Creates a change without origin. */
		private static Change of(ERepositoryChangeType changeType) {
			return new Change(changeType, null, null);
		}
	}

	/** Returns the (cached) timestamp of the given revision. */
	private long getRevisionTimestamp(long revision) throws SVNException {
		Long timestamp = revisionTimestamps.get(revision);
		if (timestamp == null) {
			timestamp = SVNUtils.getRevisionTimestamp(rootRepository, revision);
			revisionTimestamps.put(revision, timestamp);
		}
		return timestamp;
	}

	/**
	 * Returns the server paths of the files below the given server directory at the given revision whose working copy
	 * paths (through the target) are included.
	 */
	private Set<String> crawlFiles(String serverDirectory, long revision, SvnExternalTarget target)
			throws SVNException {
		if (revision <= 0) {
			return Collections.emptySet();
		}
		return SvnRepositoryViewBase.crawl(rootRepository, serverDirectory, revision, repositoryExecutor,
				path -> target.containsServerPath(path) && isPathIncluded.test(target.resolveServerToWcPath(path)),
				path -> target.containsServerPath(path)
						&& canSubPathsBeIncluded.test(target.resolveServerToWcPath(path)));
	}
}
