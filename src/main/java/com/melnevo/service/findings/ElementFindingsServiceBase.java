/*
 * Serves findings for one file or directory in the repository. It can first turn a
 * case-insensitive path into an exact one. It then gets the filtered findings, sorts and pages
 * them, and refreshes death commits unless the request is for head and not for spec items.
 * applyLegacyType renders the result in one of three response shapes: an export download, a list
 * wrapped with its excluded count, or a bare list of plain tracked findings.
 * getReferencedSpecItemsById is a separate enrichment step that loads the spec items named by
 * issue locations, each at its finding's birth commit.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.EFindingsExportFormat;
import com.melnevo.service.findings.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.findings.options.LegacyFindingResponseFormatOptions;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.wia.SpecItem;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.IMelnevoIssueFindingLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Services for retrieving findings in the context of an element (file or directory) in the repository.
 */
public class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * If the path is treated case-insensitive and the path lookup finds only one file, the findings for the file with
	 * this path will be returned.
	 */
	protected ExtendedFindingsWithCount retrieveFilteredFindingsWithSortingAndPagination(UniformPath uniformPath,
			boolean caseInsensitivePath, FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions) throws StorageException {

		// The suffix lookup reads the path index at the exact commit of the filter settings. The
		// path is replaced only when exactly one stored path matches; with zero or several matches
		// the given path is used unchanged.
		if (caseInsensitivePath) {
			HistoryAccessOption historyAccessOption = determineHistoryOptionExact(findingsFilterSettings.getCommit());
			PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
			List<String> possiblePaths = pathLookupIndex.lookupSuffix(uniformPath.toString());
			if (possiblePaths.size() == 1) {
				uniformPath = UniformPath.ofSegments(possiblePaths.getFirst().split(UniformPathUtils.SEPARATOR));
			}
		}

		// The excluded count comes from the full filtered list before pagination, so it does not
		// shrink to the page size.
		FilteredFindingsList filteredFindings = retrieveFilteredFindings(uniformPath, findingsFilterSettings);
		List<ExtendedTrackedFinding> adjustedFindings = applySortingAndPagination(filteredFindings.filteredFindings(),
				sortOptions, paginationOptions);
		// Death commits are updated after pagination, so only the findings on the returned page
		// are processed.
		adjustedFindings = updateDeathCommitsAndAdjustLocations(adjustedFindings, uniformPath, findingsFilterSettings);
		return new ExtendedFindingsWithCount(adjustedFindings, filteredFindings.excludedFindingsCount());
	}

	/**
	 * The export format takes precedence: if one is set, the count-wrapping flag is ignored.
	 */
	protected Response applyLegacyType(ExtendedFindingsWithCount findingsWithCount,
			LegacyFindingResponseFormatOptions responseFormat, CommitDescriptor exportCommit) {
		if (responseFormat.getExportFormat() != null) {
			return createFindingsExportDownload(responseFormat.getExportFormat(), findingsWithCount.findings(),
					serviceInfo.getRequestBaseUri(), serviceInfo.getPrimaryPublicId(), exportCommit);
		} else if (responseFormat.isWrappedInCount()) {
			return Response.ok(findingsWithCount).build();
		} else {
			// For the bare list, each finding is copied into a plain TrackedFinding, and its
			// properties are set on the copy explicitly.
			List<TrackedFinding> findings = CollectionUtils.map(findingsWithCount.findings(), finding -> {
				TrackedFinding trackedFinding = new TrackedFinding(finding);
				trackedFinding.setProperties(finding.getProperties());
				return trackedFinding;
			});
			return Response.ok(findings).build();
		}
	}

	/**
	 * Builds a download whose file name joins the project id and the format's extension; for a
	 * project id "demo" and the extension "csv" it is "findings-demo.csv". Commit links in the
	 * payload are built from the request base URI.
	 */
	protected static Response createFindingsExportDownload(EFindingsExportFormat format,
			List<ExtendedTrackedFinding> findings, URI baseUri, PublicProjectId projectId,
			CommitDescriptor exportCommit) {
		Object entity = format.createPayload(findings,
				new MelnevoCommitLinkProvider(baseUri.toString(), projectId, null), exportCommit);
		MediaType contentType = format.getMediaType();
		String fileName = "findings-" + projectId + "." + format.getDownloadExtension();
		return ResponseUtils.getFileDownloadResponse(entity, contentType, fileName);
	}

	protected static List<ExtendedTrackedFinding> applySortingAndPagination(List<ExtendedTrackedFinding> findings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions) {
		// The copy keeps the in-place sort from reordering the caller's list.
		List<ExtendedTrackedFinding> adjustedFindings = new ArrayList<>(findings);
		FindingsSortUtils.sortFindings(adjustedFindings, sortOptions);
		// Pagination selects its range from the already sorted copy, so a page is a slice of the
		// global sort order.
		return paginationOptions.selectFindingsRange(adjustedFindings);
	}

	/**
	 * The retriever is chosen by the spec-item flag and by whether the path is a non-code path.
	 * Death commits are updated in place on the given list, and that same list is returned.
	 */
	protected <T extends TrackedFinding> List<T> updateDeathCommitsAndAdjustLocations(List<T> findings,
			UniformPath uniformPath, FindingsFilterSettings findingsFilterSettings) throws StorageException {
		if (findingsFilterSettings.getCommit().isHead() && !findingsFilterSettings.isOnlySpecItemFindings()) {
			return findings;
		}

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
				getProjectStorageSystem(), getIndexLayer());
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(
				findingsFilterSettings.isOnlySpecItemFindings(), uniformPath.isNonCodePath(), calculationInfo);
		String branchName = findingsFilterSettings.getCommit().getBranchName();
		// A commit without a branch name falls back to the project's default branch.
		if (branchName == null) {
			branchName = getDefaultBranchName();
		}
		findingsRetriever.updateDeathCommits(findings, branchName);
		return findings;
	}

	/**
	 * Returns a map from spec item IDs to the corresponding spec items for all issue spec item findings in the given
	 * list. Only looks for spec items at the birth commits of the findings.
	 */
	protected Map<String, SpecItem> getReferencedSpecItemsById(List<ExtendedTrackedFinding> findings) {
		// Grouping issue IDs by birth commit means the spec item index is opened once per distinct
		// birth commit rather than once per finding.
		SetMap<UnresolvedCommitDescriptor, String> issueIdsByBirthCommits = new SetMap<>();
		for (ExtendedTrackedFinding finding : findings) {
			if (finding.getLocation() instanceof IMelnevoIssueFindingLocation issueLocation) {
				issueIdsByBirthCommits.add(finding.getBirthCommit().toUnresolvedCommitDescriptor(),
						issueLocation.getIssueId());
			}
		}

		Map<String, SpecItem> specItemsById = new HashMap<>();
		try {
			for (Map.Entry<UnresolvedCommitDescriptor, Set<String>> entry : issueIdsByBirthCommits.entrySet()) {
				// The index is read at the birth commit's branch and timestamp, so each spec item
				// reflects its state when the finding appeared.
				SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class,
						HistoryAccessOption.readTimestamp(entry.getKey().getBranchName(),
								entry.getKey().getTimestamp()));
				// Null entries, for IDs that have no spec item at that point, are skipped.
				for (SpecItem specItem : CollectionUtils.filterNullEntries(
						specItemIndex.getIssuesForInternalIds(entry.getValue().stream().toList()))) {
					// A spec item found under several birth commits keeps whichever version is put
					// last.
					specItemsById.put(specItem.getIdAsString(), specItem);
				}
			}
		} catch (StorageException e) {
			// This is not ideal, but we don't want the whole request to fail because of this enrichment.
			LOGGER.error("Error loading spec items for findings, result may be incomplete", e);
		}
		// If storage fails partway, the map returns the spec items collected before the failure.
		return specItemsById;
	}
}
