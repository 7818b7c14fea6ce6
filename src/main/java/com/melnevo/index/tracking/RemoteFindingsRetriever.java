/*
 * Fetches tracking data for a project from a remote finding-lookup server over a Retrofit client
 * that is built once in the constructor from a URI and a shared secret. An empty URI leaves the
 * client null, and both public calls then return empty results without any network traffic. The
 * lookup sends one entry per tracked finding and returns the server's results in the same order,
 * throwing on any HTTP or size problem. The Bloom-filter fetch instead logs failures and returns
 * an empty Optional.
 */
package com.melnevo.index.tracking;

import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.report.ByteArrayBloomFilter;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Response;

/**
 * Retrieves finding IDs from a remote server for project-wide tracking.
 */
public class RemoteFindingsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PublicProjectId publicProjectId;
	private final RemoteFindingsTrackingServerOption trackingServerOption;
	/**
	 * Null when the lookup URL is empty; every public method checks this before making a request.
	 */
	private final IFindingLookupMelnevoServerAPI findingLookupServerApi;

	public RemoteFindingsRetriever(PublicProjectId projectId, RemoteFindingsTrackingServerOption remoteFindingsTrackingOption, URI findingLookupURL) {
		this.publicProjectId = projectId;
		this.trackingServerOption = remoteFindingsTrackingOption;

		// The URI is judged by its ASCII string form, so only an empty URI disables the client
		// here.
		if (StringUtils.isEmpty(findingLookupURL.toASCIIString())) {
			LOGGER.debug("Remote findings lookup URL is empty for project {}. Remote tracking disabled.", projectId);

			this.findingLookupServerApi = null;
		} else {
			LOGGER.debug("Initializing remote findings retriever for project {} with URL {}", projectId, findingLookupURL);

			this.findingLookupServerApi = IFindingLookupMelnevoServerAPI.generateMelnevoServerInterface(findingLookupURL, LOGGER, remoteFindingsTrackingOption.sharedSecret);
		}
	}

	/**
	 * Retrieves finding IDs from the remote server for all findings in the list. Returns an empty list if remote
	 * tracking is not active.
	 */
	public List<FindingLookupResult> getFindingsIdsFromOtherInstance(List<TrackedFinding> findingsToBeAnalyzed, UnresolvedCommitDescriptor commitDescriptor) throws IOException, UnresolvableRemoteCommitException {
		// Checked before any request: an empty finding list, a disabled option or a missing client
		// gives an empty result.
		if (!isRemoteTrackingActive(findingsToBeAnalyzed) || findingLookupServerApi == null) {
			LOGGER.debug("Remote tracking skipped for project {} at commit {} (apiAvailable={}, findingsCount={})",
					publicProjectId, commitDescriptor, findingLookupServerApi != null, findingsToBeAnalyzed.size());
			return List.of();
		}

		// One entry per finding, in list order; callers and the trace log pair results with
		// entries by index.
		List<FindingLookupEntry> lookupEntries = findingsToBeAnalyzed.stream().map(FindingLookupEntry::new).toList();
		LOGGER.debug("Looking up {} findings remotely for project {} at commit {}", lookupEntries.size(), publicProjectId, commitDescriptor);

		FindingLookupRequest request = new FindingLookupRequest(lookupEntries);
		Response<List<FindingLookupResult>> response = findingLookupServerApi.lookupFindings(publicProjectId, commitDescriptor, request).execute();
		// Any status outside 2xx is thrown as an IOException that carries the server's error body.
		if (!response.isSuccessful()) {
			throw new IOException("Remote findings lookup failed with HTTP " + response.code() + " for project "
					+ publicProjectId + " at commit " + commitDescriptor + ": " + readErrorBody(response));
		}
		// 204 falls inside 2xx, so it passes the check above; it means the server could not
		// resolve the commit.
		if (response.code() == 204) {
			throw new UnresolvableRemoteCommitException(publicProjectId, commitDescriptor);
		}

		List<FindingLookupResult> lookupResults = response.body();
		if (lookupResults == null) {
			throw new IOException("Remote findings lookup returned an empty body with HTTP " + response.code()
					+ " for project " + publicProjectId + " at commit " + commitDescriptor);
		}
		// The result count must equal the entry count, otherwise pairing by index would go wrong.
		if (lookupResults.size() != lookupEntries.size()) {
			throw new IOException(
					"Remote findings lookup returned " + lookupResults.size() + " results for " + lookupEntries.size()
							+ " requested entries");
		}
		logLookupResults(lookupResults, lookupEntries);
		return lookupResults;
	}

	/**
	 * Try-with-resources closes the error body after reading it; when there is no error body, the
	 * message gets an empty string.
	 */
	private static String readErrorBody(Response<?> response) throws IOException {
		try (ResponseBody errorBody = response.errorBody()) {
			if (errorBody == null) {
				return "";
			}
			return errorBody.string();
		}
	}

	/**
	 * Results are counted, not changed; for ID list sizes [0, 1, 3] the log shows 3 results, 2
	 * with IDs, 1 empty and 1 with multiple IDs.
	 */
	private static void logLookupResults(List<FindingLookupResult> lookupResults, List<FindingLookupEntry> lookupEntries) {
		int emptyResultCount = 0;
		int multipleIdCount = 0;
		for (FindingLookupResult lookupResult : lookupResults) {
			if (lookupResult.findingIds().isEmpty()) {
				emptyResultCount++;
			} else if (lookupResult.findingIds().size() > 1) {
				multipleIdCount++;
			}
		}
		LOGGER.debug("Remote lookup returned {} results: {} with IDs, {} empty, {} with multiple IDs",
				lookupResults.size(), lookupResults.size() - emptyResultCount, emptyResultCount, multipleIdCount);
		if (LOGGER.isTraceEnabled()) {
			// Indexing both lists by i relies on the equal sizes checked before this is called.
			for (int i = 0; i < lookupResults.size(); i++) {
				FindingLookupResult lookupResult = lookupResults.get(i);
				FindingLookupEntry entry = lookupEntries.get(i);
				LOGGER.trace("Finding entryId={} location={} checkId={} -> remoteIds={}",
						entry.entryId(), entry.location(), entry.checkId(), lookupResult.findingIds());
			}
		}
	}

	/**
	 * Unlike the lookup, this method never throws on failure: HTTP errors, I/O errors and
	 * conversion errors are logged and give an empty Optional.
	 */
	public Optional<ByteArrayBloomFilter> getFindingIdBloomFilter() {
		if (findingLookupServerApi == null || !trackingServerOption.enabled) {
			return Optional.empty();
		}
		try {
			Response<BloomFilterDto> response = findingLookupServerApi.getFindingIdBloomFilter(publicProjectId).execute();
			if (!response.isSuccessful()) {
				LOGGER.error("Remote query for finding ID Bloom filter failed with HTTP {} for project {}.",
						response.code(), publicProjectId);
				return Optional.empty();
			}
			// A successful response with no body gives an empty Optional instead of a filter.
			return Optional.ofNullable(response.body()).map(BloomFilterDto::toFilter);
		} catch (IOException e) {
			LOGGER.error("Failed to fetch finding ID Bloom filter from remote instance for project {}.",
							publicProjectId, e);
			return Optional.empty();
		} catch (IllegalArgumentException e) {
			LOGGER.error("Remote finding ID Bloom filter for project {} is incompatible with this instance.", publicProjectId, e);
			return Optional.empty();
		}
	}

	private boolean isRemoteTrackingActive(List<TrackedFinding> findingsToBeAnalyzed) {
		return !findingsToBeAnalyzed.isEmpty() && trackingServerOption.enabled;
	}
}
