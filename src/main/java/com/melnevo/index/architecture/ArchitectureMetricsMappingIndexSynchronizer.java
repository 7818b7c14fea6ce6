/*
 * For each architecture whose assessment changed, rebuilds the mappings from component paths to
 * file paths below that architecture's node in the metrics tree and writes only the difference to
 * the mapping index. Old mappings are read by prefix, and new ones are collected recursively from
 * the assessment's component tree. A missing assessment yields an empty new set, so all of that
 * architecture's old mappings are removed.
 */
package com.melnevo.index.architecture;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

/**
 * Records the files of each component of the assessed architectures in the
 * {@link MetricsToArchitectureMetricsMappingIndex}, so that the metrics of the files are also shown per component.
 */
public class ArchitectureMetricsMappingIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** The changed assessments. */
	@DeltaSource(ArchitectureAssessmentIndex.class)
	private KeyDelta assessmentDelta;

	/** The assessments. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureAssessmentIndex assessmentIndex;

	/** The mappings to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MetricsToArchitectureMetricsMappingIndex mappingIndex;

	@Override
	public void execute() throws StorageException {
		// All keys covers added, changed and deleted assessments alike; deleted ones end up in the
		// null branch below.
		for (String architecturePath : assessmentDelta.getAllKeysAsStrings()) {
			// The architecture's own node below the root of all architectures in the metrics tree.
			String architectureMetricPath = ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES
					+ UniformPathUtils.SEPARATOR + architecturePath;
			Set<String> oldMappings = new HashSet<>(
					mappingIndex.getMappingsStartingWith(architectureMetricPath + UniformPathUtils.SEPARATOR));
			Set<String> newMappings = new HashSet<>();
			ArchitectureAssessmentInfo assessment = assessmentIndex.getAssessment(architecturePath);
			if (assessment != null) {
				// The root itself gets no path; its sub-components are the first level below the
				// architecture path.
				for (ArchitectureComponentInfo component : assessment.getRoot().getSubComponents()) {
					collectMappings(component, architectureMetricPath, newMappings);
				}
			}
			// Mappings only in the old set are removed and those only in the new set are added;
			// unchanged mappings are not rewritten.
			mappingIndex.removeMappings(CollectionUtils.differenceSet(oldMappings, newMappings));
			mappingIndex.addMappings(CollectionUtils.differenceSet(newMappings, oldMappings));
		}
	}

	/** Adds the mappings of the files of the component and its sub-components below the parent path. */
	private static void collectMappings(ArchitectureComponentInfo component, String parentPath, Set<String> mappings) {
		// Component paths nest by name, e.g. architecture path P with component "ui" holding
		// sub-component "forms" gives P, ui and forms joined by separators.
		String componentPath = parentPath + UniformPathUtils.SEPARATOR + component.name;
		for (String file : component.getMatchedTypes().values()) {
			// Matched types without a known file are skipped.
			if (file != null) {
				mappings.add(ArchitectureMetricsUtils.getCombinedPath(componentPath, file));
			}
		}
		for (ArchitectureComponentInfo subComponent : component.getSubComponents()) {
			collectMappings(subComponent, componentPath, mappings);
		}
	}
}
