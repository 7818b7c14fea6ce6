package com.melnevo.index.architecture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

/**
 * Updates the {@link ArchitectureReferenceIndex} from the changed assessments: an architecture references the files
 * mapped to its components and the files its assessed dependencies start or end in.
 */
public class ArchitectureReferenceDependenciesSynchronizer extends ChangeProcessorAnalysisStep {

	/** The changed assessments. */
	@DeltaSource(ArchitectureAssessmentIndex.class)
	private KeyDelta assessmentDelta;

	/** The assessments. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureAssessmentIndex assessmentIndex;

	/** The references to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureReferenceIndex referenceIndex;

	@Override
	public void execute() throws StorageException {
		if (assessmentDelta.isEmpty()) {
			return;
		}
		Map<String, Set<String>> filesByArchitecture = new HashMap<>();
		for (String architecture : assessmentDelta.getAllKeysAsStrings()) {
			Set<String> files = new HashSet<>();
			ArchitectureAssessmentInfo assessment = assessmentIndex.getAssessment(architecture);
			if (assessment != null) {
				collectFiles(assessment.getRoot(), files);
				for (DependencyPolicyInfo policy : assessment.getPolicies()) {
					for (TypeDependencyInfo dependency : policy.getDependencies()) {
						files.add(dependency.getFromPath());
						files.add(dependency.getToPath());
					}
				}
				files.remove(null);
			}
			filesByArchitecture.put(architecture, files);
		}
		referenceIndex.setReferences(filesByArchitecture);
	}

	/** Adds the files mapped to the component and its sub-components. */
	private static void collectFiles(ArchitectureComponentInfo component, Set<String> files) {
		component.getMatchedTypes().values().forEach(files::add);
		component.getSubComponents().forEach(subComponent -> collectFiles(subComponent, files));
	}
}
