/*
 * From a list of archive items, selects the full paths of those whose path resolves to the
 * requested branch and whose resolved commit has the greatest timestamp, keeping all paths that
 * tie at that timestamp. collect creates a commit resolver from the repository info, walks the
 * items once while tracking a running maximum in latestTimestamp, and closes the resolver through
 * try-with-resources. Branch extraction failures are gathered and logged after the walk, at error
 * level when nothing was selected and at warn otherwise.
 */
package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.shared.RepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NonNull;

class LatestArchivesOnBranchCollector implements AutoCloseable {

	/**
	 * Caps the stored failure messages; items that fail beyond this cap are still skipped, but
	 * their messages are lost.
	 */
	private static final int EXCEPTION_COLLECTION_LIMIT = 10;
	private final List<ArtifactStoreItemData> archiveFiles;
	private final ArtifactStoreRepositoryInfoBase info;
	private final String branchName;
	private final List<String> archivePaths = new ArrayList<>();
	private final Collection<String> extractionErrors = new ArrayList<>();
	private final IArtifactStoreCommitResolver commitResolver;
	private final Logger logger;
	/**
	 * Running maximum starting at 0: a commit with timestamp 0 is added without clearing, and one
	 * below 0 is skipped.
	 */
	private long latestTimestamp = 0;

	private LatestArchivesOnBranchCollector(
			List<ArtifactStoreItemData> archiveFiles,
			ArtifactStoreRepositoryInfoBase info,
			String branchName,
			IArtifactStoreCommitResolver commitResolver,
			Logger logger
	) {
		this.archiveFiles = archiveFiles;
		this.info = info;
		this.branchName = branchName;
		this.commitResolver = commitResolver;
		this.logger = logger;
	}

	public static List<String> collect(
			String connectorIdentifier,
			List<ArtifactStoreItemData> archiveFiles,
			ArtifactStoreRepositoryInfoBase info,
			String branchName,
			Logger logger
	) throws RepositoryException {
		// try-with-resources makes sure close runs and closes the commit resolver even when
		// resolution throws.
		try (LatestArchivesOnBranchCollector collector = new LatestArchivesOnBranchCollector(
				archiveFiles,
				info,
				branchName,
				info.createCommitResolver(connectorIdentifier),
				logger
		)) {
			return collector.collect();
		}
	}

	private List<String> collect() throws RepositoryException {
		for (ArtifactStoreItemData archiveFile : archiveFiles) {
			extractArchivePath(archiveFile);
		}
		// Logged only after every item is processed, so the level can depend on whether any path
		// was found.
		if (!extractionErrors.isEmpty()) {
			logExtractionErrors();
		}
		return archivePaths;
	}

	private void extractArchivePath(ArtifactStoreItemData archiveFile) throws RepositoryException {
		// Items are skipped when the branch derived from their path differs from the requested one
		// or when extraction fails.
		Optional<String> pathBranch = getPathBranch(archiveFile.getFullPath()).filter(branchName::equals);
		if (pathBranch.isEmpty()) {
			return;
		}

		// Items whose revision or commit cannot be resolved are skipped without recording an
		// error.
		Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = commitResolver.resolveRevisionAndCommit(archiveFile, pathBranch.get());
		if (revisionAndTimestamp.isEmpty()) {
			return;
		}

		long currentTimestamp = revisionAndTimestamp.get().getSecond().getTimestamp();
		// Trace with timestamps 100, 300, 300, 200: the first gives [a], 300 clears the list to
		// [b], the equal 300 appends to give [b, c], and 200 is skipped.
		if (currentTimestamp < latestTimestamp) {
			// only add the archive path if it could potentially be the latest
			return;
		} else if (currentTimestamp > latestTimestamp) {
			archivePaths.clear();
			latestTimestamp = currentTimestamp;
		}

		archivePaths.add(archiveFile.getFullPath());
	}

	private @NonNull Optional<String> getPathBranch(String fullPath) throws RepositoryException {
		try {
			return Optional.of(info.determineBranchName(fullPath, branchName));
		} catch (ExtractionFailedException e) {
			// Only the first EXCEPTION_COLLECTION_LIMIT messages are kept, which matches the count
			// quoted in the log text.
			if (extractionErrors.size() < EXCEPTION_COLLECTION_LIMIT) {
				extractionErrors.add(e.getMessage());
			}
			return Optional.empty();
		}
	}

	private void logExtractionErrors() {
		Consumer<Message> warnOrErrorLogger;
		// Failures together with an empty result are escalated to error level.
		if (archivePaths.isEmpty()) {
			logger.error("No files matched the given patterns. Maybe the connector is not configured correctly?");
			warnOrErrorLogger = logger::error;
		} else {
			warnOrErrorLogger = logger::warn;
		}

		warnOrErrorLogger.accept(new ParameterizedMessage(
				"Some extractions failed (only showing the first {} messages):\n{}", EXCEPTION_COLLECTION_LIMIT, String.join("\n", extractionErrors)
		));
	}

	@Override
	public void close() throws RepositoryException {
		// Closes the resolver that the static collect created for this collector.
		commitResolver.close();
	}
}
