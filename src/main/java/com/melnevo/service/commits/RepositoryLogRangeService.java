/*
 * Returns a slice of the extended repository log, chosen by start and end timestamps and by a
 * commit that fixes the branch and the point in time. It first looks the project up in the global
 * project index, throwing NotFound if it is absent and returning an empty list while the project
 * is being deleted or reanalyzed. Unset timestamps become -1. The query-bound RepositoryLogFilter
 * is then configured with the commit's branch, the privacy settings, and the revisions listed in
 * the analysis progress index as revisions to exclude. It is bundled with the log index, the
 * commit descriptor index and a LogEntryResolver that shares one UserAliasLookup. The pair of
 * timestamps then selects a between, newer or older query.
 */
package com.melnevo.service.commits;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Endpoint for fetching a custom amount of extended log entries for a range
 * (start/end timestamp) or starting at a specific timestamp.
 * See {@link RepositoryLogRangeServiceQueryOptions} for the supported URL parameters.
 */
@Path("api/projects/{project}/repository-log-range")
public class RepositoryLogRangeService extends ApiBase {

    /**
     * Returns the repository log entries in the range given by the query options.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(
            summary = "Get repository log entries",
            description = "Retrieves a specific count of repository log entries after a start timestamp or before an end timestamp. If both start and end timestamp are missing, the newest log entries are returned. If both a start and end timestamp are provided all log entries between the two are returned. The resulting log entries include all log entries from merged commits into the current branch. The current branch and branch state at a point in time are determined by the commit parameter.",
            tags = {"Project"})
    public List<ExtendedRepositoryLogEntry> findLogEntriesInRange(@BeanParam RepositoryLogRangeServiceQueryOptions params,
                                                                  @BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
        InternalProjectId internalProjectId = serviceInfo.getInternalId();
        ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class).getProjectWithoutPublicIdResolution(internalProjectId)
                .orElseThrow(() -> new NotFoundException("Project not found"));
        // Returning early avoids opening indexes of a project whose data is being removed or
        // rebuilt.
        if (projectInfo.isDeletingOrReanalyzing()) {
            return Collections.emptyList();
        }

        // With include-bounds, a start of 100 becomes 99 and an end of 100 becomes 101; an unset
        // value stays -1 either way.
        long startTimestamp = resolveTimestamp(params.getStartTimestampParameter(), params.isIncludeBounds(), true);
        long endTimestamp = resolveTimestamp(params.getEndTimestampParameter(), params.isIncludeBounds(), false);
        // The resolved commit supplies the branch for the filter and the anchor for every index
        // query below.
        CommitDescriptor commit = resolveExact(params.getCommitParameter());
        // One lookup instance is shared by the resolver and the filter, so both resolve aliases
        // the same way.
        UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
        LogEntryResolver logEntryResolver = LogEntryResolver.of(serviceInfo, userAliasLookup);
        RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters indexQueryParameters = generateIndexQueryParameters(userAliasLookup, logEntryResolver, params.getIsPrivacyAware(), repositoryLogFilter, commit);

        return applyIndexQueryParameters(startTimestamp, endTimestamp, params.getEntryCount(), commit, indexQueryParameters);
    }

    /**
     * Maps an unset timestamp parameter ({@link Long#MAX_VALUE}) to -1 and widens the bound by one if bounds are
     * included.
     */
    private static long resolveTimestamp(long timestampParameter, boolean includeBounds, boolean isStart) {
        long timestamp = -1;
        // Long.MAX_VALUE is the marker for an absent parameter; any other value, including 0, is
        // used as given.
        if (timestampParameter != Long.MAX_VALUE) {
            timestamp = timestampParameter;
        }
        // The -1 check keeps an unset bound from turning into -2 or 0.
        if (includeBounds && timestamp != -1) {
            if (isStart) {
                timestamp -= 1;
            } else {
                timestamp += 1;
            }
        }
        return timestamp;
    }

    /**
     * Collects the timestamps of commits listed in the analysis progress index as decimal strings,
     * for example 1700 becomes "1700". That is the form RepositoryLogFilter compares against with
     * String.valueOf(timestamp) when it removes revisions.
     */
    private HashSet<String> getFilteredRevisions() throws StorageException {
        HashSet<String> filteredRevisions = new HashSet<>();

        ProjectAnalysisProgressIndex analysisProgressIndex = openProjectIndex(ProjectAnalysisProgressIndex.class, null);
        for (RevisionAnalysisProgress progress : analysisProgressIndex.getProgress()) {
            filteredRevisions.add(Long.toString(progress.commit().getTimestamp()));
        }
        return filteredRevisions;
    }

    private RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters generateIndexQueryParameters(UserAliasLookup userAliasLookup, LogEntryResolver logEntryResolver, boolean privacyAware, RepositoryLogFilter filter, CommitDescriptor commit) throws StorageException {
        // Must run before the filter is used, because it sets the excluded revisions and the
        // branch, fills empty commit types with all types, and builds the user and group caches.
        filter.setFilteringOptions(getFilteredRevisions(), userAliasLookup, commit.getBranchName());
        filter.setPrivacyRelatedFilteringInfo(privacyAware, getGlobalStorageSystem(), getPermissions(), getUser());

        // The filter object is handed over as configured here, so the queries below apply it with
        // these settings.
        return new RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters(openProjectIndex(RepositoryLogIndex.class, null), filter, openCommitDescriptorIndex(), logEntryResolver);
    }

    private static List<ExtendedRepositoryLogEntry> applyIndexQueryParameters(long startTimestamp, long endTimestamp, int entryCount, CommitDescriptor commit, RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
        // When both bounds are set, the entry count is not passed and every entry between them is
        // requested.
        if (endTimestamp != -1 && startTimestamp != -1) {
            return RepositoryLogIndexUtils.obtainEntriesBetween(startTimestamp, endTimestamp, commit, queryParameters);
        }

        if (startTimestamp != -1) {
            // With only a start, the given number of entries after it is requested.
            return RepositoryLogIndexUtils.obtainEntriesNewer(entryCount, startTimestamp, commit, queryParameters);
        }

        // This branch covers an end alone and no bounds at all; in the latter case -1 is passed as
        // the end, which the operation describes as returning the newest entries.
        return RepositoryLogIndexUtils.obtainEntriesOlder(entryCount, endTimestamp, commit, queryParameters);
    }
}
