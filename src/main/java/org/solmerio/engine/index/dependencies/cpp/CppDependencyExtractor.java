package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Dependency extractor for C/C++. */
public class CppDependencyExtractor extends DependencyExtractorBase {

	/** The languages whose dependencies this extractor extracts. */
	public static final Set<ELanguage> ACCEPTED_LANGUAGES = LanguageGroups.C_CPP_AND_MS_CLI;

	/**
	 * Maps each dependency name to all locations where it occurs; returned as this file's
	 * dependencies.
	 */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<String, ElementLocation>();

	/** Characters that can appear around the filename in a include string */
	private static final Set<Character> CHARS_BEFORE_OR_AFTER_FILENAME_IN_INCLUDE = CollectionUtils.asHashSet('"',
			' ', '<', '>');

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();

		// Lists nested entities as well, so methods inside classes and namespaces are visited.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			extractDependencyFromEntity(settings.includeThirdPartyDependencies, entity);
		}

		return Collections.singletonList(new TypeDependencies(uniformPath, dependencies));
	}

	/** Helper method for extracting the dependency from a given entity. */
	private void extractDependencyFromEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		switch (entity.getType()) {
		case META:
			extractDependencyFromMetaEntity(includeThirdPartyDependencies, entity);
			break;
		case METHOD:
			extractDependencyFromMethodEntity(includeThirdPartyDependencies, entity);
			break;
		default:
			break;
		}
	}

	/** Returns whether the given method entity is a declaration. */
	private static boolean isMethodDeclaration(ShallowEntity entity) {
		return entity.getSubtype().contains("declaration");
	}

	/** Extracts dependency from method entity. */
	private void extractDependencyFromMethodEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		// Only declarations depend on a method type, since CppTypeExtractor registers definitions.
		// Pure virtual ones are skipped because no definition belongs to them.
		if (isMethodDeclaration(entity) && !isPureVirtual(entity)) {
			String methodName = CppDependencyUtils.getMethodName(entity);
			// Null means an enclosing scope is anonymous; no name can match a registered type.
			if (methodName == null) {
				return;
			}
			addDependency(CppTypeExtractor.METHOD_TYPE_PREFIX + methodName, createLocation(entity),
					includeThirdPartyDependencies);
		}
	}

	/** Extracts dependency from meta entity in case this is a header. */
	private void extractDependencyFromMetaEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(entity.getSubtype());
		if (matcher.find()) {
			// The captured include may still carry quotes, angle brackets or spaces.
			String includedFilePath = cleanupHeaderString(matcher.group(1));
			addHeaderInclude(includedFilePath, createLocation(entity), includeThirdPartyDependencies);
		}
	}

	/**
	 * Cleans up the include statement. We remove leading and trailing whitespaces, quotation marks and brackets, which
	 * may be included sometimes (between <> or "") so the actual parsed filename is left. For e.g.:
	 *
	 * <pre>
	 * // File:folder/file.extension
	 * 
	 * void f(); 
	 * 
	 * // Import part
	 * #include "folder/../file.extension"
	 * #include    "folder/../file.extension  "
	 * #include    <folder/../file.extension>
	 * #include    < folder/../file.extension >
	 * </pre>
	 */
	private static String cleanupHeaderString(String includedFilePath) {
		// Example: "< a.h >" has start 2 and end 5, giving "a.h". If every character is a
		// delimiter, start 0 and the full length are kept, so the input is returned unchanged.
		int start = 0;
		for (int i = 0; i < includedFilePath.length(); i++) {
			if (!CHARS_BEFORE_OR_AFTER_FILENAME_IN_INCLUDE.contains(includedFilePath.charAt(i))) {
				start = i;
				break;
			}
		}
		int end = includedFilePath.length();
		// Stops before index 0. A one-character string keeps end at its length.
		for (int i = includedFilePath.length() - 1; i > 0; i--) {
			if (!CHARS_BEFORE_OR_AFTER_FILENAME_IN_INCLUDE.contains(includedFilePath.charAt(i))) {
				end = i + 1;
				break;
			}
		}
		return includedFilePath.substring(start, end);
	}

	/** Helper method to create a location for the given shallow entity. */
	private TextRegionLocation createLocation(ShallowEntity entity) {
		return createLocation(uniformPath, entity.includedTokens());
	}

	/** Adds a dependency. */
	private void addDependency(String dependency, TextRegionLocation location, boolean includeThirdPartyDependencies) {
		// Without third-party dependencies, names unknown to the lookup environment, such as
		// system headers, are dropped.
		if (includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(dependency)) {
			dependencies.add(dependency, location);
		}
	}

	/**
	 * Adds a header include dependency.
	 * 
	 */
	private void addHeaderInclude(String include, TextRegionLocation location, boolean includeThirdPartyDependencies) {

		// For the resolution it does not matter which compiler is used.
		include = FileSystemUtils.normalizeSeparatorsPlatformIndependently(include);

		// Remove redundant paths
		include = UniformPathUtils.cleanPath(include);

		// If the include is inside a subfolder (thus it can be accessed and using "../")
		// then it should have a form that is similar to as one without referencing "../".
		include = include.replaceFirst("^(\\.\\./)*", "");

		// Must match CppTypeExtractor, which lowercases header types through the same method
		// unless case-sensitive resolution is set; otherwise lookups miss. Leading "../" was
		// stripped above, so "../../inc/a.h" becomes "inc/a.h".
		if (!settings.performCaseSensitiveHeaderResolution) {
			include = CppDependencyUtils.normalizeHeaderPath(include);
		}

		// The prefix must equal the one used when header types are registered. Those are
		// registered per path suffix, so a partial include path can still match.
		String dependency = CppTypeExtractor.HEADER_TYPE_PREFIX + include;

		addDependency(dependency, location, includeThirdPartyDependencies);
	}

	/** Returns whether the given function is pure virtual. */
	private static boolean isPureVirtual(ShallowEntity method) {
		List<IToken> tokens = method.includedTokens();
		int length = tokens.size();
		// Needs at least four tokens to test for "= 0" followed by a final token such as ";".
		if (length <= 3) {
			return false;
		}

		return tokens.get(length - 3).getType() == ETokenType.EQ && tokens.get(length - 2).getText().equals("0");
	}

}
