/*
 * Serves a project's parse log entries over REST, either for one element or for the whole project
 * as a page. The element endpoint first finds the last commit at or before the requested one that
 * changed the element, then reads that element's entries at that commit from the project's parse
 * log index. The project endpoint reads every entry from the same index, sorts them and cuts out
 * one page. Each request opens the index itself, so the two methods share no state.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieval of parse logs
 */
@Path("api/projects/{project}/parse-log")
public class ParseLogService extends ApiBase {

	/** Lists all parse log entries for the element with given uniform path. */
	@GET
	@Path("element")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List parse log of single element", description = "Lists all parse log entries for the element with"
			+ " given uniform path.", tags = "Logging")
	public List<ParseLogEntry> getParseLogElement(
			@ResolveToCodePath @QueryParam("uniform-path") @Parameter(description = "The uniform path for which parse "
					+ "log entries should be retrieved.") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.",
					allowEmptyValue = true) UnresolvedCommitDescriptor commit) throws StorageException {
		// Entries are looked up at the commit of the element's last change, not at the requested
		// commit itself, so any later commit that left the element untouched still yields its
		// entries.
		Optional<RepositoryLogEntryAggregate> lastChange = RepositoryLastChangeUtils
				.findLastChangeForElement(uniformPath.toStringAsMigrationFrontier(), resolveExact(commit),
						/* allow missing data since it may have been deleted at this project version */ true,
						getProjectStorageSystem(), LogManager.getLogger());
		// The element has no change up to the requested commit, for example because it is absent
		// at that version, so an empty list is returned instead of an error.
		if (!lastChange.isPresent()) {
			return Collections.emptyList();
		}

		// The index is opened for the project of the current request.
		ParseLogIndex index = openProjectIndex(ParseLogIndex.class, null);
		List<ParseLogEntry> logs = index.getParseLogEntries(uniformPath.toStringAsMigrationFrontier(),
				lastChange.get().getCommit());
		// The result is ordered by the natural ordering of the entries.
		return CollectionUtils.sort(logs);
	}

	/** Lists all parse log entries for project with given id. */
	@GET
	@Path("all")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "List parse log of project", description = "Lists all parse log entries for the project.",
			tags = {"Logging"})
	public List<ParseLogEntry> listAllParseLogEntries(
			@Parameter(description = "The logs will start at this given index.", allowEmptyValue = true)
			@QueryParam("start") @DefaultValue("0") int startIndex,
			@Parameter(description = "Limits the number of returned logs to the given number.", allowEmptyValue = true)
			@QueryParam("max") @DefaultValue("50") int maxResults) throws StorageException {
		// This endpoint has no uniform path or commit parameter and always reads the whole index.
		ParseLogIndex parseLogIndex = openProjectIndex(ParseLogIndex.class, null);
		List<ParseLogEntry> parseLogEntries = parseLogIndex.getAllParseLogEntries();

		// Sorting comes before the page is cut, so the same start and max pick out the same slice
		// of the same set of entries on every call.
		Collections.sort(parseLogEntries);
		// The start is clamped to the size so an index past the end gives an empty page, not an
		// exception: with 120 entries and start 200, start and end both become 120.
		int start = Math.min(startIndex, parseLogEntries.size());
		// With 120 entries, start 100 and max 50, end is min(150, 120) = 120, so the last 20
		// entries are returned.
		int end = Math.min(start + maxResults, parseLogEntries.size());
		// The page is a sublist view of the sorted list and is returned without copying.
		return parseLogEntries.subList(start, end);
	}

}
