/*
 * Serves GET p/{project}/arch-assessment/{uniformPath} for users with VIEW permission on the
 * project. It returns one assessment for the uniform path, or, with list=true, all assessments,
 * optionally at the commit given by t. When the project has no "architecture-assessment" index, it
 * returns an empty result of the matching shape without calling the service. Otherwise it
 * delegates to ArchitectureAssessmentService from the resource context.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving persisted architecture assessments and related assessment info.
 */
@Hidden
@LegacyApi
@Path("p/{project}/arch-assessment")
public class LegacyArchitectureAssessmentService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	/**
	 * Reads the architecture assessment for the requested uniform path, or all assessments if requested.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response getArchitectureAssessments(
			@Parameter(description = "ID of the project where architectures are defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Uniform path of requested architecture") @PathParam("uniformPath")  UniformPath uniformPath,
			@Parameter(description = "The parameter to list the uniform paths of all architectures including information on their pending commits that touch these architectures")  @QueryParam("list") boolean allAvailableAssessments,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t")  UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Checked before the service is fetched, so a project without this index gets an empty
		// answer rather than a call into the index.
		if (!projectIndexExists("architecture-assessment")) {
			return createEmptyAssessment(allAvailableAssessments);
		}

		ArchitectureAssessmentService architectureAssessmentService = resourceContext
				.getResource(ArchitectureAssessmentService.class);
		// With list=true the uniform path is not passed on, so any path, including an empty one,
		// yields the full list.
		if (allAvailableAssessments) {
			return Response.ok(architectureAssessmentService.getAllArchitectureAssessments(projectId, commit)).build();
		}
		return Response.ok(architectureAssessmentService.getArchitectureAssessment(projectId, uniformPath, commit))
				.build();
	}

	/**
	 * Keeps the response shape of the normal path: a list request gets an array, and a single
	 * request gets one assessment object.
	 */
	private static Response createEmptyAssessment(boolean allAvailableAssessments) {
		if (allAvailableAssessments) {
			// A zero-length array, which matches the array form returned for list requests.
			return Response.ok(new ArchitectureAssessmentInfo[0]).build();
		}
		// A shared constant stands for an empty single assessment, so no new object is built for
		// each request.
		return Response.ok(ArchitectureAssessmentUtils.EMPTY_ASSESSMENT).build();
	}

}
