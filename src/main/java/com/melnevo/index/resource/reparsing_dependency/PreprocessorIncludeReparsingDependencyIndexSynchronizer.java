/*
 * Turns one batch of changes in the token element index into a single update of the include
 * dependency index. Deleted paths are collected as paths to clear, together with changed paths
 * whose element is missing or not in a relevant language. Every other changed path is scanned
 * again and mapped to its include tokens. Both results go to the dependency index in one call at
 * the end, so each run writes only the paths in this delta.
 */
package com.melnevo.index.resource.reparsing_dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Updates the {@link PreprocessorIncludeReparsingDependencyIndex} for the C/C++ files changed in the
 * {@link BasicTokenElementIndex}: records the include directives of added and changed files and drops deleted files.
 */
public class PreprocessorIncludeReparsingDependencyIndexSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicContentIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreprocessorIncludeReparsingDependencyIndex reparsingDependencyIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();
		Map<String, ArrayList<String>> includeTokensByPath = new HashMap<>();
		List<String> noLongerRelevantPaths = new ArrayList<>(deletedUniformPaths);
		List<String> changedPaths = basicContentIndexDelta.getAddedOrChangedKeysAsStrings();
		// The returned list is read by position, one element per changed path, with null where the
		// index holds none.
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			// A null element means the path is no longer in the token index; it is treated like a
			// language change, and its old includes are dropped.
			if (element == null || !PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES.contains(element.getLanguage())) {
				// a file that changed its language no longer includes anything
				noLongerRelevantPaths.add(changedPaths.get(i));
				continue;
			}
			// Keyed by the element's own uniform path. The set is copied into an ArrayList, so the
			// stored order is the order in which each include first occurs in the file.
			includeTokensByPath.put(element.getUniformPath(), new ArrayList<>(collectIncludeTokens(element)));
		}
		reparsingDependencyIndex.putUpdatedValuesForChangedPaths(includeTokensByPath, noLongerRelevantPaths);
	}

	/** Returns the include tokens of the include directives of the element, in order and without duplicates. */
	private static Set<String> collectIncludeTokens(BasicTokenElementInfo element) {
		// The LinkedHashSet keeps the first occurrence of each token and drops repeats, so a
		// header included at two places yields one token, at the position of the earlier include.
		Set<String> tokens = new LinkedHashSet<>();
		// The stored text is scanned again with the element's language and path, and only the
		// include directives found among those tokens contribute.
		for (IncludeDirective directive : IncludeDirective.createFromTokens(
				ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath()))) {
			tokens.add(PreprocessorIncludeReparsingDependencyIndex.buildIncludeToken(directive.getIncludedFilePath()));
		}
		return tokens;
	}
}
