/*
 * Answers a GET for the language of an element, optionally at a commit given as "t". The commit
 * becomes one history option used for every index read. The raw uniform path is first resolved to
 * a unique architecture-element path through the metrics-to-architecture mapping index. That
 * resolved path then selects the content index and the token element, whose language is returned.
 * A path that cannot be resolved ends in a not-found error, while a resolved path without a token
 * element returns null, which the declared responses list as 204.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that outputs the language of elements.
 */
@Path("api/projects/{project}/elements/{uniformPath}/language")
public class ElementLanguageService extends ApiBase {

	/** Get the language for a given uniform path */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class,
			RequestContributor.class, })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get element language", description = "Get the language of the element for the uniform path as ELanguage. "
			+ "Returns null for non-existing elements.", responses = {
					@ApiResponse(responseCode = "204", description = "The element has no language e.g. an issue metric."),
					@ApiResponse(responseCode = "404", description = "The element was not found.") })
	public ELanguage getLanguage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// The same history option is reused for both the mapping index and the content index, so
		// resolution and lookup read the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		// Resolution yields an Optional; an empty one is turned into a NotFoundException naming
		// the requested path, which the declared responses list as 404.
		String resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath.toString(),
				mappingIndex).orElseThrow(() -> new NotFoundException("The element at " + uniformPath + " does not exist!"));
		// Both the content index and the lookup key follow the resolved path.
		TokenElementInfo element = ResourceServiceUtils.openContentIndex(resolvedPath, historyAccessOption, getProjectStorageSystem()).getTokenElement(resolvedPath);
		// A path that resolves but has no token element in the content index returns null instead
		// of throwing, unlike the unresolved case above.
		if (element == null) {
			return null;
		}
		return element.getLanguage();
	}
}
