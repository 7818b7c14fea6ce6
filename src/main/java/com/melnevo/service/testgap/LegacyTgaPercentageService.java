/*
 * Keeps older TGA percentage endpoints working by translating legacy parameters and forwarding
 * them to TgaPercentageService. The GET variant and the form-encoded POST variant both open the
 * global project index and resolve the legacy coverage-source parameters against it into the
 * current parameter type. Each then converts the legacy assessment options and calls
 * getTgaPercentage on a TgaPercentageService instance taken from the injected resource context.
 * The two variants differ only in how parameters arrive, query string versus form body, and in
 * their deprecation versions. The class is hidden from the generated API documentation.
 */
package com.melnevo.service.testgap;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.LegacyTgaCoverageSourceFormParameters;
import com.melnevo.index.testgap.query.LegacyTgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.LegacyTgaRequestAssessmentBooleanQueryOptions;
import com.melnevo.index.testgap.query.LegacyTgaRequestAssessmentFormOptions;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Legacy forwarding service. Should not be used by new API clients.
 */
@Hidden
@Path("api/projects/{project}/test-gaps/percentage")
public class LegacyTgaPercentageService extends CrossAnnotationServiceBase {


	/**
	 * Injected by JAX-RS. getResource returns an instance of the target resource class with its
	 * injectable fields initialized by the runtime, which a plain constructor call would not
	 * provide.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Retrieve the test gap percentage for a file, directory or issue. */
	@GET
	@Cache(
			maxAge = 1,
			eTagContributors = {
					AnalysisStateContributor.class,
					RequestContributor.class
			}
    )
	@Operation(
			summary = "Get test gap percentage",
			description = "Calculates the TGA percentage for the given uniform path or the given issue ID.",
			tags = "Test Gap Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch" +
							" at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution " +
							"treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
			}
    )
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6, deprecatedSince = EMelnevoVersion.VERSION_2026_2_0)
	public Double getTgaPercentage(
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam LegacyTgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam LegacyTgaRequestAssessmentBooleanQueryOptions legacyAssessmentOptions
	) throws StorageException, RepositoryException {
		// Legacy coverage-source parameters are resolved against the global project index into
		// TgaCoverageSourceQueryParameters, the type the forwarded service accepts.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		TgaCoverageSourceQueryParameters resolvedParameters =
				coverageSourceParameters.toResolvedParameters(projectIndex);
		// The boolean-style legacy assessment options are converted to the current assessment
		// option. The Double result is returned unchanged, and exceptions thrown by the forwarded
		// call reach the client from here.
		return resourceContext.getResource(TgaPercentageService.class)
				.getTgaPercentage(issueTgaParameters, timeIntervalParameters,
						tgaRequestParameters, resolvedParameters, legacyAssessmentOptions
						.toTgaRequestAssessmentQueryOption());
	}

	/**
	 * Form-encoded POST variant of {@link #getTgaPercentage}, for clients that send a POST request.
	 */
	@POST
	@Operation(
			summary = "Get test gap percentage",
			description = "Calculates the TGA percentage for the given uniform path or the given issue ID.",
			tags = "Test Gap Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch" +
							" at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution " +
							"treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6, deprecatedSince = EMelnevoVersion.VERSION_2024_7_0)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Double postTgaPercentage(
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam LegacyTgaCoverageSourceFormParameters coverageSourceParameters,
			@BeanParam LegacyTgaRequestAssessmentFormOptions filterOptions
	) throws StorageException,
			RepositoryException {
		// Same resolution as the GET variant, but the legacy parameters are read from the form
		// body instead of the query string.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		TgaCoverageSourceQueryParameters resolvedParameters =
				coverageSourceParameters.toResolvedParameters(projectIndex);
		// Form assessment options go through the same conversion before the call is forwarded to
		// TgaPercentageService.
		return resourceContext.getResource(TgaPercentageService.class)
				.getTgaPercentage(issueTgaParameters, timeIntervalParameters,
						tgaRequestParameters, resolvedParameters, filterOptions
						.toTgaRequestAssessmentQueryOption());
	}
}
