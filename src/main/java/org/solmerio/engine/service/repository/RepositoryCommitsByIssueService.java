/*
 * REST endpoint that returns the commits linked to one issue of a project. It first resolves the
 * path's issue ID to a single issue, using both the issue history index and the current issue
 * index. If no issue is found, it answers 404. Otherwise it looks up the commits in the
 * commit-to-issue mapping index by the issue's internal ID. The lookup must come first because the
 * mapping is keyed by that internal ID, not by the ID given in the path.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Optional;

import com.melnevo.index.issues.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service class for querying commits referenced by issues. */
@Path("api/projects/{project}/issues/{issueId}/commits")
public class RepositoryCommitsByIssueService extends ApiBase {

	/** Returns the list of commits associated with the issue specified after the slash. */
    @GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(description = "Returns the list of commits associated with the issue specified after the slash.", tags = "Issues", summary = "Get issue commits",
			responses = {
				@ApiResponse(responseCode = "404", description = "No issue with the given ID exists!"),
				@ApiResponse(responseCode = "409", description = "Multiple issues with the given ID exist!") 
			})
	public List<CommitDescriptor> getIssueCommits
		(
			@PathParam("issueId") @Parameter(description = "ID of the issue to retrieve the commits for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. "
					+ "For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using "
					+ "only the issue ID (e.g. \"TS-123\") is also supported but discouraged.") String issueId
		) throws StorageException {
		// Both indexes are opened with no access option; the lookup helper needs the history index
		// and the current index, the latter cast to the base type its parameter expects.
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// Either form of the ID is handed on as given, e.g. "issues1|TS-123" or plain "TS-123";
		// only an empty result is turned into a 404 here.
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId(issueHistoryIndex, (IssueIndexBase) issueIndex, issueId, false);
		if (issue.isEmpty()) {
			throw new NotFoundException("Unknown issue with id '" + issueId  + "'.");
		}
		
		RepositoryCommitIssueMappingIndex commitToIssueMappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		// Translates the resolved issue to its internal ID before querying. If the index has no
		// mapping for it, emptyIfNull turns the result into an empty list, so callers get an empty
		// JSON array instead of null.
		return CollectionUtils.emptyIfNull(commitToIssueMappingIndex.getCommitsForIssue(issue.get().getId().getInternalId()));
	}
    
}
