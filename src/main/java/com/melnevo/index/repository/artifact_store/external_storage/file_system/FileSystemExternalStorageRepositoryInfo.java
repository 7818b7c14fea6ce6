package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactIncludeExcludePatterns;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Information about an external storage in a directory of the file system: the directory and the pattern of the paths
 * (relative to it) that belong to the project.
 */
public class FileSystemExternalStorageRepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	/** The parameter holding the directory of the external storage. */
	public static final String BASE_PATH_PARAMETER = "base-path";

	/** The parameter holding the ant pattern of the paths that belong to the project. */
	public static final String INCLUDED_PATHS_PATTERN_PARAMETER = "included-paths-pattern";

	@StepParameter(BASE_PATH_PARAMETER)
	private String basePath;

	@StepParameter(INCLUDED_PATHS_PATTERN_PARAMETER)
	private String includedPathsPattern;

	/** The name of the repository within the directory (usually empty). */
	private String repositoryName = "";

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private FileSystemArchiveIndex archiveIndex;

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private FileSystemCommitResolutionCacheIndex commitResolutionCacheIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private FileSystemGlobalArchiveContentIndex globalArchiveContentIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** Constructor for step parameter injection. */
	public FileSystemExternalStorageRepositoryInfo() {
		// fields are set by the injection
	}

	/** Constructor for the paths matching the given ant pattern. */
	public FileSystemExternalStorageRepositoryInfo(String includedPathsPattern) {
		this.includedPathsPattern = includedPathsPattern;
	}

	/** Returns the directory of the external storage. */
	public String getBasePath() {
		return basePath;
	}

	/** Returns the server options, which define the directories Melnevo may access. */
	public ServerOptionIndex getServerOptionIndex() {
		return serverOptionIndex;
	}

	/** The account only carries the directory, as there are no credentials for the file system. */
	@Override
	public ExternalAccount getExternalAccount() {
		return FileSystemExternalStorageConfigurator.createFileSystemExternalStorageCredentials(basePath);
	}

	@Override
	protected void initializeBackendInMemoryIndexes() {
		archiveIndex = new FileSystemArchiveIndex(new InMemoryStore());
		commitResolutionCacheIndex = new FileSystemCommitResolutionCacheIndex(new InMemoryStore());
	}

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return commitResolutionCacheIndex;
	}

	@Override
	protected FileSystemArchiveIndex getArchiveIndex() {
		return archiveIndex;
	}

	@Override
	protected GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return globalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	public ArtifactIncludeExcludePatterns getKeyIncludeExcludePatterns() {
		return ArtifactIncludeExcludePatterns.createWithIncludedPathsPatterns(List.of(includedPathsPattern),
				EPatternType.ANT);
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		// the file system external storage connector has no repository option
		repositoryName = "";
	}

	@Override
	public void setRepositoryOrBucketName(String repositoryOrBucketName) {
		repositoryName = repositoryOrBucketName;
	}

	/** Keeps the included paths, which are generated from the project rather than configured by options. */
	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// the connector has no pattern options
	}
}
