/*
 * Sets up S3 or Artifactory repository infos from connector options for preview, and picks which
 * archive files to import. The client lists the items, the exclude predicate drops some of them,
 * and only archives on the default branch with the newest resolved timestamp are kept. Up to ten
 * branch extraction failures are collected. They are logged as errors if no archive was selected,
 * and as warnings otherwise.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.retrievers.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryInfo;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

public class ArtifactStoreFilesRetrieverUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of error messages we show for failed extractions */
	private static final int EXCEPTION_COLLECTION_LIMIT = 10;

	/** Initializes a repository info for previewing */
	public static void initializeRepositoryInfoForPreview(ArtifactStoreRepositoryInfoBase repositoryInfo,
			ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) {
		initializeRepositoryInfoFromConnectorOptions(repositoryInfo, connectorConfiguration);
		repositoryInfo.setIncludeAndExcludePatterns(connectorConfiguration);
		// Preview runs with extraction failures ignored instead of failing on them.
		repositoryInfo.setIgnoreExtractionFailures(true);
		// A null foreign index is replaced by a fresh index backed by an in-memory store.
		repositoryInfo.setForeignCommitTreeIndex(Objects.requireNonNullElseGet(foreignCommitTreeIndex,
				() -> new CommitTreeIndex(new InMemoryStore())));
		// Runs last, after the patterns and the commit tree index have been set on the info.
		repositoryInfo.initializeInMemoryIndexes();
	}

	/** Initializes the repository or bucket name and the other extraction pattern fields from the connector options. */
	private static void initializeRepositoryInfoFromConnectorOptions(ArtifactStoreRepositoryInfoBase repositoryInfo,
			ConnectorConfiguration
					connectorConfiguration) {
		repositoryInfo.setRepositoryOrBucketName(connectorConfiguration);
		// The option keys must match the connector option names exactly. Each value is stored as
		// getOptionValue returns it.
		repositoryInfo.setBranchExtractionPattern(connectorConfiguration.getOptionValue("Branch Extraction Pattern"));
		repositoryInfo.setTimestampExtractionPattern(connectorConfiguration.getOptionValue("Timestamp Extraction Pattern"));
		repositoryInfo.setTimestampInterpretation(connectorConfiguration.getOptionValue("Timestamp Interpretation"));
		repositoryInfo.setPrefixExtractionPattern(connectorConfiguration.getOptionValue("Prefix Extraction Pattern"));
	}

	public static <T extends ArtifactStoreRepositoryInfoBase> Collection<String> fetchFilesFromArtifactStore(
			IFilesRetriever.ProjectMetaInfo projectMetaInfo, ConnectorConfiguration connectorConfiguration,
			T repositoryInfo,
			SimpleArtifactStoreClientBase<T> client)
			throws RepositoryException, ProjectConfigurationException {
		// The project configuration is only set for an existing project; otherwise the info keeps
		// whatever it held before.
		if (projectMetaInfo.projectExists()) {
			repositoryInfo.setProjectConfiguration(projectMetaInfo.getProjectConfiguration());
		}

		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		SimpleArtifactStoreClientBase.ItemQueryResultData archiveFiles = client.findItems(repositoryInfo);
		// This mutates the result list in place before branch and timestamp filtering.
		archiveFiles.results.removeIf(repositoryInfo.getZipExcludePredicate());
		return getLatestArchivePathsOnBranch(archiveFiles.results, repositoryInfo, defaultBranchName);
	}

	private static List<String> getLatestArchivePathsOnBranch(
			List<SimpleArtifactStoreClientBase.ItemData> archiveFiles,
			ArtifactStoreRepositoryInfoBase repositoryInfo,
			String defaultBranchName) throws RepositoryException {
		IArtifactStoreTimestampResolver timestampResolver = repositoryInfo.createTimestampResolver();

		List<String> archivePaths = new ArrayList<>();
		// Starting at 0 means negative timestamps are always skipped, and timestamp 0 is kept
		// without clearing the list. For timestamps 5, 9, 9, 3, the list goes [a], then [b], then
		// [b, c], and 3 is skipped, leaving [b, c].
		long latestTimestamp = 0;
		// This is only the initial capacity; the limit is enforced when adding.
		Collection<String> extractionErrors = new ArrayList<>(EXCEPTION_COLLECTION_LIMIT);
		for (SimpleArtifactStoreClientBase.ItemData archiveFile : archiveFiles) {
			String fullPath = archiveFile.getFullPath();
			String pathBranch;
			try {
				pathBranch = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
			} catch (ExtractionFailedException e) {
				// Failures beyond the limit are not recorded but still skip the archive.
				if (extractionErrors.size() < EXCEPTION_COLLECTION_LIMIT) {
					extractionErrors.add(e.getMessage());
				}
				continue;
			}
			// Archives on any branch other than the default branch are ignored.
			if (!pathBranch.equals(defaultBranchName)) {
				continue;
			}
			Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver.resolveRevisionAndTimestamp(
					archiveFile, pathBranch);
			// Archives whose revision and timestamp cannot be resolved are skipped without any log
			// entry.
			if (revisionAndTimestamp.isEmpty()) {
				continue;
			}
			long currentTimestamp = revisionAndTimestamp.get().getSecond().getTimestamp();
			if (currentTimestamp < latestTimestamp) {
				continue;
			}
			// A strictly newer timestamp discards all paths collected so far. An equal timestamp
			// adds to them, so several archives can be returned.
			if (currentTimestamp > latestTimestamp) {
				archivePaths.clear();
				latestTimestamp = currentTimestamp;
			}
			archivePaths.add(fullPath);
		}
		// Nothing is logged when there were no extraction failures, even if no archive was
		// selected.
		if (!extractionErrors.isEmpty()) {
			Consumer<Message> warnOrErrorLogger;
			if (archivePaths.isEmpty()) {
				LOGGER.error("No files matched the given patterns. Maybe the connector is not configured correctly?");
				warnOrErrorLogger = LOGGER::error;
			} else {
				warnOrErrorLogger = LOGGER::warn;
			}
			// The message always names the limit of ten, even when fewer failures were collected.
			warnOrErrorLogger.accept(
					new ParameterizedMessage("Some extractions failed (only showing the first {} messages):\n{}",
							EXCEPTION_COLLECTION_LIMIT, String.join("\n", extractionErrors)));
		}
		return archivePaths;
	}

	/** Creates a S3 repository info for the given connector configuration. */
	public static S3RepositoryInfo createS3RepositoryInfo(ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) {
		S3RepositoryInfo repositoryInfo = new S3RepositoryInfo();
		// The credentials process setting is read before the shared preview setup runs.
		repositoryInfo.setUseCredentialsProcess(connectorConfiguration);

		initializeRepositoryInfoForPreview(repositoryInfo, connectorConfiguration, foreignCommitTreeIndex);

		return repositoryInfo;
	}

	/** Creates a Artifactory repository info for the given connector configuration. */
	public static ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(
			ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) {
		ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();
		// Artifactory needs no setup beyond the shared preview initialization.
		initializeRepositoryInfoForPreview(repositoryInfo, connectorConfiguration, foreignCommitTreeIndex);

		return repositoryInfo;
	}

}
