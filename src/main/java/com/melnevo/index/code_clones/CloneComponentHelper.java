/*
 * Maps clone file paths to architecture components so that clone groups can be judged as spanning
 * more than one component. An instance holds an architecture definition, which
 * fromArchitecturePath loads from the token element of the definition file, plus a parallel
 * executor that is handed to each TypeToComponentMapper it creates. getCrossComponentPredicate
 * computes one component mapping for a set of paths up front. The predicate it returns looks up
 * each clone in that mapping and, as a side effect, records the clone's joined component names in
 * a shared map that getCachedCrossComponentNames reads later.
 */
package com.melnevo.index.code_clones;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;

/**
 * Helper that associates clones with Architecture Components from an architecture definition.
 */
public class CloneComponentHelper {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ArchitectureDefinition architectureDefinition;
	private final IParallelTaskExecutor parallelTaskExecutor;
	/** Caches the affected component's names during cross component clone detection. */
	private final Map<Clone, String> crossComponentCloneToComponent = Collections.synchronizedMap(new IdentityHashMap<>());

	public CloneComponentHelper(ArchitectureDefinition architectureDefinition,
		IParallelTaskExecutor parallelTaskExecutor) {
		this.architectureDefinition = architectureDefinition;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/** Creates a helper from the architecture definition stored at the given path. */
	@Contract("_, _, _ -> new")
	public static @NonNull CloneComponentHelper fromArchitecturePath(
		@NonNull TokenElementIndex contentIndex, @NonNull String architecturePath,
		IParallelTaskExecutor parallelTaskExecutor)
		throws SolmeRioException {
		return new CloneComponentHelper(createArchitectureDefinition(contentIndex, architecturePath),
			parallelTaskExecutor);
	}

	/**
	 * Fails when the path has no token element; a parse failure is rethrown with the path in the
	 * message and the original exception as its cause.
	 */
	private static @NonNull ArchitectureDefinition createArchitectureDefinition(
		@NonNull TokenElementIndex contentIndex, @NonNull String architecturePath) throws SolmeRioException {
		TokenElementInfo architectureFile = contentIndex.getTokenElement(architecturePath);
		if (architectureFile == null) {
			throw new SolmeRioException("Architecture definition not found: " + architecturePath);
		}

		try {
			return ArchitectureDefinitionReader.read(architecturePath, architectureFile.getText());
		} catch (SolmeRioException e) {
			throw new SolmeRioException("Could not parse architecture definition: " + architecturePath, e);
		}
	}

	/**
	 * The mapping is built once, here, for all given paths, and each predicate keeps its own
	 * mapping while sharing the helper's name cache.
	 */
	public Predicate<Collection<Clone>> getCrossComponentPredicate(@NonNull Collection<String> uniformPaths) {
		return new CrossComponentPredicate(createComponentMappingForPaths(uniformPaths));
	}

	/** Predicate for cross component clone detection. */
	private class CrossComponentPredicate implements Predicate<Collection<Clone>> {

		private final TypeToComponentMapper.MappingResult componentMapping;

		public CrossComponentPredicate(TypeToComponentMapper.MappingResult componentMapping) {
			this.componentMapping = componentMapping;
		}

		@Override
		public boolean test(@NonNull Collection<Clone> clones) {
			// Collects distinct component names over the whole group, so the result depends on the
			// union, not on per-clone counts.
			Set<String> affectedComponents = new HashSet<>();

			for (Clone clone : clones) {
				Set<ComponentNode> components = componentMapping.getMappedComponentsForType(
					clone.getUniformPath());

				// An unmapped clone adds no component and is not cached; the error is logged only
				// when the file lies inside the definition's scope.
				if (components.isEmpty()) {
					if (architectureDefinition.isIncludedInScope(clone.getUniformPath())) {
						LOGGER.error("File with clone not mapped to a component. Cross- and intra-component "
								+ "clones may be wrong: {}", clone.getUniformPath());
					}

					continue;
				}

				// One file may map to several components, so a single clone mapped to A and B
				// already makes the group cross-component.
				components.stream().map(ComponentNode::getName).forEach(affectedComponents::add);

				// The map compares keys by identity, so an equal but distinct Clone object finds
				// nothing. Names are sorted, so components {B, A} are stored as "A, B". The
				// synchronized wrapper lets predicates write from several threads.
				crossComponentCloneToComponent.put(clone,
					components.stream().map(ComponentNode::getName).sorted().collect(Collectors.joining(", ")));
			}

			// For example, clones in A and B give true, while two clones both in A give false.
			return affectedComponents.size() > 1;
		}
	}

	/**
	 * Empty until a predicate has tested a group that contains this very clone object and found
	 * components for it.
	 */
	public Optional<String> getCachedCrossComponentNames(@NonNull Clone clone) {
		return Optional.ofNullable(crossComponentCloneToComponent.get(clone));
	}

	public TypeToComponentMapper.MappingResult createComponentMappingForPaths(@NonNull Collection<String> uniformPaths) {
		TypeToComponentMapper typeToComponentMapper = new TypeToComponentMapper(architectureDefinition,
			parallelTaskExecutor);
		return typeToComponentMapper.map(uniformPaths);
	}

	public TypeToComponentMapper.MappingResult getComponentMappingForChunks(@NonNull Collection<CloneChunk> chunks) {
		return createComponentMappingForPaths(getChunkOrigins(chunks));
	}

	/**
	 * Chunk origin ids serve as the paths to map, and the set drops duplicates.
	 */
	private static @NonNull Set<String> getChunkOrigins(@NonNull Collection<CloneChunk> chunks) {
		return chunks.stream().map(CloneChunk::getOriginId).collect(Collectors.toSet());
	}

	/**
	 * Report an error to the logger if a clone class is not a valid intra-component class after
	 * component mapping.
	 */
	public static void checkIntraComponentCloneClassConsistency(
		@NonNull Collection<CloneClass> cloneClasses,
		@NonNull Logger logger
	) {
		// All invalid classes are reported in one message, one per line; nothing is logged when
		// every class is valid.
		List<CloneClass> list = cloneClasses.stream().filter(Predicate.not(CloneClass::isValidIntraComponentClass))
				.toList();
		if (!list.isEmpty()) {
			logger.error("Encountered clones with inconsistent components assigned:\n{}", list.stream()
					.map(CloneClass::toString)
					.collect(Collectors.joining("\n")));
		}
	}
}
