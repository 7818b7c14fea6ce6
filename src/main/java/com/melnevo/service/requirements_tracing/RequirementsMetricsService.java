/*
 * Exposes REST endpoints to list, create and delete the requirement metric descriptors of a
 * project. The generic list, create and delete logic comes from ValueIndexListServiceBase. This
 * class supplies the backing index (SpecItemMetricIndex), uses each descriptor's name as its key,
 * and leaves both permission hooks empty. Creating and deleting therefore depend only on the
 * project-level permission checks in the annotations.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemMetricIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.permissions.roles.EProjectPermission;

@Path("api/projects/{project}/requirements/metrics")
public class RequirementsMetricsService extends ValueIndexListServiceBase<IssueMetricDescriptor> {

    @GET
    @Operation(summary = "Get requirement metrics",
        description = "Retrieves a list of requirement metric descriptors available in the system.",
        tags = {"Requirements", "Metrics"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<IssueMetricDescriptor> getRequirementMetrics() throws StorageException {
        // Each index entry is a pair; extractSecondList keeps the second element of each pair,
        // which gives the descriptors without their keys.
        return getIndex().getAllEntries().extractSecondList();
    }

    /**
     * Both creating and deleting need EDIT_SPEC_ITEM_QUERIES, while reading only needs VIEW.
     */
    @POST
    @Operation(summary = "Create requirement metric", description = "Creates a requirement metric descriptor in the system.",
        tags = {"Requirements", "Metrics"})
    @RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
    public void createRequirementMetricDescriptor(
            @RequestBody(required = true) IssueMetricDescriptor issueMetricDescriptor)
            throws StorageException, UnauthorizedException {
        // Storing is done by the base class; its permission hook, createPermissions, does nothing
        // in this class.
        createElementAndPermissions(issueMetricDescriptor);
    }

    @DELETE
    @Path("{requirementMetricName}")
    @Operation(summary = "Delete requirement metric", description = "Deletes a requirement metric descriptor from the system.",
        tags = {"Requirements", "Metrics"},
        responses = @ApiResponse(responseCode = "404", description = "Requirement metric with given name could not be found."))
    @RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
    public void deleteRequirementMetricDescriptor(
            @Parameter(description = "Name of the requirement metric to delete") @PathParam("requirementMetricName") String requirementMetricName)
            throws StorageException, UnauthorizedException {
        // The lookup runs before any deletion, so an unknown name fails (documented above as 404)
        // without changing the index.
        IssueMetricDescriptor metricDescriptor = getElementWithExistsCheck(requirementMetricName);
        deleteElementAndPermissions(metricDescriptor);
    }

    @Override
    protected String getElementKey(IssueMetricDescriptor element) {
        // The descriptor name is the key, so two descriptors with the same name share one key.
        return element.getName();
    }

    @Override
    protected ValueIndexBase<IssueMetricDescriptor> getIndex() throws StorageException {
        // Each call opens the index for the current project, so every endpoint works on the
        // project from the path.
        return openProjectIndex(SpecItemMetricIndex.class, null);
    }

    /**
     * Descriptors get no permissions of their own; only the annotated project permissions control
     * access.
     */
    @Override
    protected void createPermissions(IssueMetricDescriptor newElement) {
        // nothing to do here
    }

    /**
     * Nothing needs removing, because createPermissions adds nothing.
     */
    @Override
    protected void deletePermissions(IssueMetricDescriptor deletedElement) {
        // nothing to do here
    }
}
