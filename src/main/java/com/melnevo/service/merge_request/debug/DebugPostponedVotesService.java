/*
 * Debug endpoints for the project's postponed merge request votes. A GET returns a plain-text dump
 * whose content is written by generateDump through the base class's dump mechanism. A DELETE wipes
 * the underlying store, and a POST adds a vote for a single merge request. Every endpoint requires
 * the global administrative-services permission, even though the path is project-scoped.
 */
package com.melnevo.service.merge_request.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

@Path("api/projects/{project}/merge-requests/debug/postponed-votes")
public class DebugPostponedVotesService extends DebugDumpServiceBase {

	/**
	 * Returns the text produced by generateDump via the inherited dump machinery.
	 */
	@GET
	@Operation(summary = "Get postponed votes", description = "Returns all postponed votes for merge requests in the project.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getMergeRequestsWithPostponedVotes() throws StorageException {
		return getDebugDumpResults();
	}

	/**
	 * Writes a fixed two-line header, then one line per postponed vote using each vote's string
	 * form; with no votes, only the header appears.
	 */
	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		PostponedVotingIndex postponedVotingIndex = openProjectIndex(PostponedVotingIndex.class, null);
		writer.println("# Postponed Votes:");
		writer.println("===========================");
		postponedVotingIndex.getAllPostponedVotes().forEach(writer::println);
	}

	@DELETE
	@Operation(summary = "Clear the entire PostponedVotingIndex", description = "Deletes all stored postponed votes in the project by clearing the entire PostponedVotingIndex.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearPostponedVotesIndex() throws StorageException {
		// Clears the raw store named "postponed-votes" instead of going through
		// PostponedVotingIndex, so it only empties that index if the index keeps its data under
		// exactly this store name.
		StorageUtils.clearStore(getProjectStorageSystem().openStore("postponed-votes"));
	}

	@POST
	@Path("{mergeRequestIdentifier}")
	@Operation(summary = "Record postponed vote", description = "Adds a postponed vote for the given merge request in the PostponedVotingIndex.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void addPostponedVote(@PathParam("mergeRequestIdentifier") MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Records the vote for the identifier parsed from the path segment; the identifier is not
		// checked against existing merge requests here.
		PostponedVotingIndex postponedVotingIndex = openProjectIndex(PostponedVotingIndex.class, null);
		postponedVotingIndex.addPostponedVote(mergeRequestIdentifier);
	}
}
