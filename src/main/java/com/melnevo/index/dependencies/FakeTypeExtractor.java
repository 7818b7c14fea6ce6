package com.melnevo.index.dependencies;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A type extractor that derives a type name from the uniform path by stripping the file extension, replacing '.' by
 * '_' and '/' by '.'.
 */
public class FakeTypeExtractor extends TypeExtractorBase {

	/** File extensions for which no types are extracted. */
	private static final Set<String> IGNORED_EXTENSIONS = CollectionUtils.asHashSet("csproj");

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		// Paths like "proj/app.csproj" produce no types at all.
		if (IGNORED_EXTENSIONS.contains(UniformPathUtils.getExtension(uniformPath))) {
			return Collections.emptyList();
		}

		int extensionStart = uniformPath.lastIndexOf('.');
		// For "src/a.b/.gitignore" the last dot directly follows the slash, so nothing is
		// stripped; "src/x.cs" becomes "src/x".
		if (extensionStart > uniformPath.lastIndexOf('/') + 1) {
			// only strip a dot within the file name, not a leading dot or one in a directory name
			uniformPath = uniformPath.substring(0, extensionStart);
		}

		// Dots must be replaced before slashes become dots, otherwise remaining dots would be
		// indistinguishable from path separators; "a/b.c" (after stripping) gives "a.b_c".
		uniformPath = uniformPath.replace('.', '_');
		uniformPath = uniformPath.replace('/', '.');

		return toType(uniformPath);
	}

}
