/*
 * Compares two Simulink subsystems by their shared clone fragments. Both subsystems' fragments are
 * fetched from SimulinkCloneFragmentIndex with one key built from model path and location for each
 * side. Fragment hashes present on both sides are intersected. For each side, the block names of
 * matching fragments are returned as IDs prefixed with that side's location.
 */
package com.melnevo.service.resource.simulink;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.simulink.clones.SimulinkCloneFragment;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Calculates the structural overlap between two subsystems in a Simulink model. */
@Path(
		"api/projects/{project}/simulink/comparison"
)
public class SimulinkModelComparisonService extends ApiBase {

	@GET
	@Operation(
			summary = "Get comparison info",
			description = "Returns the comparison information for two Simulink subsystems.",
			tags = {"Simulink"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public SimulinkModelComparisonResult getSimulinkModelComparisonResult(
			@Parameter(
					description = "Commit for which the data should be provided."
			) @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path of the left model in the comparison",
					required = true,
					allowEmptyValue = true
			) @QueryParam("left-path") UniformPath leftUniformPath,
			@Parameter(
					description = "Uniform path of the right model in the comparison",
					required = true,
					allowEmptyValue = true
			) @QueryParam("right-path") UniformPath rightUniformPath,
			@Parameter(
					description = "Location (ID) of the left subsystem element in the comparison",
					required = true,
					allowEmptyValue = true
			) @QueryParam("left-location") String leftLocation,
			@Parameter(
					description = "Location (ID) of the right subsystem element in the comparison",
					required = true,
					allowEmptyValue = true
			) @QueryParam("right-location") String rightLocation) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		SimulinkCloneFragmentIndex fragmentIndex =
				openProjectIndex(SimulinkCloneFragmentIndex.class, historyAccessOption);

		// The order of this list fixes the result order: index 0 is the left side and index 1 the
		// right side.
		List<String> rawKeys = Arrays.asList(
				SimulinkCloneFragment.buildRawKey(leftUniformPath.toString(), leftLocation),
				SimulinkCloneFragment.buildRawKey(rightUniformPath.toString(), rightLocation)
		);
		List<List<SimulinkCloneFragment>> fragmentLists = fragmentIndex.getFragmentsForRawKeys(rawKeys);
		List<SimulinkCloneFragment> leftFragments = fragmentLists.get(0);
		List<SimulinkCloneFragment> rightFragments = fragmentLists.get(1);

		List<Long> leftHashes = CollectionUtils.map(leftFragments, SimulinkCloneFragment::getHash);
		List<Long> rightHashes = CollectionUtils.map(rightFragments, SimulinkCloneFragment::getHash);
		// Only hashes found on both sides count as shared. Duplicate hashes within one side
		// collapse to one entry.
		Set<Long> commonHashes = CollectionUtils.intersectionSet(leftHashes, rightHashes);

		List<String> leftElementIds = getIdsOfCommonFragments(leftFragments, leftLocation, commonHashes);
		List<String> rightElementIds = getIdsOfCommonFragments(rightFragments, rightLocation, commonHashes);
		return new SimulinkModelComparisonResult(leftElementIds, rightElementIds);
	}

	/**
	 * Keeps fragments whose hash is shared and flattens their block names. Names are deduplicated
	 * before the location prefix is added. Example: location "model/Sub" with block "Gain" in two
	 * shared fragments yields one ID, "model/Sub/Gain". An empty commonHashes set gives an empty
	 * list.
	 */
	private static List<String> getIdsOfCommonFragments(List<SimulinkCloneFragment> fragments, String location,
			Set<Long> commonHashes) {
		return fragments.stream()
				.filter(fragment -> commonHashes.contains(fragment.getHash()))
				.flatMap(fragment -> fragment.getBlockNames().stream())
				.distinct()
				.map(name -> location + "/" + name)
				.collect(Collectors.toList());
	}

	/**
	 * Carries the two ID lists to the client under the JSON keys leftIds and rightIds.
	 */
	static class SimulinkModelComparisonResult {
		/**
		 * These constants name the creator parameters so they match the field names and JSON
		 * round-trips keep the same keys.
		 */
		private static final String LEFT_IDS_PROPERTY = "leftIds";
		private static final String RIGHT_IDS_PROPERTY = "rightIds";

		@JsonProperty
		final List<String> leftIds;

		@JsonProperty
		final List<String> rightIds;

		/**
		 * The lists are stored as given, with no copy or null check.
		 */
		@JsonCreator
		public SimulinkModelComparisonResult(
				@JsonProperty(LEFT_IDS_PROPERTY) List<String> leftElementIds,
				@JsonProperty(RIGHT_IDS_PROPERTY) List<String> rightElementIds) {
			this.leftIds = leftElementIds;
			this.rightIds = rightElementIds;
		}
	}
}
