package com.melnevo.index.resource.reparsing_dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorRerunDefineTreesIndex.DefineTree;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Determines which C/C++ files must be preprocessed again in a commit because a file they (transitively) include
 * changed. For each added, changed or deleted file the define tree is computed and compared with the one of the
 * parent revision. The transitive includers of all changed files are recorded as having a changed include tree; the
 * transitive includers of files whose define tree changed are recorded as potentially having changed tokens, as only
 * these can be preprocessed differently. Both sets are stored in the {@link ReparseRequiredIndex} for the scheduling
 * commit. Without parent dependency indices, the define trees are still stored but empty sets are persisted.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class PreprocessorIncludeReparseTrigger extends ChangeProcessorAnalysisStep {

	/** The languages whose files are preprocessed with includes. */
	public static final Set<ELanguage> RELEVANT_LANGUAGES = LanguageGroups.C_AND_DERIVATIVES;

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicContentIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** Prior revisions' dependency indices, for the transitive expansion of includers. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<PreprocessorIncludeReparsingDependencyIndex> parentReparsingDependencyIndices;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private PreprocessorRerunDefineTreesIndex parentDefineTreesIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreprocessorRerunDefineTreesIndex defineTreesIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ReparseRequiredIndex reparseRequiredIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();
		List<String> addedOrChangedUniformPaths = basicContentIndexDelta.getAddedOrChangedKeysAsStrings();

		Map<String, DefineTree> newDefineTrees = computeDefineTrees(addedOrChangedUniformPaths);
		List<String> pathsWithoutDefineTree = new ArrayList<>(deletedUniformPaths);
		addedOrChangedUniformPaths.stream().filter(path -> !newDefineTrees.containsKey(path))
				.forEach(pathsWithoutDefineTree::add);
		defineTreesIndex.setDefineTrees(newDefineTrees);
		defineTreesIndex.removeDefineTrees(pathsWithoutDefineTree);

		if (parentReparsingDependencyIndices.isEmpty()) {
			reparseRequiredIndex.storeAdditionalUniformPathsForReparsing(getSchedulingCommit(), Set.of(), Set.of());
			return;
		}

		List<String> changedPaths = new ArrayList<>(newDefineTrees.keySet());
		changedPaths.addAll(deletedUniformPaths);
		Map<String, DefineTree> parentDefineTrees = parentDefineTreesIndex.getDefineTrees(changedPaths);
		Set<String> pathsWithChangedDefineTree = new HashSet<>();
		for (Map.Entry<String, DefineTree> entry : newDefineTrees.entrySet()) {
			if (!entry.getValue().equals(parentDefineTrees.get(entry.getKey()))) {
				pathsWithChangedDefineTree.add(entry.getKey());
			}
		}
		// a deleted file only matters for its includers if it had directives
		for (String deletedPath : deletedUniformPaths) {
			DefineTree parentTree = parentDefineTrees.get(deletedPath);
			if (parentTree != null && !parentTree.defineTree().isEmpty()) {
				pathsWithChangedDefineTree.add(deletedPath);
			}
		}

		Set<String> pathsWithPotentialTokenChange = retainAlive(transitivelyExpandIncluders(pathsWithChangedDefineTree),
				addedOrChangedUniformPaths, deletedUniformPaths);
		Set<String> pathsIncludingChangedFiles = retainAlive(transitivelyExpandIncluders(new HashSet<>(changedPaths)),
				addedOrChangedUniformPaths, deletedUniformPaths);
		reparseRequiredIndex.storeAdditionalUniformPathsForReparsing(getSchedulingCommit(),
				pathsWithPotentialTokenChange, pathsIncludingChangedFiles);
	}

	/** Computes the define trees of the given files that are of a relevant language. */
	private Map<String, DefineTree> computeDefineTrees(List<String> uniformPaths) throws StorageException {
		Map<String, DefineTree> result = new HashMap<>();
		for (BasicTokenElementInfo element : basicTokenElementIndex.getTokenElements(uniformPaths)) {
			if (element != null && RELEVANT_LANGUAGES.contains(element.getLanguage())) {
				result.put(element.getUniformPath(), DefineTree.fromTokens(
						ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath())));
			}
		}
		return result;
	}

	/**
	 * Returns the files that include one of the given files, directly or transitively, according to the parent
	 * revisions' dependency indices.
	 */
	private Set<String> transitivelyExpandIncluders(Set<String> includedPaths) throws StorageException {
		Set<String> result = new HashSet<>();
		Set<String> currentPaths = includedPaths;
		while (!currentPaths.isEmpty()) {
			List<String> tokens = currentPaths.stream()
					.map(PreprocessorIncludeReparsingDependencyIndex::buildIncludeToken).distinct()
					.collect(Collectors.toList());
			Set<String> includers = new HashSet<>();
			for (PreprocessorIncludeReparsingDependencyIndex parentIndex : parentReparsingDependencyIndices) {
				for (List<String> perToken : parentIndex.getPathsDependingOnTokens(tokens)) {
					if (perToken != null) {
						includers.addAll(perToken);
					}
				}
			}
			includers.removeAll(result);
			result.addAll(includers);
			currentPaths = includers;
		}
		return result;
	}

	/** Removes the paths changed or deleted in this revision and those that no longer exist. */
	private Set<String> retainAlive(Set<String> paths, List<String> addedOrChangedPaths, List<String> deletedPaths)
			throws StorageException {
		paths.removeAll(addedOrChangedPaths);
		paths.removeAll(deletedPaths);
		return basicTokenElementIndex.getContainedUniformPaths(new ArrayList<>(paths));
	}
}
