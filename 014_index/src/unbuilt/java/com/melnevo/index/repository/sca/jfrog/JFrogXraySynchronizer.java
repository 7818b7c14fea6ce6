/*
 * Pulls builds, scan results and ignore rules from a JFrog Xray server for each configured project
 * key and writes them into the JFrog Xray index. The step first reads the account credentials to
 * build one REST client and remember the server URL. Then, for each project, it pages through the
 * builds, filters them with regex include and exclude patterns, and keeps only builds whose update
 * time differs from the index. Changed builds go through batches that page their versions, enrich
 * finished scans with summary, violations and VCS revisions, store everything, and trigger a
 * webhook. Ignore rules are converted afterwards, and rules of the project that are gone from Xray
 * are deleted. The URL field is set during client setup and read when builds are stored, so client
 * setup must happen first.
 */
package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.repository.sca.BuildComponent;
import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;
import com.melnevo.index.repository.sca.CveInfo;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.webhook.XrayBuildsWebhookPayload;
import com.melnevo.index.webhook.XrayBuildsWebhookUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes builds, scan results and ignore rules from JFrog Xray.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class JFrogXraySynchronizer extends ChangeRetrieverAnalysisStep {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Account identifier used to look up the credentials; it is also copied into every stored
     * ignore rule and violation.
     */
    @StepParameter("account-identifier")
    private String accountIdentifier;

    /**
     * Xray project keys to synchronize; an empty set makes the step log an error and return
     * without contacting the server.
     */
    @StepParameter("JFrog Project Keys")
    private Set<String> xrayProjectKeys;

    /**
     * Regular expressions matched against the whole build name with String.matches; when the list
     * is non-empty, only names matching at least one pattern are synchronized.
     */
    @StepParameter("Build Include Patterns")
    private List<String> buildIncludePatterns;

    /**
     * Regular expressions matched against the whole build name; a match excludes the build even if
     * an include pattern also matches.
     */
    @StepParameter("Build Exclude Patterns")
    private List<String> buildExcludePatterns;

    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    private ExternalCredentialsIndex externalCredentialsIndex;

    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    private ServerOptionIndex serverOptionIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private JFrogXrayIndex jfrogXrayIndex;

    /**
     * Server URL taken from the account URI in initializeJFrogClient; it stays null until then and
     * is embedded into every stored BuildInfo.
     */
    private String jfrogUrl;

    /** Returns external credentials for the supplied account identifier from the index. */
    private @Nullable ExternalCredentials getExternalCredentials() throws StorageException {
        // Any storage failure is rethrown with the account identifier in the message and the
        // original exception kept as the cause.
        try {
            ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(
                    accountIdentifier);

            return externalCredentials;
        } catch (StorageException e) {
            throw new StorageException("Account '" + accountIdentifier + "' could not be retrieved.", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected @Nullable CommitDescriptor executeAndReturnCommitResult() throws StorageException {

        // Checked before the client is created, so a missing configuration never needs
        // credentials.
        if (xrayProjectKeys.isEmpty()) {
            LOGGER.error("Empty list for Xray project keys in project configuration. Skipping synchronization");
            return null;
        }

        // Credential or URL problems surface here as StorageException and abort the whole step
        // before any project is processed.
        JfrogXrayClient.RJFrogRetrofitApi client = initializeJFrogClient();

        try {
            // The lambda reads only the first element of each batch, and the batch argument is 1,
            // so each project key is handled on its own.
            executeInParallelBatches(new ArrayList<>(xrayProjectKeys),
                    projects -> processXrayProjects(client, projects.get(0)), 1);
        } catch (ExecutionException e) {
            // The ExecutionException is wrapped in an unchecked exception because this method may
            // only declare StorageException.
            throw new RuntimeException(e);
        }
        // No commit descriptor is produced; all results go straight into the index.
        return null;
    }

    /** Synchronizes the builds and ignore rules of a single Xray project. */
    private void processXrayProjects(JfrogXrayClient.RJFrogRetrofitApi client, String projectKey) {

        try {
            // Builds and ignore rules are loaded in separate try blocks, so a failure while
            // reading builds still lets the ignore rules of the same project be loaded.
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

    /**
     * Collects all builds of the project page by page, compares them with the index, stores new or
     * changed ones, processes them in batches, and finally removes excluded build names from the
     * index.
     */
    private void processProjectBuilds(JfrogXrayClient.RJFrogRetrofitApi client, String projectKey)
            throws StorageException, ExecutionException, IOException {
        // Keyed by name and latest version only, so a later build with the same name and version
        // from another repository replaces the earlier map entry.
        Map<NameWithVersion, JFrogClasses.XrayBuildInfo> buildsByVersion = new HashMap<>();

        // Unlike the map key, this key includes the repository; it only detects the same build
        // arriving twice across pages.
        Set<String> seenBuildKeys = new HashSet<>();
        // The offset grows by the number of builds returned; for example, a first page of 100
        // builds makes the next request use offset 100.
        int buildOffset = 0;
        List<String> excludedBuildNames = new ArrayList<>();
        // The loop ends only when the server returns a null body or an empty page.
        while (true) {
            LOGGER.debug("Loading Xray builds with offset {}", buildOffset);
            JfrogXrayClient.BuildsResponse buildsResponse =
                    client.getXrayBuilds(buildOffset, JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute()
                            .body();
            if (buildsResponse == null || CollectionUtils.emptyIfNull(buildsResponse.data()).isEmpty()) {
                break;
            }
            List<JFrogClasses.XrayBuildInfo> buildsInXray = CollectionUtils.emptyIfNull(buildsResponse.data());
            // data() is known to be non-empty here because of the check above, so size() is safe.
            buildOffset += buildsResponse.data().size();
            LOGGER.debug("New builds offset {}", buildOffset);
            buildsInXray.forEach(build -> {
                // Excluded builds are not compared or processed; their names are collected so
                // their stored versions can be deleted at the end.
                if (isExcludedByPatterns(build.name())) {
                    excludedBuildNames.add(build.name());
                    return;
                }
                // The key has the form name@latestVersion@repository.
                String buildKey = build.name() + "@" + build.latestVersion() + "@" + build.buildRepository();
                if (seenBuildKeys.contains(buildKey)) {
                    LOGGER.warn("Internal: Already saw build {}, check if pagination works correctly", buildKey);
                    return;
                }
                seenBuildKeys.add(buildKey);
                buildsByVersion.put(new NameWithVersion(build.name(), build.latestVersion()), build);
            });
        }
        LOGGER.debug("Received empty build list, existing");
        // One index lookup covers every collected name and version pair.
        Map<NameWithVersion, BuildInfo> knownBuilds = jfrogXrayIndex.getBuilds(buildsByVersion.keySet());
        List<JFrogClasses.XrayBuildInfo> newOrUpdatedBuilds = new ArrayList<>();
        buildsByVersion.forEach((buildNameAndVersion, build) -> {
            // A build counts as new or updated when the index has no entry or a null entry for it,
            // or when the stored updatedAt differs from the one Xray reports.
            if (!knownBuilds.containsKey(buildNameAndVersion) || knownBuilds.get(buildNameAndVersion) == null ||
                    !knownBuilds.get(buildNameAndVersion).updatedAt().equals(build.updatedAt())) {
                // new or updated build
                newOrUpdatedBuilds.add(build);
            }
        });
        // Returning here also skips the deletion of excluded build names below when nothing
        // changed.
        if (newOrUpdatedBuilds.isEmpty()) {
            return;
        }
        // BuildInfo is built with jfrogUrl, which initializeJFrogClient has already set by this
        // point.
        jfrogXrayIndex.storeBuilds(
                newOrUpdatedBuilds.stream().map(jfrogBuild -> BuildInfo.forJfrogBuild(jfrogBuild, jfrogUrl, projectKey))
                        .toList());


        // Changed builds are split into batches with size argument 3; processXrayBuildBatch logs
        // its own checked failures, so one bad batch does not stop the others from being stored.
        executeInParallelBatches(newOrUpdatedBuilds,
                batch -> processXrayBuildBatch(batch, client, projectKey), 3);

        // Runs only after all batches have finished, and removes every stored version of each
        // excluded build name.
        jfrogXrayIndex.deleteAllVersionsForBuildNames(excludedBuildNames);
    }

    /**
     * Example with exclude "test-.*" and include "app-.*": "test-app" is excluded, "app-core" is
     * kept, and "lib" is excluded because no include matches; with both lists empty, every name is
     * kept.
     */
    private boolean isExcludedByPatterns(String buildName) {
        if (!buildExcludePatterns.isEmpty()) {
            if (buildExcludePatterns.stream().anyMatch(buildName::matches)) {
                return true;
            }
        }
        if (!buildIncludePatterns.isEmpty()) {
            // If includes are defined, only names that match at least one include are processed
            return buildIncludePatterns.stream().noneMatch(buildName::matches);
        }
        // If no includes are defined, all names that are not excluded are processed
        return false;
    }

    /**
     * Validates the account, records its URI as jfrogUrl, and builds the REST client with the
     * account password as access token.
     */
    private JfrogXrayClient.RJFrogRetrofitApi initializeJFrogClient() throws StorageException {
        // Retrieve credentials from account
        ExternalCredentials externalCredentials = getExternalCredentials();
        // A missing account stops the step instead of syncing anonymously.
        if (externalCredentials == null) {
            throw new StorageException("No external account found.");
        }
        if (StringUtils.isEmpty(externalCredentials.uri)) {
            throw new StorageException("URL must not be empty in account " + accountIdentifier);
        }
        // This side effect is what later lets stored builds point back to the server.
        jfrogUrl = externalCredentials.uri;
        // the account's password holds the access token
        String accessToken = externalCredentials.password;
        try {
            // Client construction errors are converted so callers only handle StorageException.
            return new JfrogXrayClient(jfrogUrl, accessToken).getClient();
        } catch (IOException e) {
            throw new StorageException("Error initializing JFrog client", e);
        }
    }

    /**
     * Fetches all ignore rules visible to the project, keeps those that apply to it, stores them
     * as exclusion rules, and then deletes stored rules of this project whose Xray id no longer
     * appears in the response.
     */
    private void loadRulesForIgnoredViolations(JfrogXrayClient.RJFrogRetrofitApi client, String projectKey)
            throws StorageException, IOException {
        JFrogClasses.IgnoreRulesResponse ignoreRulesResponse =
                client.getIgnoreRules(JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();
        // Returning here leaves every stored rule untouched, including the deletion step below.
        if (ignoreRulesResponse == null) {
            LOGGER.warn("Received null-response for ignore rules for project {}", projectKey);
            return;
        }

        List<IgnoreViolationRule> convertedIgnoreRules = new ArrayList<>();

        for (JFrogClasses.XrayViolationRule xrayViolationRule : CollectionUtils.emptyIfNull(ignoreRulesResponse.data())) {
            JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters filters = xrayViolationRule.ignoreFilters();

            // An empty project list marks a rule that applies to all projects.
            List<String> targetProjects = CollectionUtils.emptyIfNull(filters.projectKeys());

            // If the ignore rule is defined for a specific project and that is not the project we're looking at, skip
            // to the next rule. If the ignore rule is defined for all projects (field is empty), only apply it here if
            // we're syncing the global "artifactory" project.
            if ((targetProjects.isEmpty() && !projectKey.equals("artifactory")) ||
                    (!targetProjects.isEmpty() && !targetProjects.contains(projectKey))) {
                continue;
            }

            String xrayIssueId = null;
            // Only the first listed vulnerability is kept; a list containing "any" leaves the
            // issue id null.
            if (!filters.vulnerabilities().isEmpty() && !filters.vulnerabilities().contains("any")) {
                xrayIssueId = filters.vulnerabilities().getFirst();
            }

            String watchName = null;
            if (!CollectionUtils.emptyIfNull(filters.watches()).isEmpty() &&
                    !CollectionUtils.emptyIfNull(filters.watches()).contains("any")) {
                // Only the first watch is kept; empty, missing or "any" watches leave the watch
                // name null.
                watchName = filters.watches().getFirst();
            }

            NameWithVersion build = null;
            // If any build filter is named "any", the rule is not tied to a build; otherwise the
            // first build is used, and a version of "any" becomes an empty version string.
            if (!filters.builds().isEmpty() && filters.builds().stream()
                    .noneMatch(b -> b.name().equals("any"))) {

                build = filters.builds().getFirst();
                if (build.version().equals("any")) {
                    build = new NameWithVersion(build.name(), "");
                }
            }

            // The Xray rule id is passed twice, and the project key and account identifier appear
            // both in the request and in the rule; the approval state marks the rule as an
            // exclusion.
            convertedIgnoreRules.add(new IgnoreViolationRule(
                    null,
                    xrayViolationRule.id(),
                    xrayViolationRule.created(),
                    xrayViolationRule.notes(),
                    xrayViolationRule.expiresAt(),
                    new IgnoreViolationRequest(
                            accountIdentifier,
                            null,
                            xrayViolationRule.notes(),
                            CollectionUtils.emptyIfNull(filters.components()),
                            build,
                            xrayIssueId,
                            watchName,
                            projectKey
                    ),
                    xrayViolationRule.id(),
                    projectKey,
                    accountIdentifier,
                    new IgnoreRuleApprovalState(FindingBlacklistEvent.EExtendedBlacklistChangeType.EXCLUSION, null, null, null)
            ));
        }

        // Storing happens before the stale check, so rules just converted are already in the index
        // when it is read below.
        jfrogXrayIndex.storeIgnoreRules(convertedIgnoreRules);

        // The ids come from every rule in the response, including rules skipped above for other
        // projects.
        Set<String> allIgnoreRuleIdsInXray = CollectionUtils.emptyIfNull(ignoreRulesResponse.data()).stream()
                .map(JFrogClasses.XrayViolationRule::id)
                .collect(Collectors.toSet());

        // Delete all stored ignore rules of this project that are no longer in Xray
        List<IgnoreViolationRule> allIgnoreRules = jfrogXrayIndex.getIgnoreRules();
        // Only rules of this project that carry an Xray rule id can be deleted here, so rules
        // without such an id are kept.
        List<String> ignoreRuleIdsNoLongerPresentInXray = allIgnoreRules.stream()
                .filter(ignoreRule -> projectKey.equals(ignoreRule.xrayProjectKey()))
                .filter(ignoreRule -> ignoreRule.xrayRuleId() != null)
                .filter(ignoreRule -> !allIgnoreRuleIdsInXray.contains(ignoreRule.xrayRuleId()))
                .map(IgnoreViolationRule::id).toList();
        jfrogXrayIndex.deleteIgnoreRules(ignoreRuleIdsNoLongerPresentInXray);
    }

    /**
     * For one batch of builds, pages through each build's versions, processes them, and stores the
     * four result collections together before triggering the webhook; an IO, storage or
     * cancellation error aborts the batch, and nothing from it is stored.
     */
    private void processXrayBuildBatch(List<JFrogClasses.XrayBuildInfo> buildsInBatch,
                                       JfrogXrayClient.RJFrogRetrofitApi client, String projectKey) {
        // Collects the results of every build in the batch so they can be written with one store
        // call per kind.
        BuildScanData scanData = new BuildScanData();
        try {
            // Existing results are looked up by each build's name with its latest version.
            List<BuildScanResult> existingScanResultsForBuilds =
                    jfrogXrayIndex.getScanResultsForBuilds(
                            buildsInBatch.stream().map(build -> new NameWithVersion(build.name(), build.latestVersion()))
                                    .toList());
            // Shared by all builds of the batch, so equal version strings of different builds also
            // produce the warning.
            Set<String> seenVersions = new HashSet<>();
            for (JFrogClasses.XrayBuildInfo build : buildsInBatch) {
                // Recorded before the versions are fetched, so a build without versions still gets
                // its latest version stored.
                scanData.newestVersionByBuildName.put(build.name(), build.latestVersion());

                List<JFrogClasses.XrayBuildVersion> allVersionsForThisBuild = new ArrayList<>();
                int versionsOffset = 0;
                JfrogXrayClient.BuildsVersionsResponse versionsResponse;
                do {
                    // Checked on every page so a cancellation stops long pagination promptly.
                    verifyNotCanceled();
                    // The build name is sent Base64-encoded in UTF-8.
                    versionsResponse = client.getBuildVersions(toBase64(build.name()), build.buildRepository(),
                            versionsOffset, JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();
                    // A null body or an empty page ends paging even if the previous response did
                    // not report offset -1.
                    if (versionsResponse == null || CollectionUtils.emptyIfNull(versionsResponse.data()).isEmpty()) {
                        break;
                    }
                    List<String> versionStrings = versionsResponse.data().stream()
                            .map(JFrogClasses.XrayBuildVersion::version).toList();

                    for (String versionString : versionStrings) {
                        // Duplicates are only logged; they are still added and processed.
                        if (seenVersions.contains(versionString)) {
                            LOGGER.warn("Internal: Already saw version {} @ {} in this batch, check pagination",
                                    build.name(), versionString);
                        }
                        seenVersions.add(versionString);
                    }
                    allVersionsForThisBuild.addAll(versionsResponse.data());
                    versionsOffset += versionsResponse.data().size();
                } while (versionsResponse.offset() != -1);
                ArrayList<BuildVersion> buildVersions = convertBuildVersions(allVersionsForThisBuild);
                LOGGER.debug("Loaded {} versions for build {}:\n{}", allVersionsForThisBuild.size(), build.name(),
                        allVersionsForThisBuild.stream().map(JFrogClasses.XrayBuildVersion::version)
                                .collect(Collectors.joining(", ")));
                // A build without versions is left out of buildNamesWithVersions, but its latest
                // version is still stored.
                if (buildVersions.isEmpty()) {
                    LOGGER.warn("No build versions for {} in repository {}", build.name(), build.buildRepository());
                    continue;
                }
                processBuildVersions(client, build, buildVersions, existingScanResultsForBuilds, scanData, projectKey);
                scanData.buildNamesWithVersions.add(build.name(), buildVersions);
            }

            // Written only after every build of the batch is done, so an exception above leaves
            // the index without any part of this batch.
            jfrogXrayIndex.storeBuildVersions(scanData.buildNamesWithVersions);
            jfrogXrayIndex.storeScanResultsForBuilds(scanData.scanResults);
            jfrogXrayIndex.storeCommitHashesForBuild(scanData.buildsToCommitHashes);
            jfrogXrayIndex.storeLatestBuildVersions(scanData.newestVersionByBuildName);

            // Fired after storing, so webhook consumers can read the new scan results.
            triggerViolationsWebhook(scanData);
        } catch (IOException | StorageException | ExecutionCanceledException e) {
            LOGGER.error("Error processing Xray builds", e);
        }
    }

    /**
     * Returns an empty list for null or empty input; a missing overall scan status becomes empty
     * status and date strings, and missing security issues count as 0.
     */
    private static ArrayList<BuildVersion> convertBuildVersions(@Nullable List<JFrogClasses.XrayBuildVersion> versions) {
        if (CollectionUtils.isNullOrEmpty(versions)) {
            return new ArrayList<>();
        }
        return versions.stream().map(xrayVersion -> {
            String scanStatus = "";
            String scanDate = "";
            if (xrayVersion.scanStatus() != null && xrayVersion.scanStatus().overall() != null) {
                scanStatus = xrayVersion.scanStatus().overall().status();
                scanDate = xrayVersion.scanStatus().overall().time();
            }
            int securityIssuesCount = xrayVersion.sec_issues() == null ? 0 : xrayVersion.sec_issues().total();
            return new BuildVersion(xrayVersion.version(),
                    xrayVersion.violations(), xrayVersion.created_at(), xrayVersion.status(),
                    xrayVersion.componentId(), securityIssuesCount, xrayVersion.package_id(), scanStatus,
                    scanDate);
        }).collect(CollectionUtils.toArrayList());
    }

    private void processBuildVersions(JfrogXrayClient.RJFrogRetrofitApi client,
                                      JFrogClasses.XrayBuildInfo xrayBuildInfo,
                                      ArrayList<BuildVersion> buildVersions,
                                      List<BuildScanResult> existingScanResultsForBuilds, BuildScanData scanData,
                                      String projectKey) throws ExecutionCanceledException {
        // Each version is handled independently: errors other than cancellation are logged and
        // only that version is skipped.
        for (BuildVersion buildVersion : buildVersions) {
            NameWithVersion buildDescriptor =
                    new NameWithVersion(xrayBuildInfo.name(), buildVersion.version());
            LOGGER.debug("Processing build version {} @ {}", buildDescriptor.name(), buildVersion.version());
            try {
                // The timestamp stays 0 when the version has no scan date.
                long lastScanTimestampInXray = 0L;
                if (!StringUtils.isEmpty(buildVersion.scanDate())) {
                    lastScanTimestampInXray = Instant.parse(buildVersion.scanDate()).toEpochMilli();
                }
                // A version is skipped when the existing scan result for this build version has the
                // same last scan timestamp as Xray reports.
                BuildScanResult existingScanResult = existingScanResultsForBuilds.stream()
                        .filter(result -> result != null && buildDescriptor.equals(result.build()))
                        .findFirst().orElse(null);
                // Example: a stored timestamp of 1700 and an Xray timestamp of 1700 skip the
                // version; a version without a scan date also matches a stored 0.
                if (existingScanResult != null &&
                        existingScanResult.lastScanTimestamp() == lastScanTimestampInXray) {
                    LOGGER.info("Skipping processing for build {} due to unchanged last scan timestamp {}",
                            xrayBuildInfo.name(), lastScanTimestampInXray);
                    continue;
                }
                // Only scans whose status equals "done", ignoring case, are processed, so pending
                // scans are retried on later runs.
                if (buildVersion.scanStatus() == null || !buildVersion.scanStatus().equalsIgnoreCase("done")) {
                    LOGGER.info("Skipping processing for build {} because build status is {}",
                            xrayBuildInfo.name(), buildVersion.scanStatus());
                    continue;
                }
                // A null summary is tolerated; convertVulnerabilities then yields an empty list.
                JFrogClasses.BuildSummary buildSummary =
                        client.getBuildSummary(xrayBuildInfo.name(), buildVersion.version(),
                                xrayBuildInfo.buildRepository(),
                                JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();

                List<JfrogXrayClient.XrayViolation> loadedViolations = new ArrayList<>();
                // Violation pages are numbered from 1.
                int violationsPage = 1;
                while (true) {
                    verifyNotCanceled();
                    LOGGER.debug("Loading violations for {} @ {}, page {}", buildDescriptor.name(), buildVersion.version(),
                            violationsPage);
                    JFrogClasses.XrayListResponse<JfrogXrayClient.XrayViolation> allViolations =
                            client.getAllViolations(JfrogXrayClient.ViolationFilter.forBuild(buildDescriptor.name(),
                                            buildDescriptor.version(), xrayBuildInfo.buildRepository()), violationsPage,
                                    JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();

                    // A null body is treated as an empty page, so the check below stops before
                    // reading totalCount.
                    List<JfrogXrayClient.XrayViolation> thisBatch = allViolations == null
                            ? CollectionUtils.emptyList() : CollectionUtils.emptyIfNull(allViolations.data());
                    loadedViolations.addAll(thisBatch);
                    // Example: pages of 100, 100 and 50 against a total of 250 stop after page 3;
                    // an empty page stops earlier.
                    if (thisBatch.isEmpty() || loadedViolations.size() >= allViolations.totalCount()) {
                        break;
                    }
                    violationsPage++;
                }

                LOGGER.debug("Loaded {} violations for {}", loadedViolations.size(), buildVersion);
                List<CompositionViolation> violations = convertViolations(loadedViolations, buildDescriptor, projectKey);

                // The scan result is recorded before the build details are fetched, so a failure
                // fetching details keeps it.
                scanData.scanResults.add(new BuildScanResult(lastScanTimestampInXray,
                        convertVulnerabilities(buildSummary), violations, buildDescriptor));

                JFrogClasses.BuildDetails buildInfo =
                        client.getBuildDetails(xrayBuildInfo.name(), buildVersion.version(),
                                JfrogXrayClient.determineXrayApiProjectKey(projectKey)).execute().body();
                if (buildInfo != null && buildInfo.buildInfo() != null &&
                        !CollectionUtils.emptyIfNull(buildInfo.buildInfo().vcs()).isEmpty()) {
                    // One revision is stored per VCS entry of the build.
                    scanData.buildsToCommitHashes.add(buildDescriptor,
                            buildInfo.buildInfo().vcs().stream().map(JFrogClasses.Vcs::revision)
                                    .collect(CollectionUtils.toArrayList()));
                }
            } catch (ExecutionCanceledException e) {
                // Cancellation is rethrown so the whole batch stops instead of moving on to the
                // next version.
                throw e;
            } catch (Exception e) {
                LOGGER.error("Error processing version {} of {} ,  skipping",
                        buildVersion.version(), xrayBuildInfo.name(), e);
            }
        }
    }

    /**
     * Maps each Xray violation to a CompositionViolation for the given build version, turning each
     * violation source into a BuildComponent and stamping the account and project.
     */
    private List<CompositionViolation> convertViolations(List<JfrogXrayClient.XrayViolation> xrayViolations,
                                                         NameWithVersion buildDescriptor, String xrayProjectKey) {
        return xrayViolations.stream()
                .map(xrayViolation -> new CompositionViolation(
                        buildDescriptor,
                        xrayViolation.issue_id(),
                        xrayViolation.summary(),
                        xrayViolation.severity(),
                        xrayViolation.type(),
                        xrayViolation.updated(),
                        xrayViolation.watcher_name(),
                        accountIdentifier,
                        xrayViolation.sources().stream().map(
                                source -> new BuildComponent(source.source(), source.source_version(), source.source_id())
                        ).toList(),
                        xrayProjectKey
                ))
                .collect(CollectionUtils.toArrayList());
    }

    /**
     * A null summary or one without issues yields an empty list; null impact paths, CVE lists and
     * physical paths become empty lists.
     */
    private static List<CompositionVulnerability> convertVulnerabilities(JFrogClasses.BuildSummary buildSummary) {
        if (buildSummary == null || CollectionUtils.isNullOrEmpty(buildSummary.issues())) {
            return CollectionUtils.emptyList();
        }
        return buildSummary.issues().stream()
                .map(xrayIssue -> new CompositionVulnerability(xrayIssue.issueId(), xrayIssue.summary(),
                        xrayIssue.description(), xrayIssue.issueType(), xrayIssue.severity(),
                        xrayIssue.provider(), xrayIssue.created(), CollectionUtils.emptyIfNull(xrayIssue.impactPath()),
                        convertCveInfo(CollectionUtils.emptyIfNull(xrayIssue.cves())),
                        CollectionUtils.emptyIfNull(xrayIssue.componentPhysicalPaths())))
                .toList();
    }

    /**
     * Null CVE id and CVSS strings become empty strings, and null CWE lists become empty lists.
     */
    private static List<CveInfo> convertCveInfo(List<JFrogClasses.XrayCve> cves) {
        return cves.stream().map(xrayCve -> new CveInfo(StringUtils.emptyIfNull(xrayCve.cve()),
                        CollectionUtils.emptyIfNull(xrayCve.cwe()), StringUtils.emptyIfNull(xrayCve.cvss_v2()),
                        StringUtils.emptyIfNull(xrayCve.cvss_v3())))
                .toList();
    }

    /** Encodes the build name as Base64 for use in the build versions request. */
    private static String toBase64(String buildName) {
        return Base64.getEncoder().encodeToString(buildName.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The payload lists only the build versions that got a scan result in this batch, together
     * with the project id.
     */
    private void triggerViolationsWebhook(BuildScanData scanData) throws StorageException {
        List<NameWithVersion> builds = CollectionUtils.map(scanData.scanResults, BuildScanResult::build);
        XrayBuildsWebhookUtils.triggerWebhook(serverOptionIndex,
                new XrayBuildsWebhookPayload(getProjectId().toString(), builds));
    }

    /**
     * Per-batch accumulator, filled by processXrayBuildBatch and processBuildVersions and written
     * to the index at the end of the batch.
     */
    private record BuildScanData(List<BuildScanResult> scanResults, Map<String, String> newestVersionByBuildName,
                                 PairList<NameWithVersion, ArrayList<String>> buildsToCommitHashes,
                                 PairList<String, ArrayList<BuildVersion>> buildNamesWithVersions) {
        /**
         * Starts each batch with empty mutable collections.
         */
        BuildScanData() {
            this(new ArrayList<>(), new HashMap<>(), new PairList<>(), new PairList<>());
        }
    }
}
