/*
 * Serializable configuration of an S3 or Google Storage bucket used as external storage. It
 * normalizes the upload prefix on construction, validates its fields, resolves its credentials,
 * builds and tests an S3ArtifactStore client, and feeds newly uploaded paths into the change
 * synchronizer's incremental input. The archive index and the synchronizer trigger both use the
 * store name "external-analysis-data".
 */
package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ArtifactStore;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeSynchronizer;
import com.melnevo.index.repository.artifact_store.s3.CredentialsProcess;

import java.io.Serial;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * {@link IExternalStorageConfiguration} for an AWS S3 or Google Storage bucket.
 */
@IndexValueClass(containedInBackup = true)
public record S3ExternalStorageConfiguration(
		@JsonProperty String name,
		@JsonProperty String credentialsName,
		@JsonProperty String bucketName,
		@JsonProperty String uploadPathPrefix,
		@JsonProperty boolean useS3CredentialsProcess
) implements IExternalStorageConfiguration {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Runs for every instance, so uploadPathPrefix() always returns the normalized form.
	 */
	public S3ExternalStorageConfiguration {
		uploadPathPrefix = normalizePathPrefix(uploadPathPrefix);
	}

	/**
	 * Returns "" for an empty prefix, so it is later filtered out of archive paths. Otherwise the
	 * surrounding slashes are stripped and exactly one trailing slash is added, e.g. "/reports/"
	 * becomes "reports/".
	 */
	private static String normalizePathPrefix(String pathPrefix) {
		if (StringUtils.isEmpty(pathPrefix)) {
			return "";
		}

		return StringUtils.ensureEndsWith(
				StringUtils.stripAll(pathPrefix, "/"),
				"/"
		);
	}

	@Override
	public void validate(IExternalAccountProvider externalAccountProvider) throws ConnectorValidationException {
		if (StringUtils.isEmpty(name())) {
			throw new ConnectorValidationException("External storage name must be non-empty.");
		}

		if (StringUtils.isEmpty(credentialsName())) {
			throw new ConnectorValidationException("Credentials name must be non-empty.");
		}
		// This only checks that the credentials resolve; the account itself is resolved again
		// when the client is created.
		try {
			// An unknown credentials name and a failure to load it are reported as different
			// validation messages.
			resolveExternalAccount(externalAccountProvider)
					.orElseThrow(() -> new ConnectorValidationException("Could not find the referenced credentials."));
		} catch (StorageException e) {
			throw new ConnectorValidationException("Failed to load the referenced credentials.", e);
		}
		if (StringUtils.isEmpty(bucketName())) {
			throw new ConnectorValidationException("Repository or bucket name must be non-empty.");
		}
	}

	public Optional<ExternalAccount> resolveExternalAccount(IExternalAccountProvider externalAccountProvider) throws StorageException {
		if (credentialsName().startsWith("gs://")) {
			// Google Storage credentials names are used directly as the account
			return Optional.of(new ExternalAccount(credentialsName(), credentialsName()));
		}

		// Empty when the provider has no account of that name, which createClient turns into a
		// ProjectConfigurationException.
		return externalAccountProvider.getExternalAccount(credentialsName());
	}

	@Override
	public void testConnection(IClientProvider clientProvider) throws ConnectorValidationException {
		try {
			// Builds a real client and probes the bucket under the configured prefix.
			// Configuration, repository and storage errors all surface as a
			// ConnectorValidationException with the same message.
			clientProvider
					.createClient(this)
					.testConnection(bucketName(), uploadPathPrefix());
		} catch (ProjectConfigurationException | RepositoryException | StorageException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	@Override
	public S3ArtifactStore createClient(IExternalAccountProvider externalAccountProvider,
										ServerOptionIndex serverOptionIndex) throws StorageException, ProjectConfigurationException {
		ExternalAccount account = resolveExternalAccount(externalAccountProvider)
				.orElseThrow(() -> new ProjectConfigurationException(
						"Failed to read credentials '%s' for external storage '%s'.".formatted(
								credentialsName(), name()
						)
				));

		return S3ArtifactStore.createS3ArtifactStore(
				account,
				readCredentialsProcess(serverOptionIndex)
		);
	}

	private @Nullable CredentialsProcess readCredentialsProcess(ServerOptionIndex serverOptionIndex) throws StorageException, ProjectConfigurationException {
		// Without the flag the store is created with a null credentials process.
		if (!useS3CredentialsProcess()) {
			return null;
		}

		return CredentialsProcess.readFromServerOptions(serverOptionIndex);
	}

	@Override
	public S3ArchiveIndex openArchiveIndex(ProjectStorageSystem projectStorage) throws StorageException {
		return S3ArchiveIndex.open(projectStorage, "external-analysis-data");
	}

	@Override
	public boolean handleChangedPath(SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex,
									 String newPathToSynchronize) throws StorageException {
		try {
			synchronizerInputIndex.get().addKeysToSynchronizeIncrementally(List.of(newPathToSynchronize));
			return true;
		} catch (StorageException e) {
			// Store initialization is detected from the exception message text. Any other storage
			// error, including one from obtaining the index, is rethrown.
			if (StringUtils.emptyIfNull(e.getMessage()).contains("No schema entry for store")) {
				// The synchronizer store is not yet initialized. Therefore, only signal external analysis changes
				// after the first run of the synchronizer.
				return false;
			} else {
				throw e;
			}
		}
	}

	@Override
	public TriggerId<? extends ChangeSynchronizerAnalysisStep> getChangeSynchronizerTriggerId() {
		return TriggerId.ofChangeSynchronizer(S3ChangeSynchronizer.class, "external-analysis-data");
	}

	@Override
	public String repositoryOrBucketName() {
		return bucketName();
	}

	@Override
	public String id() {
		return name();
	}

	@JsonProperty
	public String name() {
		return name;
	}

	@JsonProperty
	public String credentialsName() {
		return credentialsName;
	}

	@JsonProperty
	public String bucketName() {
		return bucketName;
	}

	@JsonProperty
	@Override
	public String uploadPathPrefix() {
		return uploadPathPrefix;
	}

	@JsonProperty
	public boolean useS3CredentialsProcess() {
		return useS3CredentialsProcess;
	}
}
