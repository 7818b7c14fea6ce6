/*
 * Takes the S3 URIs changed in a commit and schedules incremental synchronization for each S3
 * connector whose keys they touch. triggerS3CommitHook groups the URIs' object keys by repository
 * lookup key. It then walks the projects that are not being deleted or reanalyzed and for which
 * the caller holds the commit-hook permission. For each project it finds the connectors that have
 * a trigger for the repository and whose key prefixes match. It writes the matched keys into that
 * connector's synchronizer input index and only then schedules the S3 change synchronizer. The
 * response maps public project id plus connector identifier to the matched keys.
 */
package com.melnevo.service.webhook;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeSynchronizer;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;
import com.melnevo.index.s3.S3UriParser;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SetMapCollector;

/**
 * A very simple web hook service that can be used to invoke S3 web hooks and trigger updates of repositories.
 */
@Path("api/s3/web-hook")
public class S3WebhookService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @param affectedUris A list of S3 URIs that were affected by the commit (e.g. all files that were modified).
	 * @return A map from (potentially) affected project connectors to their associated keys.
	 */
	@POST
	@Operation(summary = "Trigger S3 commit hook", description = "Allows to trigger updates of S3 repos via a commit"
			+ " hook. Returns a map from (potentially) affected project connectors to their associated keys.")
	@RequiresNoPermission(description = "Only projects that are visible to the user and for which the user has the"
			+ " \"Trigger Commit Hook\" permission will be affected by the commit"
			+ " hook.")
	@Consumes(MediaType.APPLICATION_JSON)
	public SetMap<String, String> triggerS3CommitHook(@RequestBody(required = true)
	@Parameter(description = "The complete list of S3 URIs that were changed in the commit and should now be fetched" +
			" incrementally")
	List<String> affectedUris) throws StorageException {
		LOGGER.debug("Received Webhook for: {}", affectedUris);
		// Collects results across all projects. Entries are keyed '<primary public id>-<connector
		// identifier>', so the same connector identifier in two projects stays separate.
		SetMap<String, String> affectedProjectConnectorIds = new SetMap<>();

		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		// Parsing happens once, before the project loop, because the grouping does not depend on
		// the project. A URI that URI.create cannot parse throws IllegalArgumentException and
		// aborts the request before any project is touched.
		SetMap<String, String> changedS3KeysByRepository = convertToS3KeysAndGroupByRepository(affectedUris);

		// Only projects accepted by shouldIncludeProject are scanned. A project with no affected
		// connector produces an empty map and adds nothing to the result.
		for (ProjectInfo projectInfo : CollectionUtils.filterWithException(projectIndex.getAllProjectInfos(),
				this::shouldIncludeProject)) {
			LOGGER.debug("Checking project: {}", projectInfo.getName());

			SetMap<String, String> connectorIdentifierToS3Keys =
					computeAffectedConnectorIdentifiers(projectInfo, changedS3KeysByRepository);
			LOGGER.debug("Affected Connectors: {}", connectorIdentifierToS3Keys);

			for (var connectorIdentifierToS3Key : connectorIdentifierToS3Keys) {
				String connectorIdentifier = connectorIdentifierToS3Key.getKey();
				Set<String> s3KeysForConnector = connectorIdentifierToS3Key.getValue();
				// The keys are written to the input index before the synchronizer is scheduled, so
				// the run that follows can find them. In the reverse order the synchronizer could
				// start before its keys are stored.
				setKeysToSynchronizeIncrementally(projectInfo, connectorIdentifier, s3KeysForConnector);
				scheduleChangeSynchronizer(projectInfo.getInternalId(), connectorIdentifier);
			}

			// For example, primary public id 'p1' and connector 'c' with keys {a/x.txt} add the
			// entry 'p1-c' -> {a/x.txt}.
			affectedProjectConnectorIds.addAll(
					connectorIdentifierToS3Keys.mapKeys(key -> projectInfo.getPrimaryPublicId() + "-" + key));
		}
		return affectedProjectConnectorIds;
	}

	private boolean shouldIncludeProject(ProjectInfo projectInfo) throws StorageException {
		// Projects being deleted or reanalyzed are dropped before the permission lookup. Otherwise
		// inclusion depends only on the current user holding TRIGGER_COMMIT_HOOK for the project.
		if (projectInfo.isDeletingOrReanalyzing()) {
			return false;
		}

		return getPermissions().userHasProjectPermission(projectInfo.getInternalId(),
				EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	private static SetMap<String, String> convertToS3KeysAndGroupByRepository(List<String> affectedUris) {
		// Each URI is parsed into a repository lookup key and an object key. URIs with the same
		// lookup key share one set of keys, so a duplicate URI adds its key only once.
		return affectedUris.stream().map(URI::create).map(S3UriParser::parseUri)
				.collect(SetMapCollector.collect(S3UriParser.ParsedUri::toLookupKey, S3UriParser.ParsedUri::key));
	}

	/**
	 * Triggers that the {@link S3ChangeSynchronizer} should run in the near future for the given project
	 * and connector.
	 */
	private void scheduleChangeSynchronizer(InternalProjectId projectId, String connectorIdentifier) throws StorageException {
		// The trigger is identified by synchronizer class plus connector identifier.
		// computeAffectedConnectorIdentifiers builds the same form to test whether a project has
		// this trigger.
		TriggerId<S3ChangeSynchronizer> changeSynchronizer = TriggerId.ofChangeSynchronizer(S3ChangeSynchronizer.class,
				connectorIdentifier);
		LOGGER.debug("Scheduling change synchronizer {}", changeSynchronizer);
		ISchedulerCommunicator.getInstance()
				.scheduleChangeSynchronizer(getIndexLayer(), projectId, changeSynchronizer,
						SchedulingReason.forWebhook("S3 updated"));
	}

	/**
	 * Notifies the S3 change synchronizer of the keys that need to be synchronized incrementally.
	 */
	private void setKeysToSynchronizeIncrementally(ProjectInfo projectInfo, String connectorIdentifier,
												   Set<String> s3KeysForConnector) throws StorageException {
		LOGGER.debug("Setting keys to synchronize incrementally for {}: {}", connectorIdentifier, s3KeysForConnector);
		// The index name comes from the connector identifier, so each connector has its own input
		// index for pending keys.
		openSynchronizerInputIndex(projectInfo, connectorIdentifier).addKeysToSynchronizeIncrementally(s3KeysForConnector);
	}

	private ArtifactStoreChangeSynchronizerInputIndex openSynchronizerInputIndex(ProjectInfo projectInfo,
																				 String connectorIdentifier) throws StorageException {
		return getIndexLayer().openProjectStorageSystem(projectInfo).openProjectIndex(
				ArtifactStoreChangeSynchronizerInputIndex.class,
				ArtifactStoreChangeSynchronizerInputIndex.createIndexName(connectorIdentifier), null);
	}

	/**
	 * @return a map from connector identifiers to the S3 keys that were affected by the commit.
	 */
	private SetMap<String, String> computeAffectedConnectorIdentifiers(ProjectInfo projectInfo,
																	   SetMap<String, String> affectedS3KeysByRepository)
			throws StorageException {
		SetMap<String, String> affectedConnectorIdentifiers = new SetMap<>();
		for (var repositoryAndAffectedS3Keys : affectedS3KeysByRepository) {
			String repository = repositoryAndAffectedS3Keys.getKey();
			Set<String> affectedS3Keys = repositoryAndAffectedS3Keys.getValue();
			Set<TriggerId<? extends ChangeSynchronizerAnalysisStep>> potentiallyAffectedTriggers =
					RepositoryUpdateUtils.getTriggerIdsForProject(projectInfo, repository, getIndexLayer());
			// A repository with no triggers in this project is skipped before any connector
			// configuration is loaded for it.
			if (potentiallyAffectedTriggers.isEmpty()) {
				continue;
			}
			// Prefix grouping considers all of the project's S3 connectors, whatever repository
			// they belong to. The loop below keeps only connectors whose S3 synchronizer trigger
			// belongs to this repository, so a connector of a different bucket with a matching
			// prefix is not picked up.
			SetMap<String, String> s3KeysByConnectorIdentifier =
					groupS3KeysByAffectedConnectorIdentifier(projectInfo, affectedS3Keys);

			for (var connectorIdentifierAndS3Keys : s3KeysByConnectorIdentifier) {
				String connectorIdentifier = connectorIdentifierAndS3Keys.getKey();
				if (!potentiallyAffectedTriggers.contains(
						TriggerId.ofChangeSynchronizer(S3ChangeSynchronizer.class, connectorIdentifier))) {
					continue;
				}
				// addAll merges into the existing set, so keys reaching one connector through
				// several repository groups end up together.
				affectedConnectorIdentifiers.addAll(connectorIdentifier, connectorIdentifierAndS3Keys.getValue());
			}
		}

		return affectedConnectorIdentifiers;
	}

	/**
	 * Simple prefix matching. Does not care whether the file actually contains code or not!
	 *
	 * @param projectInfo project to check for matches.
	 * @param s3Keys      the S3 keys to group by the S3 connectors whose key prefixes they match
	 */
	private SetMap<String, String> groupS3KeysByAffectedConnectorIdentifier(ProjectInfo projectInfo,
																			Set<String> s3Keys) throws StorageException {
		// A key is added under every connector whose prefixes match it, so one key can appear
		// under several connectors. A connector with no prefixes never matches, because anyMatch
		// on an empty stream is false. Example: prefixes [src/] take src/Main.java but not
		// docs/a.md.
		SetMap<String, String> connectionIdentifiersToAffectedKeys = new SetMap<>();
		for (ConnectorConfiguration s3Connector : getS3Connectors(projectInfo)) {
			List<String> keyPrefixes = computeKeyPrefixes(s3Connector);
			for (String s3Key : s3Keys) {
				if (keyPrefixes.stream().anyMatch(s3Key::startsWith)) {
					connectionIdentifiersToAffectedKeys.add(s3Connector.getIdentifier(), s3Key);
				}
			}
		}
		return connectionIdentifiersToAffectedKeys;
	}

	private static List<String> computeKeyPrefixes(ConnectorConfiguration s3Connector) {
		// A new S3RepositoryInfo is filled from the connector's include and exclude patterns only
		// to derive the key prefixes. Nothing else from it is kept.
		S3RepositoryInfo s3RepositoryInfo = new S3RepositoryInfo();
		s3RepositoryInfo.setIncludeAndExcludePatterns(s3Connector);
		return s3RepositoryInfo.getKeyPrefixes();
	}

	private List<ConnectorConfiguration> getS3Connectors(ProjectInfo projectInfo) throws StorageException {
		// Called once for each repository group by way of
		// groupS3KeysByAffectedConnectorIdentifier, so a commit spanning several buckets loads the
		// configuration several times per project.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectInfo, getIndexLayer());
		return projectConfiguration.getConnectorsByType(ERepositoryConnector.S3);
	}
}
