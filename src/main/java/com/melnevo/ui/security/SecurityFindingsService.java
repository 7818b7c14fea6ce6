/*
 * Serves one page of project-wide findings for the commit given in the 't' query parameter,
 * selected by category group type with every blacklisting state included. The GET handler builds
 * filter settings, fetches the filtered findings from the root path, sorts and pages them, and
 * then updates death commits and locations for that page alone. The summary and the excluded count
 * come from the unpaged result, so totals cover the whole filtered set. The overridden base-class
 * hook points flagged-finding lookups at the head of the requested branch.
 */
package com.melnevo.ui.security;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.ElementFindingsServiceBase;
import com.melnevo.service.findings.PaginatedFindingsWithCount;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * Returns the security findings by retrieving the findings filtered by the "Security" category group type.
 */
@Path("api/projects/{project}/security/findings")
public class SecurityFindingsService extends ElementFindingsServiceBase {

	/** Flagged findings are always read from the head of the requested branch. */
	@Override
	protected UnresolvedCommitDescriptor getFlaggedFindingsCommit(UnresolvedCommitDescriptor commitDescriptor) {
		// Only the branch name of the request is kept, so any timestamp in the descriptor does not
		// affect which commit is used here.
		return UnresolvedCommitDescriptor.latestOnBranch(commitDescriptor.getBranchName());
	}

	/**
	 * Returns the security findings of the provided {@link UnresolvedCommitDescriptor}, including all blacklisted
	 * findings.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get security findings",
			description = "Gets security findings with blacklist info loaded from the branch HEAD.",
			tags = {"Security Analysis"}
	)
	public PaginatedFindingsWithCount getSecurityFindings(@BeanParam FindingSortOptions sortOptions,
														  @BeanParam FindingsPaginationOptions paginationOptions,
														  @QueryParam("t") @Parameter(
																  description = "This parameter can be used to " +
																		  "pass a timestamp giving the time (in " +
																		  "milliseconds since 1970) for which the " +
																		  "data should be provided. This can " +
																		  "optionally be prefixed by the name of the " +
																		  "branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// These settings are built once and reused for retrieval and for the later location
		// adjustment, so both steps see the same commit and filters.
		FindingsFilterSettings findingsFilterSettings = new FindingsFilterSettings();
		findingsFilterSettings.setCategoryGroupTypeFilters(List.of("Security"));
		findingsFilterSettings.setInvertCategoryGroupTypeFilters(true);
		// Blacklisted findings are kept in the result rather than dropped, matching the endpoint's
		// promise to include them.
		findingsFilterSettings.setBlacklistingOption(EBlacklistingOption.ALL);
		findingsFilterSettings.setCommit(commit);
		findingsFilterSettings.setBaseline(UnresolvedBaseline.parse(""));

		// Starting at the root path covers every file in the project, not a single element.
		var filteredFindings = retrieveFilteredFindings(CodeUniformPath.ROOT, findingsFilterSettings);

		// The full list is kept because the response needs it alongside the page.
		List<ExtendedTrackedFinding> allFindings = filteredFindings.filteredFindings();
		// Sorting and pagination run before the adjustment below, so death commits and locations
		// are computed only for the findings actually returned.
		List<ExtendedTrackedFinding> adjustedFindings = applySortingAndPagination(allFindings, sortOptions,
				paginationOptions);

		adjustedFindings = updateDeathCommitsAndAdjustLocations(adjustedFindings,
				CodeUniformPath.ROOT,
				findingsFilterSettings
		);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());
		// The summary is computed from the whole filtered result, not from the page, so it stays
		// the same across pages.
		FindingsSummaryInfo summary = filteredFindings.calculateFindingsSummaryInfo(calculationInfo);

		// Referenced spec items are looked up only for the paged findings, while the excluded
		// count and the full list describe the complete result.
		return PaginatedFindingsWithCount.from(
				filteredFindings.excludedFindingsCount(),
				summary,
				allFindings,
				adjustedFindings,
				getReferencedSpecItemsById(adjustedFindings),
				paginationOptions.getNextStartIndex()
		);
	}
}
