/*
 * Returns the status of each connector in the project named in the path, read from that project's
 * connector status index. Callers need VIEW permission on the project, and storage failures reach
 * the caller as StorageException.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

@Path("api/projects/{project}/connector-statuses")
public class ProjectConnectorsStatusService extends ApiBase {

    @GET
    @Operation(summary = "Get connector status details",
        description = "Returns detailed status information for each connector in a project", tags = "Project")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public List<ProjectConnectorStatus> getStatusDetails() throws StorageException {
        ProjectConnectorStatusIndex connectorStatusIndex = openProjectIndex(
            ProjectConnectorStatusIndex.class, null);
        // The list comes straight from the index with no filtering or reordering in this service.
        return connectorStatusIndex.getAllStatuses();
    }
}
