/*
 * Answers whether unlinked changes exist since a baseline by delegating to
 * UnlinkedChangesTgaService, obtained through the JAX-RS ResourceContext, and reporting whether
 * its result is non-empty.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for checking if unlinked changes exist since a given baseline.
 */
@Path("api/projects/{project}/unlinked-changes")
public class UnlinkedChangesService {

	/**
	 * Injected by the JAX-RS runtime; getResource returns an instance of the requested resource
	 * class with its own injections done, which constructing it with new would not do.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Checks the existence of methods with unlinked changes from the given baseline.
	 *
	 * @return true if unlinked changes exist, false otherwise.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Checks if unlinked changes exist", description = "Checks if methods have unlinked changes since a given baseline.", tags = {
			"Test Gap Analysis", "Issues" })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public boolean getHasUnlinkedChangesExist(@BeanParam BaselinedServiceQueryOptions baselinedQueryOptions,
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOption assessmentQueryOptions) throws StorageException {
		// The three parameter beans are passed through unchanged, and the other service computes
		// the commits and treemap.
		UnlinkedChangesTgaService.UnlinkedChangesWrapper treemap = resourceContext.getResource(UnlinkedChangesTgaService.class)
				.getNonIssueTgaCommitsAndTreemap(baselinedQueryOptions, coverageSourceParameters,
						assessmentQueryOptions);
		// Any content in the wrapper counts as existing unlinked changes; an empty wrapper gives
		// false.
		return !treemap.isEmpty();
	}
}
