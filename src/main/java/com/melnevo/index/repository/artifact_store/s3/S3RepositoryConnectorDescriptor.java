/*
 * Holds the S3 connector's user-facing options as annotated fields that autoExpose registers, and
 * carries them to connections as trigger parameters. setConnectorParameters writes each field
 * under a key that S3RepositoryInfo reads back through its step parameters. Checking runs in two
 * stages: validate rejects an empty bucket before the base checks, and checkConnection compares
 * the URI's bucket with the option, then builds a store and probes credentials and bucket. Index
 * names come from connectorIdentifier both when indexes are created and when trigger placeholders
 * are resolved, so those two methods must agree.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.artifact_store.s3.CredentialsProcess;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3UriParser;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Configuration descriptor for S3 connectors: exposes the options, turns them into trigger
 * parameters, creates the per-connector indexes and checks bucket and credentials.
 */
@ConnectorDescriptor
public class S3RepositoryConnectorDescriptor extends ArtifactStoreRepositoryConnectorDescriptorBase<S3RepositoryInfo> {
	/**
	 * Thrown from validate when bucketName is empty.
	 */
	static final String EMPTY_BUCKET_ERROR_MESSAGE = "Bucket name must not be empty";
	/**
	 * S3RepositoryInfo reads stored values back from a ConnectorConfiguration through these same
	 * constants, so both sides depend on the exact strings.
	 */
	public static final String BUCKET_OPTION = "Bucket";
	public static final String KEY_PREFIXES_OPTION = "Key Prefixes";
	public static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";
	public static final String EXCLUDED_KEYS_PATTERN_OPTION = "Excluded Key Patterns";
	public static final String KEY_PATTERN_TYPE_OPTION = "Key Pattern Type";
	public static final String USE_CREDENTIALS_PROCESS_OPTION = "Use Credentials Process";

	/**
	 * The empty default fails validate until a name is given; checkConnection also requires any
	 * bucket in the account URI to equal this value.
	 */
	@ConfigExposed(name = BUCKET_OPTION, description = "The name of the bucket to read the data from. Replaces bucket name " +
			"given in the URI in the account, if an s3-style URI was chosen.", required = true)
	protected String bucketName = "";

	/**
	 * Written to the trigger as the key prefix parameter and passed to validateBucket during
	 * checkConnection.
	 */
	@ConfigExposed(name = KEY_PREFIXES_OPTION, description = "Strings indicating the prefixes to be used when fetching " +
			"keys from the bucket. Separate multiple strings with a comma.")
	protected List<String> keyPrefixes = new ArrayList<>();

	/**
	 * A single type governs both include and exclude patterns; getExcludePatternType returns this
	 * same field.
	 */
	@ConfigExposed(name = KEY_PATTERN_TYPE_OPTION, description = "Controls how included/excluded key patterns are interpreted. " +
			"They are either specified as Glob-style patterns with wildcards (*, **, ?) and case-insensitive matching, or " +
			"specified as regular expressions with case-sensitive matching.")
	protected EPatternType keyPatternType = EPatternType.ANT;

	/**
	 * Copied into an ArrayList, so the default list is mutable, unlike the List.of result.
	 */
	@ConfigExposed(name = INCLUDED_KEYS_PATTERN_OPTION, description = "Patterns describing the keys to be used for finding archive files from the bucket. " +
			"The pattern type is controlled by `" + KEY_PATTERN_TYPE_OPTION + "`. " + "Separate multiple patterns with comma or newline.")
	protected List<String> includedKeyPatterns = new ArrayList<>(List.of("**.zip"));

	/**
	 * getExcludePatterns returns this list itself, not a copy.
	 */
	@ConfigExposed(name = EXCLUDED_KEYS_PATTERN_OPTION, description = "Patterns describing the keys to be excluded from the bucket. The pattern type is " +
			"controlled by `" + KEY_PATTERN_TYPE_OPTION + "`.")
	protected List<String> excludedKeyPatterns = new ArrayList<>();

	/**
	 * Read directly in getClient, and also forwarded as a trigger parameter that S3RepositoryInfo
	 * uses when completeInfo runs.
	 */
	@ConfigExposed(name = USE_CREDENTIALS_PROCESS_OPTION, description = "If this option is enabled, the credentials process " +
			"configured in global settings will be used for authentication, ignoring the username and password from the account.")
	protected boolean useCredentialsProcess = false;
	/**
	 * Supplies the account lookup for resolveExternalAccount and adds its own trigger parameters
	 * at the end of setConnectorParameters.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule.withoutValidation(
			CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH
	);

	{
		// Instance initializer, so autoExpose runs after every field initializer above has set its
		// default.
		autoExpose();
	}

	/**
	 * Field initializers and the autoExpose block run after this super call returns, so the base
	 * constructor sees none of the S3 defaults.
	 */
	public S3RepositoryConnectorDescriptor() {
		super(ERepositoryConnector.S3);
	}

	/**
	 * Used by getClient, so both the connection check and store creation go through the same
	 * account resolution.
	 */
	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// The base parameters go first; the S3 ones below are added to the same builder.
		super.setConnectorParameters(triggerBuilder, triggerCreator);

		// The bucket is written as entered, with no trimming; the boolean goes in directly, while
		// the lists and enum below are wrapped with ITriggerParameter.of.
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.BUCKET_NAME, bucketName);
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.USE_CREDENTIALS_PROCESS_PARAMETER, useCredentialsProcess);
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.INCLUDED_KEY_PATTERN_PARAMETER,
				ITriggerParameter.of(includedKeyPatterns));
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.EXCLUDED_KEY_PATTERN_PARAMETER,
				ITriggerParameter.of(excludedKeyPatterns));
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.KEY_PATTERN_TYPE_PARAMETER,
				ITriggerParameter.of(keyPatternType));
		triggerBuilder.setTriggerParameter(S3RepositoryInfo.KEY_PREFIX_PARAMETER,
				ITriggerParameter.of(keyPrefixes));
		// Runs last, after all option values are on the builder.
		credentialsModule.applyToTrigger(triggerBuilder);
	}

	@Override
	protected void createArchiveIndex(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// All three indexes are named from connectorIdentifier, so several S3 connectors in one
		// project keep separate state.
		indexCreator.createProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(S3CommitResolutionCacheIndex.class,
				S3CommitResolutionCacheIndex.createIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(S3SynchronizationStateIndex.class,
				S3SynchronizationStateIndex.createIndexName(connectorIdentifier));
	}

	/**
	 * Note that the commit-resolution placeholder name has no "-placeholder" suffix; the strings
	 * must be copied exactly.
	 */
	@Override
	protected void renameArchiveIndex(TriggerBuilder<?> triggerBuilder) {
		// Placeholder names must match the ones used in the trigger definitions, otherwise the
		// index references stay unresolved.
		triggerBuilder.resolveIndexNamePlaceholder("s3-archive-content-placeholder",
				S3ArchiveIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder("s3-commit-resolution-cache",
				S3CommitResolutionCacheIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder("s3-synchronization-state-placeholder",
				S3SynchronizationStateIndex.createIndexName(connectorIdentifier));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Checked before super.validate so an empty bucket fails with this message instead of a
		// later, less direct error.
		if (StringUtils.isEmpty(bucketName)) {
			// For example, a Bucket option left at its default "" stops here, before any
			// connection attempt.
			throw new ConnectorValidationException(EMPTY_BUCKET_ERROR_MESSAGE);
		}
		super.validate();
	}

	/**
	 * The steps run in this order: parse the account URI, compare buckets, build a store, check
	 * credentials, then check the bucket with the configured key prefixes.
	 */
	@Override
	protected void checkConnection() throws ConnectorValidationException {
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(getRepositoryUri());
		// An empty bucket means the URI names none, and the comparison below is skipped.
		String bucket = parsedUri.bucket();

		// if bucket is set in the url (not only in the field) it should match the actual bucket name
		if (!StringUtils.isEmpty(bucket) && !bucket.equals(getRepositoryOrBucketName())) {
			// For example, a URI naming bucket "logs" with the option set to "data" gives:
			// Expected bucket 'data' but found 'logs'.
			throw new ConnectorValidationException(
					"Mismatching bucket in repository URL. Expected bucket '%s' but found '%s'".formatted(
							getRepositoryOrBucketName(), bucket));
		}

		// Any S3Exception from the two probes is wrapped, so callers see only
		// ConnectorValidationException.
		try {
			S3ArtifactStore artifactStore = getClient();
			artifactStore.validateCredentials();
			// Credentials are checked before the bucket so that an authentication failure is
			// reported as such. The bucket from the Bucket option is passed here.
			artifactStore.validateBucket(getRepositoryOrBucketName(), keyPrefixes);
		} catch (S3Exception exception) {
			throw new ConnectorValidationException(exception);
		}
	}

	/**
	 * Returns the option value only, never the bucket parsed from the URI.
	 */
	@Override
	protected String getRepositoryOrBucketName() {
		return bucketName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		// Callers that modify the returned list change the descriptor's field.
		return excludedKeyPatterns;
	}

	@Override
	protected EPatternType getExcludePatternType() {
		return keyPatternType;
	}

	/**
	 * Each of these overrides returns the S3-specific step class for one role, for use by the base
	 * descriptor.
	 */
	@Override
	protected Class<S3ChangeSynchronizer> getChangeSynchronizer() {
		return S3ChangeSynchronizer.class;
	}

	@Override
	protected Class<S3ChangeRetriever> getChangeRetriever() {
		return S3ChangeRetriever.class;
	}

	@Override
	protected Class<S3ChangePersister> getChangePersister() {
		return S3ChangePersister.class;
	}

	@Override
	protected Class<S3ContentUpdater> getContentUpdater() {
		return S3ContentUpdater.class;
	}

	/**
	 * Test hook to set the bucket without going through option exposure.
	 */
	@TestOnly
	void setBucketNameForTesting(String bucketName) {
		this.bucketName = bucketName;
	}

	/**
	 * Only switches the option on; there is no matching way to switch it off.
	 */
	@TestOnly
	void useCredentialsProcessForTesting() {
		this.useCredentialsProcess = true;
	}

	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		// A new empty info on every call; it carries none of this descriptor's option values.
		return new S3RepositoryInfo();
	}

	/**
	 * Builds a new store on each call, with no caching.
	 */
	@Override
	protected S3ArtifactStore getClient() throws ConnectorValidationException {
		try {
			ExternalAccount credentials = resolveExternalAccount();
			CredentialsProcess credentialsProcess = null;
			// With the option off, null is passed and the account's username and password are
			// used.
			if (useCredentialsProcess) {
				// The process is read from the global server option index; storage or
				// configuration failures here are wrapped below.
				credentialsProcess = CredentialsProcess.readFromServerOptions(
						getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class)
				);
			}
			// credentialsProcess is null here whenever the option is off.
			return S3ArtifactStore.createS3ArtifactStore(credentials, credentialsProcess);
		} catch (StorageException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// The lookup key comes from parsing the same repository URI that checkConnection checks.
		super.storeConfigurationDataInternal(projectStorageSystem);
		// Maps the parsed URI's lookup key to this trigger, after the base class has stored its
		// data.
		storeUrlToTriggerMapping(projectStorageSystem, S3UriParser.parseUri(getRepositoryUri()).toLookupKey());
	}

}
