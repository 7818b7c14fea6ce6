/*
 * Turns a project that has an external storage backend into an S3 connector configuration
 * generated from that backend, and not from user input. A hook registered under a fixed UUID
 * builds a fresh configurator per call. It looks up the backend, fills a private descriptor
 * subclass with fixed patterns, a key prefix derived from the project's mapping id and the
 * backend's upload prefix, and the polling interval. It optionally validates, then applies the
 * descriptor to the project. The same descriptor setup can be rerun without a proxy to rebuild the
 * repository info. When a feature toggle is on, a credentials provider also serves one reserved
 * credentials name from a system property.
 */
package com.melnevo.index.repository.artifact_store.external_storage;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsProviderRegistry;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Configures a project with an S3 backend, that is uploaded by the external storage service.
 */
@NullMarked
public class S3ExternalStorageConfigurator {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Fixed key under which configureProject is registered with the configuration hooks.
	 */
	private static final UUID PROJECT_CONFIGURATOR_UUID = UUID.fromString("3358c022-5ed0-4ba0-9b0a-576e72dd141b");

	/**
	 * Holds per-instance option state. Each entry point creates a new configurator, so options
	 * from one project never carry over to another.
	 */
	private final S3ExternalStorageConnectorDescriptor descriptor = new S3ExternalStorageConnectorDescriptor();

	private S3ExternalStorageConfigurator() {
	}

	static void registerProjectConfigurationHooks() {
		ProjectConfigurationHooks.getInstance().registerConfigurator(PROJECT_CONFIGURATOR_UUID,
				S3ExternalStorageConfigurator::configureProject);
		// The overwrite credentials provider is only registered when the toggle is enabled at
		// registration time.
		if (EFeatureToggle.OVERWRITE_EXTERNAL_STORAGE.isEnabled()) {
			ExternalCredentialsProviderRegistry.getInstance()
					.registerProvider(createCredentialsOverwriteProvider());
		}
	}

	private static void configureProject(ProjectCreationProxy proxy,
										 ConfigurationInitializationContext context,
										 boolean validateProject) throws ProjectConfigurationException {
		new S3ExternalStorageConfigurator().configureExternalStorageConnection(proxy, context, validateProject);
	}

	private void configureExternalStorageConnection(ProjectCreationProxy proxy,
													ConfigurationInitializationContext context,
													boolean validateProject) throws ProjectConfigurationException {

		Optional<ExternalStorageBackend> externalStorageBackend = readExternalStorageBackend(proxy, context);
		// Projects without an external storage backend are left untouched.
		if (externalStorageBackend.isEmpty()) {
			return;
		}

		// The descriptor gets the project id and the context first, and only then the generated
		// options. Validation reads the connector identifier, so it must come after
		// setGeneratedOptions. configureProject applies the finished options last.
		descriptor.setProjectId(proxy.getInternalId());
		descriptor.init(context);
		descriptor.setGeneratedOptions(proxy, externalStorageBackend.get());

		if (validateProject) {
			validateRepositoryIdentifierIsUnused(proxy, descriptor.getConnectorIdentifier());
			descriptor.validate();
		}

		descriptor.configureProject(proxy);
	}

	private static void validateRepositoryIdentifierIsUnused(ProjectCreationProxy proxy,
															 String repositoryIdentifier) throws ConnectorValidationException {
		// Checks every connector in the new configuration, so any user connector whose identifier
		// equals the generated one, for example "external-analysis-data", makes validation fail.
		boolean anyOtherRepositoryIsExistingIdentifier = proxy.getNewProjectConfiguration().getConnectors().stream()
				.map(ConnectorConfiguration::getIdentifier)
				.anyMatch(repositoryIdentifier::equals);
		if (anyOtherRepositoryIsExistingIdentifier) {
			throw new ConnectorValidationException(
					"Connector Identifier '%s' is reserved for external storage. Please choose another identifier."
							.formatted("external-analysis-data"));
		}
	}

	private static Optional<ExternalStorageBackend> readExternalStorageBackend(ProjectCreationProxy proxy,
																			   ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		try {
			return ExternalStorageLookup.getStorageBackend(proxy.getNewProjectConfiguration().getInternalId(),
					proxy.getNewProjectConfiguration().getExternalStorageBackend(),
					context.getGlobalStorageSystem().openGlobalIndex(ExternalStorageBackendIndex.class));
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private static IExternalCredentialsProvider createCredentialsOverwriteProvider() {
		return (credentialsName) -> {
			// Any other credentials name gets null from this provider.
			if (!"##external-storage-overwrite##".equals(credentialsName)) {
				return null;
			}
			// An unset overwrite URI property makes the lookup throw IllegalStateException instead
			// of returning empty credentials.
			String overwriteUri = MelnevoSystemProperties.OVERWRITE_EXTERNAL_STORAGE_URI.getValue()
					.orElseThrow(() -> new IllegalStateException(
							"Attempted to load credentials for overwrite even though no overwrite URI was provided"));
			return new ExternalCredentials("##external-storage-overwrite##", overwriteUri);
		};
	}

	/**
	 * Re-creates the generated repository definition
	 */
	public static S3RepositoryInfo getGeneratedRepositoryInfo(InternalProjectId internalProjectId,
															  List<PublicProjectId> publicProjectIds,
															  ExternalStorageProjectMappingId externalStorageProjectMappingId,
															  ConfigurationInitializationContext context,
															  ExternalStorageBackend externalStorageBackend) {
		// Repeats the option setup of configureExternalStorageConnection without a proxy and
		// without validation. It then copies the options into a standalone S3 connector
		// configuration to build the repository info.
		S3ExternalStorageConfigurator configurator = new S3ExternalStorageConfigurator();
		configurator.descriptor.init(context);
		configurator.descriptor.setGeneratedOptions(internalProjectId, publicProjectIds, externalStorageProjectMappingId,
				externalStorageBackend);
		ConnectorConfiguration connector =
				new ConnectorConfiguration(ERepositoryConnector.S3.getReadableName(), "Connector Identifier");
		connector.setOptionsFromDescriptor(configurator.descriptor);
		return ArtifactStoreUtils.createS3RepositoryInfo(connector, null);
	}

	private static final class S3ExternalStorageConnectorDescriptor extends S3RepositoryConnectorDescriptor {

		private static final String TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION =
				ERevisionInterpretationFactory.TIMESTAMP.name() + ":millis";
		private static final String DEFAULT_BRANCH_UNUSED = "##UNUSED##";
		private static final String REVISION_INTERPRETATION = ERevisionInterpretationFactory.CONNECTOR.name();

		@Override
		protected PairList<String, String> reportMappingDefaultValue() {
			PairList<String, String> reportMappings = new PairList<>();
			for (EReportFormat reportFormat : EReportFormat.values()) {
				reportMappings.add("**.zip/" + reportFormat.name() + "/**", reportFormat.toString());
			}
			return reportMappings;
		}

		@Override
		protected void validateHttpConnection(URI uri) {
			// Intentionally skipped for the generated external storage connector.
		}

		public void setGeneratedOptions(ProjectCreationProxy proxy,
										ExternalStorageBackend externalStorage) {
			setGeneratedOptions(proxy.getInternalId(), proxy.getPublicIds(), proxy.getExternalId(),
					externalStorage);
		}

		private void setGeneratedOptions(InternalProjectId internalProjectId,
										 List<PublicProjectId> projectIds,
										 ExternalStorageProjectMappingId externalStorageProjectMappingId,
										 ExternalStorageBackend externalStorage) {
			LOGGER.traceEntry("Configuring external storage for project '{}'.", internalProjectId);

			// Every field below is set on each call, and collections are cleared before they are
			// filled, so calling this twice yields the same options and never accumulates entries.
			isExternalStorage = true;

			connectorIdentifier = "external-analysis-data";
			accountIdentifier = new AccountCredentials(externalStorage.credentialsName());

			codeIncludePatterns.clear();
			codeIncludePatterns.add("**");
			// A fixed placeholder stands in for the default branch, since branches come from
			// branchExtractionPattern.
			defaultBranchName = DEFAULT_BRANCH_UNUSED;
			ignoreChangesOlderThanDays = null;

			partitionPattern = ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN;
			prefixExtractionPattern = "(.*)";
			branchExtractionPattern = ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN;
			repositoryExtractionPattern = "";
			// Revisions are resolved by the connector interpretation, and the timestamp group is
			// read as milliseconds since the Unix epoch.
			compoundCommitResolverDescriptor = new CompoundCommitResolverDescriptor(
					Pair.createPair(ExternalStorageConstants.REVISION_EXTRACTION_PATTERN, REVISION_INTERPRETATION),
					Pair.createPair(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN,
							TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION));

			// The configured Duration is truncated to whole seconds and cast to int.
			pollingIntervalSeconds =
					(int) MelnevoSystemProperties.EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL.getValue().toSeconds();

			bucketName = externalStorage.repositoryOrBucketName();
			useCredentialsProcess = externalStorage.useS3CredentialsProcess();
			keyPrefixes.clear();
			// Exactly one key prefix is kept: the upload prefix followed by the mapping id.
			keyPrefixes.add(createKeyPrefix(externalStorageProjectMappingId, externalStorage.uploadPathPrefix()));

			deletePartitionsWithoutNewUploads =
					determineDeletePartitionsWithoutUploadsForExternalStorageBackend(projectIds);

			// Only the metadata and archive folders under the project's prefix are excluded.
			// Include and code-exclude patterns are emptied.
			includedKeyPatterns.clear();
			codeExcludePatterns.clear();
			excludedKeyPatterns.clear();
			excludedKeyPatterns.add(getMetadataKeyPattern(externalStorageProjectMappingId, externalStorage));
			excludedKeyPatterns.add(getArchiveKeyPattern(externalStorageProjectMappingId, externalStorage));

			LOGGER.debug("Initialized S3 external storage with options:\n{}", this::getAllOptions);
		}

		private static String getMetadataKeyPattern(ExternalStorageProjectMappingId externalStorageProjectMappingId,
													ExternalStorageBackend externalStorage) {
			return StringUtils.ensureEndsWith(
					createKeyPrefix(externalStorageProjectMappingId,
							externalStorage.uploadPathPrefix() + "__metadata__"),
					"/") + "**";
		}

		private static String getArchiveKeyPattern(ExternalStorageProjectMappingId externalStorageProjectMappingId,
												   ExternalStorageBackend externalStorage) {
			return StringUtils.ensureEndsWith(
					createKeyPrefix(externalStorageProjectMappingId,
							externalStorage.uploadPathPrefix() + "__archive__"),
					"/") + "**";
		}

		private static String createKeyPrefix(ExternalStorageProjectMappingId externalStorageProjectMappingId,
											  String uploadPathPrefix) {
			String externalProjectId = externalStorageProjectMappingId.toString();
			// An empty prefix yields the bare id, for example "abc". Otherwise a slash is ensured
			// between them, so both "up" and "up/" give "up/abc".
			if (StringUtils.isEmpty(uploadPathPrefix)) {
				return externalProjectId;
			}
			return StringUtils.ensureEndsWith(uploadPathPrefix, "/") + externalProjectId;
		}
	}
}
