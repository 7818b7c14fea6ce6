package com.melnevo.index.dependencies;

import org.solmerio.engine.index.dependencies.TypeInfo;

import org.solmerio.engine.index.dependencies.TypeIndex;

import org.solmerio.engine.index.dependencies.TypeDeltaIndex;

import org.solmerio.engine.index.dependencies.ITypeExtractor;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.dependencies.cpp.CppTypeExtractor;
import com.melnevo.index.dependencies.python.PythonPackagePathsIndex;
import com.melnevo.index.dependencies.type.Type;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the {@link TypeIndex} based on changes in the {@link TokenElementIndex}.
 */
public class TypeIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** The logger for this step. */
	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/** Contains all containers (files) from which types are extracted. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	/** Contains all containers (files) of the content index at the previous revision. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private BasicTokenElementIndex previousBasicContentIndex;

	/** Contains the extracted types per file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeIndex typeIndex;

	/**
	 * Contains content hashes of all files whose type information is stored in typeIndex. Can be used to determine
	 * which files the types present in typeIndex are originating from and to detect whether a stored type for a path
	 * might be outdated.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDeltaIndex typeDeltaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PythonPackagePathsIndex pythonPackagePathsIndex;

	/** Whether to perform case-sensitive header resolution. */
	@StepParameter(optional = true, value = "perform-case-sensitive-header-resolution")
	private boolean performCaseSensitiveHeaderResolution = false;

	/** Whether to find dependencies to included header files in code excluded by preprocessor directives. */
	@StepParameter(optional = true, value = "find-dependencies-in-excluded-code")
	private boolean findCppDependenciesInExcludedCode = false;

	/**
	 * Analyzes changes to the content index and updates the type index and type delta index.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (!deletedKeys.isEmpty()) {
			// Removals run before the new values are written, so a path that is both deleted and
			// recomputed is not re-added with stale data.
			typeIndex.removeFiles(deletedKeys);
			typeDeltaIndex.removeEntries(deletedKeys);
		}

		// Copied into a mutable map because fetchAdditionalPaths adds further elements to it.
		Map<String, TokenElementInfo> elementsByPath = new HashMap<>(
				contentIndex.getTokenElementsByUniformPath(contentDelta.getAddedOrChangedKeysAsStrings()));
		Map<String, ELanguage> languagesByPath = getLanguageByUniformPath(elementsByPath);
		Set<String> deletedKeySet = new HashSet<>(deletedKeys);
		// An extractor may ask to recompute other paths than the changed one, such as files that
		// depend on a changed or deleted file.
		Set<String> pathsToRecompute = calculatePathsToRecompute(languagesByPath, deletedKeySet);

		// Filter out deleted paths
		pathsToRecompute.removeAll(deletedKeySet);

		// Recompute paths outside the delta are not yet loaded, so they are looked up here; paths
		// missing from the content index are skipped in the loop below.
		fetchAdditionalPaths(pathsToRecompute, elementsByPath);

		PairList<String, TypeInfo> typeIndexValuesToSet = new PairList<>();
		PairList<String, String> typeDeltaIndexValuesToSet = new PairList<>();

		for (String path : pathsToRecompute) {
			TokenElementInfo element = elementsByPath.get(path);
			if (element != null) {
				extractTypes(element, typeIndexValuesToSet, typeDeltaIndexValuesToSet);
			}
		}

		typeIndex.setValues(typeIndexValuesToSet);
		typeDeltaIndex.setEntries(typeDeltaIndexValuesToSet);
	}

	private Map<String, ELanguage> getLanguageByUniformPath(Map<String, TokenElementInfo> elementsByPath)
			throws StorageException {
		// Language is taken from either the added/changed element (current revision)
		// or, for deleted files, from the previous index lookup
		Map<String, ELanguage> languagesByPath = new HashMap<>();
		for (Map.Entry<String, TokenElementInfo> entry : elementsByPath.entrySet()) {
			languagesByPath.put(entry.getKey(), entry.getValue().getLanguage());
		}
		// The previous revision index may be absent; then deleted paths have no language and are
		// skipped in calculatePathsToRecompute.
		if (previousBasicContentIndex != null) {
			languagesByPath.putAll(
					previousBasicContentIndex.getLanguagesByPath(contentDelta.getDeletedKeysAsStrings()));
		}
		return languagesByPath;
	}

	private Set<String> calculatePathsToRecompute(
			Map<String, ELanguage> languagesByPath,
			Set<String> deletedKeySet
	) throws StorageException {
		Set<String> pathsToRecompute = new HashSet<>();
		// iterate over all paths in the content delta
		for (String uniformPath : contentDelta.getAllKeysAsStrings()) {
			// Architecture files never contribute types, so they trigger no recomputation.
			if (UniformPathUtils.isArchitectureFile(uniformPath)) {
				continue;
			}
			ELanguage language = languagesByPath.get(uniformPath);
			if (language == null) {
				// A missing language is expected for deleted paths and only logged for others.
				if (!deletedKeySet.contains(uniformPath)) {
					LOGGER.error("No language set for uniform path {}, skipping type extraction.", uniformPath);
				}
				continue;
			}
			ITypeExtractor typeExtractor = DependencyAnalysisFactory.createTypeExtractor(
					language,
					new TypeExtractionIndexes(contentIndex, pythonPackagePathsIndex)
			);
			pathsToRecompute.addAll(typeExtractor.getPathsToRecompute(uniformPath, contentIndex));
		}
		return pathsToRecompute;
	}

	private void fetchAdditionalPaths(Set<String> pathsToRecompute, Map<String, TokenElementInfo> elementsByPath)
			throws StorageException {
		Set<String> additionalPaths = new HashSet<>(pathsToRecompute);
		additionalPaths.removeAll(elementsByPath.keySet());
		if (!additionalPaths.isEmpty()) {
			elementsByPath.putAll(contentIndex.getTokenElementsByUniformPath(additionalPaths));
		}
	}

	private void extractTypes(
			TokenElementInfo tokenElement,
			PairList<String, TypeInfo> typeIndexValuesToSet,
			PairList<String, String> typeDeltaIndexValuesToSet
	) {
		String uniformPath = tokenElement.getUniformPath();

		if (UniformPathUtils.isArchitectureFile(uniformPath)) {
			return;
		}

		String content = tokenElement.getText();
		ELanguage language = tokenElement.getLanguage();

		ITypeExtractor typeExtractor = DependencyAnalysisFactory.createTypeExtractor(
				language, new TypeExtractionIndexes(contentIndex, pythonPackagePathsIndex)
		);

		// Only C, C++ and MS CLI languages get a CppTypeExtractor, so the casts rely on this
		// language check.
		if (LanguageGroups.C_CPP_AND_MS_CLI.contains(language)) {
			((CppTypeExtractor) typeExtractor).setPerformCaseSensitiveHeaderResolution(
					performCaseSensitiveHeaderResolution);
			((CppTypeExtractor) typeExtractor).setFindCppDependenciesInExcludedCode(findCppDependenciesInExcludedCode);
		}

		try {
			// The hash is recorded before extraction, so the delta index entry is written even if
			// extraction fails and no type entry is stored for the path.
			String hash = ContainerInfo.calculateContentDigest(content);
			typeDeltaIndexValuesToSet.add(uniformPath, hash);

			List<Type> types = typeExtractor.extractTypes(uniformPath, content, language);
			typeIndexValuesToSet.add(uniformPath, new TypeInfo(types));
		} catch (SolmeRioException e) {
			// A failure for one file is logged and does not stop extraction for the other paths.
			LOGGER.warn("Failed to extract types for '" + uniformPath + "': " + e.getMessage(), e);
		}
	}
}
