/*
 * Keeps the stored type-to-component mapping of each architecture in step with the content and the
 * dependency indexes. Architecture files deleted from the content lose their mappings, and added
 * or changed ones are remapped. Any change to file or type dependencies remaps every architecture
 * in the content. For each architecture to remap, it reads the definition, collects every type or
 * file that appears as a key or a value in the matching dependency index, maps them with
 * TypeToComponentMapper, and replaces that architecture's entries in the mapping index with the
 * component names per type.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Maps the types (or files) in the scope of each architecture to its components and stores the mapping, whenever an
 * architecture or the dependencies in scope change.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureAnalysisSynchronizer extends ChangeProcessorAnalysisStep {

	/** The changes of the content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The changes of the file dependencies. */
	@DeltaSource(ArchitectureFileDependenciesIndex.class)
	private KeyDelta fileDependencyDelta;

	/** The changes of the type dependencies. */
	@DeltaSource(ArchitectureTypeDependenciesIndex.class)
	private KeyDelta typeDependencyDelta;

	/** The content holding the architecture files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The file dependencies. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureFileDependenciesIndex fileDependenciesIndex;

	/** The type dependencies. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureTypeDependenciesIndex typeDependenciesIndex;

	/** The mappings to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureMappingIndex mappingIndex;

	@Override
	public void execute() throws StorageException {
		// Mappings of architecture files removed from the content are dropped before any remapping
		// starts.
		List<String> deleted = IndexBasedArchitectureAnalysis.filterArchitectures(contentDelta.getDeletedKeysAsStrings());
		mappingIndex.removeMappings(deleted);
		// The TreeSet merges duplicates when dependency changes add all architectures again, and
		// it makes the remapping run in path order.
		Set<String> architectures = new TreeSet<>(
				IndexBasedArchitectureAnalysis.filterArchitectures(contentDelta.getAddedOrChangedKeysAsStrings()));
		// A dependency change can alter the mapping of any architecture, so in that case every
		// architecture in the content is remapped, not only those whose file changed.
		if (!fileDependencyDelta.isEmpty() || !typeDependencyDelta.isEmpty()) {
			architectures.addAll(IndexBasedArchitectureAnalysis.filterArchitectures(contentIndex.getAllUniformPaths()));
		}
		for (String architecturePath : architectures) {
			ArchitectureDefinition architecture = IndexBasedArchitectureAnalysis.readArchitecture(contentIndex,
					architecturePath);
			// An architecture that cannot be read loses its old mapping instead of keeping a stale
			// one.
			if (architecture == null) {
				mappingIndex.removeMappings(List.of(architecturePath));
				continue;
			}
			// File-based architectures use the file dependencies and all others use the type
			// dependencies. Both ends of each dependency are mapped, so a type that is only
			// depended upon still gets its components.
			SetMap<String, String> scope = architecture.isFileBased() ? fileDependenciesIndex.getDependencies()
					: typeDependenciesIndex.getDependencies();
			Set<String> types = new TreeSet<>(scope.getKeys());
			types.addAll(scope.getValues());
			TypeToComponentMapper.MappingResult result = new TypeToComponentMapper(architecture,
					getParallelTaskExecutor()).map(types);
			// Component names per type are kept sorted. setMapping removes the architecture's old
			// entries before writing these.
			Map<String, Set<String>> componentsByType = new LinkedHashMap<>();
			for (String type : result.getTypes()) {
				Set<String> components = new TreeSet<>();
				for (ComponentNode component : result.getMappedComponentsForType(type)) {
					components.add(component.getName());
				}
				componentsByType.put(type, components);
			}
			mappingIndex.setMapping(architecturePath, componentsByType);
		}
	}
}
