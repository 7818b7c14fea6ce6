/*
 * Serves a plain-text dump of the project's issue history index. The index lookup maps each key to
 * a list of long timestamps. It is copied into a TreeMap, each key's list is optionally cut down
 * by the beforeOrAt gatherer, and each key that still has timestamps becomes one "key => t1; t2"
 * line.
 */
package com.melnevo.service.issues.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Gatherer;

import org.solmerio.engine.core.stream.IStandardGatherer;
import org.solmerio.engine.core.stream.StandardGatherers;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Dump of the issue history index. */
@Path("api/projects/{project}/issues/debug/dump-issue-history-index")
public class DebugDumpIssueHistoryIndexService extends ApiBase {

	/**
	 * @param timestamp      optional, if set considers only timestamps at or before this.
	 * @return the entire issue history index.
	 */
	@GET
	@Operation(tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String dumpIssueHistoryIndex(@Nullable @QueryParam("timestamp") Long timestamp) throws StorageException {

		StringBuilder outputBuilder = new StringBuilder();

		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		// Copying into a TreeMap sorts the lines by key string, whatever order the map returned by
		// getLookup iterates in.
		SortedMap<String, List<Long>> allIssueHistoryEntries = new TreeMap<>(issueHistoryIndex.getLookup());
		for (Map.Entry<String, List<Long>> issueHistoryById : allIssueHistoryEntries.entrySet()) {

			// Timestamps keep their stored order, and the gatherer only drops entries: with
			// timestamp 200, the list [100, 300, 150] becomes "100; 150".
			List<String> includedTimestamps =
					issueHistoryById.getValue().stream().gather(beforeOrAt(timestamp)).map(String::valueOf).toList();
			if (includedTimestamps.isEmpty()) {
				continue;
			}

			outputBuilder.append(issueHistoryById.getKey()).append(" => ")
					.append(String.join("; ", includedTimestamps)).append("\n");
		}

		return outputBuilder.toString();
	}

	/** Returns a gatherer that filters all timestamps higher than the given timestamp. */
	private static Gatherer<Long, ?, Long> beforeOrAt(@Nullable Long timestamp) {
		// A missing query parameter means no cutoff, so every timestamp passes through unchanged.
		if (timestamp == null) {
			return IStandardGatherer.identity();
		}
		// The comparison is inclusive, so a stored value equal to the cutoff is kept.
		return StandardGatherers.filter(t -> t <= timestamp);
	}
}
