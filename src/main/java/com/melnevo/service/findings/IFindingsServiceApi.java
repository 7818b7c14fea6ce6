package com.melnevo.service.findings;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

/** JAX-RS contract of the endpoints of a single finding. */
public interface IFindingsServiceApi {

	/** Description of the commit parameter. */
	String COMMIT_DESCRIPTION = "The timestamp (optionally prefixed by the branch name and a colon) of the commit to read the finding at.";

	/** Returns the finding with the given ID at the given commit. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding", description = "Returns the finding with the given ID.", tags = "Findings")
	TrackedFinding getFinding(@PathParam("id") String findingId,
			@Parameter(description = COMMIT_DESCRIPTION) @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException;

	/** Returns the finding with the code diffs of the commits that introduced and removed it. */
	@GET
	@Path("with-diff-info")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding with diff info", description = "Returns the finding with the given ID together with the changes that introduced and removed it.", tags = "Findings")
	FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo getFindingWithDiffInfo(@PathParam("id") String findingId,
			@Parameter(description = COMMIT_DESCRIPTION) @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException;

	/** Returns the findings at the sibling locations of the finding. */
	@GET
	@Path("siblings")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding siblings", description = "Returns the findings at the sibling locations of the finding with the given ID.", tags = "Findings")
	List<TrackedFinding> getFindingSiblings(@PathParam("id") String findingId,
			@Parameter(description = COMMIT_DESCRIPTION) @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException;
}
