/*
 * Serves read-only REST endpoints under api/projects/{project}/content that return the stored
 * content of the element at a uniform path, as plain info or in a formatted form. Every method
 * checks VIEW permission on the project, then hands off to TokenElementServiceUtils with the
 * project's storage system and a history option saying which revision to read. Responses may be
 * cached for one unit of maxAge, and their ETag comes from the analysis state and the request, so
 * a changed analysis state yields a new tag.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A service to retrieve an entity, based on a supplied uniform path and timestamp. */
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
@Path("api/projects/{project}/content")
public class TokenElementService extends ApiBase {

	/** Get a specific element in a given project revision. */
	@GET
	@Operation(summary = "Get content for an element", description = "Retrieves the content for an element.", tags = "Source Code")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BasicTokenElementInfo getTokenElementInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since "
					+ "1970) for which the data should be provided. This can optionally be "
					+ "prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// The optional t parameter, which is a timestamp with an optional branch prefix, is turned
		// into a history option by the inherited determineHistoryOption before lookup, so a branch
		// and a point in time select the revision here rather than inside the utility.
		return TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
	}

	/** Get a specific element in a given project revision in a formatted way. */
	@GET
	@Operation(summary = "Get formatted content for an element", description = "Retrieves the formatted content for an element.", tags = "Source Code")
	@Path("formatted")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FormattedTokenElementInfo getFormattedTokenElementInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since "
					+ "1970) for which the data should be provided. This can optionally be "
					+ "prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "If the output should be pretty-printed") @QueryParam("pretty") boolean pretty) throws StorageException {
		// Uses the same revision resolution as the plain endpoint; the pretty flag is passed
		// through unchanged, and because a missing boolean query parameter defaults to false,
		// output is not pretty-printed unless it is requested.
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(),
				determineHistoryOption(commit), uniformPath, pretty);
	}

	/** Get a specific element in a pre-commit. */
	@GET
	@Path("formatted/pre-commit/")
	@Operation(summary = "Get the content for a pre-commit element", description = "Retrieves the formatted content (i.e., incl. "
			+ "style information) for an element that is part of a pre-commit branch.", tags = {"Source Code", "Pre-Commit"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FormattedTokenElementInfo getPreCommitContent(
			@Parameter(description = "Uniform path to obtain the token element info for", required = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "The commit id for which the pre-commit analysis has been triggered", required = true) @QueryParam("preCommitId") String preCommitId,
			@Parameter(description = "If the output should be pretty-printed") @QueryParam("pretty") boolean pretty)
			throws StorageException {
		// This endpoint ignores any t parameter and always reads the head of a pre-commit branch.
		// The branch name is built from both the current user's username and the given commit id,
		// through the same naming call the debug endpoint uses for its pre-commit-id parameter.
		return TokenElementServiceUtils.getFormattedTokenElementInfo(getProjectStorageSystem(),
				HistoryAccessOption.readHead(PreCommitUtils.createPreCommit3BranchNameForCommitId(getUser().getUsername(), preCommitId)), uniformPath, pretty);
	}
}
