/*
 * Serves the legacy branch listing at p/{project}/branches. It is marked as a legacy API, hidden
 * from the Swagger docs and requires VIEW permission on the project. It passes the request to a
 * ProjectBranchesService obtained from the JAX-RS resource context and returns its
 * Legacy64BranchesInfo.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;

@LegacyApi
@Hidden
@Path(value = "p/{project}/branches")
public class LegacyProjectBranchesService extends ApiBase {

    @Context
    private ResourceContext resourceContext;


    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public Legacy64BranchesInfo getBranches() throws StorageException {
        // Getting the delegate from ResourceContext, rather than calling new, lets JAX-RS inject
        // the delegate's own context for the current request.
        ProjectBranchesService projectBranchesService =
                resourceContext.getResource(ProjectBranchesService.class);
        return projectBranchesService.getBranches();
    }
}
