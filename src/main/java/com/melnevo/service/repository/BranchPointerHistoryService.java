/*
 * Serves administrative debugging endpoints that read, truncate or clear the recorded branch
 * pointer history, which is stored in one BranchPointerHistoryIndex per repository of the project.
 * Each operation comes in three scopes: all repositories, one repository, or one branch of one
 * repository. The project-wide variants open every index through the project storage system and
 * loop over them. The narrower ones open a single index by the name that getIndexName derives from
 * the repository id. The three nested records use @JsonValue, so the JSON is plain nested maps
 * from repository to branch to timestamp to string value.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonValue;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.base.BranchPointerHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Every endpoint requires the global administrative-services permission rather than a project
 * permission, even though it sits under a project path.
 */
@Path("api/projects/{project}/branch-pointer-history")
public class BranchPointerHistoryService extends ApiBase {

	/**
	 * Branch pointer history of all repositories of a project, keyed by repository. Serialized to JSON as the plain
	 * map.
	 */
	public record ProjectBranchPointerHistoryDto(
			@JsonValue Map<String, RepositoryBranchPointerHistoryDto> history
	) { }

	/**
	 * Branch pointer history of all branches of a repository, keyed by branch. Serialized to JSON as the plain map.
	 */
	public record RepositoryBranchPointerHistoryDto(
			@JsonValue Map<String, BranchPointerHistoryDto> history
	) {
		/** Converts internal map-of-maps to the DTO representation with nested {@link BranchPointerHistoryDto}s. */
		static RepositoryBranchPointerHistoryDto of(Map<String, NavigableMap<Instant, String>> history) {
			// Keys stay unchanged through Function.identity(), and each branch's timestamp map is
			// wrapped in a BranchPointerHistoryDto. The NavigableMap's timestamp order is
			// therefore the order that gets serialized for each branch.
			return new RepositoryBranchPointerHistoryDto(CollectionUtils.map(
					history, Function.identity(), BranchPointerHistoryDto::new
			));
		}
	}

	/**
	 * Branch pointer history of a single branch, keyed by timestamp. Serialized to JSON as the plain map.
	 */
	public record BranchPointerHistoryDto(
			@JsonValue NavigableMap<Instant, String> history
	) { }

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get full branch pointer history", description = "Get the recorded branch pointer history for "
			+ "all repositories and branches.", tags = "Debugging")
	public ProjectBranchPointerHistoryDto getBranchPointerHistory() throws StorageException {
		// Maps the key of each index, which the result record documents as the repository, to that
		// index. An empty map yields an empty JSON object.
		Map<String, BranchPointerHistoryIndex> indexes = getProjectStorageSystem().openProjectIndexes(
				BranchPointerHistoryIndex.class, null);

		// Sized for the number of repositories, so filling it causes no rehashing. A HashMap gives
		// no defined repository order in the output.
		Map<String, RepositoryBranchPointerHistoryDto> result = HashMap.newHashMap(indexes.size());
		for (Map.Entry<String, BranchPointerHistoryIndex> entry : indexes.entrySet()) {
			result.put(entry.getKey(), RepositoryBranchPointerHistoryDto.of(entry.getValue().getBranchPointerHistory()));
		}

		return new ProjectBranchPointerHistoryDto(result);
	}

	/**
	 * The explicit operationIds give these Java overloads of getBranchPointerHistory distinct
	 * names in the OpenAPI description.
	 */
	@GET
	@Path("{repository}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(operationId = "getBranchPointerHistoryOfRepository", summary = "Get full branch pointer history "
			+ "for a repository", description = "Get the recorded branch pointer history for all branches "
			+ "in the provided repository.", tags = "Debugging")
	public RepositoryBranchPointerHistoryDto getBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository)
			throws StorageException {
		// The index name is derived from the repository id, the same lookup used by every
		// single-repository endpoint below.
		BranchPointerHistoryIndex index = openProjectIndex(BranchPointerHistoryIndex.class,
				BranchPointerHistoryIndex.getIndexName(repository), null
		);

		return RepositoryBranchPointerHistoryDto.of(index.getBranchPointerHistory());
	}

	@GET
	@Path("{repository}/{branch}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(operationId = "getBranchPointerHistoryOfBranch", summary = "Get full branch pointer history for "
			+ "a branch in a repository", description = "Get the recorded branch pointer history for the provided "
			+ "branch in the provided repository.", tags = "Debugging")
	public BranchPointerHistoryDto getBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@PathParam("branch") @Parameter(description = "branch to receive the history for") String branch)
			throws StorageException {
		BranchPointerHistoryIndex index = openProjectIndex(BranchPointerHistoryIndex.class,
				BranchPointerHistoryIndex.getIndexName(repository), null
		);

		// Only the named branch's history is returned, wrapped so that it serializes as the bare
		// timestamp map.
		return new BranchPointerHistoryDto(index.getBranchPointerHistory(branch));
	}

	@PUT
	@Path("truncate")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Truncate the branch pointer history", description = "Truncates the branch pointer history "
			+ "of all repositories/branches.", tags = "Debugging")
	public void truncateBranchPointerHistory(
			@QueryParam("timestamp") @Parameter(description = "Truncation timestamp") Instant timestamp)
			throws StorageException {
		// The same timestamp is applied to every repository index in turn. An exception from one
		// index stops the loop, and the indexes already processed stay truncated.
		Map<String, BranchPointerHistoryIndex> indexes = getProjectStorageSystem()
				.openProjectIndexes(BranchPointerHistoryIndex.class, null);

		for (BranchPointerHistoryIndex branchPointerHistoryIndex : indexes.values()) {
			branchPointerHistoryIndex.truncateHistory(timestamp);
		}
	}


	/**
	 * Narrows truncation to one repository by calling truncateHistory on that repository's index
	 * alone.
	 */
	@PUT
	@Path("{repository}/truncate")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(operationId = "truncateBranchPointerHistoryOfRepository", summary = "Truncate the branch pointer "
			+ "history of a repository", description = "Truncates the branch pointer history of all branches "
			+ "in the provided repository.", tags = "Debugging")
	public void truncateBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@QueryParam("timestamp") @Parameter(description = "Truncation timestamp") Instant timestamp)
			throws StorageException {
		BranchPointerHistoryIndex index = openProjectIndex(BranchPointerHistoryIndex.class,
				BranchPointerHistoryIndex.getIndexName(repository), null
		);

		index.truncateHistory(timestamp);
	}

	@PUT
	@Path("{repository}/{branch}/truncate")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(operationId = "truncateBranchPointerHistoryOfBranch", summary = "Truncate the branch pointer "
			+ "history of a branch in a repository", description = "Truncates the branch pointer history of the "
			+ "provided branch in the provided repository.", tags = "Debugging")
	public void truncateBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@PathParam("branch") @Parameter(description = "branch to truncate the history for") String branch,
			@QueryParam("timestamp") @Parameter(description = "Truncation timestamp") Instant timestamp)
			throws StorageException {
		BranchPointerHistoryIndex index = openProjectIndex(BranchPointerHistoryIndex.class,
				BranchPointerHistoryIndex.getIndexName(repository), null
		);

		// Passes the branch name together with the timestamp to the branch-scoped method of the
		// index; this is the finest of the three truncation scopes.
		index.truncateBranchHistory(branch, timestamp);
	}

	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Clear the branch pointer history", description = "Clears the recorded branch "
			+ "pointer history for all branches in all repositories.", tags = "Debugging")
	public void clearBranchPointerHistory() throws StorageException {
		// Unlike truncation, clearing takes no timestamp. Each repository index is opened and
		// cleared in turn, and an exception stops the loop just as it does for truncation.
		Map<String, BranchPointerHistoryIndex> indexes = getProjectStorageSystem()
				.openProjectIndexes(BranchPointerHistoryIndex.class, null);

		for (BranchPointerHistoryIndex index : indexes.values()) {
			index.clear();
		}
	}

	@DELETE
	@Path("{repository}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(operationId = "clearBranchPointerHistoryOfRepository", summary = "Clear the branch pointer "
			+ "history of a repository", description = "Clears the recorded branch pointer history for all "
			+ "branches in the provided repository.", tags = "Debugging")
	public void clearBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository)
			throws StorageException {
		// Opens the single repository index and clears it in one chained call. The method is void,
		// so the response carries no entity.
		openProjectIndex(BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null)
				.clear();
	}

	@DELETE
	@Path("{repository}/{branch}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(operationId = "clearBranchPointerHistoryOfBranch", summary = "Clear the branch pointer history "
			+ "of a branch in a repository", description = "Clears the recorded branch pointer history for the "
			+ "provided branch in the provided repository.", tags = "Debugging")
	public void clearBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@PathParam("branch") @Parameter(description = "branch to clear the history for") String branch)
			throws StorageException {
		// Branch-scoped counterpart of the repository-wide clear above: it hands the branch name
		// to clearBranchHistory on the repository's index.
		openProjectIndex(BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null)
				.clearBranchHistory(branch);
	}

}
