/*
 * Exposes a project-scoped debug endpoint that forces a rollback to a chosen commit. The GET
 * handler returns an HTML form page rendered from a template, with the current request's CSRF
 * token embedded. The form's POST carries the commit. The POST handler first rejects implausibly
 * low timestamps, then resolves the commit and hands a rollback job to the scheduler. Both
 * handlers use the injected request context, which also receives logging markers once the job is
 * scheduled.
 */
package org.solmerio.engine.service.admin;

import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.service.admin.AdminServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.UUID;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import com.melnevo.service.framework.impl.logging.ServiceLoggingResponseFilter;
import com.melnevo.core.permissions.roles.EGlobalPermission;

/** Service that allows to force a rollback to a given commit for a given project. */
@ServiceType(EServiceType.DEBUG)
@Path("api/projects/{project}/debug/force-rollback")
public class ForceRollbackService extends AdminServiceBase {

    /**
     * Injected per request; used both to read the CSRF token and to attach logging markers to the
     * response.
     */
    @Context
    private ContainerRequestContext containerRequestContext;

    @GET
    @Operation(summary = "Perform rollback",
            description = "Provides an UI to force a rollback to a given commit. This should only be used for debugging "
                    + "and recovery operations.", tags = {"Project"})
    @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
    @Produces(MediaType.TEXT_HTML)
    public String getForceRollbackPage(@PathParam("project") PublicProjectId project) {
        // The token is put into the form page so that the later POST from that page can pass the
        // CSRF check.
        String sessionToken = serviceInfo.getAuthenticationRequestHandler().getCsrfToken(containerRequestContext);
        return buildHttpFormPage(serviceInfo.getServerConfiguration().getUrlPrefix(),
                "html_pages/ForceRollbackPage.soy", "ts.pages.ForceRollbackPage.forceRollback", project, sessionToken);
    }

    @Override
    protected String appendUrlSuffix(StringBuilder urlBuilder, PublicProjectId project) {
        // Builds the path of this service for the given project, using the project id's string
        // form.
        urlBuilder.append("/api/projects/").append(project).append("/debug/force-rollback/");
        return urlBuilder.toString();
    }

    @POST
    @Operation(summary = "Perform rollback", description = "This service allows to force a rollback to a given commit. "
            + "This should only be used for debugging and recovery operations. For manual operations, use the UI "
            + "provided by the GET request.", tags = {"Project"})
    @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public void forceRollback(
            @FormParam("commit") UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
        // Validation runs before resolving, so a malformed timestamp fails with a 400 before any
        // commit lookup.
        validateCommitParameter(commitDescriptor);

        CommitDescriptor resolvedCommitDescriptor = resolve(commitDescriptor);

        // The job carries the resolved commit, a message naming the requesting user, and a fresh
        // random UUID.
        JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(),
                serviceInfo.getPrimaryPublicId(), ForceRollbackTrigger.class, resolvedCommitDescriptor,
                "Forced rollback to " + resolvedCommitDescriptor + " by user " + getUser().getUsername(),
                UUID.randomUUID());
        SchedulerCommunicator.scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);

        ServiceLoggingResponseFilter.setCriticalEventMessage(containerRequestContext, "Forced rollback event");
        // Stores the job's rollback id in the request context so the logged response can be
        // matched to this rollback.
        ServiceLoggingResponseFilter.setRollbackId(containerRequestContext, rollbackJob.getRollbackId());
    }

    private static void validateCommitParameter(UnresolvedCommitDescriptor commitDescriptor) throws BadRequestException {
        long timestamp = commitDescriptor.getTimestamp();
        long forced_rollback_error_threshold = 100000L;
        long forced_rollback_date = 631148400000L; //  equivalent to 01.01.1990
        // Only the band above 100000 and up to the cutoff is rejected. For example, 1700000000
        // falls inside it and gets a 400, while 0 or 50000 pass, as does any value after the
        // cutoff.
        if (timestamp > forced_rollback_error_threshold && timestamp <= forced_rollback_date) {
            throw new BadRequestException(
                    "Very low timestamp for rollback given. Please ensure to enter ms since 01/01/1970 0:00");
        }
    }
}
