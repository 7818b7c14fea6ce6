package com.melnevo.index.issues.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class for fetching work item revisions from TFS via REST
 */
public class TfsWorkItemRevisionFetcher {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Identifier of the case that the history of a work item was not fetched,
	 * because it has too many revisions.
	 *
	 * <p>
	 * In this case only the current state of the work item is imported.
	 */
	private static final String TOO_MANY_REVISIONS_EXCEPTION = "TooManyRevisionsForHistoryAPIException";

	/**
	 * The REST client to access the TFS work item API.
	 */
	private final IWorkItemRestClient workItemRestClient;

	/**
	 * @param workItemRestClient The REST client to access the TFS work item API.
	 */
	public TfsWorkItemRevisionFetcher(IWorkItemRestClient workItemRestClient) {
		this.workItemRestClient = workItemRestClient;
	}

	/**
	 * Requests all work item revisions page by page until all revisions have been returned. (Potentially many calls
	 * if there are large histories)
	 *
	 * @param workItem the current state of the work item we want the history of.
	 * @param expand the expand option passed to the revision request.
	 * @return the historic states for the work item, or only the current state if the server refuses to return the
	 *        history because of too many revisions.
	 * @throws BugTrackerException thrown if fetching work item revisions failed.
	 */
	public List<TfsWorkItem> getRevisionsForIssue(TfsWorkItem workItem, String expand) throws BugTrackerException {
		// The id is read once and used for every page request and every log message.
		String id = workItem.getId();
		EntryMessage entryMessage = LOGGER.traceEntry("getRevisionsForIssue(id={}, expandOption={})", id, expand);
		List<TfsWorkItem> revisions = new ArrayList<>();
		try {
			// Skip counts the revisions received so far and is used as the offset of the next
			// page.
			int skip = 0;
			// As the response is paged we need to increase the skip parameter and fetch more and more items
			// until we get 0 elements back, then we know that we have all items
			while (true) {
				// A page may hold fewer items than the page size, so the loop ends only on an
				// empty page, not on a short one.
				List<TfsWorkItem> result = workItemRestClient.getWorkItemRevision(id, skip, expand).getWorkItems();
				revisions.addAll(result);

				if (result.isEmpty()) {
					break;
				}

				// Advancing by the actual page size means no revision is skipped or fetched twice
				// when pages are short.
				skip += result.size();
			}
		} catch (ServiceCallException e) {
			// The response body may be null, so it is turned into an empty string before searching
			// for the marker.
			if (StringUtils.emptyIfNull(e.getResponseBody()).contains(TOO_MANY_REVISIONS_EXCEPTION)) {
				LOGGER.info(
						"TFS does not return the history of work item {} because it has too many revisions. "
								+ "Only its current state is imported.", id);
				// A history that is too large is not treated as a failure; only the current state
				// is returned, and any revisions already collected are dropped.
				return LOGGER.traceExit(entryMessage, List.of(workItem));
			}

			String message = String.format("Fetching the revisions of the work item with the id %s failed", id);
			// Any other service failure aborts the whole fetch, and partial revisions are not
			// returned.
			throw LOGGER.traceExit(entryMessage, new BugTrackerException(message, e));
		}
		return LOGGER.traceExit(entryMessage, revisions);
	}
}
