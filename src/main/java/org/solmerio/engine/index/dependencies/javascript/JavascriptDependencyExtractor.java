/*
 * Collects the dependencies of one JavaScript or TypeScript file. ES6 imports, CommonJS requires
 * and triple-slash reference directives go into one location map keyed by dependency type, and
 * that map becomes the TypeDependencies of the file's own file type. Closure dependencies instead
 * yield one TypeDependencies per namespace. The ES6 and CommonJS extractors are given this
 * instance, whose public resolve methods take a quoted import string, rewrite it through the
 * tsconfig path mappings, and resolve it either as a relative path against known types or by
 * matching type-name suffixes. The resolve methods read the mappings that extractDependencies
 * stores first, so it must run before them for the current file.
 */
package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.ClosureDependencyResult;
import eu.galriro.check.framework.util.javascript.ClosureJavaScriptDependencyExtractor;
import eu.galriro.check.framework.util.javascript.JavascriptDependencyUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.javascript.ES6DependencyExtractor;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link DependencyExtractorBase} which extracts dependencies for
 * javascript/typescript files.
 */
public class JavascriptDependencyExtractor extends DependencyExtractorBase {

	/**
	 * Matches ".tsx", ".d.ts" or ".ts" only at the end of the string; the match start is where the
	 * extension is cut, so "./lib/util.d.ts" becomes "./lib/util".
	 */
	private static final String TYPESCRIPT_FILE_EXTENSION_REGEX = "(\\.tsx$|(\\.d)?\\.ts$)";

	/**
	 * Replaced on every extractDependencies call and read by resolvePathMappings, so it reflects
	 * the configs that apply to the file being extracted; before the first call it is null and
	 * resolving would throw a NullPointerException.
	 */
	private TypescriptPathMappings pathMappings;

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		// Loaded before the sub-extractors are created and used, because resolving their imports
		// goes through resolvePathMappings, which reads this field.
		pathMappings = tsconfigPathsIndex.getKnownPathMappings(uniformPath);
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
		ES6DependencyExtractor es6Extractor = new ES6DependencyExtractor(this);
		CommonJSDependencyExtractor commonJSExtractor = new CommonJSDependencyExtractor(this);

		// All three sources add to the same map, so one dependency type can collect locations from
		// several kinds of import.
		dependencyLocations.addAll(es6Extractor.getDependenciesLocations(tokenElementInfo));
		dependencyLocations.addAll(getTypeScriptDependencies(tokenElementInfo));
		dependencyLocations.addAll(commonJSExtractor.getDependenciesLocations(tokenElementInfo));

		// Closure namespace dependencies come first in the returned list and the file type's own
		// dependencies are appended last.
		List<TypeDependencies> typeDependencies = new ArrayList<>(getClosureDependencies(tokenElementInfo));

		typeDependencies.add(createTypeDependencies(tokenElementInfo, dependencyLocations));
		return typeDependencies;
	}

	/**
	 * Extracts dependencies from /// <reference types=... /> or /// <reference
	 * path=... ./> comments
	 */
	private ListMap<String, ElementLocation> getTypeScriptDependencies(TokenElementInfo tokenElementInfo) {
		ListMap<String, ElementLocation> locations = new ListMap<>();

		// Only META entities whose subtype is exactly "triple slash directive import" are
		// considered; every other entity is skipped.
		for (ShallowEntity entity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (entity.getType() != EShallowEntityType.META
					|| !entity.getSubtype().equals("triple slash directive import")) {
				continue;
			}

			// For a name like path="./lib/util.d.ts" />, removing whitespace, taking the part
			// after the last '=' and dropping "/>" and quotes leaves ./lib/util.d.ts.
			String referencePath = StringUtils.removeWhitespace(entity.getName());
			referencePath = StringUtils.getLastPart(referencePath, '=');
			referencePath = StringUtils.removeAll(referencePath, new String[] { "/>", "\"", "'" });

			Matcher extensionMatcher = Pattern.compile(TYPESCRIPT_FILE_EXTENSION_REGEX).matcher(referencePath);
				// References without a TypeScript extension, such as types="node", do not match
				// and add no dependency.
				if (!extensionMatcher.find()) {
					continue;
				}

				referencePath = referencePath.substring(0, extensionMatcher.start());

				// The extensionless path is resolved against this file's uniform path before it is
				// turned into a file type.
				String typeName = createTypeNameFromPathOrEntityName(referencePath);
				String fileType = JavascriptDependencyUtils.createFileType(typeName);
				// The dependency is kept only when some known type starts with this file type, so
				// references to files outside the indexed types are dropped.
				if (typeLookupEnvironment.hasTypeWithPrefix(fileType)) {
					locations.add(fileType, createDependencyLocation(tokenElementInfo, entity));
				}
			}
		return locations;
	}

	/**
	 * Builds one TypeDependencies per namespace reported by the Closure extractor. Each dependency
	 * key of that namespace maps to the locations of all of its tokens in this file.
	 */
	private List<TypeDependencies> getClosureDependencies(TokenElementInfo tokenElementInfo) {
		List<TypeDependencies> result = new ArrayList<>();
		ClosureDependencyResult closureDependencies = new ClosureJavaScriptDependencyExtractor()
				.getActualDependencies(tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens(),
						tokenElementInfo.getTokens());
		Map<String, SetMap<String, IToken>> dependenciesByNamespace = closureDependencies.getDependenciesByNamespace();
		for (Map.Entry<String, SetMap<String, IToken>> namespaceDependencies : dependenciesByNamespace.entrySet()) {
			SetMap<String, IToken> dependencies = namespaceDependencies.getValue();
			ListMap<String, ElementLocation> locations = new ListMap<>();
			for (Map.Entry<String, Set<IToken>> dependencyTokens : dependencies.entrySet()) {
				locations.addAll(dependencyTokens.getKey(),
						dependencyTokens.getValue().stream().map(token -> createLocation(uniformPath, token))
								.collect(Collectors.toList()));
			}
			result.add(new TypeDependencies(namespaceDependencies.getKey(), locations));
		}
		return result;
	}

	/** Creates the {@link TypeDependencies} of the file type itself. */
	private static TypeDependencies createTypeDependencies(TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// Uses the same conversion and file-type construction as JavascriptTypeExtractor uses for
		// the file's own type, so the dependencies are attached to the type that file registers.
		String fileTypePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(tokenElementInfo.getUniformPath());
		return new TypeDependencies(JavascriptDependencyUtils.createFileType(fileTypePrefix), locations);
	}

	/** Creates the {@link TextRegionLocation} where the dependency is defined. */
	public static TextRegionLocation createDependencyLocation(TokenElementInfo tokenElementInfo,
			ShallowEntity entity) {
		// The location is the entity's first token in this file's token list.
		return DependencyExtractorBase.createLocation(tokenElementInfo.getUniformPath(),
				tokenElementInfo.getTokens().get(entity.getStartTokenIndex()));
	}

	/**
	 * Removes any quotes, resolves the path against this file's uniform path and normalizes its
	 * slashes.
	 */
	private String createTypeNameFromPathOrEntityName(String relativePath) {
		// remove quotes
		relativePath = StringUtils.removeAll(relativePath, new String[] { "\"", "'" });

		{
			String fullPath = UniformPathUtils.resolveRelativePath(this.uniformPath, relativePath);
			return JavascriptDependencyUtils.normalizeSlashes(fullPath);
		}
	}

	/**
	 * A star import has no member names, so resolution targets the module's file type as a whole.
	 */
	public List<String> resolveStarDependency(String importString) {
		return resolveDependency(true, importString, Collections.emptyList());
	}

	public List<String> resolveSingleDependency(String importString, String member) {
		return resolveMemberDependencies(importString, Collections.singletonList(member));
	}

	/**
	 * Each member is resolved as a suffix of the module's type prefix; members that cannot be
	 * resolved are left out of the result.
	 */
	public List<String> resolveMemberDependencies(String importString, List<String> members) {
		return resolveDependency(false, importString, members);
	}

	private List<String> resolveDependency(boolean starImport, String importString, List<String> suffixes) {
		// The import string must still carry its surrounding quotes: the first and last characters
		// are dropped, so "'./a'" becomes ./a. A string shorter than two characters makes
		// substring throw.
		String unquotedImportString = importString.substring(1, importString.length() - 1);

		// Path mappings are applied before classifying the import, so a mapped alias comes back as
		// "./…" or "../…" and takes the relative branch.
		unquotedImportString = resolvePathMappings(unquotedImportString);

		if (isRelativePath(unquotedImportString, starImport)) {
			return handleRelativePath(starImport, suffixes, unquotedImportString);
		} else if (unquotedImportString.startsWith("file://")) {
			return handleAbsolutePath(starImport, suffixes, unquotedImportString.substring("file://".length()));
		} else if (unquotedImportString.startsWith("/")) {
			return handleAbsolutePath(starImport, suffixes, unquotedImportString);
		} else {
			return handleUnanchoredPath(starImport, unquotedImportString, suffixes);
		}
	}

	/**
	 * A leading "." always counts as relative. Otherwise the import is resolved against this
	 * file's path (as a file type for star imports) and counts as relative only if some known type
	 * has that prefix.
	 */
	private boolean isRelativePath(String unquotedImportString, boolean starImport) {
		if (unquotedImportString.startsWith(".")) {
			return true;
		}

		// Interpret an import that resolves to a known type relative to this file as
		// relative
		String typePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(
				UniformPathUtils.resolveRelativePath(this.uniformPath, unquotedImportString));
		if (starImport) {
			typePrefix = JavascriptDependencyUtils.createFileType(typePrefix);
		}

		return typeLookupEnvironment.hasTypeWithPrefix(typePrefix);
	}

	/**
	 * Relative imports are returned unchanged. For other imports, the candidates from the mappings
	 * are tried in their returned order, and the first one that some known type starts with is
	 * rewritten relative to this file's directory. For example, from src/app/main.ts the candidate
	 * src/lib/util becomes ../lib/util and src/app/x becomes ./x.
	 */
	private String resolvePathMappings(String importString) {
		if (importString.startsWith(".")) {
			return importString;
		}

		List<String> potentialResolutions = this.pathMappings.resolvePathPrefix(importString);

		for (String potentialResolution : potentialResolutions) {
			String typeFormat = JavascriptDependencyUtils.convertUniformPathToTypeFormat(potentialResolution);

			if (typeLookupEnvironment.hasTypeWithPrefix(typeFormat)) {
				String relativePath = Path.of(UniformPathUtils.getParentPath(this.uniformPath))
						.relativize(Path.of(potentialResolution)).toString();
				if (!relativePath.startsWith("../")) {
					relativePath = "./" + relativePath;
				}
				return relativePath;
			}
		}
		// If no mapping or no candidate matches a known type, the import is left as written.
		return importString;
	}

	private List<String> handleHeuristically(boolean starImport, String unquotedImportString,
			List<String> suffixes) {
		if (starImport) {
			return handleStarImportHeuristically(unquotedImportString);
		} else {
			return handleImportHeuristically(unquotedImportString, suffixes);
		}
	}

	/**
	 * Make an inexact guess for a single star import by searching for a given import
	 * prefix being a type itself or having a type as a proper prefix.
	 */
	private List<String> handleStarImportHeuristically(String unquotedImportString) {
		// Looks up a type ending with the normalized import, then one ending with the import
		// followed by "index". With third-party dependencies enabled, an unmatched import becomes
		// "file:" plus the normalized name; otherwise nothing is returned.
		String normalized = JavascriptDependencyUtils.convertUniformPathToTypeFormat(unquotedImportString);

		String starImportType;

		// Tries the import as a type first, then as a directory holding index. The normalized name
		// keeps its case for both suffix lookups.
		if (typeLookupEnvironment.getTypeWithMatchingSuffix(normalized).isPresent()) {
			starImportType = typeLookupEnvironment.getTypeWithMatchingSuffix(normalized).get();
		} else if (typeLookupEnvironment.getTypeWithMatchingSuffix(String.join(".", normalized, "index")).isPresent()) {
			starImportType = typeLookupEnvironment.getTypeWithMatchingSuffix(String.join(".", normalized, "index")).get();
		} else if (settings.includeThirdPartyDependencies) {
			return Collections.singletonList("file:".concat(normalized));
		} else {
			return Collections.emptyList();
		}

		// A matched type is reported only if it starts with "file:"; any other match yields an
		// empty list.
		if (starImportType.startsWith("file:")) {
			return Collections.singletonList(starImportType);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Make an inexact guess for a single member import by searching that an import
	 * prefix being a type itself or having a type as proper prefix.
	 */
	private List<String> handleImportHeuristically(String unquotedImportString, List<String> suffixes) {
		// Without member names there is nothing to resolve.
		if (suffixes.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> results = new ArrayList<>(suffixes.size());

		String prefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(unquotedImportString);

		// For named imports the first suffix should definitely be constructable
		// from the unquoted import string!
		String firstSuffix = suffixes.get(0);

		{
			// The first member settles the prefix: prefix.first is tried, then prefix.index.first.
			// If only the index form matches, the prefix gains ".index" for all remaining members.
			// If neither matches, every member is reported as a third-party dependency when that
			// is enabled.
			Optional<String> possibleTypeForFirstSuffix = typeLookupEnvironment
					.getTypeWithMatchingSuffix(String.join(".", prefix, firstSuffix));
			if (possibleTypeForFirstSuffix.isPresent()) {
				results.add(possibleTypeForFirstSuffix.get());
			} else {
				Optional<String> possibleTypeForFirstSuffixWithIndexAppended = typeLookupEnvironment
						.getTypeWithMatchingSuffix(String.join(".", prefix, "index", firstSuffix));
				if (possibleTypeForFirstSuffixWithIndexAppended.isPresent()) {
					results.add(possibleTypeForFirstSuffixWithIndexAppended.get());
					prefix = String.join(".", prefix, "index");
				} else {
					// The import is very likely not a proper prefix of anything in the repository,
					// hence it is likely a third-party dependency
					return prefixIfThirdPartyDependencyEnabled(prefix, suffixes);
				}
			}
		}

		// The remaining members are looked up under the settled prefix, and those without a
		// matching type are dropped. For example, with members [a, b], if P.index.a matched then b
		// is looked up as P.index.b.
		for (String suffix : suffixes.subList(1, suffixes.size())) {
			Optional<String> possibleTypeForSuffix = typeLookupEnvironment
					.getTypeWithMatchingSuffix(String.join(".", prefix, suffix));
			possibleTypeForSuffix.ifPresent(results::add);
		}

		return results;
	}

	private List<String> handleUnanchoredPath(boolean starImport, String unquotedImportString, List<String> suffixes) {
		return handleHeuristically(starImport, unquotedImportString, suffixes);
	}

	private List<String> handleAbsolutePath(boolean starImport, List<String> suffixes, String unquotedImportString) {
		// Absolute paths are handled like unanchored paths.
		return handleUnanchoredPath(starImport, unquotedImportString, suffixes);
	}

	/**
	 * Joins each member to the prefix, so prefix P with members [a, b] gives [P.a, P.b]; with
	 * third-party dependencies disabled the result is empty.
	 */
	private List<String> prefixIfThirdPartyDependencyEnabled(String thirdPartyPrefix, List<String> suffixes) {
		if (settings.includeThirdPartyDependencies) {
			return CollectionUtils.map(suffixes, suffix -> String.join(".", thirdPartyPrefix, suffix));
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Handles dependencies of the form
	 *
	 * <pre>
	 * import * as scoped from "../rel/path/to/import"
	 * const scoped = await import("../rel/path/to/import")
	 * </pre>
	 *
	 * and
	 *
	 * <pre>
	 * import {x, y} from "../rel/path" or
	 * const {y, z}=require("../rel/path")
	 * </pre>
	 */
	private List<String> handleRelativePath(boolean starImport, List<String> suffixes, String unquotedImportString) {
		// The import is resolved against this file's path. Star imports are looked up as the file
		// type, member imports as the plain type prefix.
		String typePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(
				UniformPathUtils.resolveRelativePath(this.uniformPath, unquotedImportString));
		if (starImport) {
			typePrefix = JavascriptDependencyUtils.createFileType(typePrefix);
		}

		if (!typeLookupEnvironment.hasTypeWithPrefix(typePrefix)) {
			// Given import corresponds to neither a file nor a directory. It might be a
			// namespace or anything. Hence we ignore the import here.
			return Collections.emptyList();
		}
		String possibleIndexTypePrefix = String.join(".", typePrefix, "index");
		if (typeLookupEnvironment.hasTypeWithPrefix(possibleIndexTypePrefix)) {
			// We have a directory which contains an index.[js|ts]
			typePrefix = possibleIndexTypePrefix;
		}

		// A star import needs an exact known type. Member imports keep only the prefix.member
		// names that are known types, else the module's prefix.* of "export * from" another module.
		if (starImport) {
			// star import check as type
			if (typeLookupEnvironment.isKnownType(typePrefix)) {
				// For a star import, only an exact known type is returned, possibly its index
				// variant; otherwise the result is empty.
				return Collections.singletonList(typePrefix);
			}
		} else {
			List<String> result = new ArrayList<>(suffixes.size());
			for (String suffix : suffixes) {
				// With members [a, b], where P.a is known, P.b is not and P.* is known, the result
				// is [P.a, P.*]; P.* is added at most once however many members miss.
				String fullType = String.join(".", typePrefix, suffix);
				if (typeLookupEnvironment.isKnownType(fullType)) {
					result.add(fullType);
				} else if (typeLookupEnvironment.isKnownType(typePrefix + ".*") && !result.contains(typePrefix + ".*")) {
					result.add(typePrefix + ".*");
				}
			}
			return result;
		}
		return Collections.emptyList();
	}
}
