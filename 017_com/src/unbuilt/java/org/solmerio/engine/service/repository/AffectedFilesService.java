/*
 * Exposes one GET endpoint that, for the commits given as query parameters, returns the
 * association between files and repository log entries. Each commit is resolved first, and the
 * resolved list is then handed to AffectedFilesUtils together with the project's storage system.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Fetches the log file entries by commit representation
 */
@Path("api/projects/{project}/commits/affected-files")
public class AffectedFilesService extends ApiBase {

    /**
     * Requires VIEW permission on the project in the path. The commit parameter can be repeated,
     * one value per commit.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get affected files by commits", description = "Returns repository log file entries for commits, i.e. the association between files and repository log entries.", tags = {
            "Project",
            "Test Gap Analysis" })
    public List<TokenElementChurnWithOriginInfo> getAffectedFilesForCommits(
            @QueryParam("commit") List<UnresolvedCommitDescriptor> commits)
            throws StorageException {
        // Resolution happens before any lookup, so a StorageException from one commit ends the
        // whole request.
        return AffectedFilesUtils.getAffectedFiles(getProjectStorageSystem(),
                CollectionUtils.mapWithException(commits, this::resolve));
    }

}
