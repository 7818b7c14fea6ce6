/*
 * Serves list-style finding queries for a path at a commit. getFindings and getFindingsExport hand
 * filtering, sorting and pagination to the inherited
 * retrieveFilteredFindingsWithSortingAndPagination; the export passes a case-sensitive path and
 * requests every finding at once. getFindingsWithCount filters first, then sorts and paginates the
 * full list, then updates death commits and locations only for the current page, and builds its
 * summary from the whole filtered result. The legacy variant wraps that result with
 * per-guideline-rule check counts. getFindingsWithIds resolves the commit exactly and leaves the
 * lookup to a retriever chosen by the spec-item flag.
 */
package com.melnevo.service.findings;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.AvailableGuidelineCheckCounter;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.legacy.PaginatedFindingsWithCountV20267;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * REST endpoint to fetch findings. See {@link IElementFindingsServiceApi}.
 */
@Path("api/projects/{project}/findings/list")
public class FindingsListService extends ElementFindingsServiceBase implements IElementFindingsServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public List<ExtendedTrackedFinding> getFindings(FindingsRequestOptions requestOptions) throws StorageException {
		return super.retrieveFilteredFindingsWithSortingAndPagination(requestOptions.getUniformPath(),
				requestOptions.isCaseInsensitivePath(), requestOptions.getFindingsFilterSettings(),
				requestOptions.getSortOptions(), requestOptions.getPaginationOptions()).findings();
	}

	@Override
	public List<@Nullable TrackedFinding> getFindingsWithIds(List<String> findingIds,
			UnresolvedCommitDescriptor unresolvedCommit, boolean onlySpecItemFindings) throws StorageException {
		// The commit is resolved to an exact descriptor before the retriever is built, so every
		// requested ID is looked up against the same concrete commit.
		CommitDescriptor commit = resolveExact(unresolvedCommit);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());

		// Spec item findings are looked up on the spec item branches; the meaning of the flags lives
		// in IFindingsRetriever.
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
				calculationInfo);
		return findingsRetriever.getFindings(findingIds, commit);
	}

	@Override
	public PaginatedFindingsWithCountV20267 getFindingsWithCountLegacy(FindingsRequestOptions requestOptions) throws StorageException {
		// The legacy shape reuses the regular counted result and adds available-check counts per
		// guideline rule, computed by a helper that never throws.
		return PaginatedFindingsWithCountV20267.from(getFindingsWithCount(requestOptions), countAvailableChecksPerGuidelineRule());
	}

	private CounterSet<String> countAvailableChecksPerGuidelineRule() {
		try {
			return AvailableGuidelineCheckCounter.countPerGuidelineRule(serviceInfo.getPrimaryPublicId(), getIndexLayer());
		} catch (ProjectConfigurationException | StorageException e) {
			LOGGER.error("Could not determine analysis profile. The number of available checks will be" +
					" reported as 0.", e);
			return new CounterSet<>();
		}
	}

	@Override
	public PaginatedFindingsWithCount getFindingsWithCount(FindingsRequestOptions requestOptions)
			throws StorageException {
		UniformPath uniformPath = requestOptions.getUniformPath();
		FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
		// The filtered list is kept in full here because the total count, the summary and
		// allFindings all need every filtered finding, not just the page.
		FilteredFindingsList filteredFindings = retrieveFilteredFindings(uniformPath, findingsFilterSettings);

		List<ExtendedTrackedFinding> allFindings = filteredFindings.filteredFindings();

		List<ExtendedTrackedFinding> adjustedFindings = applySortingAndPagination(allFindings,
				requestOptions.getSortOptions(), requestOptions.getPaginationOptions());

		// We update the death commits after sorting and pagination, so this is only done for the findings on the
		// current page instead of all filtered findings.
		adjustedFindings = updateDeathCommitsAndAdjustLocations(adjustedFindings, uniformPath, findingsFilterSettings);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());
		// The summary is calculated over all filtered findings, so it stays the same whichever
		// page is requested.
		FindingsSummaryInfo summary = filteredFindings.calculateFindingsSummaryInfo(calculationInfo);

		// Spec items are looked up only for findings on the page, while the excluded count and
		// allFindings describe the whole filter result; the next start index comes straight from
		// the request's pagination options.
		return PaginatedFindingsWithCount.from(filteredFindings.excludedFindingsCount(), summary,
				allFindings, adjustedFindings, getReferencedSpecItemsById(adjustedFindings),
				requestOptions.getPaginationOptions().getNextStartIndex());
	}

	@Override
	public Response getFindingsExport(FindingsExportRequestOptions requestOptions) throws StorageException {
		FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();

		// The export ignores the request's case-insensitivity flag and asks for all findings, so
		// the download is not cut to a page.
		List<ExtendedTrackedFinding> findings = super.retrieveFilteredFindingsWithSortingAndPagination(
				requestOptions.getUniformPath(), false, findingsFilterSettings, requestOptions.getSortOptions(),
				FindingsPaginationOptions.all()).findings();

		// The filter settings' commit is resolved exactly here and handed to the download builder
		// along with the base URI and project ID.
		return createFindingsExportDownload(requestOptions.getExportFormat(), findings, serviceInfo.getRequestBaseUri(),
				serviceInfo.getPrimaryPublicId(), resolveExact(findingsFilterSettings.getCommit()));
	}

}
