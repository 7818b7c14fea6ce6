/*
 * Serves REST endpoints under a project's flagged-findings path that read, change and resolve
 * flagging (exclusion) information for findings. Most reads and the flag/unflag write go to
 * inherited base-class methods. Read endpoints open project indexes (flagging, staging, commit and
 * event indexes) at a history position taken from a commit descriptor. The spec-item variants
 * spread each lookup over the branches SpecItemUtils reports. Resolving pending exclusions reads
 * findings and their flagging info at the branch head, checks approval permissions and
 * self-approval, builds one event per finding and hands the batch to
 * createFlaggingCommitAndSchedule.
 */
package com.melnevo.service.findings;

import org.solmerio.engine.service.findings.EFindingBlacklistOperation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.UserInfo;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistCommitsIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistEventIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.findings.calculation.SpecItemUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Each endpoint is annotated with the VIEW project permission only. Approving or rejecting pending
 * exclusions also checks the assessment-specific approval permissions at runtime.
 */
@Path("api/projects/{project}/findings/flagged")
public class FlaggedFindingsService extends FindingsBlacklistServiceBase {

    /**
     * Returns flagged findings for the given range. Either entire findings or only filtered spec items findings can be returned.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Get flagged findings",
            description = "Returns all flagged findings for a given project.",
            tags = "Findings"
    )
    public List<FindingBlacklistInfo> getFlaggedFindings(
            @Parameter(description = "Key of a precomputed (using the \"merge-requests/parent-info\" endpoint) merge-base info. Should be provided in case the finding delta is requested for a (possible) merge request. ")
            @QueryParam("merge-base-cache-key") String mergeBaseKey,
            @Parameter(description = "Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) merge. Must be present when \"merge-base-cache-key\" is provided.")
            @QueryParam("from") UnresolvedCommitDescriptor from,
            @Parameter(description = "Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) merge.", required = true)
            @QueryParam("to") UnresolvedCommitDescriptor to,
            @Parameter(description = "If this is true, only spec item findings are to be shown.")
            @QueryParam("only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings)
            throws StorageException {
        // With only-spec-item-findings set, the merge-base key is ignored; without "from", the
        // interval starts at the beginning of history on the branch of "to".
        if (onlySpecItemFindings) {
            // Java evaluates both arguments of requireNonNullElse before the call, so
            // to.getBranchName() runs even when from is given. A null to therefore fails here with
            // NullPointerException.
            return getFlaggedSpecItemFindingInfos(Objects.requireNonNullElse(from,
                    new UnresolvedCommitDescriptor(to.getBranchName(), 1)), to);
        }
        // Without the spec-item filter, the merge-base key and both range ends go unchanged to the
        // inherited lookup, and from may still be null.
        return getBlacklistedFindings(mergeBaseKey, from, to, null);
    }

    /**
     * Get flagged findings that are ether created/resolved in the interval {@code from, to} or changed in that interval.
     */
    @GET
    @Path("including-outside-interval")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Get flagged findings including of findings created outside the interval",
            description = "Returns all flagged findings for a given project. In comparison to the other methods this also includes flaggings that were created outside the interval but changed in the interval. This affects flagging changes of findings that were created outside the interval.",
            tags = "Findings"
    )
    public List<ExtendedTrackedFinding> getFlaggedFindingsIncludingOutsideInterval(
            @Parameter(description = "Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) merge. Must be present when \"merge-base-cache-key\" is provided.")
            @QueryParam("from") UnresolvedCommitDescriptor from,
            @Parameter(description = "Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) merge.", required = true)
            @QueryParam("to") UnresolvedCommitDescriptor to
    ) throws StorageException {
        // Only the end of the interval is resolved to an exact commit, because the tracked
        // findings are fetched there. The two flagging snapshots below are read from the
        // unresolved descriptors.
        CommitDescriptor resolvedTo = resolve(to);
        // These two full snapshots, at the start and at the end of the interval, are compared by
        // finding id below.
        Collection<FindingBlacklistInfo> fromFindings = getAllFindingBlacklistInfos(from);
        Collection<FindingBlacklistInfo> toFindings = getAllFindingBlacklistInfos(to);

        // Collectors.toMap throws IllegalStateException on a duplicate key, so each snapshot must
        // hold at most one info per finding id.
        Map<String, FindingBlacklistInfo> fromFindingsById = fromFindings.stream()
                .collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));

        // Keeps ids whose flagging is absent at from or whose approval state became resolved in
        // between. For example, id A flagged only at to is kept, id B resolved at both ends is
        // dropped, and id C unresolved at from and resolved at to is kept. Flaggings present at
        // from but gone at to never appear, since only the to snapshot is streamed.
        Map<String, FindingBlacklistInfo> relevantFindings = toFindings.stream()
                .filter(toInfo -> isNewOrResolved(toInfo, fromFindingsById.get(toInfo.getFindingId())))
                .collect(
                        Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity())
                );

        // The calculation context combines the project's primary public id, its storage system and
        // the index layer, and it is reused when building the result.
        FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), getProjectStorageSystem(),
                getIndexLayer());
        // Both boolean options of the retriever factory are switched off for this lookup.
        IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(false, false, calculationInfo);

        // Null entries from the retriever are dropped, so the list may hold fewer findings than
        // relevantFindings has keys.
        List<TrackedFinding> flaggedFindings = CollectionUtils.filter(
                findingsRetriever.getFindings(new ArrayList<>(relevantFindings.keySet()), resolvedTo),
                Objects::nonNull
        );

        // The surviving tracked findings, the calculation context and the filtered id-to-info map
        // together produce the extended response objects.
        return ExtendedTrackedFindingUtils.fromTrackedFindings(flaggedFindings, calculationInfo, relevantFindings);


    }

    /**
     * Returns flagging information for the finding with given id
     */
    @GET
    @Path("{finding}")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Gets flagging information for a finding.",
            description = "Returns the flagging information for the finding with given identifier.",
            tags = "Findings"
    )
    @ApiResponse(responseCode = "204", description = "If there is no flagging information for this finding")
    public UserResolvedFindingBlacklistInfo getFlaggedFindingInfo(
            @Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
            @Parameter(description = "Commit for which the data should be provided.")
            @QueryParam("t") UnresolvedCommitDescriptor commit) throws BadRequestException, StorageException {
        return getBlacklistedFindingInfo(findingId, commit);
    }

    /**
     * Gets ids of flagged findings
     */
    @GET
    @Path("ids")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Get identifiers of flagged findings",
            description = "Returns identifiers of all flagged findings for a given project.",
            tags = "Findings"
    )
    public List<String> getFlaggedFindingIds(
            @Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
        return getBlacklistedFindingIds(commit);
    }

    /**
     * Gets flagged findings
     */
    @POST
    @Path("with-ids")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Get flagging information for findings.",
            description = "Returns flagging information for the given findings.",
            tags = "Findings",
            responses = {@ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")}
    )
    public List<@NonNull UserResolvedFindingBlacklistInfo> getFlaggedFindingsInfos(
            @RequestBody List<String> findingIds,
            @QueryParam("t") @DefaultValue("HEAD") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit,
            @Parameter(description = "If this is true, only spec item findings are to be shown.")
            @QueryParam("only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings)
            throws BadRequestException, StorageException {
        // Both branches yield raw flagging infos, and user information is resolved once afterwards
        // for either path.
        List<FindingBlacklistInfo> infos;
        if (onlySpecItemFindings) {
            // The spec-item path queries every branch SpecItemUtils reports for the commit's
            // branch, so one id flagged on two branches yields two entries.
            infos = getFlaggedSpecItemFindingInfos(findingIds, commit);
        } else {
            infos = getFlaggedFindingsInfos(findingIds, commit, null);
        }

        // The same commit descriptor is used to turn each raw info into a
        // UserResolvedFindingBlacklistInfo.
        return resolveBlacklistInfos(infos, commit);
    }

    /**
     * Performs the flagging operation
     */
    @PUT
    @PublicApi(since = EMelnevoVersion.VERSION_8_5_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Flags/unflags findings",
            description = "Flags/unflags the given findings with the given flagging type.",
            responses = {
                    @ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
                    @ApiResponse(responseCode = "400", description = "Requested finding does not belong to the flagged findings."),
                    @ApiResponse(responseCode = "404", description = "Requested finding does not exist.")
            },
            tags = "Findings"
    )
    public void flagFindings(
            @Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
            @Parameter(description = "Request operation to perform (e.g. add or remove flagging information).", required = true)
            @QueryParam("operation") EFindingBlacklistOperation operation,
            @Parameter(description = "The type of flagging (optional for an unflag operation, findings of both types will be unflagged)")
            @QueryParam("type") EFindingBlacklistType blacklistType,
            @RequestBody(required = true) FindingBlacklistRequestBody findingBlacklistRequestBody
    ) throws StorageException, BadRequestException, NotFoundException {
        // This method adds no checks beyond the VIEW annotation. blacklistType may be null, which
        // the parameter description allows for unflagging.
        performBlacklistingOperation(commit, operation, findingBlacklistRequestBody, blacklistType);
    }

    /**
     * Resolve pending findings exclusion
     */
    @POST
    @Path("pending/resolve")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Approve or reject pending findings exclusion",
            description = "Approves or rejects the pending exclusion for the provided findings.",
            tags = "Findings"
    )
    public void resolvePendingFindingsExclusion(
            @Parameter(description = "The branch on which exclusion will be approved/rejected") @QueryParam("branch") String branchName,
            @RequestBody ResolvePendingFindingsExclusionRequestBody body
    ) throws StorageException {
        // The rationale check runs first, before any index is opened or any permission is looked
        // up.
        checkNonEmptyRationale(body.rationale());
        // A missing branch query parameter falls back to the project's default branch.
        if (branchName == null) {
            branchName = getDefaultBranchName();
        }
        // Both indexes are read at the head of the same branch, so the findings and the flagging
        // infos describe one state.
        HistoryAccessOption historyAccessOption = HistoryAccessOption.readHead(branchName);
        // Both lookups receive the same body.findingIds() list, and createResolveEvents zips the
        // two results by position. The order of the returned lists therefore matters.
        List<TrackedFinding> findings = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption)
                .getFindings(body.findingIds());
        List<FindingBlacklistInfo> blacklistInfos = openProjectIndex(FindingBlacklistIndex.class, historyAccessOption)
                .getBlacklistInfos(body.findingIds());

        // Permissions are checked for the whole batch before any event is built, so a refused
        // request schedules nothing.
        checkResolvePendingFindingsExclusionPermission(findings, blacklistInfos);

        // The approve flag of the body decides between approval events and rejection events for
        // the whole batch.
        List<FindingBlacklistEvent> events = createResolveEvents(findings, blacklistInfos, body.rationale(),
                body.approve());
        // All events of the batch are handed together to createFlaggingCommitAndSchedule for this
        // branch.
        createFlaggingCommitAndSchedule(branchName, events);
    }

    /**
     * Builds one event per zipped pair of finding and flagging info, all attributed to the current
     * user. A single missing info aborts the whole batch with BadRequestException, and then no
     * event is returned.
     */
    private List<FindingBlacklistEvent> createResolveEvents(List<TrackedFinding> findings,
                                                            List<FindingBlacklistInfo> blacklistInfos, String rationale, boolean approve) {
        String username = getUser().getUsername();
        // The time is taken once, outside the loop, so every event in the batch carries the same
        // approval or rejection time. The variable is named approvedAt but serves rejections too.
        long approvedAt = DateTimeUtils.millisNow();
        List<FindingBlacklistEvent> events = new ArrayList<>(findings.size());
        for (Pair<TrackedFinding, FindingBlacklistInfo> pair : CollectionUtils.zip(findings, blacklistInfos)) {
            TrackedFinding finding = pair.getFirst();
            FindingBlacklistInfo blacklistInfo = pair.getSecond();
            // A finding without flagging info has nothing pending to approve or reject.
            if (blacklistInfo == null) {
                throw new BadRequestException("Finding " + finding.getId() + " has no flagging information");
            }
            FindingBlacklistEvent event;
            // Approval emits an added event with a copy of the info that carries approval data.
            // Rejection emits a removed event with a copy that carries rejection data. Both use
            // the same user, time and rationale.
            if (approve) {
                event = FindingBlacklistEvent.createAddedEvent(finding.getId(), finding.getMessage(), username,
                        finding.getLocation().getUniformPath(),
                        blacklistInfo.cloneWithApproval(username, approvedAt, rationale)
                );
            } else {
                event = FindingBlacklistEvent.createRemovedEvent(finding.getId(), finding.getMessage(), username,
                        finding.getLocation().getUniformPath(),
                        blacklistInfo.cloneWithRejection(username, approvedAt, rationale)
                );
            }
            events.add(event);
        }
        return events;
    }

    /**
     * Maps each finding's assessment to the permission needed to approve its exclusion: RED to the
     * red-exclusion permission and YELLOW to the yellow one. A null or any other assessment throws
     * UnsupportedOperationException. Because of distinct(), a batch of ten yellow findings checks
     * the yellow permission only once.
     */
    private void checkResolvePendingFindingsExclusionPermission(
            List<TrackedFinding> findings,
            List<FindingBlacklistInfo> blacklistInfos) throws StorageException {
        List<EProjectPermission> requiredPermissions = findings.stream().map(finding -> switch (finding.getAssessment()) {
            case RED -> EProjectPermission.APPROVE_RED_FINDINGS_EXCLUSION;
            case YELLOW -> EProjectPermission.APPROVE_YELLOW_FINDINGS_EXCLUSION;
            case null, default -> throw new UnsupportedOperationException();
        }).distinct().toList();
        for (var permission : requiredPermissions) {
            getPermissions().checkProjectPermission(serviceInfo.getPrimaryPublicId(), permission);
        }
        // Unless the project option allows self-approval, any info whose user equals the current
        // username rejects the whole request. Null infos are skipped here and rejected later in
        // createResolveEvents.
        if (!FindingExclusionApprovalOption.getInstance(openProjectIndex(ProjectOptionIndex.class, null)).isAllowSelfApproval()) {
            String username = getUser().getUsername();
            for (FindingBlacklistInfo blacklistInfo : blacklistInfos) {
                if (blacklistInfo != null && blacklistInfo.getUser().equals(username)) {
                    throw new BadRequestException("Self-approval of pending finding exclusion is not allowed");
                }
            }
        }
    }

    /**
     * The request body holds the ids to resolve and approve, which is true to approve and false to
     * reject. The optional rationale is passed to checkNonEmptyRationale before any work is done.
     */
    public record ResolvePendingFindingsExclusionRequestBody(@JsonProperty List<String> findingIds,
                                                             @JsonProperty boolean approve,
                                                             @JsonProperty @Nullable String rationale) {
    }

    /**
     * Return the exclusion events for the given finding up until the provided commit.
     */
    @GET
    @Path("{findingId}/events")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Get exclusion events",
            description = "Returns all events in which the exclusion information for the provided finding was changed.",
            tags = "Findings"
    )
    public List<ExclusionEventDto> getExclusionEvents(@PathParam("findingId") String findingId,
                                                      @QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit) throws StorageException {
        // The commits index lists the commits recorded for this finding, and the returned events
        // follow that collection's order.
        Collection<CommitDescriptor> commits = openProjectIndex(FindingBlacklistCommitsIndex.class, null)
                .getCommits(findingId);
        List<ExclusionEventDto> events = new ArrayList<>(commits.size());
        // One alias lookup is created before the loop and reused for every event.
        UserAliasLookup aliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
        for (CommitDescriptor resolvedCommit : commits) {
            // Only strictly later commits are skipped, so a commit at exactly the requested
            // timestamp is included.
            if (resolvedCommit.getTimestamp() > commit.getTimestamp()) {
                continue;
            }
            // The event index is opened at each listed commit in turn. A commit whose index has no
            // event for this id contributes nothing.
            FindingBlacklistEventIndex eventIndex = openProjectIndex(FindingBlacklistEventIndex.class, HistoryAccessOption.readCommit(resolvedCommit));
            FindingBlacklistEvent event = eventIndex.getEvent(findingId);
            if (event == null) {
                continue;
            }
            ExclusionEventDto exclusionEventDto = ExclusionEventDto.of(event, resolvedCommit, aliasLookup);
            events.add(exclusionEventDto);
        }
        return events;
    }

    /**
     * Flattens one flagging event for the API. type is null when the event carries no flagging
     * info, and resolvedUser is the alias-resolved form of username.
     */
    public record ExclusionEventDto(@JsonProperty @Nullable EFindingBlacklistType type,
                                    @JsonProperty long timestamp, @JsonProperty String username,
                                    @JsonProperty UserInfo resolvedUser,
                                    @JsonProperty FindingBlacklistEvent.EExtendedBlacklistChangeType action,
                                    @JsonProperty String rationale,
                                    @JsonProperty CommitDescriptor commit) {
        static ExclusionEventDto of(FindingBlacklistEvent event, CommitDescriptor commit,
                                    UserAliasLookup aliasLookup) {
            // The event's extended change type chooses which rationale to read from the info.
            // Without an info the rationale becomes the empty string.
            String rationale = event.getBlacklistInfo().map(event.getExtendedType()::getRationale).orElse("");
            return new ExclusionEventDto(event.getBlacklistInfo().map(FindingBlacklistInfo::getType).orElse(null),
                    getTimestamp(event, commit), event.getUser(),
                    aliasLookup.resolveUserInfo(event.getUser()), event.getExtendedType(),
                    rationale, commit
            );
        }

        /**
         * Exclusion and pending-exclusion events use the info's own timestamp, or the commit time
         * without an info. Approvals and rejections use the resolved state's at() time: a missing
         * info or state throws NoSuchElementException, and a state that is not an IResolvedState
         * throws ClassCastException. Removals always use the commit time.
         */
        private static long getTimestamp(FindingBlacklistEvent event, CommitDescriptor resolvedCommit) {
            return switch (event.getExtendedType()) {
                case EXCLUSION, PENDING_EXCLUSION -> event.getBlacklistInfo().map(FindingBlacklistInfo::getTimestamp)
                        .orElse(resolvedCommit.getTimestamp());
                case APPROVAL, REJECTION ->
                        event.getBlacklistInfo().map(FindingBlacklistInfo::getApprovalState)
                                .map(FindingBlacklistInfo.IApprovalState.IResolvedState.class::cast)
                                .map(FindingBlacklistInfo.IApprovalState.IResolvedState::at).orElseThrow();
                case REMOVAL -> resolvedCommit.getTimestamp();
            };
        }
    }

    /**
     * Get the exclusion event for the given finding id that has been unprocessed as of the given commit.
     */
    @GET
    @Path("{finding}/unprocessed")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Get unprocessed finding exclusions",
            description = "Returns any unprocessed finding exclusions for the given commits, or null.",
            tags = "Findings"
    )
    public UserResolvedFindingBlacklistInfo getUnprocessedFindingExclusion(
            @Parameter(description = "Id of the finding the information is requested for.") @PathParam("finding") String findingId,
            @QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit
    )
            throws StorageException {
        // The staging index is opened without a history option, and its getCommits() supplies the
        // candidate staging commits.
        FindingBlacklistStagingIndex findingBlacklistStagingIndex = openProjectIndex(FindingBlacklistStagingIndex.class,
                null);

        // The exactly resolved commit supplies the branch name used to filter staging commits.
        List<CommitDescriptor> unprocessedCommits = resolveUnprocessedCommits(commit, resolveExact(commit),
                findingBlacklistStagingIndex.getCommits());

        // An empty list means no staging commit on this branch is newer than the last integrated
        // flagging change.
        if (unprocessedCommits.isEmpty()) {
            return null;
        }

        // Commits are visited in reverse natural order, and the first commit holding an event for
        // this id that carries flagging info wins. Events without info are skipped, and the search
        // continues in the next commit.
        for (CommitDescriptor unprocessedCommit : unprocessedCommits) {
            FindingBlacklistCommit commitInfo = findingBlacklistStagingIndex.getExternalUpload(unprocessedCommit);
            // findAny returns an arbitrary match if one commit holds several events for the same
            // id.
            Optional<FindingBlacklistEvent> lastEventForFindingId =
                    commitInfo.getBlacklistEvents().stream().filter(event -> event.getFindingId().equals(findingId)).findAny();
            if (lastEventForFindingId.isEmpty() || lastEventForFindingId.get().getBlacklistInfo().isEmpty()) {
                continue;
            }
            // the findingId relates to an event in this commit that carries exclusion information
            return new UserResolvedFindingBlacklistInfo(lastEventForFindingId.get().getBlacklistInfo().get(),
                    lastEventForFindingId.get().getType(), UserAliasLookup.createInstance(getGlobalStorageSystem()));
        }

        // no unprocessed finding exclusion found for the given id
        return null;
    }

    /**
     * The last change timestamp of the flagging index, read at the exact commit, marks what has
     * already been integrated, with 0 when none exists so every staging commit counts. Keeps
     * staging commits on headCommit's branch that are strictly newer, sorted in reverse of
     * CommitDescriptor's natural order. Example: a last change at 1000 and staging commits at 900,
     * 1000 and 1200 on that branch leave only the one at 1200.
     */
    private List<CommitDescriptor> resolveUnprocessedCommits(UnresolvedCommitDescriptor commit,
                                                             CommitDescriptor headCommit, Collection<CommitDescriptor> allCommits) throws StorageException {
        long lastIntegrationTimestamp =
                openProjectIndex(FindingBlacklistIndex.class, determineHistoryOptionExact(commit))
                        .getLastChangeTimestamp().orElse(0L);
        return allCommits.stream().filter(stagingCommit -> headCommit.getBranchName().equals(stagingCommit.getBranchName()))
                .filter(stagingCommit -> stagingCommit.getTimestamp() > lastIntegrationTimestamp)
                .sorted(Comparator.reverseOrder()).toList();
    }


    /**
     * Gets flagged spec item findings within a commit range
     */
    private @NonNull List<FindingBlacklistInfo> getFlaggedSpecItemFindingInfos(UnresolvedCommitDescriptor from,
                                                                               UnresolvedCommitDescriptor to) throws StorageException {
        // Gathers flagging info at to's timestamp on every possible spec-item branch of from's
        // branch, plus to's own branch. Each branch is filtered from from's timestamp. Entries
        // whose finding id is also flagged at from itself are then removed by an id-keyed
        // difference. Example: if the branches yield ids A and B and B is already flagged at from,
        // only A remains.
        Set<String> branches = SpecItemUtils.getPossibleSpecItemBranches(
                from.getBranchName(),
                serviceInfo.getPrimaryPublicId(),
                serviceInfo.getIndexLayer()
        );
        // Adding to a set means to's branch is visited once even when SpecItemUtils already
        // returned it.
        branches.add(to.getBranchName());
        List<FindingBlacklistInfo> flaggedFindings = new ArrayList<>();
        for (var branch : branches) {
            // Every branch is read at the same timestamp taken from to, so the snapshots match in
            // time across branches.
            UnresolvedCommitDescriptor target = new UnresolvedCommitDescriptor(branch, to.getTimestamp());
            List<FindingBlacklistInfo> flaggedFindingsForBranch = getFilteredFindingBlacklistInfos(target,
                    from.getTimestamp(), null);
            flaggedFindings.addAll(flaggedFindingsForBranch);
        }
        return new ArrayList<>(CollectionUtils.difference(
                FindingBlacklistInfo::getFindingId,
                flaggedFindings,
                getFilteredFindingBlacklistInfos(from, from.getTimestamp(), null)
        ));
    }

    /**
     * Gets flagging information of the given spec item findings at the given commit
     */
    private @NonNull List<FindingBlacklistInfo> getFlaggedSpecItemFindingInfos(List<String> findingIds, UnresolvedCommitDescriptor from) throws StorageException {
        // Unlike the range variant, the commit's own branch is not added explicitly, so only the
        // branches SpecItemUtils returns are read, each at the given timestamp. Ids without info
        // on a branch come back as nulls and are dropped.
        Set<String> branches = SpecItemUtils.getPossibleSpecItemBranches(
                from.getBranchName(),
                serviceInfo.getPrimaryPublicId(),
                serviceInfo.getIndexLayer()
        );
        List<FindingBlacklistInfo> result = new ArrayList<>();
        for (String branch : branches) {
            UnresolvedCommitDescriptor commit = new UnresolvedCommitDescriptor(branch, from.getTimestamp());
            FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(commit));
            List<FindingBlacklistInfo> values = blacklistIndex.getBlacklistInfos(findingIds).stream().filter(Objects::nonNull).toList();
            result.addAll(values);
        }
        return result;
    }

    /**
     * Returns true when the finding in toInfo is either new (could be created by a merge commit), or
     * moved from the unresolved to the resolved state
     */
    private static boolean isNewOrResolved(FindingBlacklistInfo toInfo, FindingBlacklistInfo fromInfo) {
        // With no info at the start of the interval, the flagging counts as new.
        if (fromInfo == null) {
            return true;
        }

        // Otherwise only a change from unresolved to resolved qualifies. A change from resolved
        // back to unresolved, or no change, returns false.
        return !fromInfo.getApprovalState().resolved() && toInfo.getApprovalState().resolved();
    }

}
