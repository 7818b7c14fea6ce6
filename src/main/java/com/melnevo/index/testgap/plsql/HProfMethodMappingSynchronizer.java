/*
 * Keeps the profiler method mappings in step with changed source files. Mappings of deleted files
 * are removed, and each added or changed PL/SQL file gets its mappings recomputed from its shallow
 * entities and stored as a whole. Files without token elements or in other languages are skipped.
 */
package com.melnevo.index.testgap.plsql;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.SourceLocation;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Maps the procedures and functions of PL/SQL packages to the names the hierarchical profiler reports for them
 * ({@code PACKAGE.METHOD}, upper case) and stores these mappings for the changed files.
 */
public class HProfMethodMappingSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Keys of the content token element index that were added, changed or deleted since the last
	 * run.
	 */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private HProfMethodMappingIndex mappingIndex;

	@Override
	public void execute() throws Exception {
		// Deletions are applied first; the added or changed paths then overwrite their whole
		// mapping.
		mappingIndex.removeMappings(contentDelta.getDeletedKeysAsStrings());
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		// Looked up as one batch and read by position, so elements.get(i) belongs to paths.get(i).
		List<TokenElementInfo> elements = tokenElementIndex.getTokenElements(paths);
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element == null || element.getLanguage() != ELanguage.PLSQL) {
				continue;
			}
			HashMap<String, SourceLocation> mappings = new HashMap<>();
			for (ShallowEntity entity : element.getShallowEntitiesWithoutPreprocessorTokens()) {
				collectMethods(paths.get(i), entity, mappings);
			}
			// Stored even when empty, replacing any earlier mappings of the file.
			mappingIndex.setMappings(paths.get(i), mappings);
		}
	}

	/** Collects the methods of the packages (types with a name) among the entity and its descendants. */
	private static void collectMethods(String uniformPath, ShallowEntity entity,
			HashMap<String, SourceLocation> mappings) {
		// Only named TYPE entities count as packages, and only their direct named METHOD children
		// are mapped; for example, package pkg with function calc becomes PKG.CALC with the
		// function's start and end lines.
		if (entity.getType() == EShallowEntityType.TYPE && entity.getName() != null) {
			for (ShallowEntity method : entity.getChildrenOfType(EShallowEntityType.METHOD)) {
				if (method.getName() != null) {
					mappings.put((entity.getName() + "." + method.getName()).toUpperCase(Locale.ROOT),
							new SourceLocation(uniformPath,
									new LineBasedRegion(method.getStartLine(), method.getEndLine())));
				}
			}
		}
		// Recursion goes into all children, so nested packages are found too; when a name repeats,
		// the later entry overwrites the earlier one.
		for (ShallowEntity child : entity.getChildren()) {
			collectMethods(uniformPath, child, mappings);
		}
	}
}
