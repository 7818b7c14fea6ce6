/*
 * Configures an S3 connector descriptor that reads a project's uploaded external analysis data.
 * The nested descriptor replaces its inherited options with fixed values and with values from the
 * external storage configuration. getGeneratedRepositoryInfo initializes such a descriptor with
 * the context, applies the generated options, copies them into a ConnectorConfiguration and builds
 * the S3RepositoryInfo from that.
 */
package com.melnevo.index.repository.artifact_store.external_storage.s3;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConfiguratorBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.external_storage.IExternalStorageConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public class S3ExternalStorageConfigurator
		extends ExternalStorageConfiguratorBase<S3ExternalStorageConfiguration> {

	private static final Logger LOGGER = LogManager.getLogger();

	public S3ExternalStorageConfigurator() {
		super(new S3ExternalStorageConnectorDescriptor());
	}

	/**
	 * Returns a fully initialized repository connector info based on the given
	 * external storage configuration.
	 */
	public static S3RepositoryInfo getGeneratedRepositoryInfo(InternalProjectId internalProjectId,
															  List<PublicProjectId> publicProjectIds, ExternalStorageProjectMappingId externalStorageProjectMappingId,
															  ConfigurationInitializationContext context, S3ExternalStorageConfiguration s3ExternalStorageConfiguration)
			throws ProjectConfigurationException {
		// A fresh descriptor is built for each call, and init with the context runs before
		// setGeneratedOptions, so the generated options are applied last.
		S3ExternalStorageConnectorDescriptor descriptor = new S3ExternalStorageConnectorDescriptor();
		descriptor.init(context);
		descriptor.setGeneratedOptions(internalProjectId, publicProjectIds, externalStorageProjectMappingId,
				s3ExternalStorageConfiguration);
		// The second argument is fixed text, and the connector's options come from the descriptor
		// on the next line.
		ConnectorConfiguration connector = new ConnectorConfiguration(
				ERepositoryConnector.S3.getReadableName(), "Connector Identifier");
		connector.setOptionsFromDescriptor(descriptor);
		return ArtifactStoreUtils.createS3RepositoryInfo(connector, null);
	}

	/** Repository connector descriptor to access external storage on S3. */
	protected static final class S3ExternalStorageConnectorDescriptor extends S3RepositoryConnectorDescriptor
			implements IExternalStorageConnectorDescriptor<S3ExternalStorageConfiguration> {

		/**
		 * Built from the TIMESTAMP factory name plus ':millis' and paired below with the timestamp
		 * extraction pattern.
		 */
		private static final String TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION = ERevisionInterpretationFactory.TIMESTAMP.name() + ":millis";
		/**
		 * Assigned as the default branch name in setGeneratedOptions, while branch names are taken
		 * from the branch extraction pattern.
		 */
		private static final String DEFAULT_BRANCH_UNUSED = "##UNUSED##";
		private static final String REVISION_INTERPRETATION = ERevisionInterpretationFactory.CONNECTOR.name();

		@Override
		protected PairList<String, String> reportMappingDefaultValue() {
			PairList<String, String> reportMappings = new PairList<String, String>();
			for (EReportFormat reportFormat : EReportFormat.values()) {
				reportMappings.add("**.zip/" + reportFormat.name() + "/**", reportFormat.toString());
			}
			return reportMappings;
		}

		/**
		 * The empty body means this connector runs no HTTP connection check for the given URI.
		 */
		@Override
		protected void validateHttpConnection(URI uri) {
			// not required here
		}

		@Override
		public void setGeneratedOptions(InternalProjectId internalProjectId, List<PublicProjectId> projectIds,
										ExternalStorageProjectMappingId externalStorageProjectMappingId, S3ExternalStorageConfiguration externalStorage) {
			// Overwrites the descriptor's options so that every key under the project's prefix is
			// read as external analysis data. All code is included, the exclude and extra include
			// lists are emptied, and revision and timestamp come from fixed extraction patterns.
			// Each collection is cleared before it is filled, so calling this again does not pile
			// up entries.
			LOGGER.traceEntry("Configuring external storage for project '{}'.", internalProjectId);
			isExternalStorage = true;
			connectorIdentifier = "external-analysis-data";
			prependConnectorIdentifier = AutoToggleOption.DISABLED;
			credentialsModule.setExternalAccount(new AccountCredentials(externalStorage.credentialsName()));
			codeIncludePatterns.clear();
			codeIncludePatterns.add("**");
			defaultBranchName = DEFAULT_BRANCH_UNUSED;
			ignoreChangesOlderThan = Duration.ZERO;
			partitionPattern = ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN;
			prefixExtractionPattern = "(.*)"; // this will capture the entire matched key in a group
			branchExtractionPattern = ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN;
			repositoryExtractionPattern = "";
			compoundCommitResolverDescriptor = new CompoundCommitResolverDescriptor(
					Pair.createPair(ExternalStorageConstants.REVISION_EXTRACTION_PATTERN, REVISION_INTERPRETATION),
					Pair.createPair(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN, TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION));
			// requireNonNull makes a missing polling interval property fail here with a
			// NullPointerException.
			pollingInterval = Objects.requireNonNull(MelnevoSystemProperties.EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL.getValue());
			bucketName = externalStorage.bucketName();
			useCredentialsProcess = externalStorage.useS3CredentialsProcess();
			keyPrefixes.clear();
			// Leaves exactly one key prefix: the mapping id, preceded by the upload path prefix
			// when one is set.
			keyPrefixes.add(createKeyPrefix(externalStorageProjectMappingId, externalStorage.uploadPathPrefix()));
			// Whether partitions without new uploads get deleted is derived from the public
			// project ids.
			deletePartitionsWithoutNewUploads =
					ArtifactStoreRepositoryConnectorDescriptorBase.determineDeletePartitionsWithoutUploadsForExternalStorageBackend(projectIds);
			includedKeyPatterns.clear();
			codeExcludePatterns.clear();
			excludedKeyPatterns.clear();
			LOGGER.debug("Initialized S3 external storage with options:\n{}", this::getAllOptions);
		}

		/**
		 * For example, with mapping id text 'p1', the prefix 'uploads' gives 'uploads/p1', the
		 * prefix 'uploads/' gives the same, and an empty prefix gives just 'p1'.
		 */
		private static String createKeyPrefix(ExternalStorageProjectMappingId externalStorageProjectMappingId,
											  String uploadPathPrefix) {
			String externalProjectId = externalStorageProjectMappingId.toString();
			if (StringUtils.isEmpty(uploadPathPrefix)) {
				return externalProjectId;
			}
			return StringUtils.ensureEndsWith(uploadPathPrefix, "/") + externalProjectId;
		}
	}
}
