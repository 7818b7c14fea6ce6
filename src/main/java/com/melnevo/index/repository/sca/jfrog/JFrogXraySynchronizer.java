/*
 * Mirrors a JFrog Xray server's builds, scan results and ignore rules into local indexes as an
 * analysis step. executeChangeRetriever builds a Retrofit client from the stored account
 * credentials. For each configured project key it pages through the builds, filters them by
 * include and exclude regexes, and keeps builds whose updatedAt differs from the stored copy. For
 * those builds it fetches all versions, violations, vulnerability summaries and VCS revisions in
 * parallel batches, collecting them in a per-batch BuildScanData before writing to the index and
 * firing a webhook. Afterwards the project's ignore rules are copied into the exclusion rule
 * index, and stored rules Xray no longer reports are pruned.
 */
package com.melnevo.index.repository.sca.jfrog;

import static com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.determineXrayApiProjectKey;
import static com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.isDefaultProjectKey;
import static com.melnevo.index.webhook.XrayBuildsWebhookUtils.triggerWebhook;
import static org.solmerio.lib.commons.collections.CollectionUtils.isNullOrEmpty;
import static org.solmerio.lib.commons.collections.CollectionUtils.toArrayList;
import static org.solmerio.lib.commons.string.StringUtils.emptyIfNull;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangeRetrieverPostTriggerAction;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEvent.EExtendedBlacklistChangeType;
import com.melnevo.index.repository.sca.BuildComponent;
import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.CveInfo;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.BuildDetails;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.BuildSummary;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.IgnoreRulesResponse;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.Vcs;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayBuildInfo;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayBuildVersion;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayCve;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayListResponse;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayViolationRule;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.BuildsResponse;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.BuildsVersionsResponse;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.RJFrogRetrofitApi;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.ViolationFilter;
import com.melnevo.index.repository.sca.jfrog.JfrogXrayClient.XrayViolation;
import com.melnevo.index.webhook.XrayBuildsWebhookPayload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SynchronizedPairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * {@link AnalysisStep} scanning JFrog for dependency related
 * violations/vulnerabilities/etc.
 */
@AnalysisStep(
		hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK}
)
public class JFrogXraySynchronizer extends ChangeRetrieverAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	// Identifier of the external account whose uri and password give the server URL and the access
	// token.
	@StepParameter("account-identifier")
	private String accountIdentifier;

	// Xray project keys to synchronize; each key is processed on its own, and an empty set makes
	// the step do nothing.
	@StepParameter("JFrog Project Keys")
	private Set<String> xrayProjectKeys;

	// Regexes that must match the whole build name, since String.matches is used; when the list is
	// non-empty, a build matching none of them is excluded.
	@StepParameter("Build Include Patterns")
	private List<String> buildIncludePatterns;

	// Regexes checked before the include patterns, so a build name fully matching any of them is
	// excluded even if an include pattern also matches.
	@StepParameter("Build Exclude Patterns")
	private List<String> buildExcludePatterns;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalCredentialsIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	// Read to detect unchanged builds and versions, and written with builds, versions, scan
	// results, commit hashes and latest versions.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private JFrogXrayIndex jfrogXrayIndex;

	// Holds the ignore rules converted from Xray; rules are stored and pruned per project key.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompositionExclusionRuleIndex compositionExclusionRuleIndex;

	// Server base URL from the account, assigned in initializeJFrogClient and attached to every
	// stored build record, so it stays null until the client is built.
	private String jfrogUrl;

	// May return null when the index has no such account; a storage failure is rethrown with the
	// account identifier added to the message.
	private @Nullable ExternalCredentials getExternalCredentials() throws StorageException {
		try {
			ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
			return externalCredentials;
		} catch (StorageException e) {
			throw new StorageException("Account '" + accountIdentifier + "' could not be retrieved.", e);
		}
	}

	// Every path returns an empty list of post-trigger actions; all work is done as side effects
	// on the indexes.
	@Override
	protected Collection<IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception {
		if (xrayProjectKeys.isEmpty()) {
			LOGGER.error("Empty list for Xray project keys in project configuration. Skipping synchronization");
			return Collections.emptyList();
		}
		RJFrogRetrofitApi client = initializeJFrogClient();

		try {
			// The lambda reads only element 0 of each batch, relying on the last argument of 1 to
			// give one project key per batch.
			executeInParallelBatches(
					new ArrayList<>(xrayProjectKeys),
					batch -> processXrayProjects(client, batch.get(0)),
					1
			);
		} catch (ExecutionException e) {
			// Only a failure of the parallel run itself reaches here and fails the step; errors
			// within one project are logged in processXrayProjects.
			throw new RuntimeException(e);
		}

		return Collections.emptyList();
	}

	// The two phases are independent: if loading builds fails, the failure is logged and the
	// ignore rules are still loaded for the project.
	private void processXrayProjects(RJFrogRetrofitApi client, String projectKey) {
		try {
			processProjectBuilds(client, projectKey);
		} catch (StorageException | IOException | ExecutionException e) {
			LOGGER.error("Error while retrieving build data from JFrog Xray", e);
		}

		try {
			loadRulesForIgnoredViolations(client, projectKey);
		} catch (StorageException | IOException e) {
			LOGGER.error("Error while loading ignore rules for Xray project '{}'", projectKey, e);
		}
	}

	// Pages through all builds of the project, collects those not excluded, stores the new or
	// updated ones and processes their versions, then deletes every version of each excluded build
	// name.
	private void processProjectBuilds(RJFrogRetrofitApi client, String projectKey)
			throws StorageException, ExecutionException, IOException {
		// Keyed by name plus latest version, so if the same pair appears on two pages, the later
		// entry replaces the earlier one.
		Map<NameWithVersion, XrayBuildInfo> buildsWithLatestKnownVersion = new HashMap<>();
		int buildOffset = 0;

		List<String> excludedBuildNames = new ArrayList<>();

		BuildsResponse buildsResponse;
		do {
			LOGGER.debug("Loading Xray builds for project {} with offset {}", projectKey, buildOffset);

			buildsResponse = client.getXrayBuilds(
					buildOffset,
					determineXrayApiProjectKey(projectKey)
			).execute().body();

			// A null or empty page ends paging at once, even after earlier non-empty pages; builds
			// collected so far are still processed below.
			if (buildsResponse == null || CollectionUtils.emptyIfNull(buildsResponse.data()).isEmpty()) {
				LOGGER.warn("Received no builds for project {}, is your JFrog access token valid?", projectKey);
				break;
			}
			List<XrayBuildInfo> buildsInXray = CollectionUtils.emptyIfNull(buildsResponse.data());

			// The next request starts where this page ended; for example, pages of 100 and 40
			// builds move the offset to 100 and then 140.
			buildOffset += buildsResponse.data().size();
			LOGGER.debug("New builds offset {}", buildOffset);

			buildsInXray.forEach(build -> {
				// Excluded names are collected rather than just skipped, so their versions can be
				// removed from the index after processing.
				if (isExcludedByPatterns(build.name())) {
					excludedBuildNames.add(build.name());
					return;
				}

				buildsWithLatestKnownVersion.put(new NameWithVersion(build.name(), build.latestVersion()), build);
			});
		} while (buildsResponse.offset() != -1);

		List<XrayBuildInfo> newOrUpdatedBuilds = filterNewOrUpdatedBuild(buildsWithLatestKnownVersion);

		if (newOrUpdatedBuilds.isEmpty()) {
			LOGGER.debug("No builds are new or updated (based on updatedAt() property) for project {}, finished", projectKey);
			return;
		}

		LOGGER.debug("Project {}: {} new/updated builds", projectKey, newOrUpdatedBuilds.size());
		// Build records are stored before their versions are fetched; each record carries the
		// server URL and the project key.
		jfrogXrayIndex.storeBuilds(
				newOrUpdatedBuilds.stream()
						.map(jfrogBuild -> BuildInfo.forJfrogBuild(jfrogBuild, this.jfrogUrl, projectKey))
						.toList()
		);

		// The new or updated builds are passed in batches to processXrayBuildBatch, with 3 as the
		// last argument; each batch stores its own results.
		executeInParallelBatches(
				newOrUpdatedBuilds,
				batch -> processXrayBuildBatch(batch, client, projectKey),
				3
		);

		LOGGER.debug("Project {}: Deleting excluded builds {}", projectKey, excludedBuildNames);
		jfrogXrayIndex.deleteAllVersionsForBuildNames(excludedBuildNames);
	}

	// A build counts as new or updated when the index has no entry for its name and latest
	// version, or the stored updatedAt differs from Xray's. For example, stored "A" against Xray
	// "B" keeps the build, while equal values drop it.
	private List<XrayBuildInfo> filterNewOrUpdatedBuild(Map<NameWithVersion, XrayBuildInfo> buildsWithLatestKnownVersion) throws StorageException {
		Map<NameWithVersion, BuildInfo> alreadyKnownBuilds = jfrogXrayIndex.getBuilds(buildsWithLatestKnownVersion.keySet());
		List<XrayBuildInfo> newOrUpdatedBuilds = new ArrayList<>();
		buildsWithLatestKnownVersion.forEach((buildNameAndVersion, build) -> {
			// The containsKey and null checks run first so that updatedAt is never read from a
			// missing entry.
			boolean isNewOrUpdated = !alreadyKnownBuilds.containsKey(buildNameAndVersion)
					|| alreadyKnownBuilds.get(buildNameAndVersion) == null
					|| !alreadyKnownBuilds.get(buildNameAndVersion).updatedAt().equals(build.updatedAt());
			if (isNewOrUpdated) {
				newOrUpdatedBuilds.add(build);
			}
		});
		return newOrUpdatedBuilds;
	}

	// Example with include "app-.*" and exclude ".*-test": "app-test" is excluded by the exclude
	// list, "app-main" is kept, and "lib" is excluded because it matches no include pattern. Both
	// lists empty keeps every build.
	private boolean isExcludedByPatterns(String buildName) {
		if (!buildExcludePatterns.isEmpty()) {
			if (buildExcludePatterns.stream().anyMatch(buildName::matches)) {
				return true;
			}
		}

		if (!buildIncludePatterns.isEmpty()) {
			return buildIncludePatterns.stream().noneMatch(buildName::matches);
		}

		return false;
	}

	// Must run before any build is stored, because it assigns jfrogUrl. A missing account or an
	// empty URI throws StorageException and stops the step before any project is touched. The
	// account password serves as the access token.
	private RJFrogRetrofitApi initializeJFrogClient() throws StorageException {
		ExternalCredentials externalCredentials = getExternalCredentials();
		if (externalCredentials == null) {
			throw new StorageException("No external account found.");
		}

		if (StringUtils.isEmpty(externalCredentials.uri)) {
			throw new StorageException("URL must not be empty in account " + accountIdentifier);
		}
		jfrogUrl = externalCredentials.uri;

		String accessToken = externalCredentials.password;

		return new JfrogXrayClient(jfrogUrl, accessToken).getClient();
	}

	// A null response returns before anything is stored or removed, so previously stored rules for
	// the project survive that run.
	private void loadRulesForIgnoredViolations(RJFrogRetrofitApi client, String projectKey) throws StorageException, IOException {
		IgnoreRulesResponse ignoreRulesResponse = client.getIgnoreRules(determineXrayApiProjectKey(projectKey)).execute().body();
		if (ignoreRulesResponse == null) {
			LOGGER.warn("Received null-response for ignore rules for project {}", projectKey);
			return;
		}

		List<IgnoreViolationRule> convertedIgnoreRules = convertIgnoreRules(projectKey, ignoreRulesResponse);
		compositionExclusionRuleIndex.storeExclusionRules(convertedIgnoreRules);

		// IDs come from the full response, including rules that convertIgnoreRules skipped for
		// other projects, so those rules are not taken as deleted.
		Set<String> allIgnoreRuleIdsInXray = CollectionUtils.emptyIfNull(ignoreRulesResponse.data()).stream()
				.map(XrayViolationRule::id)
				.collect(Collectors.toSet());

		// delete all ignore rules of this project not sent by JFrog anymore
		List<IgnoreViolationRule> allIgnoreRules = compositionExclusionRuleIndex.getExclusionRules();
		// Only stored rules tagged with this project key and carrying an Xray rule ID can be
		// removed; rules without an xrayRuleId are never pruned here.
		List<String> ignoreRuleIdsNoLongerPresentInXray = allIgnoreRules.stream()
				.filter(ignoreRule -> projectKey.equals(ignoreRule.xrayProjectKey()))
				.filter(ignoreRule -> ignoreRule.xrayRuleId() != null && !allIgnoreRuleIdsInXray.contains(ignoreRule.xrayRuleId()))
				.map(IgnoreViolationRule::id)
				.toList();
		compositionExclusionRuleIndex.removeValues(ignoreRuleIdsNoLongerPresentInXray);
	}

	// Converts each Xray ignore rule that applies to projectKey. Only the first vulnerability, the
	// first watch and the first build filter are kept, and an "any" entry leaves that field null,
	// meaning no restriction.
	private List<IgnoreViolationRule> convertIgnoreRules(String projectKey, IgnoreRulesResponse ignoreRulesResponse) {
		List<IgnoreViolationRule> convertedIgnoreRules = new ArrayList<>();
		for (XrayViolationRule xrayViolationRule : CollectionUtils.emptyIfNull(ignoreRulesResponse.data())) {
			IgnoreFilters filters = xrayViolationRule.ignoreFilters();

			List<String> targetProjects = CollectionUtils.emptyIfNull(filters.projectKeys());
			// A rule with no project keys applies only to the default project key; a rule with
			// keys applies only when they include this one. For example, keys ["a","b"] apply to
			// "b" but not to "c".
			if ((targetProjects.isEmpty() && !isDefaultProjectKey(projectKey))
					|| (!targetProjects.isEmpty() && !targetProjects.contains(projectKey))) {
				continue;
			}

			String xrayIssueId = null;
			if (!filters.vulnerabilities().isEmpty() && !filters.vulnerabilities().contains("any")) {
				xrayIssueId = filters.vulnerabilities().getFirst();
			}
			String watchName = null;
			if (!CollectionUtils.emptyIfNull(filters.watches()).isEmpty() && !CollectionUtils.emptyIfNull(filters.watches()).contains("any")) {
				watchName = filters.watches().getFirst();
			}
			// a build version of "any" is stored as an empty version
			NameWithVersion build = null;
			// If any build filter is named "any", the build stays null even when other entries
			// name concrete builds.
			if (!filters.builds().isEmpty() && !filters.builds().stream().anyMatch(b -> b.name().equals("any"))) {
				build = filters.builds().getFirst();
				if (build.version().equals("any")) {
					build = new NameWithVersion(build.name(), "");
				}
			}

			convertedIgnoreRules.add(new IgnoreViolationRule(
					null,
					xrayViolationRule.id(),
					xrayViolationRule.created(),
					xrayViolationRule.notes(),
					xrayViolationRule.expiresAt(),
					new IgnoreViolationRequest(
							accountIdentifier, null, xrayViolationRule.notes(), CollectionUtils.emptyIfNull(filters.components()),
							build, xrayIssueId, watchName, projectKey
					),
					xrayViolationRule.id(),
					projectKey,
					accountIdentifier,
					new IgnoreRuleApprovalState(EExtendedBlacklistChangeType.EXCLUSION, null, null, null)
			));
		}
		return convertedIgnoreRules;
	}

	// Any IOException, StorageException or cancellation abandons the whole batch, including the
	// index writes at the end, and is only logged.
	private void processXrayBuildBatch(List<XrayBuildInfo> buildsInBatch, RJFrogRetrofitApi client, String projectKey) {
		BuildScanData scanData = new BuildScanData();

		try {
			for (XrayBuildInfo build : buildsInBatch) {
				// Records each build name's latest version; a later build with the same name
				// overwrites the earlier entry.
				scanData.newestVersionByBuildName.put(build.name(), build.latestVersion());
			}

			// The set removes duplicate name and repository pairs, so versions are paged only once
			// per pair.
			Set<BuildWithRepository> uniqueBuildNameAndRepositories = buildsInBatch.stream()
					.map(xrayBuild -> new BuildWithRepository(xrayBuild.name(), xrayBuild.buildRepository()))
					.collect(Collectors.toSet());

			for (BuildWithRepository build : uniqueBuildNameAndRepositories) {
				List<XrayBuildVersion> allVersionsForThisBuild = new ArrayList<>();
				int seenVersionsOffset = 0;

				BuildsVersionsResponse versionsResponse;
				do {
					// Checked before every page so that a cancelled analysis stops paging; the
					// exception is caught at batch level.
					verifyNotCanceled();

					versionsResponse = client.getBuildVersions(
							toBase64(build.name()), build.buildRepository(), seenVersionsOffset, determineXrayApiProjectKey(projectKey)
					).execute().body();

					if (versionsResponse == null || CollectionUtils.emptyIfNull(versionsResponse.data()).isEmpty()) {
						break;
					}

					List<String> versionStrings = versionsResponse.data().stream()
							.map(XrayBuildVersion::version)
							.toList();
					LOGGER.debug("Versions for build {} (repo {}), offset {}:\n{}", build.name(), build.buildRepository(), seenVersionsOffset, String.join("\n", versionStrings));
					allVersionsForThisBuild.addAll(versionsResponse.data());
					// The offset moves forward by the number of versions received, the same way
					// build paging works.
					seenVersionsOffset += versionsResponse.data().size();

				} while (versionsResponse.offset() != -1);

				ArrayList<BuildVersion> buildVersions = convertBuildVersions(allVersionsForThisBuild);
				LOGGER.debug(
						"Loaded {} versions for build {}:\n{}",
						allVersionsForThisBuild.size(), build.name(), allVersionsForThisBuild.stream().map(XrayBuildVersion::version).collect(Collectors.joining(", "))
				);

				// A build with no versions adds nothing to scanData, so no version list is stored
				// for it.
				if (buildVersions.isEmpty()) {
					LOGGER.warn("No build versions for {} in repository {}", build.name(), build.buildRepository());
					continue;
				}

				// Stored scan results for all versions are loaded in one call and shared read-only
				// by the parallel workers for the timestamp check.
				List<BuildScanResult> existingScanResultsForBuilds = jfrogXrayIndex.getScanResultsForBuilds(
						buildVersions.stream()
								.map(version -> new NameWithVersion(build.name(), version.version()))
								.toList()
				);

				try {
					// Versions are split into batches, with 30 as the last argument. Each worker
					// gets its own ArrayList copy and writes into the shared synchronized
					// scanData. A failure is logged, and the build's versions are still recorded
					// below.
					executeInParallelBatches(
							buildVersions,
							batch -> processBuildVersions(client, build, new ArrayList<>(batch), existingScanResultsForBuilds, scanData, projectKey),
							30
					);
				} catch (ExecutionException e) {
					LOGGER.error("Error during parallel processing of build versions for {}", build.name(), e);
				}

				scanData.buildNamesWithVersions.add(build.name(), buildVersions);
			}

			// Written only after every build in the batch is done; the synchronized pair lists are
			// copied into plain PairLists for the index.
			jfrogXrayIndex.storeBuildVersions(new PairList<>(scanData.buildNamesWithVersions));
			jfrogXrayIndex.storeScanResultsForBuilds(scanData.scanResults);
			jfrogXrayIndex.storeCommitHashesForBuild(new PairList<>(scanData.buildsToCommitHashes));
			jfrogXrayIndex.storeLatestBuildVersions(scanData.newestVersionByBuildName);

			// The webhook lists only versions that received a new scan result in this batch.
			triggerViolationsWebhook(scanData);
		} catch (IOException | StorageException | ExecutionCanceledException e) {
			LOGGER.error("Error processing Xray builds", e);
		}
	}

	// Null or empty input gives an empty mutable list. Without an overall scan status, status and
	// date stay empty, which processBuildVersions treats as not done with timestamp 0. Missing
	// security issues count as 0.
	private static ArrayList<BuildVersion> convertBuildVersions(@Nullable List<XrayBuildVersion> versions) {
		if (CollectionUtils.isNullOrEmpty(versions)) {
			return new ArrayList<>();
		}

		return versions.stream()
				.map(xrayVersion -> {
					String scanStatus = "";
					String scanDate = "";
					if (xrayVersion.scanStatus() != null && xrayVersion.scanStatus().overall() != null ) {
						scanStatus = xrayVersion.scanStatus().overall().status();
						scanDate = xrayVersion.scanStatus().overall().time();
					}
					int securityIssuesCount = xrayVersion.sec_issues() == null ? 0 : xrayVersion.sec_issues().total();
					return new BuildVersion(
							xrayVersion.version(), xrayVersion.violations(), xrayVersion.created_at(),
							xrayVersion.status(), xrayVersion.componentId(), securityIssuesCount, xrayVersion.package_id(), scanStatus, scanDate
					);
				})
				.collect(toArrayList());
	}

	private void processBuildVersions(
			RJFrogRetrofitApi client,
			BuildWithRepository xrayBuildInfo,
			ArrayList<BuildVersion> buildVersions, List<BuildScanResult> existingScanResultsForBuilds,
			BuildScanData scanData,
			String projectKey
	) throws ExecutionCanceledException {
		// Versions are handled one after another within a worker; a cancellation check outside the
		// try propagates, while other per-version exceptions are caught so one bad version does
		// not stop the rest.
		for (BuildVersion buildVersion : buildVersions) {
			verifyNotCanceled();

			NameWithVersion buildDescriptor = new NameWithVersion(xrayBuildInfo.name(), buildVersion.version());
			LOGGER.debug("Processing build version {} @ {}", buildDescriptor.name(), buildVersion.version());

			try {
				long lastScanTimestampInXray = 0;
				// The timestamp is read from the scan date only when a date is present; otherwise
				// it stays 0. Instant.parse expects ISO-8601 text such as "2024-01-01T00:00:00Z". If
				// parsing fails, the catch below logs the error and moves on to the next version.
				if(!StringUtils.isEmpty(buildVersion.scanDate())) {
					lastScanTimestampInXray = Instant.parse(buildVersion.scanDate()).toEpochMilli();
				}

				// Linear search of the preloaded results for an exact name and version match.
				Optional<BuildScanResult> existingScanResult = existingScanResultsForBuilds.stream()
						.filter(knownScanResult -> knownScanResult.build().equals(buildDescriptor))
						.findFirst();

				// A version is skipped only when a stored result exists and its scan timestamp
				// equals the one Xray reports now. A version with no scan date gets timestamp 0,
				// so it counts as unchanged only if a stored result also carries 0.
				boolean isUnchangedBuildVersion = existingScanResult.isPresent()
						&& existingScanResult.get().lastScanTimestamp() == lastScanTimestampInXray;
				if (isUnchangedBuildVersion) {
					LOGGER.debug(
							"Skipping processing for build {} @ {} due to unchanged last scan timestamp {}",
							xrayBuildInfo.name(), buildVersion.version(), lastScanTimestampInXray
					);
					continue;
				}

				// only build versions with a finished scan are processed
				if(buildVersion.scanStatus() != null && buildVersion.scanStatus().equalsIgnoreCase("done") ) {
					// The summary supplies the vulnerabilities; a null body yields an empty
					// vulnerability list in convertVulnerabilities.
					BuildSummary buildSummary = client.getBuildSummary(
							xrayBuildInfo.name(), buildVersion.version(), xrayBuildInfo.buildRepository(), determineXrayApiProjectKey(projectKey)
					).execute().body();

					List<XrayViolation> loadedViolations = new ArrayList<>();
					// Pages start at 1 and stop on an empty page or once the loaded count reaches
					// totalCount. For example, a total of 250 with pages of 100 ends after page 3.
					// A null response gives an empty batch, and short-circuiting stops the loop
					// before totalCount is read.
					int violationsPage = 1;
						while (true) {
							verifyNotCanceled();
							LOGGER.debug("Loading violations for {} @ {}, page {}", buildDescriptor.name(), buildVersion.version(), violationsPage);
							XrayListResponse<XrayViolation> allViolations = client
									.getAllViolations(
											ViolationFilter.forBuild(buildDescriptor.name(), buildDescriptor.version(), xrayBuildInfo.buildRepository()),
											violationsPage,
											determineXrayApiProjectKey(projectKey)
									)
									.execute().body();
							List<XrayViolation> thisBatch = allViolations == null ? CollectionUtils.emptyList() : CollectionUtils.emptyIfNull(allViolations.data());
							loadedViolations.addAll(thisBatch);
							if (thisBatch.isEmpty() || loadedViolations.size() >= allViolations.totalCount()) {
								break;
							}
							violationsPage++;
						}
					LOGGER.debug("Loaded {} violations for {}", loadedViolations.size(), buildVersion);

					List<CompositionViolation> violations = convertViolations(loadedViolations, buildDescriptor, projectKey);

					// Stores Xray's scan timestamp with the result, so a later run skips this
					// version while the timestamp is unchanged.
					scanData.scanResults.add(new BuildScanResult(
							lastScanTimestampInXray,
							convertVulnerabilities(buildSummary), violations,
							buildDescriptor
					));

					// Commit revisions are recorded only when the build details carry a non-empty
					// VCS list, one revision per VCS entry.
					BuildDetails buildInfo = client.getBuildDetails(
							xrayBuildInfo.name(), buildVersion.version(), determineXrayApiProjectKey(projectKey)
					).execute().body();

					if (buildInfo != null && buildInfo.buildInfo() != null && !CollectionUtils.emptyIfNull(buildInfo.buildInfo().vcs()).isEmpty()) {
						scanData.buildsToCommitHashes.add(
								buildDescriptor,
								buildInfo.buildInfo().vcs().stream()
										.map(Vcs::revision)
										.collect(toArrayList())
						);
					}
				} else {
					// Versions whose scan is not done get no scan result and are not part of the
					// webhook payload.
					LOGGER.info("Skipping processing for build {} because build status is {}", xrayBuildInfo.name(), buildVersion.scanStatus());
					continue;
				}
			} catch (Exception e) {
				LOGGER.error("Error processing version {} of {} ,  skipping", buildVersion.version(), xrayBuildInfo.name(), e);
			}
		}
	}

	// Produces one CompositionViolation per Xray violation, tagged with the build, account and
	// project key; a null source list becomes an empty component list.
	private List<CompositionViolation> convertViolations(List<XrayViolation> xrayViolations, NameWithVersion buildDescriptor, String xrayProjectKey) {
		return xrayViolations.stream()
				.map(xrayViolation ->
						new CompositionViolation(
								buildDescriptor,
								xrayViolation.issue_id(),
								xrayViolation.summary(),
								xrayViolation.severity(),
								xrayViolation.type(),
								xrayViolation.updated(),
								xrayViolation.watcher_name(),
								accountIdentifier,
								CollectionUtils.emptyIfNull(xrayViolation.sources()).stream()
										.map(source -> new BuildComponent(source.source(), source.source_version(), source.source_id()))
										.toList(),
								xrayProjectKey
						)
				)
				.collect(toArrayList());
	}

	// A null summary or an empty issue list gives an empty list; null nested lists inside an issue
	// are replaced with empty ones.
	private static List<CompositionVulnerability> convertVulnerabilities(BuildSummary buildSummary) {
		if (buildSummary == null || isNullOrEmpty(buildSummary.issues())) {
			return CollectionUtils.emptyList();
		}

		return buildSummary.issues().stream()
				.map(xrayIssue -> new CompositionVulnerability(
						xrayIssue.issueId(), xrayIssue.summary(), xrayIssue.description(),
						xrayIssue.issueType(), xrayIssue.severity(), xrayIssue.provider(),
						xrayIssue.created(), CollectionUtils.emptyIfNull(xrayIssue.impactPath()),
						convertCveInfo(CollectionUtils.emptyIfNull(xrayIssue.cves())),
						CollectionUtils.emptyIfNull(xrayIssue.componentPhysicalPaths())
				))
				.toList();
	}

	// Null CVE and CVSS strings become empty strings, and a null CWE list becomes an empty list.
	private static List<CveInfo> convertCveInfo(List<XrayCve> cves) {
		return cves.stream()
				.map(xrayCve -> new CveInfo(
						emptyIfNull(xrayCve.cve()), CollectionUtils.emptyIfNull(xrayCve.cwe()),
						emptyIfNull(xrayCve.cvss_v2()), emptyIfNull(xrayCve.cvss_v3())
				))
				.toList();
	}

	private static String toBase64(String buildName) {
		return Base64.getEncoder().encodeToString(buildName.getBytes(StandardCharsets.UTF_8));
	}

	// Called even when the batch produced no scan results; the payload carries the analysis
	// project ID and the name and version of each result.
	private void triggerViolationsWebhook(BuildScanData scanData) throws StorageException {
		List<NameWithVersion> builds = CollectionUtils.map(scanData.scanResults, BuildScanResult::build);
		triggerWebhook(serverOptionIndex, new XrayBuildsWebhookPayload(getProjectId().toString(), builds));
	}

	// Key for version lookups, since versions are paged per build name and repository.
	private record BuildWithRepository(String name, String buildRepository) {
	}

	// Accumulator shared by the parallel version workers of one batch; each collection is
	// synchronized because workers add to it concurrently. A new instance is made per
	// processXrayBuildBatch call, so batches share no state.
	private record BuildScanData(
			List<BuildScanResult> scanResults, Map<String, String> newestVersionByBuildName,
			SynchronizedPairList<NameWithVersion, ArrayList<String>> buildsToCommitHashes,
			SynchronizedPairList<String, ArrayList<BuildVersion>> buildNamesWithVersions
	) {

		BuildScanData() {
			this(
					Collections.synchronizedList(new ArrayList<>()),
					Collections.synchronizedMap(new HashMap<>()), new SynchronizedPairList<>(), new SynchronizedPairList<>()
			);
		}
	}
}
