/*
 * A REST resource under api/projects/{project}/findings/list that lists, counts and exports
 * findings. The list, count and export methods all go through the inherited
 * retrieveFindingsAndApplyFilters, passing the request's uniform path, filter, sort and paging
 * settings. The id lookup skips filtering and reads TrackedFindingsByIdIndex directly. The export
 * adds blacklist details for the same findings before handing them to the chosen export format.
 */
package com.melnevo.service.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

/**
 * Export of findings on a certain {@link UnresolvedCommitDescriptor}.
 */
@Path("api/projects/{project}/findings/list")
public class ElementFindingsService extends ElementFindingsServiceBase implements IElementFindingsServiceApi {

	@Override
	public List<TrackedFinding> getFindings(FindingsRequestOptions requestOptions) throws StorageException {
		// Makes the same call as getFindingsWithCount but returns only the findings, dropping the
		// count.
		return super.retrieveFindingsAndApplyFilters(requestOptions.getUniformPath(),
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
				requestOptions.getPaginationOptions(), requestOptions.isPretty()).getFindings();
	}

	/**
	 * Returns all findings with a finding id matching the passed values. Note that this service
	 * takes UnresolvedCommitDescriptor as commit, hence allowing to use time based query
	 * parameters.
	 *
	 * @param findingIds the finding ids
	 * @param commit     the unresolved commit
	 * @return return list of findings
	 */
	@Override
	public List<TrackedFinding> getFindingsWithIds(List<String> findingIds,
			UnresolvedCommitDescriptor commit) throws StorageException {
		// The history option picks which stored state of the index the next line opens, so the
		// unresolved commit controls which findings are seen.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		// The values are copied into a new ArrayList, so the caller gets its own modifiable list
		// whatever collection the index hands back.
		return new ArrayList<>(index.getValues(findingIds));
	}

	@Override
	public FindingsWithCount getFindingsWithCount(FindingsRequestOptions requestOptions) throws StorageException {
		return super.retrieveFindingsAndApplyFilters(requestOptions.getUniformPath(),
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
				requestOptions.getPaginationOptions(), requestOptions.isPretty());
	}

	@Override
	public Response getFindingsExport(FindingsExportRequestOptions requestOptions) throws StorageException {
		FindingsFilterSettings findingsFilterSettings = requestOptions.getFindingsFilterSettings();
		// Paging is forced to FindingsPaginationOptions.all() and pretty to false, so the export
		// holds every finding that passes the filter, whatever paging the request carries.
		List<TrackedFinding> findings = super.retrieveFindingsAndApplyFilters(requestOptions.getUniformPath(),
				findingsFilterSettings, requestOptions.getSortOptions(), FindingsPaginationOptions.all(), false).getFindings();

		// Blacklist details are read at the filter's commit, the same commit the findings were
		// taken from.
		List<FindingBlacklistInfo> blacklistedFindingInfos = getFindingBlacklistInfos(findings,
				findingsFilterSettings.getCommit());

		// The base URL from global storage and the service's primary public id are passed to the
		// export format together with the findings.
		return requestOptions.getExportFormat().createFindingsExportDownload(findings, blacklistedFindingInfos,
				BaseUrlOption.getBaseUrl(getGlobalStorageSystem()), serviceInfo.getPrimaryPublicId());
	}
}
