/*
 * REST resource for a user's pre-commit analysis, where the client first POSTs its changes on a
 * base commit and then polls GET until a result exists. The upload is not staged here but handed
 * to the request's PreCommit3Service, and any staging error becomes a 400 response. The GET side
 * reads three project indexes: the active requests to find the user's newest pre-commit commit,
 * the analysis state to see whether it is processed, and the base commits to compare against. The
 * per-file finding deltas are then merged into one.
 */
package com.melnevo.service.precommit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.precommit.ActivePreCommitRequestsIndex;
import com.melnevo.index.precommit.PreCommitBaseCommitsIndex;
import com.melnevo.index.precommit.PreCommitRequest;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

/**
 * The older pre-commit analysis: changes are uploaded on a base commit and staged like those of
 * {@link PreCommit3Service}; the result is the finding delta of the user's latest request against its base commit.
 */
@Path("api/projects/{project}/pre-commit")
public class PreCommitService extends ApiBase {

	/** Gives the {@link PreCommit3Service} of the request, which stages the uploads. */
	@Context
	private ResourceContext resourceContext;

	/** Filters and stages the uploaded changes on the given base commit; refuses them with the filters' error. */
	@POST
	@Path("{commit}")
	@Produces(MediaType.TEXT_PLAIN)
	@Operation(summary = "Upload changes for a pre-commit analysis", description = "Uploads changed and deleted files for a pre-commit analysis on the given base commit.", tags = {
			"Pre-Commit" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String uploadPreCommitData(@PathParam("commit") String baseCommit, PreCommitUploadData uploadData)
			throws StorageException, ProjectConfigurationException {
		// Taking the service from the ResourceContext rather than constructing it gives it the
		// same request-scoped injection (user, project) as this resource.
		PreCommit3Result result = resourceContext.getResource(PreCommit3Service.class)
				.stage(UnresolvedCommitDescriptorUtils.parseCommit(baseCommit), uploadData);
		// Staging reports refusals, such as filtered files, through the result rather than an
		// exception, so the error text is passed to the client unchanged.
		if (result.hasError()) {
			throw new BadRequestException(result.getError());
		}
		return "success";
	}

	/**
	 * Returns the finding delta of the uploaded files of the user's latest pre-commit request against its base commit,
	 * or nothing while its analysis runs.
	 */
	@GET
	@Operation(summary = "Get the result of the latest pre-commit analysis", description = "Returns the finding delta of the latest pre-commit analysis, or no content while it is still running.", tags = {
			"Pre-Commit" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable FindingDelta getPreCommitResult() throws StorageException {
		// The branch is derived from the username, so each user has one pre-commit branch and only
		// sees their own requests.
		String branch = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		ActivePreCommitRequestsIndex requestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
		// Among the user's requests, the greatest commit in the natural order of commit
		// descriptors counts as the latest; with no request at all the call ends in a 404.
		CommitDescriptor commit = requestsIndex.getPreCommitCommits().stream()
				.filter(request -> request.getBranchName().equals(branch)).max(Comparator.naturalOrder())
				.orElseThrow(() -> new NotFoundException("No pre-commit analysis has been requested."));
		// Returning null while the analysis is unprocessed lets the client keep polling instead of
		// getting a partial delta.
		if (!openProjectIndex(BranchAnalysisStateIndex.class, null)
				.isCommitProcessed(new UnresolvedCommitDescriptor(commit))) {
			return null;
		}
		CommitDescriptor baseCommit = openProjectIndex(PreCommitBaseCommitsIndex.class, null).getBaseCommit(branch)
				.orElseThrow(() -> new NotFoundException("The pre-commit branch has no base commit."));
		// The request is looked up by the same commit the requests index just listed.
		PreCommitRequest request = requestsIndex.getRequest(commit).orElseThrow();
		CodeFindingsRetriever findingsRetriever = new CodeFindingsRetriever(getProjectStorageSystem());
		// The three lists gather the findings of every changed path, so findings of different
		// files end up side by side in one delta.
		List<TrackedFinding> added = new ArrayList<>();
		List<TrackedFinding> inChangedCode = new ArrayList<>();
		List<TrackedFinding> removed = new ArrayList<>();
		// Only the paths in the request's changes are compared; other files of the project are not
		// part of the result.
		for (String path : request.changes().keySet()) {
			FindingDelta delta = FindingDeltaCalculator.computeUnfilteredDelta(UniformPath.parse(path), baseCommit,
					commit, true, findingsRetriever);
			added.addAll(delta.getAddedFindings());
			inChangedCode.addAll(delta.getFindingsInChangedCode());
			removed.addAll(delta.getRemovedFindings());
		}
		return FindingDelta.create(added, inChangedCode, removed);
	}
}
