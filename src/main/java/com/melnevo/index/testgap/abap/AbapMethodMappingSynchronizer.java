/*
 * For each added or changed ABAP file, walks its shallow entity tree and stores the file's mapping
 * from coverage keys to block line ranges; mappings of deleted files are removed. The object name
 * comes from the file name. A class name is carried down from the nearest named TYPE entity to the
 * blocks below it.
 */
package com.melnevo.index.testgap.abap;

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

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Maps the processing blocks of changed ABAP files to the keys the coverage analyzer reports for them: the object is
 * the file's name, the class the enclosing class (if any), the type the kind of block (e.g. {@code METHOD},
 * {@code FORM}, {@code FUNCTION}) and the name the block's name, all in upper case.
 */
public class AbapMethodMappingSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapScovMethodMappingIndex mappingIndex;

	@Override
	public void execute() throws Exception {
		// Deletions are handled before the loop and do not depend on the added or changed files.
		mappingIndex.removeMappings(contentDelta.getDeletedKeysAsStrings());
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		// Positional: entry i belongs to paths[i]. Null or non-ABAP entries are skipped, so no
		// setMappings call is made for those files.
		List<TokenElementInfo> elements = tokenElementIndex.getTokenElements(paths);
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element == null || element.getLanguage() != ELanguage.ABAP) {
				continue;
			}
			// Example: src/zreport.abap gives the object name ZREPORT.
			String objectName = FileSystemUtils
					.getFilenameWithoutExtension(FileSystemUtils.getLastPathSegment(paths.get(i))).toUpperCase(Locale.ROOT);
			// Built fresh per file, so it holds only the blocks found now; a file without blocks
			// gets an empty map.
			HashMap<String, SourceLocation> mappings = new HashMap<>();
			for (ShallowEntity entity : element.getShallowEntitiesWithoutPreprocessorTokens()) {
				// Top-level entities start without an enclosing class.
				collectBlocks(paths.get(i), objectName, null, entity, mappings);
			}
			mappingIndex.setMappings(paths.get(i), mappings);
		}
	}

	/** Collects the processing blocks among the entity and its descendants. */
	private static void collectBlocks(String uniformPath, String objectName, @Nullable String className,
			ShallowEntity entity, HashMap<String, SourceLocation> mappings) {
		String name = entity.getName();
		// Only named METHOD entities become blocks, with their subtype as the block kind. If two
		// blocks in one file produce the same key, the later line range wins.
		if (entity.getType() == EShallowEntityType.METHOD && name != null) {
			ScovIdFeature feature = new ScovIdFeature(objectName, className,
					entity.getSubtype().toUpperCase(Locale.ROOT), name.toUpperCase(Locale.ROOT));
			mappings.put(feature.getMethodKey(),
					new SourceLocation(uniformPath, new LineBasedRegion(entity.getStartLine(), entity.getEndLine())));
		}
		// Descendants inherit the class of the nearest named TYPE ancestor; an unnamed TYPE or any
		// other entity passes the outer class on unchanged.
		String childClassName = className;
		if (entity.getType() == EShallowEntityType.TYPE && name != null) {
			childClassName = name.toUpperCase(Locale.ROOT);
		}
		for (ShallowEntity child : entity.getChildren()) {
			collectBlocks(uniformPath, objectName, childClassName, child, mappings);
		}
	}
}
