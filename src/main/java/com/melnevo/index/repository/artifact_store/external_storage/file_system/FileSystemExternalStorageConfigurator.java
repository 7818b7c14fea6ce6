package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConfiguratorBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.external_storage.IExternalStorageConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/** Configures a project for File System external storage. */
public class FileSystemExternalStorageConfigurator extends ExternalStorageConfiguratorBase<FileSystemExternalStorageConfiguration> {

	private static final Logger LOGGER = LogManager.getLogger();

	public FileSystemExternalStorageConfigurator(FileSystemExternalStorageConfiguration fileSystemExternalStorageConfiguration) {
		super(new FileSystemExternalStorageConnectorDescriptor(fileSystemExternalStorageConfiguration.path()));
	}

	/**
	 * Creates an {@link ExternalAccount} instance that represents certain path in the file system.
	 */
	public static ExternalAccount createFileSystemExternalStorageCredentials(String basePath) {
		return new ExternalAccount("File System External Storage", basePath);
	}

	/** Configures connector options for File System external storage backend. */
	protected static class FileSystemExternalStorageConnectorDescriptor
			extends ArtifactStoreRepositoryConnectorDescriptorBase<FileSystemExternalStorageRepositoryInfo>
			implements IExternalStorageConnectorDescriptor<FileSystemExternalStorageConfiguration> {

		/**
		 * Timestamps in paths are read as milliseconds since the Unix epoch.
		 */
		private static final String TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION =
				ERevisionInterpretationFactory.TIMESTAMP.name() + ":millis";
		/**
		 * Placeholder only, since the branch comes from the path via the branch extraction
		 * pattern.
		 */
		private static final String DEFAULT_BRANCH_UNUSED = "##UNUSED##";
		private static final String REVISION_INTERPRETATION = ERevisionInterpretationFactory.CONNECTOR.name();
		private final String basePath;
		/**
		 * Pattern to indicate which paths must be included in the archive.
		 * Calculated from project mapping id.
		 */
		private @Nullable String includedPathsPattern;

		/** Creates instance. */
		public FileSystemExternalStorageConnectorDescriptor(String basePath) {
			super(ERepositoryConnector.FILE_SYSTEM);
			this.basePath = basePath;
			autoExpose();
		}

		@Override
		protected void setConnectorParameters(TriggerBuilder<?> builder, ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
			builder.setTriggerParameter("base-path", basePath);
			// Only set by setGeneratedOptions, so building trigger parameters before that call
			// fails here with a NullPointerException instead of scanning without a project scope.
			builder.setTriggerParameter("included-paths-pattern",
					Objects.requireNonNull(includedPathsPattern));

			super.setConnectorParameters(builder, triggerCreator);
		}

		@Override
		public void setGeneratedOptions(InternalProjectId internalProjectId, List<PublicProjectId> projectMappings,
										ExternalStorageProjectMappingId projectMappingId,
										FileSystemExternalStorageConfiguration configuration) {
			LOGGER.traceEntry("Configuring external storage for project '{}'.", internalProjectId);
			// Every option below is overwritten on each call, so anything set earlier by hand is
			// replaced by these fixed values.
			isExternalStorage = true;

			// Files in the file system external storage are already split per revisions->branches->paths->files.
			// By default we just use whole archive in the connection, but we need to scope the data to the specific project, so we
			// capture certain parent path of the paths.
			connectorIdentifier = "external-analysis-data";
			// Kept disabled so the identifier is not prepended; the index names built from
			// getConnectorIdentifier stay the same for every project using this storage.
			prependConnectorIdentifier = AutoToggleOption.DISABLED;
			codeIncludePatterns.clear();
			codeIncludePatterns.add("**");
			codeExcludePatterns.clear();

			// We track only one branch, captured from the file path in archive
			defaultBranchName = DEFAULT_BRANCH_UNUSED;
			// Zero keeps changes of every age rather than dropping older uploads.
			ignoreChangesOlderThan = Duration.ZERO;

			partitionPattern = ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN;
			// Takes the whole path as prefix.
			prefixExtractionPattern = "(.*)";
			branchExtractionPattern = ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN;
			// Empty because the path carries no repository part.
			repositoryExtractionPattern = "";

			// Revisions are resolved either from a revision in the file path, interpreted by the connector, or from a
			// timestamp in the file path, interpreted as milliseconds since the Unix epoch.
			compoundCommitResolverDescriptor = new CompoundCommitResolverDescriptor(
					Pair.createPair(ExternalStorageConstants.REVISION_EXTRACTION_PATTERN, REVISION_INTERPRETATION),
					Pair.createPair(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN, TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION));
			// The property is expected to always have a value.
			pollingInterval = Objects.requireNonNull(MelnevoSystemProperties.EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL.getValue());
			// Whether stale partitions are deleted depends on the other projects mapped to the
			// same storage.
			deletePartitionsWithoutNewUploads =
					determineDeletePartitionsWithoutUploadsForExternalStorageBackend(projectMappings);

			// Restrict to only upload path for this project. Each project has its own upload path.
			includedPathsPattern = "**/" + projectMappingId + "/**";

			// The supplier defers building the option dump until debug logging is enabled.
			LOGGER.debug("Initialized file system external storage with options:\n{}", (Supplier<?>) this::getAllOptions);
		}

		@Override
		protected void createArchiveIndex(ConnectorDescriptorBase.IIndexCreator indexCreator) {
			// the archive index and the commit resolution cache index
			indexCreator.createProjectIndex(FileSystemArchiveIndex.class,
					FileSystemArchiveIndex.createIndexName(getConnectorIdentifier()));
			// Both indexes must exist before renameArchiveIndex resolves their placeholders, and
			// both use the same connector identifier.
			indexCreator.createProjectIndex(FileSystemCommitResolutionCacheIndex.class,
					FileSystemCommitResolutionCacheIndex.createIndexName(getConnectorIdentifier()));
		}

		@Override
		protected void renameArchiveIndex(TriggerBuilder<?> builder) {
			// placeholder resolution is performed depending on the connectorIdentifiers
			builder.resolveIndexNamePlaceholder("file-system-archive-content-placeholder",
					FileSystemArchiveIndex.createIndexName(getConnectorIdentifier()));
			builder.resolveIndexNamePlaceholder("file-system-commit-resolution-cache-placeholder",
					FileSystemCommitResolutionCacheIndex.createIndexName(getConnectorIdentifier()));
		}

		@Override
		protected void checkConnection() throws ConnectorValidationException {
			try {
				// Access is checked before the client touches the path, so a disallowed base path
				// fails validation without being read.
				validatePathAccess();
				new FileSystemExternalStorageClient(this.basePath).testConnection(getRepositoryOrBucketName(), "");
			} catch (StorageException | ProjectConfigurationException | RepositoryException e) {
				// Storage, configuration and repository failures all surface as one validation
				// error.
				throw new ConnectorValidationException(e);
			}
		}

		/**
		 * Ensure that the base path of the config is under a path which is explicitly made accessible by the server.
		 *
		 * @throws ConnectorValidationException on illegal path
		 */
		private void validatePathAccess() throws StorageException, ConnectorValidationException {
			ServerOptionIndex serverOptionIndex =
					getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
			Path basePathAsPath = FileSystemExternalStorageClient.parsePath(basePath);
			// Rejects base paths outside the directories the server options allow for connectors.
			FileSystemAccessOption.getOption(serverOptionIndex).validateConnectorAccess(basePathAsPath);
		}

		@Override
		protected String getRepositoryOrBucketName() {
			// The file system has no bucket; the base path alone selects the location.
			return "";
		}

		@Override
		protected List<String> getExcludePatterns() {
			// Empty so nothing is excluded beyond the included-paths pattern.
			return Collections.emptyList();
		}

		@Override
		protected FileSystemExternalStorageRepositoryInfo getRepositoryInfo() {
			// Fails if called before setGeneratedOptions has set the pattern.
			return new FileSystemExternalStorageRepositoryInfo(Objects.requireNonNull(includedPathsPattern));
		}

		@Override
		protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
			// The account only carries the base path; there are no credentials for a local
			// directory.
			return createFileSystemExternalStorageCredentials(basePath);
		}

		@Override
		protected SimpleArtifactStoreClientBase<FileSystemExternalStorageRepositoryInfo> getClient() throws ConnectorValidationException {
			return new FileSystemExternalStorageClient(this.basePath);
		}

		@Override
		protected Class<FileSystemExternalStorageChangeSynchronizer> getChangeSynchronizer() {
			return FileSystemExternalStorageChangeSynchronizer.class;
		}

		@Override
		protected Class<FileSystemExternalStorageChangeRetriever> getChangeRetriever() {
			return FileSystemExternalStorageChangeRetriever.class;
		}

		@Override
		protected Class<FileSystemExternalStorageChangePersister> getChangePersister() {
			return FileSystemExternalStorageChangePersister.class;
		}

		@Override
		protected Class<FileSystemExternalStorageContentUpdater> getContentUpdater() {
			return FileSystemExternalStorageContentUpdater.class;
		}
	}
}
