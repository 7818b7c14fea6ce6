/*
 * Serves a plain-text dump of one project's dependency index as of a given commit. It derives a
 * history option from the commit and opens the "dependencies" project index with it. It then
 * writes each dependency key as a heading, followed by its affected file values as an indented
 * list. A dependency whose value list is empty is left out entirely, so it produces no heading.
 */
package com.melnevo.service.dependencies.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Dumps the whole DependencyListIndex as string for debug purposes. */
@Path("api/projects/{project}/dependencies/debug/dump")
public class DebugDependencyListDumpService extends ApiBase {

	/**
	 * Returns the whole DependencyListIndex as string for debug purposes.
	 */
	@Operation(summary = "Get a dependency dump for debugging.", description = "Returns all dependencies from the dependency index formatted as string.", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/plain")
	@GET
	public String getDependencyListDump(
			@Parameter(required = true) @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The option derived here is what the index is opened with below, so the dump reflects the
		// requested commit.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		DependencyListIndex dependencyListIndex = openProjectIndex(DependencyListIndex.class, "dependencies",
				historyAccessOption);

		PairList<String, ArrayList<String>> allDependencies = dependencyListIndex.getAllDependencies();
		StringBuilder result = new StringBuilder();

		for (Pair<String, ArrayList<String>> dependency : allDependencies) {
			ArrayList<String> affectedFiles = dependency.getSecond();
			// Skipping empty lists keeps headings with no entries out of the text; e.g. the pair
			// ("a", []) adds nothing, while ("b", ["x"]) adds "b:\n - x\n".
			if (affectedFiles.isEmpty()) {
				continue;
			}
			result.append(dependency.getFirst() + ":\n");
			for (String value : affectedFiles) {
				result.append(" - ").append(value).append("\n");
			}
		}
		// With no pairs, or only empty lists, the response body is an empty string.
		return result.toString();
	}

}
