/*
 * Serves a project's findings summary for one path: it fetches the findings that pass the filter
 * settings through the inherited retrieveFilteredFindings, bundles the public id, storage system
 * and index layer from the inherited serviceInfo, and lets the filtered list compute the summary.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;

import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/findings/summary")
public class FindingsSummaryService extends FilteredFindingsServiceBase implements IFindingsSummaryServiceApi {

	@Override
	public FindingsSummaryInfo getFindingsSummary(UniformPath uniformPath, FindingsFilterSettings filterSettings,
			boolean reportCategoriesWithoutFindings, boolean reportRulesWithoutFindings)
			throws StorageException {

		FilteredFindingsList filteredFindingsHelper = retrieveFilteredFindings(uniformPath, filterSettings);

		FindingsCalculationInfo findingsCalculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());

		// Both flags pass through unchanged, so the calculation decides whether categories or
		// rules without findings appear.
		return filteredFindingsHelper.calculateFindingsSummaryInfo(findingsCalculationInfo,
				reportCategoriesWithoutFindings, reportRulesWithoutFindings);
	}
}
