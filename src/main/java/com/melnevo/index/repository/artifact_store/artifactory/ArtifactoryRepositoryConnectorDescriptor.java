/*
 * Configures an Artifactory repository connector and turns its options into trigger parameters,
 * per-connector indexes and stored URL mappings. setConnectorParameters writes each option under a
 * key from ArtifactoryRepositoryInfo, which later reads it back into that class's fields.
 * renameArchiveIndex and createArchiveIndex both build index names from connectorIdentifier
 * through the same createIndexName calls, so the names the trigger refers to are the indexes that
 * get created. checkConnection, getClient and the URL helper each resolve the account again
 * through the credentials module. Storing and deleting configuration also handle a second URL that
 * includes the public context path.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.commons.service.client.ServiceCallException;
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
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Configuration of a Artifactory Repository connector.
 */
@ConnectorDescriptor
public class ArtifactoryRepositoryConnectorDescriptor
		extends ArtifactStoreRepositoryConnectorDescriptorBase<ArtifactoryRepositoryInfo> {

	/**
	 * Handed to each SimpleArtifactoryClient that getClient creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";

	/** The default public context path for Artifactory. */
	public static final String DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH = "artifactory";

	/**
	 * These option names are also lookup keys: ArtifactoryRepositoryInfo reads the repository,
	 * name, path and zip-exclude options from a ConnectorConfiguration by these strings, so
	 * renaming one changes which stored value is found.
	 */
	public static final String REPOSITORY_OPTION = "Repository";
	public static final String NAME_SEARCH_PATTERN_OPTION = "Name Search Pattern";
	public static final String PATH_SEARCH_PATTERN_OPTION = "Path Search Pattern";
	public static final String ZIP_EXCLUDE_PATTERN_OPTION = "Zip Exclude Pattern";
	public static final String FULL_SCAN_TIME_INTERVAL_OPTION = "Full Scan Interval";

	/**
	 * Starts empty, so an unconfigured connector fails checkConnection before any network call.
	 */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The name of the repository to read from.", required = true)
	private String repositoryName = "";

	/**
	 * Passed to the trigger as is; ArtifactoryRepositoryInfo drops empty entries when the patterns
	 * are read.
	 */
	@ConfigExposed(name = NAME_SEARCH_PATTERN_OPTION, description = "The pattern on the simple name used for finding " +
			"archive files. Supported wildcards are '*' and '?'. Separate multiple patterns " +
			"with comma or newline.")
	private List<String> nameSearchPatterns = new ArrayList<>(
			List.of("*.zip")
	);

	/**
	 * Empty by default, in which case ArtifactoryRepositoryInfo falls back to its default include
	 * and exclude patterns.
	 */
	@ConfigExposed(name = ZIP_EXCLUDE_PATTERN_OPTION, description = "Glob patterns used to exclude all archives "
			+ "whose full paths (path + name) match any of the given patterns. "
			+ "Paths will be matched case-insensitively.")
	private List<String> zipExcludePatterns = new ArrayList<>();

	@ConfigExposed(name = PATH_SEARCH_PATTERN_OPTION, description = "The pattern on the full path used for finding " +
			"archive files. Supported wildcards are '*' and '?'. Separate multiple patterns " +
			"with comma or newline.")
	private List<String> pathSearchPatterns = new ArrayList<>(
			List.of("**/uploads/**")
	);

	/**
	 * Used in two places: as the client's context path in getClient, and as the part between the
	 * account URI and the repository name in getRepositoryUrlWithPublicContext.
	 */
	@ConfigExposed(name = PUBLIC_CONTEXT_PATH_OPTION, description = "The path which will be publicly used to access " +
			"Artifactory. If Artifactory is accessible on the root of the server leave empty.")
	private String publicContextPath = DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;

	/**
	 * Null means periodic full scans are off; setConnectorParameters then writes no interval
	 * parameter at all.
	 */
	@ConfigExposed(name = FULL_SCAN_TIME_INTERVAL_OPTION, description = "The interval in which a full scan will be performed. " +
			"Depending on the Artifactory instance, this can take a long time. Might be necessary " +
			"to detect deletions of older items. Leave empty (or set to -1) to disable periodic " +
			"full scans. Please note that only full scans will remove any revisions which " +
			"have been deleted in Artifactory from Melnevo.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	@DurationField(defaultUnit = EDurationUnit.SECONDS, allowDisable = true)
	private @Nullable Duration fullScanInterval = Duration.ofDays(1);

	/**
	 * Built without validation and keeps a trailing slash on the URL; it provides the external
	 * account and adds its own settings to the trigger.
	 */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule
			.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	public ArtifactoryRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFACTORY);
		// Java runs the field initializers after super returns and before this line, so autoExpose
		// sees the defaults declared above.
		autoExpose();
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		// Resolves the account anew on each call through the context's provider; a failure
		// surfaces as ConnectorValidationException to every caller, including the store and delete
		// methods.
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Base parameters go first; the Artifactory-specific ones are added on top.
		super.setConnectorParameters(triggerBuilder, triggerCreator);

		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.PUBLIC_CONTEXT_PATH_PARAMETER,
				publicContextPath);
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.NAME_SEARCH_PATTERN_PARAMETER,
				ITriggerParameter.of(nameSearchPatterns));
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.PATH_SEARCH_PATTERN_PARAMETER,
				ITriggerParameter.of(pathSearchPatterns));
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.ZIP_EXCLUDE_PATTERN_PARAMETER,
				ITriggerParameter.of(zipExcludePatterns));
		// With scans disabled the key is left out, so the optional interval field in
		// ArtifactoryRepositoryInfo stays null.
		if (fullScanInterval != null) {
			triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.FULL_SYNCHRONIZATION_INTERVAL_PARAMETER,
					fullScanInterval);
		}
		credentialsModule.applyToTrigger(triggerBuilder);
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder<?> triggerBuilder) {
		// The placeholder strings must match those in the trigger definitions; each resolves to
		// the same name that createArchiveIndex uses.
		triggerBuilder.resolveIndexNamePlaceholder("artifactory-archive-content-placeholder",
				ArtifactoryArchiveIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder("artifactory-commit-resolution-cache-placeholder",
				ArtifactoryCommitResolutionCacheIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void createArchiveIndex(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// One archive index and one commit-resolution cache per connector, named from
		// connectorIdentifier.
		indexCreator.createProjectIndex(
				ArtifactoryArchiveIndex.class,
				ArtifactoryArchiveIndex.createIndexName(connectorIdentifier)
		);

		indexCreator.createProjectIndex(
				ArtifactoryCommitResolutionCacheIndex.class,
				ArtifactoryCommitResolutionCacheIndex.createIndexName(connectorIdentifier)
		);
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// Rejects a missing name before building a client, so this case never reaches Artifactory.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}
		try {
			SimpleArtifactoryClient client = getClient();
			// A false result covers both a missing repository and one this user cannot read, which
			// is why the message names the user.
			boolean repositoryExists = client.repositoryExists(repositoryName);
			if (!repositoryExists) {
				throw new ConnectorValidationException("Repository '" + repositoryName + "' does not exist or is not " +
						"readable for user '" + client.getUsername() + "'!");
			}
		} catch (ServiceCallException e) {
			// Any service failure becomes a validation error that keeps the original as its cause.
			throw new ConnectorValidationException("Could not connect to Artifactory: " + e.getMessage(), e);
		}
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	/**
	 * These getters return class objects, not instances, choosing the Artifactory implementations
	 * for synchronizing, retrieving, persisting and updating content.
	 */
	@Override
	protected Class<ArtifactoryChangeSynchronizer> getChangeSynchronizer() {
		return ArtifactoryChangeSynchronizer.class;
	}

	@Override
	protected Class<ArtifactoryChangeRetriever> getChangeRetriever() {
		return ArtifactoryChangeRetriever.class;
	}

	@Override
	protected Class<ArtifactoryChangePersister> getChangePersister() {
		return ArtifactoryChangePersister.class;
	}

	@Override
	protected Class<ArtifactoryContentUpdater> getContentUpdater() {
		return ArtifactoryContentUpdater.class;
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		// Returns the field's own list, so changes made by a caller also change this descriptor.
		return zipExcludePatterns;
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// After the base data is stored, a second mapping is added so the trigger can also be
		// found by the URL that includes the public context path.
		super.storeConfigurationDataInternal(projectStorageSystem);

		String publicUrl = getRepositoryUrlWithPublicContext();
		storeUrlToTriggerMapping(projectStorageSystem, publicUrl);
	}

	@Override
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String url)
			throws StorageException, ConnectorValidationException {
		// Deletes both the given URL and the public-context URL, mirroring the two mappings
		// written in storeConfigurationDataInternal.
		super.deleteConfigurationData(projectStorageSystem, url);

		String publicUrl = getRepositoryUrlWithPublicContext();
		super.deleteConfigurationData(projectStorageSystem, publicUrl);
	}

	private String getRepositoryUrlWithPublicContext() throws ConnectorValidationException {
		// Joins, in order, the account URI, the public context path, the repository name and the
		// path suffix, using the base helper.
		return concatenateNonEmptyWithSlash(resolveExternalAccount().uri, publicContextPath,
				getRepositoryOrBucketName(), getPathSuffix());
	}

	@Override
	protected ArtifactoryRepositoryInfo getRepositoryInfo() {
		// Returns a new, empty info object on each call.
		return new ArtifactoryRepositoryInfo();
	}

	@Override
	protected SimpleArtifactoryClient getClient() throws ConnectorValidationException {
		// Each call resolves the credentials again and returns a new client.
		ExternalAccount credentials = resolveExternalAccount();
		return new SimpleArtifactoryClient(credentials, publicContextPath, LOGGER);
	}
}
