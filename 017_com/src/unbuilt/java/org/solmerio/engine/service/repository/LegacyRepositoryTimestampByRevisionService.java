/*
 * Serves the older, hidden route p/{project}/repository-timestamp-by-revision/{revision}. It looks
 * up every commit descriptor recorded for a revision string in the project's revision index. A
 * revision can occur in several repositories, so the response is a list that may hold more than
 * one entry.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * Lists all timestamps in a project a given revision occurred at.
 */
@Path("p/{project}/repository-timestamp-by-revision")
@LegacyApi
@Hidden
public class LegacyRepositoryTimestampByRevisionService extends ApiBase {

    /**
     * The revision comes from the last path segment and is passed to the index unchanged.
     */
    @GET
    @Path("{revision}")
    @Operation(
            summary = "Get melnevo commits",
            description = "Returns the melnevo commit representations for a given revision. As a " +
                    "revision can occur in multiple repositories, more than one commit may be returned.",
            tags = {}
    )
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<CommitDescriptor> getCommitsForRevision(
            @PathParam("revision") String revision)
            throws StorageException {
        // The null second argument matches the other openProjectIndex calls in this package.
        RepositoryRevisionIndex revisionIndex = openProjectIndex(RepositoryRevisionIndex.class, null);
        // The endpoint returns only the list taken by extractFirstList from the getCommits result.
        return revisionIndex.getCommits(revision).extractFirstList();
    }
}
