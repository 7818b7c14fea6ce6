/*
 * Holds the Artifactory-specific state of a trigger: the repository name, the public context path,
 * the search and exclude patterns, the full-scan interval and the indexes the connector works on.
 * Values arrive either as step parameters under the keys the descriptor writes, or from a
 * ConnectorConfiguration through setIncludeAndExcludePatterns, which splits each option string on
 * commas and newlines. Empty entries produced by that splitting are removed only when the lists
 * are read. initializeBackendInMemoryIndexes replaces the per-connector indexes with in-memory
 * ones.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.index.repository.artifact_store.ArtifactIncludeExcludePatterns;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Stores global data from a {@link ArtifactoryRepositoryConnectorDescriptor}.
 */
public class ArtifactoryRepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	/**
	 * The descriptor writes these keys and the StepParameter annotations below read them; both
	 * sides use these constants, so each key is defined only here.
	 */
	public static final String PUBLIC_CONTEXT_PATH_PARAMETER = "public-context-path";
	public static final String NAME_SEARCH_PATTERN_PARAMETER = "name-search-pattern";
	public static final String PATH_SEARCH_PATTERN_PARAMETER = "path-search-pattern";
	public static final String ZIP_EXCLUDE_PATTERN_PARAMETER = "zip-exclude-pattern";
	public static final String FULL_SYNCHRONIZATION_INTERVAL_PARAMETER = "full-synchroniztation-interval";

	/**
	 * Holds the repository name; both setRepositoryOrBucketName overloads write it and
	 * getRepositoryOrBucketName returns it.
	 */
	@StepParameter(value = "repository-path")
	private String repositoryPath;

	/**
	 * Optional, so it stays null if the trigger carries no value.
	 */
	@StepParameter(value = PUBLIC_CONTEXT_PATH_PARAMETER, optional = true)
	private String publicContextPath;

	public String getPublicContextPath() {
		return publicContextPath;
	}

	public void setPublicContextPath(String publicContextPath) {
		this.publicContextPath = publicContextPath;
	}

	/**
	 * These final lists start empty, and setIncludeAndExcludePatterns appends to them rather than
	 * replacing them, so calling it twice duplicates entries.
	 */
	@StepParameter(value = NAME_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> nameSearchPatterns = new ArrayList<>();

	@StepParameter(value = PATH_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> pathSearchPatterns = new ArrayList<>();

	@StepParameter(value = ZIP_EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> zipExcludePatterns = new ArrayList<>();

	/**
	 * Null when the descriptor had full scans disabled, because the key is then never set.
	 */
	@StepParameter(value = FULL_SYNCHRONIZATION_INTERVAL_PARAMETER, optional = true)
	private @Nullable Duration fullSynchronizationInterval;

	/**
	 * Per-connector index whose name the descriptor builds from its connector identifier.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	protected ArtifactoryArchiveIndex artifactoryArchiveIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private ArtifactoryGlobalArchiveContentIndex artifactoryGlobalArchiveContentIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	protected ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex;

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return artifactoryCommitResolutionCacheIndex;
	}

	private void setArtifactoryArchiveIndex(ArtifactoryArchiveIndex artifactoryArchiveIndex) {
		this.artifactoryArchiveIndex = artifactoryArchiveIndex;
	}

	private void setArtifactoryCommitResolutionCacheIndex(
			ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex) {
		this.artifactoryCommitResolutionCacheIndex = artifactoryCommitResolutionCacheIndex;
	}

	@Override
	protected ArtifactoryArchiveIndex getArchiveIndex() {
		return artifactoryArchiveIndex;
	}

	@Override
	protected GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return artifactoryGlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return repositoryPath;
	}

	@Override
	public ArtifactIncludeExcludePatterns getKeyIncludeExcludePatterns() {
		// Empty strings are removed first: option text "a,,b" yields ["a", "", "b"] and then ["a",
		// "b"]. If nothing is left, the default patterns are used.
		List<String> excludePatterns = CollectionUtils.filter(zipExcludePatterns, s -> !StringUtils.isEmpty(s));
		if (!excludePatterns.isEmpty()) {

			return ArtifactIncludeExcludePatterns
					.createWithExcludedPathsPatterns(excludePatterns, EPatternType.ANT);
		}
		return ArtifactIncludeExcludePatterns.createWithDefaultPatterns();
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		// Reads the option stored under the descriptor's REPOSITORY_OPTION key.
		repositoryPath = connectorConfiguration
				.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.REPOSITORY_OPTION);
	}

	@Override
	public void setRepositoryOrBucketName(String repositoryName) {
		repositoryPath = repositoryName;
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// emptyIfNull turns a missing option into "", which split then turns into a single empty
		// entry and not an error.
		String nameSearchPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(
						ArtifactoryRepositoryConnectorDescriptor.NAME_SEARCH_PATTERN_OPTION));
		String pathSearchPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(
						ArtifactoryRepositoryConnectorDescriptor.PATH_SEARCH_PATTERN_OPTION));
		String zipExcludePattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(
						ArtifactoryRepositoryConnectorDescriptor.ZIP_EXCLUDE_PATTERN_OPTION));
		// For example, "*.zip,*.jar\n*.war" splits into three patterns; empty pieces stay in the
		// list until the getters filter them out.
		nameSearchPatterns.addAll(Arrays.asList(nameSearchPattern.split("[,\\n]")));
		pathSearchPatterns.addAll(Arrays.asList(pathSearchPattern.split("[,\\n]")));
		// Exclude entries are not filtered here, so empty strings split from the option stay in
		// the list and are dropped when the patterns are read.
		zipExcludePatterns.addAll(Arrays.asList(zipExcludePattern.split("[,\\n]")));
	}

	@Override
	protected void initializeBackendInMemoryIndexes() {
		// Only the two per-connector indexes are replaced; the global archive content index is
		// left unchanged.
		setArtifactoryArchiveIndex(new ArtifactoryArchiveIndex(new InMemoryStore()));
		setArtifactoryCommitResolutionCacheIndex(new ArtifactoryCommitResolutionCacheIndex(new InMemoryStore()));
	}

	public List<String> getNameSearchPatterns() {
		// Drops the empty strings that splitting can leave, for example from an empty option or a
		// trailing comma.
		return CollectionUtils.filter(nameSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	public List<String> getPathSearchPatterns() {
		return CollectionUtils.filter(pathSearchPatterns, s -> !StringUtils.isEmpty(s));
	}

	public @Nullable Duration getFullSynchronizationInterval() {
		return fullSynchronizationInterval;
	}
}
