/*
 * Fetches the artifact keys to synchronize from an artifact store and builds preconfigured
 * repository info objects for previews. fetchFilesFromArtifactStore attaches the project
 * configuration, queries the client through findItems, filters the items by the info's
 * include/exclude patterns and hands the rest to LatestArchivesOnBranchCollector. Both create
 * methods go through the four-argument initializeRepositoryInfoForPreview, which copies connector
 * options onto a new info and ends by creating its in-memory indexes.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryInfo;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utilities for fetching artifacts from artifact stores and for building repository information instances for
 * previews.
 */
public final class ArtifactStoreUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fetches all artifacts from an artifact store and filters out artifacts, which will not be
	 * considered during synchronization.
	 */
	public static <T extends ArtifactStoreRepositoryInfoBase> Collection<String> fetchFilesFromArtifactStore(
			@Nullable ProjectConfiguration projectConfiguration, ConnectorConfiguration connectorConfiguration,
			T info, SimpleArtifactStoreClientBase<T> client) throws RepositoryException, ProjectConfigurationException {

		// A null configuration leaves the info untouched; if it never gets one, the
		// foreign-repository lookup in the info sees an empty connector list.
		if (projectConfiguration != null) {
			info.setProjectConfiguration(projectConfiguration);
		}

		// Handed to the collector as the fallback branch name, which the info returns when no
		// branch extraction pattern is set.
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");

		ItemQueryResultData archiveFiles = findItems(client, info);
		List<ArtifactStoreItemData> filteredItemData = info.getKeyIncludeExcludePatterns()
				.filterArtifacts(archiveFiles.getItems());

		return LatestArchivesOnBranchCollector.collect(connectorConfiguration.getIdentifier(), filteredItemData, info,
				defaultBranchName, LOGGER);
	}

	/**
	 * Fetches items from the artifact store. Use this method instead of directly accessing
	 * {@link SimpleArtifactStoreClientBase#findItems(ArtifactStoreRepositoryInfoBase, Duration)}, because it setups the
	 * right exception handling.
	 */
	private static <T extends ArtifactStoreRepositoryInfoBase> ItemQueryResultData findItems(
			SimpleArtifactStoreClientBase<T> client, T info) throws RepositoryException, ProjectConfigurationException {
		// Callers must use this wrapper rather than calling the client directly, because it turns
		// a reschedule request into a RepositoryException and so throws only the two declared
		// exception types.
		try {
			return client.findItems(info, Duration.ZERO);
		} catch (RescheduleRequestedException e) {
			throw new RepositoryException(e);
		}
	}

	/** Creates the information object based on the given connector configuration. */
	public static S3RepositoryInfo createS3RepositoryInfo(ConnectorConfiguration connectorConfiguration,
			CommitTreeIndex foreignCommitTreeIndex) {
		// The S3 variant is the only one with an extra preparation step: it sets the
		// credentials-process option before the shared configuration runs.
		return initializeRepositoryInfoForPreview(S3RepositoryInfo::new,
				info -> info.setUseCredentialsProcess(connectorConfiguration), connectorConfiguration,
				foreignCommitTreeIndex);
	}

	/** Constructs a configured {@link ArtifactoryRepositoryInfo} object. */
	public static ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(ConnectorConfiguration connectorConfiguration,
			@Nullable CommitTreeIndex foreignCommitTreeIndex) {
		return initializeRepositoryInfoForPreview(ArtifactoryRepositoryInfo::new, connectorConfiguration,
				foreignCommitTreeIndex);
	}

	private static <R extends ArtifactStoreRepositoryInfoBase> R initializeRepositoryInfoForPreview(
			Supplier<R> createInfo, ConnectorConfiguration connectorConfiguration,
			@Nullable CommitTreeIndex foreignCommitTreeIndex) {
		// Delegates with a do-nothing preparation step, so Artifactory infos get only the shared
		// configuration.
		return initializeRepositoryInfoForPreview(createInfo, info -> {
		}, connectorConfiguration, foreignCommitTreeIndex);
	}

	private static <R extends ArtifactStoreRepositoryInfoBase> R initializeRepositoryInfoForPreview(
			Supplier<R> createInfo, Consumer<R> prepareInfo, ConnectorConfiguration connectorConfiguration,
			@Nullable CommitTreeIndex foreignCommitTreeIndex) {
		R info = createInfo.get();

		// Runs before any shared setter, so type-specific settings are already in place when the
		// repository or bucket name and the patterns are applied.
		prepareInfo.accept(info);

		info.setRepositoryOrBucketName(connectorConfiguration);

		info.setBranchExtractionPattern(connectorConfiguration.getOptionValue("Branch Extraction Pattern"));
		info.setRawRevisionResolvers(ArtifactStoreRepositoryConnectorDescriptorBase
				.createCompoundCommitResolverDescriptor(connectorConfiguration));
		info.setPrefixExtractionPattern(connectorConfiguration.getOptionValue("Prefix Extraction Pattern"));
		// A missing option gives false, and so does any value Boolean.parseBoolean does not read
		// as true, for example "yes".
		info.setIsExternalStorage(Optional
				.ofNullable(connectorConfiguration.getOptionValue("Is External Storage"))
				.map(Boolean::parseBoolean)
				.orElse(false)
		);
		info.setIncludeAndExcludePatterns(connectorConfiguration);
		// Previews always tolerate extraction failures; createCommitResolver later passes this
		// flag when compiling the configured resolvers.
		info.setAllowExtractionFailures(true);
		// With no index given, the foreign commit tree stays unset on the info.
		if (foreignCommitTreeIndex != null) {
			info.setForeignCommitTreeIndex(foreignCommitTreeIndex);
		}
		// Must come last: it replaces every index with a fresh in-memory store and then calls the
		// subclass hook for its own indexes.
		info.initializeInMemoryIndexes();
		return info;
	}

	private ArtifactStoreUtils() {
		// Throws on any instantiation, including reflective, since the class only holds static
		// helpers.
		throw new UtilsInstantiationNotSupportedException();
	}
}
