/*
 * Keeps the architecture file and type dependency indexes in step with changes to the type
 * dependency index. Each run reads the key delta of TypeDependencyIndex. Deleted uniform paths,
 * together with the keys returned by the calculators' getThirdPartyDependencies, are removed from
 * both architecture indexes. Added or changed paths are widened by the files that depend on them
 * before their dependencies are recalculated and stored. Both calculators are rebuilt at the start
 * of each execute from the index fields and are shared by the three handler steps.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the architecture scoping with TypeDependencyIndex
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureScopeSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeDependencyIndex typeDependencyIndex;

	/**
	 * Keys in this delta are uniform paths whose type dependencies were added, changed or deleted;
	 * the MERGE_INPUT_DELTAS hint on the class applies to it.
	 */
	@DeltaSource(TypeDependencyIndex.class)
	private KeyDelta typeDependencyDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectModuleIndex projectModuleIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureFileDependenciesIndex architectureFileDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureTypeDependenciesIndex architectureTypeDependencyIndex;

	private TypeDependencyCalculator typeDependencyCalculator;

	private FileDependencyCalculator fileDependencyCalculator;

	/**
	 * Used to get the names of the files that depend on a given set of files
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	/**
	 * Calculators are created here rather than in a constructor because they need the index
	 * fields, which must be set before execute runs.
	 */
	public void execute() throws SolmeRioException, ExecutionException {
		typeDependencyCalculator = new TypeDependencyCalculator(typeDependencyIndex, typeIndex);
		fileDependencyCalculator = new FileDependencyCalculator(typeDependencyIndex, typeIndex, projectModuleIndex);
		handleRemovedFiles();
		handleRemovedTypes();
		handleChangedTypeDependencies();
	}

	private void handleRemovedFiles() throws StorageException {
		List<String> keysToDelete = typeDependencyDelta.getDeletedKeysAsStrings();
		// The deleted-keys list is extended in place, so the removal below covers both the deleted
		// paths and the keys reported by the file calculator.
		keysToDelete.addAll(fileDependencyCalculator.getThirdPartyDependencies(keysToDelete));
		architectureFileDependencyIndex.removeDependencies(keysToDelete);
	}

	private void handleRemovedTypes() throws StorageException {
		List<String> keysToDelete = typeDependencyDelta.getDeletedKeysAsStrings();
		// Same pattern as handleRemovedFiles, but with the type calculator and the architecture
		// type dependency index.
		keysToDelete.addAll(typeDependencyCalculator.getThirdPartyDependencies(keysToDelete));
		architectureTypeDependencyIndex.removeDependencies(keysToDelete);
	}

	private void handleChangedTypeDependencies() throws StorageException {
		List<String> changedUniformPaths = typeDependencyDelta.getAddedOrChangedKeysAsStrings();
		// Files that depend on a changed file are recalculated too, so their architecture
		// dependencies are recomputed along with the changed ones; null entries from the inverse
		// index are dropped before flattening.
		List<String> affectedUniformPaths = inverseDependencyIndex.getDependencies(changedUniformPaths)
				.stream()
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.toList();
		changedUniformPaths.addAll(affectedUniformPaths);
		// The set removes duplicates: changed path "a" with dependents "b" and "a" yields {a, b}.
		Set<String> paths = new HashSet<>(changedUniformPaths);

		PairList<String, ArrayList<TypeDependencies>> typeDependenciesByPath = typeDependencyIndex
				.getTypeDependenciesPerUniformPath(new ArrayList<>(paths));
		List<TypeDependencies> dependencies = typeDependenciesByPath.extractSecondList().stream()
				.flatMap(Collection::stream)
				.toList();
		// The type calculator also receives the architecture type index, and its result map is
		// stored as it is.
		Map<String, ListMap<String, ElementLocation>> typeDependencies = typeDependencyCalculator
				.createDependencies(dependencies, paths, architectureTypeDependencyIndex);
		architectureTypeDependencyIndex.storeDependencies(typeDependencies);
		// File dependencies are built from the per-path grouping rather than from the flattened
		// list.
		Map<String, ListMap<String, ElementLocation>> fileDependencies = fileDependencyCalculator
				.createDependencies(typeDependenciesByPath);
		architectureFileDependencyIndex.storeDependencies(fileDependencies);
	}

}
