/*
 * Inspects and clears a project's pre-commit staging store through two administrative endpoints.
 * The GET endpoint lists every commit recorded in the store's branching layer, reads the staging
 * index at each commit's branch and timestamp, and formats the staged commit found there. The
 * DELETE endpoint empties the same store.
 */
package com.melnevo.service.precommit.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Allows to inspect the current state of the {@link PreCommitUploadStagingIndex}. */
@Path("api/projects/{project}/pre-commit/debug/staging-index")
public class DebugPreCommitUploadStagingIndexService extends ApiBase {

	/**
	 * Returns a user-readable representation of all currently staged pre-commit
	 * requests.
	 */
	@GET
	@Operation(description = "Dumps the currently staged pre-commit requests.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIndexContents() throws StorageException {
		// This store name must match the one cleared in deleteIndexContents, or the two endpoints
		// would act on different stores.
		IBranchingLayer layer = openBranchingLayerInProject("pre-commit-staging",
				PreCommitUploadStagingIndex.class);
		List<String> formattedPreCommitInfos = new ArrayList<>();
		for (IBranchCommitInfo indexEntry : layer.getCommitInfos()) {
			// Reading at the commit's own branch and timestamp gives the index as of that commit,
			// so each layer entry yields its own staged commit rather than the latest one.
			PreCommitUploadStagingIndex index = openProjectIndex(PreCommitUploadStagingIndex.class,
					HistoryAccessOption.readTimestamp(indexEntry.getBranchName(), indexEntry.getTimestamp()));
			formattedPreCommitInfos.add(format(index.getCommitInfo()));
		}
		return StringUtils.concat(formattedPreCommitInfos, "\n\n");
	}

	/**
	 * Produces a four-line block; for example, a commit with 3 new, 1 changed and 0 deleted files
	 * ends with the line "files new/changed/deleted: 3/1/0". Only file counts are shown, not
	 * paths.
	 */
	private static String format(PreCommitUploadCommit commit) {
		return "commit: " + commit.getCommit() + "\n" + "\tuser: " + commit.getUsername() + "\n" + "\tparent: "
				+ commit.getParentCommit() + "\n" + "\tfiles new/changed/deleted: " + commit.getNewFiles().size()
				+ "/" + commit.getChangedFiles().size() + "/" + commit.getDeletedFiles().size();
	}

	/** Provides a way to clear the index. */
	@DELETE
	@Operation(description = "Deletes the currently staged pre-commit requests.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteIndexContents() throws StorageException {
		// Uses the same store name as getIndexContents, so after clearing, that endpoint reads
		// from an emptied store.
		IStore store = openStoreInProject("pre-commit-staging", PreCommitUploadStagingIndex.class);
		StorageUtils.clearStore(store);
	}
}
