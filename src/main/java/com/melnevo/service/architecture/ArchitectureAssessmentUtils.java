/*
 * Static helpers for the architecture services: reading the stored assessment and the architecture
 * definition with empty fallbacks, grouping architecture violation finding ids by the dependency
 * they report, and listing pending architecture uploads for a branch. Each method takes the
 * indexes or storage it reads as arguments and keeps no state.
 */
package com.melnevo.service.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureComponentInfo;
import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureComponentDto;
import com.melnevo.service.architecture.ArchitectureAssessmentDto.ArchitectureCreationModificationDto;

/** Utility methods of the architecture services. */
public final class ArchitectureAssessmentUtils {

	/** The assessment returned where no assessment exists. */
	public static final ArchitectureAssessmentDto EMPTY_ASSESSMENT = new ArchitectureAssessmentDto(
			new ArchitectureComponentDto("", new Point(0, 0), new Dimension(0, 0), Map.of(), EStereotype.NONE,
					List.of(), new ArchitectureComponentDto.OverlapsDto(Map.of(), Map.of()), List.of(), List.of(),
					null, List.of(), new org.solmerio.lib.commons.collections.PairList<>(), List.of(), null),
			List.of(), List.of(), false, false, false, EFindingCreationType.NONE, List.of(), java.util.Set.of(), 0,
			new ArchitectureCreationModificationDto(null, null, null, null), "", "");

	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private ArchitectureAssessmentUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the stored assessment of the architecture, or an empty assessment if there is none. */
	public static ArchitectureAssessmentInfo getAssessmentInfo(String uniformPath,
			ArchitectureAssessmentIndex assessmentIndex) throws StorageException {
		// A null from the index means no assessment is stored.
		ArchitectureAssessmentInfo assessment = assessmentIndex.getAssessment(uniformPath);
		if (assessment != null) {
			return assessment;
		}
		// A fresh fallback is built on each call. Its root is named by the uniform path, sits at
		// the origin with zero size, has no stereotype and empty collections, and finding creation
		// is NONE.
		return ArchitectureAssessmentInfo.builder()
				.withRoot(new ArchitectureComponentInfo(uniformPath, new Point(0, 0), new Dimension(0, 0),
						EStereotype.NONE, Map.of(), new SetMap<>(), List.of(), List.of()))
				.withFindingCreation(EFindingCreationType.NONE).build();
	}

	/** Reads the architecture from the content, or returns an empty architecture if it is missing or invalid. */
	public static ArchitectureDefinition getArchitectureDefinition(String uniformPath, TokenElementIndex contentIndex)
			throws StorageException {
		// A null result stands for a missing or unreadable architecture.
		ArchitectureDefinition architecture = IndexBasedArchitectureAnalysis.readArchitecture(contentIndex,
				uniformPath);
		if (architecture != null) {
			return architecture;
		}
		// The fallback keeps the requested uniform path and sets finding creation to NONE, with
		// empty strings, null creation and modification info and false flags.
		return new ArchitectureDefinition(uniformPath, false, EFindingCreationType.NONE, "", "",
				new ArchitectureCreationModificationInfo(null, null, null, null), false, false);
	}

	/**
	 * Returns the ids of the violation findings of the architecture by the dependency (source and target type) they
	 * report.
	 */
	public static ListMap<Pair<String, String>, String> getViolationFindingsForArchitecture(
			ArchitectureDefinition architecture, Map<UniformPath, List<TrackedFinding>> findingsByPath) {
		// One source/target pair can map to many finding ids; for example, two violations from
		// "ui" to "db" give key ("ui", "db") with both ids. File paths of the map are dropped,
		// since only its values are walked.
		ListMap<Pair<String, String>, String> result = new ListMap<>();
		for (List<TrackedFinding> findings : findingsByPath.values()) {
			for (TrackedFinding finding : findings) {
				// Keeps a finding only if its type id is the architecture violation type and its
				// architecture property equals this architecture's name; a finding without that
				// property never matches.
				if (IndexFinding.makeFindingTypeId(IndexBasedArchitectureAnalysis.FINDING_CATEGORY,
						IndexBasedArchitectureAnalysis.VIOLATION_GROUP).equals(finding.getTypeId())
						&& architecture.getName().equals(
								finding.getProperty(IndexBasedArchitectureAnalysis.ARCHITECTURE_PROPERTY))) {
					// String.valueOf turns a missing source or target property into the text
					// "null" instead of failing.
					result.add(new Pair<>(String.valueOf(finding.getProperty(IndexBasedArchitectureAnalysis.SOURCE_PROPERTY)),
							String.valueOf(finding.getProperty(IndexBasedArchitectureAnalysis.TARGET_PROPERTY))),
							finding.getId());
				}
			}
		}
		return result;
	}

	/** Returns the architecture uploads of the branch the analysis has not processed yet. */
	public static Map<String, EArchitectureUploadType> getUploadsInProgress(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// LinkedHashMap keeps uploads in the order the index reports them.
		Map<String, EArchitectureUploadType> result = new LinkedHashMap<>();
		// The index is read without a history option, so branch filtering has to happen below.
		projectStorageSystem.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null).getPendingUploads()
				.forEach((uniformPath, upload) -> {
					// A null option keeps every pending upload; otherwise only uploads whose
					// commit is on the requested branch are kept, keyed by uniform path with their
					// upload type.
					if (historyAccessOption == null
							|| upload.commit().getBranchName().equals(historyAccessOption.getBranchName())) {
						result.put(uniformPath, upload.uploadType());
					}
				});
		return result;
	}
}
