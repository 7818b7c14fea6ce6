package org.solmerio.engine.index.dependencies;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.dependencies.DependencyAnalysisFactory;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.IFileDependencyFilteringStrategy;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.VariableWriteDependencyIndex;
import com.melnevo.index.dependencies.TypeDependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import eu.galriro.check.framework.abap.EAbapObjectType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.abap.AbapDependencyCollection;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class synchronizes the {@link DependencyListIndex} and
 * {@link TypeDependencyIndex} with the {@link TokenElementIndex} and
 * {@link TypeIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class DependencySynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** All elements to analyze. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The binary index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The Simulink model index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** The Simulink data dictionary index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** The dependency index for XREFs from external analysis tools. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalDependencyIndex externalDependencyIndex;

	/** The delta lists for the external dependency index */
	@DeltaSource(ExternalDependencyIndex.class)
	private KeyDelta externalDependencyDelta;

	/** The dependency index to be synchronized. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "dependencies")
	private DependencyListIndex dependencyIndex;

	/** The inverse dependency index to be synchronized. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	/** The type dependency index to be synchronized. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDependencyIndex typeDependencyIndex;

	/** The project module index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectModuleIndex projectModuleIndex;

	/** Name of the config parameter */
	public static final String INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME = "include-third-party-dependencies";

	/** The config parameter value */
	@StepParameter(value = INCLUDE_THIRD_PARTY_DEPENDENCIES_OPTION_NAME, optional = true)
	private boolean includeThirdPartyDependencies = false;

	/** Name of the config parameter */
	public static final String PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME = "perform-case-sensitive-header-resolution";

	/** The config parameter value */
	@StepParameter(value = PERFORM_CASE_SENSITIVE_HEADER_RESOLUTION_OPTION_NAME, optional = true)
	private boolean performCaseSensitiveHeaderResolution = false;

	/** Name of the config parameter */
	public static final String INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME = "include-intermediary-types-in-call-chain";

	/** The config parameter value */
	@StepParameter(value = INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME, optional = true)
	private boolean includeIntermediaryTypesInCallChain = false;

	/** The type index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/** The delta lists for the type index */
	@DeltaSource(TypeDeltaIndex.class)
	private KeyDelta typeDelta;

	/** The delta lists for the data dictionary index */
	@DeltaSource(SimulinkDataDictionaryIndex.class)
	private KeyDelta simulinkDataDictionaryDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TsConfigPathsIndex tsconfigPathsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private DartPackagePathsIndex dartPackagePathsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/**
	 * The delta lists for the index of third party abap paths
	 * ({@link AbapThirdPartyPathsIndex}).
	 */
	@DeltaSource(AbapThirdPartyPathsIndex.class)
	private KeyDelta abapThirdPartyPathsIndexDelta;

	/**
	 * The index of third party paths in the previous revision of this branch.
	 * The deletions in the {@link #abapThirdPartyPathsIndexDelta} cannot be
	 * applied yet to the {@link #abapThirdPartyPathsIndex} at this point in the
	 * transformation, so we access the previous revision here.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private AbapThirdPartyPathsIndex abapThirdPartyPathsIndexPrevRevision;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private VariableWriteDependencyIndex variableWriteIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Both lists come from the type delta; later code reads the old inverse dependencies of
		// these paths, so that read must happen before the removals below.
		List<String> deletedPaths = typeDelta.getDeletedKeysAsStrings();
		List<String> modifiedPaths = typeDelta.getAddedOrChangedKeysAsStrings();

		// A changed third-party ABAP path can change how other files resolve. Files that reference
		// an outdated third-party name are added to the modified paths so they are recomputed,
		// even though their own types did not change.
		if (!abapThirdPartyPathsIndexDelta.isEmpty()) {
			List<String> outdatedThirdPartyTypes = determineChangedThirdPartyTypes();
			modifiedPaths.addAll(findFilesDependingOnThirdPartyTypes(new HashSet<>(outdatedThirdPartyTypes)));
		}

		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(modifiedPaths, deletedPaths);
		// This must run before collectDependencies, which registers the writes of the updated
		// elements again. Swapping the order would delete the fresh registrations.
		unregisterVariableWrites(modifiedOrDeletedPaths);

		// This reads inverseDependencyIndex, so it must run before removeInverseDependencies below
		// changes that index.
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);
		if (!simulinkDataDictionaryDelta.getAllKeysAsStrings().isEmpty()) {
			/*
			 * Collect dependencies for all files whenever a Simulink data
			 * dictionary changes.
			 */
			pathsToUpdate = new HashSet<>(typeIndex.getAllFiles());
		}

		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();
		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		// This runs while dependencyIndex still holds the old forward entries, before the removals
		// and setValues below overwrite them.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(CollectionUtils.unionSet(modifiedOrDeletedPaths, pathsToUpdate)));
		dependencyIndex.removeValues(deletedPaths);
		inverseDependencyIndex.removeValues(deletedPaths);

		typeDependencyIndex.removeValues(deletedPaths);
		typeDependencyIndex.setValues(typeDependencies);

		dependencyIndex.setValues(fileDependencies);
		// The inverse entries are rebuilt only from the newly computed forward dependencies of the
		// updated files.
		DependencyIndexBase.updateInverseDependencies(inverseDependencyIndex,
				fileDependencies, contentIndex.getAllUniformPaths());
	}

	/**
	 * Returns all paths for which there exists a dependency to at least one of
	 * the third party abap types provided.
	 */
	private Set<String> findFilesDependingOnThirdPartyTypes(Set<String> outdatedThirdPartyTypes)
			throws StorageException {
		// This shortcut skips the scan below, which reads every entry of the dependency index.
		if (outdatedThirdPartyTypes.isEmpty()) {
			return Collections.emptySet();
		}
		Set<String> result = new HashSet<>();
		for (Pair<String, ArrayList<String>> entry : dependencyIndex.getAllEntries()) {
			if (CollectionUtils.anyMatch(entry.getSecond(), outdatedThirdPartyTypes::contains)) {
				result.add(entry.getFirst());
			}
		}
		return result;
	}

	/**
	 * Returns all third party type identifiers (depends on the analyzed
	 * language) that are out-of-date and could affect other files for load. This
	 * includes objects that have changed, e.g. newly added to the index or
	 * removed from it.
	 */
	private List<String> determineChangedThirdPartyTypes() throws StorageException {
		List<String> outdatedThirdPartyTypes = new ArrayList<>();

		// Deleted keys are looked up in the previous revision, because that revision still maps
		// them to their object paths.
		outdatedThirdPartyTypes
				.addAll(abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(abapThirdPartyPathsIndexDelta.getDeletedKeysAsStrings()));
		List<String> addedOrChangedKeys = abapThirdPartyPathsIndexDelta.getAddedOrChangedKeysAsStrings();
		// The loop relies on this list being aligned index by index with addedOrChangedKeys. A
		// null entry means the key had no previous entry, so the object is newly added.
		List<String> previousThirdPartyPaths = abapThirdPartyPathsIndexPrevRevision.getObjectPathsForKeys(addedOrChangedKeys);
		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			if (previousThirdPartyPaths.get(i) == null) {
				String addedObjectName = AbapThirdPartyPathsIndex.getObjectName(addedOrChangedKeys.get(i));
				EAbapObjectType addedObjectType = AbapThirdPartyPathsIndex.getObjectType(addedOrChangedKeys.get(i));
				// a newly added object may have been referenced as unknown
				// object of its type or as unknown object of unknown type,
				// so both dependency names are outdated
				outdatedThirdPartyTypes.add(AbapDependencyCollection.getDependencyNameForUnknownObjectOfType(addedObjectName, addedObjectType));
				outdatedThirdPartyTypes.add(AbapDependencyCollection.getDependencyNameForUnknownObjectAndType(addedObjectName));
			} else {
				// The object existed before, so the dependency name stored for it previously is
				// the one that is now outdated.
				outdatedThirdPartyTypes.add(previousThirdPartyPaths.get(i));
			}
		}

		return outdatedThirdPartyTypes;
	}

	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths) throws StorageException {
		// The update set is the modified files, plus every file depending on a modified or deleted
		// file. Deleted files are removed afterwards so they are not recomputed.
		Set<String> pathsToUpdate = new HashSet<>(modifiedPaths);
		pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
		pathsToUpdate.addAll(getInverseDependencies(modifiedPaths));
		pathsToUpdate.removeAll(deletedPaths);

		// These are added after removeAll, so they are not filtered against deletedPaths. External
		// index keys are partition keys and are mapped back to uniform paths here.
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getAddedOrChangedKeysAsStrings()));
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getDeletedKeysAsStrings()));
		return pathsToUpdate;
	}

	/** Collects all dependencies in the provided elements. */
	private void collectDependencies(Collection<String> paths, PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies) throws StorageException {

		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(typeIndex, projectModuleIndex);

		ArrayList<String> pathList = new ArrayList<>(paths);
		// Paths with no content entry are dropped here, so they get no new dependency values.
		List<TokenElementInfo> elements = CollectionUtils.filter(contentIndex.getTokenElements(pathList), Objects::nonNull);

		// Extractors receive variableWriteIndex. All writes of this batch are therefore registered
		// before any element is extracted.
		registerVariableWrites(elements);

		ListMap<String, ExternalDependencyInfo> dependencyInfos = externalDependencyIndex
				.getAllDependenciesForFiles(pathList);

		// first parse all files and collect types to resolve files
		for (TokenElementInfo element : elements) {
			// A failure in one file, including an AssertionError, is logged, and that file gets
			// empty dependencies instead of aborting the whole step.
			try {
				collectDependencies(element, pathToTypeDependencies, lookupFactory, dependencyInfos);
			} catch (AssertionError | SolmeRioException e) {
				LOGGER.error("Error while collecting dependencies in " + element.getUniformPath() + ": "
						+ e.getMessage(), e);
				// keep the entries aligned with the elements
				pathToTypeDependencies.add(element.getUniformPath(), new ArrayList<>());
			}
		}

		// One mapping is built for the types of all elements, so the type index is queried once
		// per batch.
		ListMap<String, String> typesToFiles = buildTypesToFilesMapping(pathToTypeDependencies);

		// now resolve the types to files
		for (int i = 0; i < elements.size(); i++) {
			// Entry i of pathToTypeDependencies must belong to elements.get(i). This holds only if
			// the list was empty on entry and every element added exactly one entry.
			fileDependencies.add(elements.get(i).getUniformPath(), getFileDependencies(elements.get(i),
					pathToTypeDependencies.getSecond(i), typesToFiles));
		}
	}

	private void registerVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory.createVariableWriteDependencyStrategy(element.getLanguage())
					.registerVariableWrite(element, variableWriteIndex);
		}
	}

	private void unregisterVariableWrites(Collection<String> modifiedOrDeletedPaths)
			throws StorageException {
		// Paths are grouped by the language derived from their path, so each language strategy is
		// called once with all its paths.
		ListMap<ELanguage, String> uniformPathByLanguage = new ListMap<>();
		for (String uniformPath : modifiedOrDeletedPaths) {
			uniformPathByLanguage.add(ELanguage.fromPath(uniformPath), uniformPath);
		}
		for (ELanguage language : uniformPathByLanguage.getKeys()) {
			List<String> uniformPaths = uniformPathByLanguage.getCollection(language);
			if (!uniformPaths.isEmpty()) {
				DependencyAnalysisFactory
						.createVariableWriteDependencyStrategy(language)
						.unregisterVariableWrites(
								uniformPaths,
								contentIndex,
								variableWriteIndex);
			}
		}
	}

	/** Collects all dependencies of an element */
	private void collectDependencies(TokenElementInfo element,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies,
			TypeLookupEnvironmentFactory lookupFactory, ListMap<String, ExternalDependencyInfo> dependencyInfos)
			throws SolmeRioException {
		String uniformPath = element.getUniformPath();
		ELanguage language = element.getLanguage();

		IDependencyExtractor extractor = DependencyAnalysisFactory.createDependencyExtractor(language);
		DependencyExtractionSettings dependencyExtractionSettings = new DependencyExtractionSettings(
				includeThirdPartyDependencies, includeIntermediaryTypesInCallChain,
				performCaseSensitiveHeaderResolution);
		ITypeLookupEnvironment lookupEnvironment = lookupFactory.getLookupEnvironment(uniformPath,
				language);
		DependencyExtractionIndexes dependencyExtractionIndexes = new DependencyExtractionIndexes(contentIndex, binaryElementIndex,
				simulinkModelInfoIndex, simulinkDataDictionaryIndex, variableWriteIndex, abapThirdPartyPathsIndex,
				tsconfigPathsIndex, dartPackagePathsIndex);
		// The result is copied so external dependencies can be appended whatever kind of list the
		// extractor returns.
		List<TypeDependencies> dependencies = new ArrayList<>(
				extractor.extractDependencies(element, dependencyExtractionIndexes, lookupEnvironment,
						dependencyExtractionSettings));

		collectExternallyUploadedDependencies(uniformPath, dependencies, dependencyInfos);

		pathToTypeDependencies.add(uniformPath, new ArrayList<>(dependencies));
	}

	/**
	 * Checks which types exist and which files contain them. The result is a map
	 * of all types to a list of files that they are found in.
	 */
	private ListMap<String, String> buildTypesToFilesMapping(
			PairList<String, ArrayList<TypeDependencies>> typeDependencies) throws StorageException {
		// A set ensures each type name is looked up only once, even when many files reference it.
		Set<String> allDependencies = new HashSet<>();
		for (int i = 0; i < typeDependencies.size(); i++) {
			for (TypeDependencies dependency : typeDependencies.getSecond(i)) {
				allDependencies.addAll(dependency.getDependencies());
			}
		}
		List<String> allDependenciesToLoad = new ArrayList<>(allDependencies);
		ListMap<String, String> typesToFiles = new ListMap<>();
		/*
		 * We receive a list of lists of files, where each inner list contains
		 * all files with the same type. The order is the same as in the types
		 * list, i.e. allFilesLists.get(0) returns files where
		 * allDependenciesToLoad.get(0) is defined.
		 */
		List<List<String>> allFilesLists = typeIndex.getFilesForTypes(allDependenciesToLoad);
		for (int i = 0; i < allDependenciesToLoad.size(); i++) {
			typesToFiles.addAll(allDependenciesToLoad.get(i), allFilesLists.get(i));
		}
		return typesToFiles;
	}

	/**
	 * For this file, get all entries from the external dependency index and
	 * collect them in a ListMap.
	 */
	private static void collectExternallyUploadedDependencies(String path, List<TypeDependencies> dependencies,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos.getCollection(path);
		if (externalDependencyInfos == null || externalDependencyInfos.isEmpty()) {
			return;
		}

		// Targets from all partitions are merged, and locations for the same target are
		// concatenated.
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(), externalDependency.getLocations());
			}
		}
		// The external dependencies are stored as one extra TypeDependencies entry keyed by the
		// file's own path.
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}

	/**
	 * Gets the file dependencies for an element. Dependencies of the element on
	 * itself are dropped and the remaining files are filtered by the
	 * {@link IFileDependencyFilteringStrategy} of the element's language. Types
	 * without a known file are only kept if third-party dependencies are
	 * included.
	 */
	private ArrayList<String> getFileDependencies(TokenElementInfo tokenElementInfo,
			List<TypeDependencies> dependencies, ListMap<String, String> typesToFiles) {
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(tokenElementInfo.getLanguage());
		Set<String> result = new HashSet<>();
		List<String> dependencyList = new ArrayList<>();

		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}

		// The same type may appear in several TypeDependencies; the result set removes duplicate
		// paths.
		for (int i = 0; i < dependencyList.size(); i++) {
			List<String> uniformPaths = typesToFiles.getCollection(dependencyList.get(i));
			if (uniformPaths == null || uniformPaths.isEmpty()) {
				/*
				 * types without a known file are treated as third-party
				 * dependencies
				 */
				if (includeThirdPartyDependencies) {
					// Here the type name itself, not a file path, is stored, so the result can mix
					// paths and type names.
					result.add(dependencyList.get(i));
				}
			} else {
				/*
				 * it doesn't make sense for an element to depend on itself
				 */
				Set<String> paths = new HashSet<>(uniformPaths);
				paths.remove(tokenElementInfo.getUniformPath());
				result.addAll(typeDependencyMappingStrategy.filterDependencies(tokenElementInfo.getUniformPath(), paths));
			}
		}

		// Sorting makes the stored list independent of set iteration order.
		return new ArrayList<>(CollectionUtils.sort(result));
	}

	/** Returns all paths that depend on any of the given paths. */
	private List<String> getInverseDependencies(List<String> uniformPaths) throws StorageException {
		ArrayList<String> result = new ArrayList<>();
		for (ArrayList<String> value : inverseDependencyIndex.getValues(uniformPaths)) {
			// A null value means the path has no inverse entry. The result may contain duplicates;
			// callers add it to a set.
			if (value != null) {
				result.addAll(value);
			}
		}
		return result;
	}
}
