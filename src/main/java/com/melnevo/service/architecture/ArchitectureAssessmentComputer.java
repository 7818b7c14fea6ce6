/*
 * Runs an architecture assessment in two stages. computeAssessmentInfo reads the dependency scope,
 * the type dependencies and the type-to-file lookup at one history point, maps types to components
 * and assesses dependencies, then converts the architecture into an assessment info.
 * computeAssessment also builds a converter around a spec item evaluator that has already run on
 * the architecture, and that converter turns the info into a DTO. File-based and type-based
 * architectures differ in where the scope comes from and which types get mapped.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.ArchitectureAssessor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.incremental.ArchitectureFileDependenciesIndex;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemMappingToIdsEvaluator;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility to compute an assessment of an architecture and map the result (internally
 * {@link ArchitectureAssessmentInfo}) to an externally visible {@link ArchitectureAssessmentDto}.
 */
public final class ArchitectureAssessmentComputer {

	/**
	 * Every constructor call throws, so the class is used only through its static methods.
	 */
	private ArchitectureAssessmentComputer() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Assesses the given architecture against the code base at the given history access option.
	 * Loads all necessary indices and runs the assessment, then converts the result to the externally visible
	 * {@link ArchitectureAssessmentDto}.
	 */
	public static ArchitectureAssessmentDto computeAssessment(
			ArchitectureDefinition architecture, HistoryAccessOption historyAccessOption,
			@Nullable Pattern typeSearchPattern, AssessmentEnvironment environment) throws SolmeRioException {
		// The assessment info is computed before the converter is created, so the spec item
		// evaluation in createDtoConverter runs on the architecture after assessAndAnnotate has
		// processed it.
		ArchitectureAssessmentInfo assessmentInfo =
				computeAssessmentInfo(architecture, historyAccessOption, environment);
		ProjectStorageSystem projectStorage = environment.projectStorageSystem();

		ArchitectureAssessmentDtoConverter dtoConverter =
				createDtoConverter(architecture, historyAccessOption.getBranchName(), projectStorage,
						environment.globalStorageSystem(), environment.permissions(), environment.user());

		// The user index is opened from global storage on each call and passed to the converter
		// together with the search pattern, which may be null.
		return dtoConverter.buildArchitectureAssessmentDto(architecture, assessmentInfo,
				projectStorage, historyAccessOption, typeSearchPattern,
				environment.globalStorageSystem().openGlobalIndex(UserIndex.class));
	}

	/**
	 * Assesses the given architecture against the code base and computes the internal
	 * {@link ArchitectureAssessmentInfo} representation.
	 */
	public static ArchitectureAssessmentInfo computeAssessmentInfo(ArchitectureDefinition architecture,
																   HistoryAccessOption historyAccessOption,
																   AssessmentEnvironment environment)
			throws SolmeRioException {
		ProjectStorageSystem projectStorage = environment.projectStorageSystem();
		// The scope, the type dependencies and the type index are all read at the same history
		// access option, so the mapping and the dependencies describe one code state.
		SetMap<String, String> scope = getScope(architecture, historyAccessOption, projectStorage);
		var typeDependencyIndex = projectStorage.openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		var typeIndex = projectStorage.openProjectIndex(TypeIndex.class, historyAccessOption);
		// Keyed by type name; it serves both to pick extra types for mapping in getTypes and to
		// build the file lookup handed to the conversion.
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();

		// This call must come before convertToAssessmentInfo: it returns nothing, so its outcome
		// reaches the conversion only through the architecture object.
		assessAndAnnotate(architecture, typeToFilesLookup, typeDependencyIndex, scope, environment.parallelTaskExecutor());
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);
		// The configured languages are read from the meta index, which is opened with a null
		// history option, unlike the indices above.
		Set<ELanguage> projectLanguages =
				AnalysisProfileUtils.getConfiguredLanguages(projectStorage.openProjectIndex(MetaIndex.class, null));

		return ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(architecture, typeToFileLookup,
				projectLanguages);
	}

	public static ArchitectureAssessmentDtoConverter createDtoConverter(ArchitectureDefinition architecture,
																		String branchName,
																		ProjectStorageSystem projectStorage,
																		GlobalStorageSystem globalStorage,
																		ServicePermissions permissions, User user)
			throws StorageException {
		SpecItemMappingToIdsEvaluator specItemEvaluator = new SpecItemMappingToIdsEvaluator(
				projectStorage.openProjectIndex(
						SpecItemHistoryIndex.class, null),
				globalStorage,
				projectStorage,
				user,
				branchName);
		// The evaluator runs on the architecture here, before it is handed to the converter, so
		// callers of createDtoConverter get an evaluator that has already processed this
		// architecture.
		specItemEvaluator.evaluate(architecture);
		return new ArchitectureAssessmentDtoConverter(permissions, specItemEvaluator);
	}

	/** Returns the dependencies in the code base that the architecture is assessed against. */
	private static SetMap<String, String> getScope(ArchitectureDefinition architecture,
												   HistoryAccessOption historyAccessOption,
												   ProjectStorageSystem projectStorage) throws StorageException {
		// File-based architectures use the ready file dependency map as their scope; type-based
		// ones flatten the per-type dependency locations into source-to-target sets.
		if (architecture.isFileBased()) {
			ArchitectureFileDependenciesIndex architectureFileDependenciesIndex = projectStorage.openProjectIndex(
					ArchitectureFileDependenciesIndex.class, historyAccessOption);
			return architectureFileDependenciesIndex.getDependencies();
		}
		SetMap<String, String> scope = new SetMap<>();
		var architectureTypeDependenciesIndex =
				projectStorage.openProjectIndex(ArchitectureTypeDependenciesIndex.class, historyAccessOption);
		Map<String, ListMap<String, ElementLocation>> dependencies =
				architectureTypeDependenciesIndex.getDependencyLocations();
		for (Map.Entry<String, ListMap<String, ElementLocation>> entry : dependencies.entrySet()) {
			// Only the keys of each location map are kept, so a source with three locations
			// pointing to one target adds that target once.
			scope.addAll(entry.getKey(), entry.getValue().getKeys());
		}
		return scope;
	}

	/** Performs the actual assessment and annotation of the architecture. */
	private static void assessAndAnnotate(
			ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup,
			TypeDependencyIndex typeDependencyIndex, SetMap<String, String> scope, IParallelTaskExecutor parallelTaskExecutor)
			throws SolmeRioException {
		// The mapper receives the executor; wrapping its result in one mapping object lets the
		// assessor and the annotator work from the same type-to-component assignment.
		TypeToComponentMapper mapper = new TypeToComponentMapper(architecture, parallelTaskExecutor);
		var mappingResult = mapper.map(getTypes(architecture, typeDependencyIndex, typeToFilesLookup));
		TypeComponentMapping typeComponentMapping = new TypeComponentMapping(mappingResult);
		// The assessor combines the scope with that mapping, and its complete dependency list is
		// what the annotator works on.
		UnmodifiableList<Dependency> allDependencies =
				new ArchitectureAssessor(architecture, scope, typeComponentMapping).getAllDependencies();

		ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture, typeComponentMapping,
				allDependencies);
		// The two annotator calls keep this order: assessment first, then annotation of the
		// architecture with the result.
		annotator.assess();
		annotator.annotateArchitectureWithResult();
	}

	private static List<String> getTypes(ArchitectureDefinition architectureDefinition,
										 TypeDependencyIndex typeDependencyIndex,
										 ListMap<String, String> typeFileLookupMap) throws StorageException {
		// The list can hold duplicates, since a type may appear both as a source and as a target;
		// the mapper receives it unchanged.
		List<String> types = new ArrayList<>();

		if (architectureDefinition.isFileBased()) {
			// For file based architectures, all types from the type dependency index are included, as all types
			// are considered in scope until the user excludes them.
			PairList<String, ArrayList<TypeDependencies>> typeDependencies =
					typeDependencyIndex.getAllTypeDependencies();
			// For example, a source A that depends on a library type L with no file adds both A
			// and L, while a target that has a file is added by this branch only if it appears in
			// the first list.
			types.addAll(typeDependencies.getFirstList());
			// Also add the dependency targets that have no file in the type file lookup (e.g. library types), so
			// that they can be mapped to components as well.
			typeDependencies.getSecondList().stream()
					.flatMap(Collection::stream)
					.flatMap(t -> t.getDependencies().stream())
					.filter(type -> !typeFileLookupMap.containsCollection(type))
					.forEach(types::add);
		} else {
			// Type based architectures cannot specify types out of scope, so only the types to be annotated are
			// needed.
			List<ArrayList<TypeDependencies>> dependencies =
					typeDependencyIndex.getAllTypeDependencies().getSecondList();
			// Each record's own type and all of its targets are added, whether or not they have a
			// file.
			for (ArrayList<TypeDependencies> deps : dependencies) {
				types.addAll(deps.stream().map(TypeDependencies::getType).toList());
				for (TypeDependencies dep : deps) {
					types.addAll(dep.getDependencies());
				}
			}
		}

		return types;
	}

	/** The storage systems, service permissions, active user and executor used to compute an architecture assessment. */
	public record AssessmentEnvironment(ProjectStorageSystem projectStorageSystem,
										GlobalStorageSystem globalStorageSystem,
										ServicePermissions permissions,
										User user,
										IParallelTaskExecutor parallelTaskExecutor) {
	}
}
