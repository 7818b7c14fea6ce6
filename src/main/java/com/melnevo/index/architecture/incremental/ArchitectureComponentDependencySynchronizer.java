/*
 * Recomputes the component dependencies of each architecture whose entries in the mapping index
 * changed; that index is written by ArchitectureAnalysisSynchronizer. For each affected
 * architecture, the stored dependencies are removed and the definition is read. The stored
 * component names per type are turned back into the definition's ComponentNodes.
 * ArchitectureAssessor then runs over the file or type dependencies and yields the dependencies to
 * store.
 */
package com.melnevo.index.architecture.incremental;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.assessment.ArchitectureAssessor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Computes the dependencies between the components of each architecture from the stored mapping of types to
 * components and the dependencies in scope, and stores them.
 */
public class ArchitectureComponentDependencySynchronizer extends ChangeProcessorAnalysisStep {

	/** The changes of the mappings (keys start with the architecture path). */
	@DeltaSource(ArchitectureMappingIndex.class)
	private KeyDelta mappingDelta;

	/** The content holding the architecture files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The mappings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureMappingIndex mappingIndex;

	/** The file dependencies. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureFileDependenciesIndex fileDependenciesIndex;

	/** The type dependencies. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureTypeDependenciesIndex typeDependenciesIndex;

	/** The component dependencies to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureComponentDependencyIndex componentDependencyIndex;

	@Override
	public void execute() throws StorageException {
		Set<String> architectures = new TreeSet<>();
		for (String key : mappingDelta.getAllKeysAsStrings()) {
			// Keys have the form architecturePath##type, so for "a/b.architecture##com.x.Foo" the
			// architecture is "a/b.architecture". A key without the separator, or one that starts
			// with it, is skipped because separator must be greater than 0.
			int separator = key.indexOf("##");
			if (separator > 0) {
				architectures.add(key.substring(0, separator));
			}
		}
		for (String architecturePath : architectures) {
			// Old dependencies are removed first, so an architecture that can no longer be read is
			// left without dependencies.
			componentDependencyIndex.removeDependencies(List.of(architecturePath));
			ArchitectureDefinition architecture = IndexBasedArchitectureAnalysis.readArchitecture(contentIndex,
					architecturePath);
			if (architecture == null) {
				continue;
			}
			Map<String, Set<ComponentNode>> componentsByType = new HashMap<>();
			mappingIndex.getMapping(architecturePath).forEach((type, names) -> {
				Set<ComponentNode> components = new LinkedHashSet<>();
				// Names missing from the current definition are dropped, so a mapping stored for
				// an older version of the architecture does not fail. A type whose names have all
				// vanished keeps an empty set.
				for (String name : names) {
					ComponentNode component = architecture.getComponentByName(name);
					if (component != null) {
						components.add(component);
					}
				}
				componentsByType.put(type, components);
			});
			// Wraps the rebuilt map in the same result type TypeToComponentMapper produces, so the
			// assessor works from the stored mapping without mapping the types again.
			TypeComponentMapping mapping = new TypeComponentMapping(
					new TypeToComponentMapper.MappingResult(componentsByType));
			componentDependencyIndex.setArchitecturesAndChanges(architecturePath,
					new ArchitectureAssessor(architecture, architecture.isFileBased()
							? fileDependenciesIndex.getDependencies()
							: typeDependenciesIndex.getDependencies(), mapping).getAllDependencies());
		}
	}
}
