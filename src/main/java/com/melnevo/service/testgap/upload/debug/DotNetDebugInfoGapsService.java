/*
 * Reports which source files of a project lack a .NET binary-to-source mapping at a given commit.
 * It takes all uniform paths from the token element index and subtracts every path referenced by a
 * source location in the .NET method mapping index. The remainder is returned sorted, one per
 * line. A 404 is returned when no mapping store exists.
 */
package com.melnevo.service.testgap.upload.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/projects/{project}/testgap/debug/dotnet-info-gaps")
public class DotNetDebugInfoGapsService extends ApiBase {

	/** Returns a list of paths for which no binary source mapping is available. */
	@GET
	@Operation(summary = "Get paths without binary source mappings", description = "Returns a list of all uniform paths of a project for which no binary source mapping is available for the last uploaded version.", tags = {
			"Debugging" }, responses = {
				@ApiResponse(responseCode = "404", description = "No .NET method mappings available") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getPathsWithoutSourceMappings(
			@Parameter(description = "This parameter can be used to pass a timestamp giving "
					+ "the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.", required = true) @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Checked before any index is opened, so a project without the "dot-net-method-mappings"
		// store gets a 404 response.
		if (!projectIndexExists("dot-net-method-mappings")) {
			throw new NotFoundException("No .NET method mappings available");
		}

		// The same history option is used for both indexes, so content paths and mappings are
		// compared at the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);

		// Copied into a mutable HashSet because removeAll below changes it; duplicate paths
		// collapse to one.
		Set<String> allUniformPaths = new HashSet<>(tokenElementIndex.getAllUniformPaths());

		DotNetMethodMappingIndex index = openProjectIndex(DotNetMethodMappingIndex.class, historyAccessOption);

		Set<String> uniformPaths = CollectionUtils.mapToSet(index.getAllMappings().extractSecondList(),
				SourceLocation::getUniformPath);
		// Set difference: for example, content paths {a.cs, b.cs, c.cs} minus mapped {b.cs, d.cs}
		// leaves {a.cs, c.cs}. Mapped paths with no content entry have no effect.
		allUniformPaths.removeAll(uniformPaths);

		// Sorting gives the same output order for the same set of paths.
		List<String> unmappedPathsSorted = CollectionUtils.asSortedUnmodifiableList(allUniformPaths);

		// An empty result, where every path is mapped, yields an empty string.
		return String.join(StringUtils.LINE_SEPARATOR, unmappedPathsSorted);
	}
}
