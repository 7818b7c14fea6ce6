/*
 * Builds the architecture overview rows by merging the architectures that have assessments with
 * the uploads still being analysed. getPendingArchitectureChangeTypes first decides for each path
 * whether an add, modify, delete or no change is pending. getArchitectureInfos then looks up each
 * path's token element and assessment by position, and createArchitectureInfo turns these into an
 * ArchitectureOverviewInfo, filling in defaults where data is missing. Everything is read-only on
 * the indexes passed in.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.service.architecture.ArchitectureOverviewInfo.EArchitecturePendingChangeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides many useful function for interactions between the
 * {@link ArchitectureAssessmentIndex}, the {@link ArchitectureUploadAnalysisStateIndex},
 * & the {@link BasicTokenElementIndex}.
 */
public class ArchitectureOverviewHandler {

	/**
	 * Returns all architecture infos.
	 */
	public static List<ArchitectureOverviewInfo> getArchitectureInfos(
			ArchitectureAssessmentIndex architectureAssessmentIndex,
			Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploadsInProgress,
			BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		List<String> existingArchitectures = architectureAssessmentIndex.getAllAssessmentUniformPaths();
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = getPendingArchitectureChangeTypes(
				existingArchitectures,
				uploadsInProgress);

		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();
		// Takes the union so that architectures which are only uploaded and not yet assessed still
		// get a row. It is copied into a list so that the position i can line up with the token
		// element list.
		List<String> architecturePaths = new ArrayList<>(
				CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet()));
		// The loop reads the returned list by the same index i, so it relies on element i
		// belonging to architecturePaths.get(i). A null element marks a path with no token
		// element, which createArchitectureInfo checks for.
		List<BasicTokenElementInfo> architectureElements = basicTokenElementIndex.getTokenElements(
				architecturePaths);
		for (int i = 0; i < architecturePaths.size(); i++) {
			// The map covers every path that already has an assessment and every upload of type
			// ADD or DELETE. A path that is only uploaded, with any other type, has no entry and
			// gets a null change type.
			EArchitecturePendingChangeType changeType = pendingChangeTypes.get(architecturePaths.get(i));
			// This is null for architectures that have no assessment yet, which
			// createArchitectureInfo handles.
			ArchitectureAssessmentInfo assessment = ArchitectureAssessmentUtils.getAssessmentInfo(
					architecturePaths.get(i), architectureAssessmentIndex);
			architectureInfos.add(
					createArchitectureInfo(architecturePaths.get(i), architectureElements.get(i), changeType,
							assessment));
		}
		return architectureInfos;
	}

	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath,
			BasicTokenElementInfo architectureElement, EArchitecturePendingChangeType changeType,
			ArchitectureAssessmentInfo assessment) {
		// Without an assessment a row shows zero violations, zero orphans, finding creation NONE
		// and -1 for both timestamps.
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		long creationTimestamp = -1;
		long modificationTimestamp = -1;
		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.getViolationCount();
			findingCreation = assessment.getFindingCreation();
			ArchitectureCreationModificationInfo creationModificationInfo = assessment.getCreationModificationInfo();
			if (creationModificationInfo != null) {
				// A null creation or modification date keeps -1, so a row can carry one real
				// timestamp and one -1.
				creationTimestamp = Optional.ofNullable(creationModificationInfo.getCreationDate())
						.orElse(creationTimestamp);
				modificationTimestamp = Optional.ofNullable(creationModificationInfo.getModificationDate())
						.orElse(modificationTimestamp);
			}
		}
		// Only architectures that have a token element and are not pending deletion count as
		// repository architectures. For example, a pending DELETE whose element still exists gives
		// false.
		boolean isRepositoryArchitecture =
				changeType != EArchitecturePendingChangeType.DELETE && architectureElement != null;

		return new ArchitectureOverviewInfo(uniformPath, changeType, isRepositoryArchitecture,
				violations, orphans, findingCreation, creationTimestamp, modificationTimestamp);
	}

	/**
	 * Returns the pending {@link EArchitecturePendingChangeType} for all architectures.
	 */
	private static Map<String, EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
			List<String> existingArchitectures,
			Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploads) {
		// Each path ends up with exactly one type. Uploaded deletes become DELETE, uploaded adds
		// of paths that already exist become MODIFY, other uploaded adds become ADD, and the
		// remaining existing paths become NONE.
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();

		Set<String> addedPaths = new HashSet<>(
				CollectionUtils.filterAndMap(uploads.entrySet(),
						entry -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD,
						Map.Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(
				CollectionUtils.filterAndMap(uploads.entrySet(),
						entry -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE,
						Map.Entry::getKey));
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, EArchitecturePendingChangeType.DELETE);
		}

		// Example: existing {a, b} with uploads {a: DELETE, b: ADD, c: ADD} gives a DELETE, b
		// MODIFY and c ADD, and no path is NONE.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		// Removing the modified paths keeps the ADD loop below from overwriting MODIFY with ADD.
		addedPaths.removeAll(modifiedPaths);

		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, EArchitecturePendingChangeType.ADD);
		}

		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, EArchitecturePendingChangeType.MODIFY);
		}

		// Paths in the deleted set are removed here as well, so the NONE loop cannot overwrite the
		// DELETE entries written above.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);
		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, EArchitecturePendingChangeType.NONE);
		}
		return pendingChangeTypes;
	}

}
