/*
 * Turns a set of local file resources into pre-commit requests against Melnevo servers, then
 * records the outcome for each resource in the fetch-state service and the findings cache. fetch
 * maps each resource to a remote resource and hashes its branch and contents into a cache key. It
 * answers cache hits directly and sends the rest as one request per group of server, project and
 * branch. Requests that come back pending are polled with their tokens until none is pending or
 * the owner task is canceled, and finished results are turned into findings and written to the
 * cache. delete uses the same grouping to send deletion markers and, on success, drops the whole
 * cache.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.ide.commons.client.ServiceCallUtils;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.PreCommitUploadItem;
import com.melnevo.ide.commons.findings.PreCommitUploadTarget;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import com.melnevo.index.precommit.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * {@link FetchFindingsTask.IFindingsFetcher Fetcher} for Melnevo's Pre-Commit
 * API.
 */
class PreCommitFindingsFetcher implements FetchFindingsTask.IFindingsFetcher {

    private static final Logger LOGGER = LogManager.getLogger(PreCommitFindingsFetcher.class);
    /**
     * Guava's goodFastHash picks its seed per process, so content keys produced here only match
     * within one run of the program; 128 bits keeps accidental collisions between different
     * contents negligible.
     */
    private static final HashFunction HASHER = Hashing.goodFastHash(128);

    // Content for File Deletion:
    // Melnevo will take this as marker for the file deletion.
    private static final @Nullable String CONTENT_FOR_DELETION = null;

    /**
     * Passed to the notifications shown here, so a message can state why findings were being
     * fetched.
     */
    private final INotificationService.ECause causeForFetchingFindings;
    /**
     * Wait between two polling rounds in pollPreCommitResults, in seconds.
     */
    private final int pollingIntervallInSec;
    /**
     * Its cancel flag is checked at the start of every polling round; a cancel request ends
     * polling and marks the pending resources as CANCELED.
     */
    private final TaskBase ownerTask;
    /**
     * When true, fetch neither reads the cache nor skips any resource; successful results are
     * still written to the cache by updateCache.
     */
    private final boolean ignoreCache;
    private final @NonNull INotificationService notificationService;
    private final @NonNull ICheckoutFactory checkoutFactory;
    private final @NonNull IMelnevoServerManager serverManager;
    private final @NonNull IMelnevoConnectorService connectorService;
    private final @NonNull IResourceMappingService resourceMappingService;
    private final @NonNull IFetchFindingsTaskCache findingsCache;
    private final @NonNull IResourceResolutionService resourceResolutionService;
    private final @NonNull IFindingFetchStateService findingStateService;

    /**
     * All services are looked up once here and held for the fetcher's lifetime, so the registry
     * must already provide each of them when the fetcher is created.
     */
    PreCommitFindingsFetcher(IServiceRegistry serviceRegistry, INotificationService.ECause causeForFetchingFindings,
                             int pollingIntervallInSec, TaskBase ownerTask, boolean ignoreCache) {
        this.causeForFetchingFindings = causeForFetchingFindings;
        this.pollingIntervallInSec = pollingIntervallInSec;
        this.ownerTask = ownerTask;
        this.ignoreCache = ignoreCache;
        this.notificationService = serviceRegistry.getService(INotificationService.class);
        this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
        this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
        this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
        this.findingsCache = serviceRegistry.getService(IFetchFindingsTaskCache.class);
        this.resourceResolutionService = serviceRegistry.getService(IResourceResolutionService.class);
        this.findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
    }


    @Override
    public void fetch(@NonNull Set<ResourceReference> fetchFileResources) {
        LOGGER.traceEntry(
                "Fetching pre-commit results for selected resources {}.", fetchFileResources);

        // mark all findings for all resources as fetch pending
        fetchFileResources.forEach(findingStateService::setFindingsFetchPending);

        // Prepare upload data
        Set<PreCommitUploadItem> uploadItems = buildUploadItems(fetchFileResources);

        // Upload items are built before either branch because the cache key, a hash of branch and
        // current contents, is computed there; with ignoreCache every item, including ones that
        // would be cache hits, goes into one request run.
        if (ignoreCache) {
            // Fetch all findings without using cache.
            LOGGER.debug("Fetch without cache.");
            fetchPreCommitResults(uploadItems);
        } else {
            // Check cache for every resource
            Map<PreCommitUploadItem, List<Finding>> uploadItemsAndCachedFindings =
                    getCachedFindings(uploadItems);

            // Handle findings == all cache hits
            Map<PreCommitUploadItem, List<Finding>> uploadItemsWithCachedFindings =
                    CollectionUtils.filterMapByValue(uploadItemsAndCachedFindings, PreCommitFindingsFetcher::hasFindings);
            // A non-null list, even an empty one, counts as a hit: the file was analysed with
            // exactly this branch and content. Such resources are reported successful without any
            // server call.
            LOGGER.debug("Found resources with cached findings: {}", uploadItemsWithCachedFindings);
            uploadItemsWithCachedFindings.forEach((uploadItem, findings) ->
                    findingStateService.setFindingsFetchSuccessful(uploadItem.getLocalResource(), findings));

            // Perform pre-commit request for cache misses
            Set<PreCommitUploadItem> uploadItemsWithoutCachedFindings =
                    CollectionUtils.filterMapByValue(uploadItemsAndCachedFindings, PreCommitFindingsFetcher::hasNoFindings).keySet();
            LOGGER.debug("Found resources without cached findings: {}", uploadItemsWithoutCachedFindings);
            // Only misses reach the server; if every item was a hit, no request or polling happens
            // at all.
            if (!uploadItemsWithoutCachedFindings.isEmpty()) {
                fetchPreCommitResults(uploadItemsWithoutCachedFindings);
            }
        }

        LOGGER.traceExit();
    }

    @Override
    public void delete(@NonNull Set<ResourceReference> deletedFileResources) {
        LOGGER.traceEntry("Send delete requests for selected resources {}.", deletedFileResources);

        // Prepare deletion data
        Set<PreCommitUploadItem> uploadItems = buildUploadItems(deletedFileResources);

        // Deletion skips the cache lookup and polling entirely; the outcome is handled per target
        // inside sendDeletionRequest.
        sendDeletionRequest(uploadItems);

        LOGGER.traceExit();
    }

    /**
     * Tells a cache hit from a miss: getCachedFindings returns null for a miss and a list,
     * possibly empty, for a hit.
     */
    private static boolean hasFindings(List<Finding> findings) {
        return findings != null;
    }

    private static boolean hasNoFindings(List<Finding> findings) {
        return !hasFindings(findings);
    }

    /**
     * A resource whose mapping fails is reported and skipped, so it gets no upload item and takes
     * no further part in the request. For mapped resources the branch is resolved once and used
     * both for the remote reference and for the content hash key.
     */
    private Set<PreCommitUploadItem> buildUploadItems(Collection<ResourceReference> fetchFileResources) {
        LOGGER.traceEntry((String) null, fetchFileResources);

        ImmutableSet.Builder<PreCommitUploadItem> uploadItems = ImmutableSet.builder();
        for (ResourceReference localResource : fetchFileResources) {
            ResourceMappingResult mappingResult = resourceMappingService.map(localResource);
            if (!mappingResult.isSuccessful()) {
                notificationService.showFailedMappingMessage(causeForFetchingFindings, localResource,
                        mappingResult.getMappingFailure());
                continue;
            }
            String baseBranch = MappingUtils.getBranch(checkoutFactory, localResource, mappingResult).orElse(null);
            RemoteResourceReference remoteResource =
                    mappingResult.getMappedResource(new VcsResourceReference(localResource, baseBranch));
            // Reads the file contents through the resolution service; they are read again in
            // buildPreCommitUploadData when a request is actually sent.
            HashCode hashCode = generateContentHashKey(baseBranch, localResource);
            uploadItems.add(new PreCommitUploadItem(localResource, remoteResource, hashCode.toString()));
        }

        return LOGGER.traceExit(uploadItems.build());
    }

    private Map<PreCommitUploadItem, List<Finding>> getCachedFindings(Set<PreCommitUploadItem> uploadItems) {
        // A HashMap is used because a miss is stored as a null value, which fetch then separates
        // from the hits.
        Map<PreCommitUploadItem, List<Finding>> cachedEntries = new HashMap<>();
        uploadItems.forEach(item -> {
            cachedEntries.put(item, getCachedFindings(item));
        });
        return cachedEntries;
    }

    private void fetchPreCommitResults(Collection<PreCommitUploadItem> uploadItems) {
        // Successful results update cache and state. An error result raises one notification per
        // target and marks each of that target's resources failed with the API error. A result
        // that is neither successful nor erroneous leaves its resources untouched here.
        fetchPreCommitResults(uploadItems, preCommitResultItems -> {
            PreCommit3Result preCommitResult = preCommitResultItems.getPreCommitResult();
            if (preCommitResult.isSuccessful()) {
                updateCache(preCommitResult, preCommitResultItems.getUploadItems());
            } else if (preCommitResult.hasError()) {
                notificationService.showPreCommitError(preCommitResult);
                preCommitResultItems.getUploadItems().forEach(uploadItem ->
                        findingStateService.setFindingsFetchFailure(uploadItem.getLocalResource(), EFindingFetchError.API,
                                preCommitResult.getError()));
            }
        });
    }

    /**
     * Dispatches results in two phases: targets whose first request already finished go to the
     * callback straight away, then pending ones are polled together and their final results go to
     * the same callback. Targets whose request threw are absent from the map, having been marked
     * failed in requestPreCommitResult.
     */
    @SuppressWarnings("NullAway")
    private void fetchPreCommitResults(Collection<PreCommitUploadItem> uploadItems,
                                       Consumer<PreCommitResultItems> resultCallback) {
        LOGGER.traceEntry(null, uploadItems);
        Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults =
                requestPreCommitResults(uploadItems);
        LOGGER.debug("Pre-Commit results: {}", preCommitTargetsAndResults);
        // The method reference is cast to Predicate so that negate() can be called on it.
        preCommitTargetsAndResults.values().stream()
                .filter(((Predicate<PreCommitResultItems>) PreCommitResultItems::isPending).negate())
                .forEach(resultCallback);

        Map<PreCommitUploadTarget, PreCommitResultItems> pendingPreCommitTargetsAndResults =
                CollectionUtils.filterMapByValue(preCommitTargetsAndResults, PreCommitResultItems::isPending);
        // A failure while polling applies to every target that was pending before polling began,
        // because polled results are only handed back once polling completes.
        try {
            Collection<PreCommitResultItems> preCommitResults = pollPreCommitResults(pendingPreCommitTargetsAndResults);
            preCommitResults.forEach(resultCallback);
        } catch (ServiceCallException e) {
            LOGGER.catching(e);
            notificationService.showConnectionError(causeForFetchingFindings, URI.create("url"),
                    MelnevoConnectorUtils.deduceServerStateFromException(e));
            pendingPreCommitTargetsAndResults.values().stream()
                    // For all failed pending fetches, flatten the upload items to get the resources
                    .flatMap(items -> items.getUploadItems().stream())
                    .map(PreCommitUploadItem::getLocalResource)
                    .forEach(resourceReference -> findingStateService.setFindingsFetchFailure(resourceReference,
                            EFindingFetchError.NETWORK, e.getStatusMessage()));
        } catch (InterruptedException e) {
            pendingPreCommitTargetsAndResults.values().stream()
                    // For all pending fetches, flatten the upload items to get the resources
                    .flatMap(items -> items.getUploadItems().stream())
                    .map(PreCommitUploadItem::getLocalResource)
                    .forEach(resourceReference -> findingStateService.setFindingsFetchFailure(resourceReference,
                            EFindingFetchError.CANCELED, "Fetching findings canceled."));
            LOGGER.catching(e);
            // The exception may come from a cancel request of the owner task rather than a real
            // thread interrupt; either way the interrupt flag is set again so code further up can
            // see it.
            Thread.currentThread().interrupt();
        } finally {
            LOGGER.traceExit();
        }
    }

    /**
     * Fetches cached {@link Finding}s. Return value
     * <ul>
     *     <li><code>null</code> if the resource is not cached.
     *     <li>empty if the resource is cached but no findings are available.
     * </ul>
     */
    @SuppressWarnings("NullAway")
    private List<Finding> getCachedFindings(PreCommitUploadItem uploadItem) {
        // A missing branch is passed as null; updateCache writes entries with the same branch
        // lookup, local resource and content hash, so a later lookup with unchanged contents hits.
        String baseBranch = uploadItem.getRemoteResource().getBranch().orElse(null);
        return findingsCache.getFindings(baseBranch, uploadItem.getLocalResource(), uploadItem.getContentHash());
    }

    private Collection<PreCommitResultItems> pollPreCommitResults(
            @Nullable Map<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults
    ) throws ServiceCallException, InterruptedException {
        // Returns early when nothing is pending, so no polling round and no cancel check take
        // place.
        if (preCommitTargetsAndResults == null || preCommitTargetsAndResults.isEmpty()) {
            return CollectionUtils.emptyList();
        }

        // A mutable copy lets each round replace entries with fresh results without touching the
        // caller's map.
        Map<PreCommitUploadTarget, PreCommitResultItems> workingPreCommitTargetsAndResults =
                new HashMap<>(preCommitTargetsAndResults);

        return ServiceCallUtils.pollRepeatedly(
                () -> {
                    // Checked before any server call of the round, so a cancel is noticed before
                    // the next round contacts a server.
                    if (ownerTask.isCancelRequested()) {
                        throw new InterruptedException("Polling interrupted by user.");
                    }

                    // Completion test: the collected results are returned only once no entry is
                    // pending, including entries that finished in earlier rounds.
                    if (workingPreCommitTargetsAndResults.values().stream()
                            .noneMatch(PreCommitResultItems::isPending)) {
                        return Optional.of(workingPreCommitTargetsAndResults.values());
                    }

                    // NOTE: We cannot modify .values() directly.
                    for (Map.Entry<PreCommitUploadTarget, PreCommitResultItems> targetAndResult :
                            workingPreCommitTargetsAndResults.entrySet()) {
                        PreCommit3Result preCommitResult = targetAndResult.getValue().getPreCommitResult();

                        // If already finished, we don't have to poll for it
                        if (preCommitResult.isFinished()) {
                            continue;
                        }

                        PreCommitUploadTarget uploadTarget = targetAndResult.getKey();
                        // Each unfinished target is polled once per round, using the token held by
                        // its latest result.
                        PreCommit3Result newResult =
                                pollPreCommitResult(uploadTarget, preCommitResult.getToken());
                        LOGGER.debug("Pre-Commit polling results: {}", newResult);

                        // Replacing the value of an existing key while iterating entrySet is not a
                        // structural change to the HashMap, so the loop does not throw
                        // ConcurrentModificationException.
                        workingPreCommitTargetsAndResults.replace(uploadTarget,
                                new PreCommitResultItems(newResult, targetAndResult.getValue().getUploadItems())
                        );
                    }
                    // An empty result marks this round as incomplete; the completion test at the
                    // top of the next round decides whether polling ends.
                    return Optional.empty();
                },
                pollingIntervallInSec, TimeUnit.SECONDS);
    }

    /**
     * Unlike sendPreCommitRequest, an unknown server URL does not throw: the user is notified and
     * an error result with a formatted message is returned in place of the server's answer.
     */
    private PreCommit3Result pollPreCommitResult(PreCommitUploadTarget uploadTarget, String token)
            throws ServiceCallException {
        LOGGER.traceEntry("Attempting to poll pre-commit results for {} @ {} (Token: {})",
                uploadTarget.getProjectId(), uploadTarget.getServerUrl(), token);

        NamedServerDetails server = serverManager.getServer(uploadTarget.getServerUrl()).orElse(null);
        if (server == null) {
            notificationService.showServerUrlNotFoundError(uploadTarget.getServerUrl());
            String error = String.format("Server %s not reachable", uploadTarget.getServerUrl());
            return new PreCommit3Result(null, error, new ArrayList<>());
        }

        return LOGGER.traceExit(
                connectorService.pollPreCommit3Result(server,
                        PublicProjectId.of(uploadTarget.getProjectId()), token));
    }  
    
    /**
     * Every item of the bundle gets an entry, including files without findings, so those are
     * cached as an empty list and count as hits in the next fetch with unchanged contents.
     */
    private void updateCache(PreCommit3Result preCommitResult, Collection<PreCommitUploadItem> uploadItems) {
        Map<PreCommitUploadItem, List<Finding>> uploadItemsAndFindings =
                resolveUploadItemsAndFindings(preCommitResult.getFindings(), uploadItems);
        uploadItemsAndFindings.forEach((uploadItem, findings) -> {
            String baseBranch = uploadItem.getRemoteResource().getBranch().orElse(null);
            findingsCache.updateFindings(baseBranch, uploadItem.getLocalResource(), uploadItem.getContentHash(),
                    findings);
            findingStateService.setFindingsFetchSuccessful(uploadItem.getLocalResource(), findings);
        });
    }

    private static Map<PreCommitUploadItem, List<Finding>> resolveUploadItemsAndFindings(
            @Nullable Collection<TrackedFinding> findingDtos, Collection<PreCommitUploadItem> uploadItems
    ) {
        // A successful result is expected to carry a findings collection; null makes this throw
        // NullPointerException with the given message.
        Preconditions.checkNotNull(findingDtos, "Findings must not be null.");

        Map<PreCommitUploadItem, List<Finding>> uploadItemsAndFindings = new HashMap<>();

        // Create lists for adding findings below
        uploadItems.forEach(item -> uploadItemsAndFindings.put(item, new ArrayList<>()));

        // Write findings into their cache entries
        for (TrackedFinding findingDto : findingDtos) {
            // Findings whose path matches no uploaded file, or that cannot be converted, are
            // dropped; the get below cannot miss because the matched item comes from the same
            // collection that filled the map.
            Pair<PreCommitUploadItem, Finding> uploadItemAndFinding =
                    resolveResourceAndFinding(findingDto, uploadItems).orElse(null);
            // Unable to resolve finding
            if (uploadItemAndFinding == null) {
                continue;
            }
            uploadItemsAndFindings.get(uploadItemAndFinding.getFirst()).add(uploadItemAndFinding.getSecond());
        }
        return uploadItemsAndFindings;
    }

    private static Optional<Pair<PreCommitUploadItem, Finding>> resolveResourceAndFinding(TrackedFinding findingDto,
                                                                                          Collection<PreCommitUploadItem> uploadItems) {
        // Findings are matched to files by uniform path only, after converting the DTO's path
        // type; if two items share a path, findAny picks either of them.
        UniformPath uniformPath = UniformPathCompatibilityUtil.convert(findingDto.getLocation().getUniformPath());
        PreCommitUploadItem matchedUploadItem =
                uploadItems.stream()
                        .filter(item -> item.getRemoteResource().getUniformPath().equals(uniformPath))
                        .findAny()
                        .orElse(null);
        if (matchedUploadItem == null) {
            return Optional.empty();
        }

        // Use the branch of the birth commit as base branch, if known
        String baseBranch = null;
        // The base branch comes from the finding's birth commit, not from the upload target;
        // without a birth commit it stays null.
        CommitDescriptor birthCommit = findingDto.getBirthCommit();
        if (birthCommit != null) {
            baseBranch = birthCommit.getBranchName();
        }

        Optional<Finding> finding = FindingUtils.extractFinding(findingDto, baseBranch, matchedUploadItem.getLocalResource(),
                matchedUploadItem.getRemoteResource());
        // Unable to convert finding
        if (!finding.isPresent()) {
            LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
            return Optional.empty();
        }

        return Optional.of(Pair.createPair(matchedUploadItem, finding.get()));
    }

    private Map<PreCommitUploadTarget, PreCommitResultItems> requestPreCommitResults(
            Collection<PreCommitUploadItem> uploadItems) {
        // Targets whose request threw are never put into the builder, so the map only holds
        // targets that have a result; grouping yields distinct keys, so build() meets no
        // duplicates.
        ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults =
                ImmutableMap.builder();

        // For example, items a and b on server S, project P, branch main and item c on S, P,
        // branch dev form two targets and thus two requests.
        Map<PreCommitUploadTarget, List<PreCommitUploadItem>> uploadTargetsAndItems = bundleUploadItems(uploadItems);
        uploadTargetsAndItems.forEach((uploadTarget, uploadItem) ->
                requestPreCommitResult(preCommitTargetsAndResults, uploadTarget, uploadItem));

        return preCommitTargetsAndResults.build();
    }

    /**
     * Sends one target's files and stores the result together with its items. On a connection
     * failure or an unknown server URL, each of the target's resources is marked with a network
     * failure, and the user is notified for the target.
     */
    private void requestPreCommitResult(
            ImmutableMap.Builder<PreCommitUploadTarget, PreCommitResultItems> preCommitTargetsAndResults,
            PreCommitUploadTarget uploadTarget, List<PreCommitUploadItem> uploadItems) {
        LOGGER.traceEntry("Requesting pre-commit results for {} @ {} ",
                uploadTarget.getProjectId(), uploadTarget.getServerUrl());
        try {
            PreCommitUploadData preCommitUploadData = buildPreCommitUploadData(uploadItems);
            PreCommit3Result result = sendPreCommitRequest(uploadTarget, preCommitUploadData);
            preCommitTargetsAndResults.put(uploadTarget, new PreCommitResultItems(result, uploadItems));
        } catch (ServiceCallException e) {
            LOGGER.catching(e);
            uploadItems.forEach(item ->
                    findingStateService.setFindingsFetchFailure(item.getLocalResource(),
                            EFindingFetchError.NETWORK, e.getStatusMessage()));
            notificationService.showConnectionError(causeForFetchingFindings, uploadTarget.getServerUrl(),
                    MelnevoConnectorUtils.deduceServerStateFromException(e));
        }
        LOGGER.traceExit();
    }

    /**
     * Each target is handled on its own, so one failing target is reported and the others still
     * run. Every successful deletion invalidates the whole findings cache and marks all findings
     * outdated, once per successful target.
     */
    private void sendDeletionRequest(Collection<PreCommitUploadItem> uploadItems) {
        Map<PreCommitUploadTarget, List<PreCommitUploadItem>> uploadTargetsAndItems = bundleUploadItems(uploadItems);
        uploadTargetsAndItems.forEach((uploadTarget, uploadItem) -> {
            LOGGER.traceEntry("Sending deletion request for {} @ {} ",
                    uploadTarget.getProjectId(), uploadTarget.getServerUrl());
            try {
                PreCommitUploadData preCommitUploadData = buildDeletionUploadData(uploadItem);
                PreCommit3Result result = sendPreCommitRequest(uploadTarget, preCommitUploadData);
                if (result.hasError()) {
                    notificationService.showPreCommitError(result);
                } else {
                    findingsCache.invalidateAll();
                    findingStateService.setAllFindingsFetchOutdated();
                }
            } catch (ServiceCallException e) {
                LOGGER.catching(e);
                notificationService.showConnectionError(causeForFetchingFindings, uploadTarget.getServerUrl(),
                        MelnevoConnectorUtils.deduceServerStateFromException(e));
            }

            LOGGER.traceExit();
        });
    }

    /**
     * An unknown server URL both notifies the user and throws ServiceCallException, so callers
     * also run their usual connection-failure handling.
     */
    private @NonNull PreCommit3Result sendPreCommitRequest(PreCommitUploadTarget uploadTarget,
                                                           PreCommitUploadData preCommitUploadData)
            throws ServiceCallException {
        NamedServerDetails server = serverManager.getServer(uploadTarget.getServerUrl()).orElse(null);
        if (server == null) {
            notificationService.showServerUrlNotFoundError(uploadTarget.getServerUrl());
            throw new ServiceCallException("Server URL not found: " + uploadTarget.getServerUrl().toString());
        }

        PreCommit3Result preCommitResult = connectorService.requestPreCommit3Result(server,
                PublicProjectId.of(uploadTarget.getProjectId()),
                uploadTarget.getBranch(),
                preCommitUploadData);
        // Only logs the outcome; the result is returned unchanged for the caller to interpret.
        if (preCommitResult.isSuccessful()) {
            LOGGER.debug("Got {} findings.", preCommitResult.getFindings().size());
        } else if (preCommitResult.isPending()) {
            LOGGER.debug("Got token: {}.", preCommitResult.getToken());
        } else if (preCommitResult.hasError()) {
            // Line breaks in the error are logged as HTML breaks
            LOGGER.error("Error while fetching pre-commit findings: {}.",
                    preCommitResult.getError().replace("\n", "<br>"));
        }
        return preCommitResult;
    }

    private PreCommitUploadData buildPreCommitUploadData(List<PreCommitUploadItem> uploadItems) {
        // Contents are keyed by remote uniform path, so two items with the same path keep only the
        // last one's contents; keys become strings before the upload data is built, and the two
        // further arguments are left empty.
        Map<UniformPath, String> uniformPathToContentMap = new HashMap<>();
        for (PreCommitUploadItem uploadItem : uploadItems) {
            String content = resourceResolutionService.readContents(uploadItem.getLocalResource()).orElse(null);
            uniformPathToContentMap.put(uploadItem.getRemoteResource().getUniformPath(), content);
        }
        return new PreCommitUploadData(CollectionUtils.map(uniformPathToContentMap, UniformPath::toString, content -> content),
                Collections.emptyList(), Collections.emptySet());
    }

    private static PreCommitUploadData buildDeletionUploadData(List<PreCommitUploadItem> uploadItems) {
        // Same layout as buildPreCommitUploadData, but every path carries the deletion marker in
        // place of file contents.
        Map<UniformPath, String> uniformPathToContentMap = new HashMap<>();
        for (PreCommitUploadItem uploadItem : uploadItems) {
            uniformPathToContentMap.put(uploadItem.getRemoteResource().getUniformPath(), CONTENT_FOR_DELETION);
        }
        return new PreCommitUploadData(CollectionUtils.map(uniformPathToContentMap, UniformPath::toString, content -> content),
                Collections.emptyList(), Collections.emptySet());
    }

    /**
     * Groups items by the target built in determineUploadTarget, so one request is sent per
     * distinct combination of server URL, project and branch.
     */
    private static Map<PreCommitUploadTarget, List<PreCommitUploadItem>> bundleUploadItems(
            Collection<PreCommitUploadItem> uploadItems) {
        return uploadItems.stream().collect(
                Collectors.groupingBy(PreCommitFindingsFetcher::determineUploadTarget));
    }

    /**
     * A remote resource without a branch yields a target whose branch is null.
     */
    private static PreCommitUploadTarget determineUploadTarget(PreCommitUploadItem uploadItem) {
        RemoteResourceReference remoteResourceReference = uploadItem.getRemoteResource();
        return new PreCommitUploadTarget(
                remoteResourceReference.getServerUrl(),
                remoteResourceReference.getMelnevoProject(),
                remoteResourceReference.getBranch().orElse(null));
    }

    /**
     * Generate content key for caching.
     */
    private HashCode generateContentHashKey(@Nullable String branch, ResourceReference localResource) {
        // The key covers branch and contents, so a change to either makes the next lookup miss.
        // For example, branch dev and contents x=1 hash the string devx=1; a missing branch adds
        // nothing, and unreadable contents count as the empty string.
        StringBuilder contentKey = new StringBuilder();
        if (branch != null) {
            contentKey.append(branch);
        }

        contentKey.append(resourceResolutionService.readContents(localResource).orElse(""));
        return HASHER.hashBytes(StringUtils.stringToBytes(contentKey.toString()));
    }

    /**
     * Pairs one target's latest result with the upload items sent for it, so the result can be
     * mapped back to local resources; polling replaces whole instances rather than changing them.
     */
    @SuppressWarnings("FieldMissingNullable")
    private static class PreCommitResultItems {
        private final PreCommit3Result preCommitResult;
        private final List<PreCommitUploadItem> uploadItems;

        private PreCommitResultItems(PreCommit3Result preCommitResult, List<PreCommitUploadItem> uploadItems) {
            this.preCommitResult = preCommitResult;
            this.uploadItems = uploadItems;
        }

        private PreCommit3Result getPreCommitResult() {
            return preCommitResult;
        }

        private List<PreCommitUploadItem> getUploadItems() {
            return uploadItems;
        }

        @SuppressWarnings("NullAway")
        private boolean isPending() {
            return preCommitResult.isPending();
        }
    }
}
