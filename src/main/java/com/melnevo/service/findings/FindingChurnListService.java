package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Service providing the list of findings added and removed in a given commit.
 */
@Path("api/projects/{project}/finding-churn/list")
public class FindingChurnListService extends ApiBase {

    /**
     * Returns the finding churn of the given commit, truncated according to the given parameter. Before returning,
     * the death commits of the churn's findings are updated as seen from the latest commit on the commit's branch.
     * If no churn is stored for the commit, an empty churn list is returned.
     */
    @GET
    @Operation(summary = "Get finding churn list", description = "Provides the findings churn (i.e. the list of added and deleted findings) for a given commit.", tags = {
            "Findings" })
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @PublicApi(since = EMelnevoVersion.VERSION_5_6_4)
    public FindingChurnListDto getFindingChurnList(
            @Parameter(description = "Commit for which the data should be provided.", required = true) @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommitDescriptor,
            @BeanParam FindingChurnTruncationParameter truncationParameter) throws StorageException {
        // The commit is resolved exactly, and the stored churn is looked up under that exact
        // commit.
        CommitDescriptor commit = resolveExact(unresolvedCommitDescriptor);
        FindingChurnList churns = openProjectIndex(FindingChurnListIndex.class, null).getEntry(commit);
        if (churns != null) {
            // Death commits are updated from the latest commit on the requested branch, so
            // findings removed after the requested commit still show where they died.
            HistoryAccessOption accessHead = HistoryAccessOption
                    .readCommit(resolveExact(UnresolvedCommitDescriptor.latestOnBranch(unresolvedCommitDescriptor.getBranchName())));
            openProjectIndex(TrackedFindingsByIdIndex.class, accessHead)
                    .updateDeathCommits(churns.getAllFindings().values());
            // Truncation is applied only after death commits were updated.
            return truncationParameter.truncated(FindingChurnListDto.of(churns));
        }
        // Without stored churn the answer is an empty list for the resolved commit rather than an
        // error.
        return FindingChurnListDto.empty(commit);
    }

}
