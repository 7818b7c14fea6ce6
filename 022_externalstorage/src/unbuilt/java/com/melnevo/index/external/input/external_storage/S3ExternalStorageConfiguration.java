package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeSynchronizer;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Concrete implementation for a repository, artifact and change synchronizer inputs on a google cloud storage or aws
 * bucket as an external storage.
 *
 * @param useS3CredentialsProcess Whether the S3 credentials process should be used.
 */
@IndexValueClass(containedInBackup = true)
public record S3ExternalStorageConfiguration(
		@JsonProperty String name,
		@JsonProperty String credentialsName,
		@JsonProperty String bucketName,
		@JsonProperty String uploadPathPrefix,
		@JsonProperty boolean useS3CredentialsProcess
) implements IExternalStorageConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * An empty prefix stays empty instead of turning into "/". Any other prefix has its slashes
	 * stripped and then gets exactly one trailing "/" added, so the prefix always ends in "/".
	 */
	private static String normalizePathPrefix(String pathPrefix) {
		if (StringUtils.isEmpty(pathPrefix)) {
			return "";
		}
		return StringUtils.ensureEndsWith(StringUtils.stripAll(pathPrefix, "/"), "/");
	}

	/**
	 * The canonical constructor runs on every construction, so the stored prefix is always in the
	 * normalized form.
	 */
	public S3ExternalStorageConfiguration {
		uploadPathPrefix = normalizePathPrefix(uploadPathPrefix);
	}

	/**
	 * Checks run in order: name, credentials name, credentials resolution, then bucket name. The
	 * first failure throws, so a missing bucket name is only reported once the credentials
	 * resolve.
	 */
	@Override
	public void validate(IExternalAccountProvider externalAccountProvider) throws ConnectorValidationException {
		if (StringUtils.isEmpty(name())) {
			throw new ConnectorValidationException("External storage name must be non-empty.");
		}
		if (StringUtils.isEmpty(credentialsName())) {
			throw new ConnectorValidationException("Credentials name must be non-empty.");
		}
		// The resolution only proves the referenced credentials can be resolved; the returned account is
		// discarded.
		try {
			resolveExternalAccount(externalAccountProvider).orElseThrow(
					() -> new ConnectorValidationException("Could not find the referenced credentials."));
		} catch (StorageException e) {
			throw new ConnectorValidationException("Failed to load the referenced credentials.", e);
		}
		if (StringUtils.isEmpty(bucketName())) {
			throw new ConnectorValidationException("Repository or bucket name must be non-empty.");
		}
	}

	/**
	 * Resolves the external account for this storage configuration. Credentials names starting with {@code gs://} are
	 * used directly as account instead of being looked up.
	 */
	public Optional<ExternalAccount> resolveExternalAccount(IExternalAccountProvider externalAccountProvider) throws StorageException {
		if (credentialsName().startsWith("gs://")) {
			return Optional.of(new ExternalAccount(credentialsName(), credentialsName()));
		}
		return externalAccountProvider.getExternalAccount(credentialsName());
	}

	/**
	 * Project configuration, repository and storage failures are all turned into a
	 * ConnectorValidationException, keeping the message and the cause.
	 */
	@Override
	public void testConnection(IClientProvider clientProvider) throws ConnectorValidationException {
		try {
			clientProvider.createClient(this).testConnection(bucketName(), uploadPathPrefix());
		} catch (ProjectConfigurationException | RepositoryException | StorageException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/**
	 * This store name must match the one in getChangeSynchronizerTriggerId, so the synchronizer
	 * and the archive index use the same data.
	 */
	@Override
	public S3ArchiveIndex openArchiveIndex(ProjectStorageSystem projectStorage) throws StorageException {
		return S3ArchiveIndex.open(projectStorage, "external-analysis-data");
	}

	@Override
	public boolean handleChangedPath(
			SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex,
			String newPathToSynchronize
	) throws StorageException {
		// The supplier is called inside the try. A missing store is therefore caught the same way
		// whether it shows up while getting the index or while adding the key.
		try {
			synchronizerInputIndex.get().addKeysToSynchronizeIncrementally(List.of(newPathToSynchronize));
		} catch (StorageException e) {
			// The store may not be initialized yet for this project
			if (StringUtils.emptyIfNull(e.getMessage()).contains("No schema entry for store")) {
				// False tells the caller that the path was not queued.
				return false;
			}
			throw e;
		}
		return true;
	}

	@Override
	public TriggerId<? extends ChangeSynchronizerAnalysisStep> getChangeSynchronizerTriggerId() {
		return TriggerId.ofChangeSynchronizer(S3ChangeSynchronizer.class, "external-analysis-data");
	}

	/**
	 * For this storage, the generic repository-or-bucket name is simply the bucket.
	 */
	@Override
	public String repositoryOrBucketName() {
		return bucketName();
	}

	/**
	 * The configured name serves as the id, which is why validate requires it to be non-empty.
	 */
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

	@Override
	@JsonProperty
	public String uploadPathPrefix() {
		return uploadPathPrefix;
	}

	@JsonProperty
	public boolean useS3CredentialsProcess() {
		return useS3CredentialsProcess;
	}

}
