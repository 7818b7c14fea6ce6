/*
 * Resolves type names through a file's wildcard imports, using two tables built once from the
 * platform module imports: each package or outer type mapped to the types reachable by a wildcard
 * on it, and a sorted set of packages. A known type under one of the wildcards gives Accurate at
 * once. Wildcards on unknown packages each add a guess, giving Inaccurate, and otherwise NotFound.
 * The static helpers list subpackages and package contents from the same tables.
 */
package eu.galriro.check.framework.typetracker.java;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableNavigableSet;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.collections.UnmodifiableSortedSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link TypeUsageResolver} for types where we only have a wildcard import. This resolver is only responsible, if we
 * don't find another resolver.
 */
public class WildcardImportResolver implements TypeUsageResolver {

	/* mapping from a package of a wildcard import to all classes directly inside that wildcard import. */
	private static final UnmodifiableMap<String, UnmodifiableSet<String>> WILDCARD_IMPORT_TO_TYPES = calculateWildcardImportToTypes();

	/**
	 * Only the part before the last dot is stored, and nested types keep '$', so outer types never
	 * enter this set.
	 */
	private static final UnmodifiableNavigableSet<String> PACKAGES = calculatePackages();

	private static UnmodifiableMap<String, UnmodifiableSet<String>> calculateWildcardImportToTypes() {
		Map<String, Set<String>> wildcardImportToTypes = new HashMap<>();

		for (String someImport : JavaPlatformModules.MODULE_TO_IMPORTS.values().stream().flatMap(Collection::stream)
				.toList()) {
			Pair<String, String> packageNameAndRest = StringUtils.splitAtLast(someImport, '.');

			// The key grows by one outer type name per loop pass below.
			StringBuilder packageName = new StringBuilder(packageNameAndRest.getFirst());

			String typeNameWithInnerTypes = packageNameAndRest.getSecond();

			wildcardImportToTypes.computeIfAbsent(packageName.toString(), s -> new HashSet<>())
					.add(typeNameWithInnerTypes);

			// inner types can also be imported via a wildcard on their outer type
			while (typeNameWithInnerTypes.contains("$")) {
				// "java.util.Map$Entry" is first stored as "Map$Entry" under "java.util"; this
				// split gives "Map" and "Entry", so "Entry" is also stored under "java.util.Map",
				// and deeper nesting repeats this step.
				packageNameAndRest = StringUtils.splitAtFirst(typeNameWithInnerTypes, '$');
				packageName.append('.').append(packageNameAndRest.getFirst());

				typeNameWithInnerTypes = packageNameAndRest.getSecond();

				wildcardImportToTypes.computeIfAbsent(packageName.toString(), s -> new HashSet<>())
						.add(typeNameWithInnerTypes);
			}
		}

		return CollectionUtils
				.asUnmodifiable(CollectionUtils.transformMapValues(wildcardImportToTypes, CollectionUtils::asUnmodifiable));
	}

	private static UnmodifiableNavigableSet<String> calculatePackages() {
		NavigableSet<String> packages = new TreeSet<>();

		for (Map.Entry<String, UnmodifiableSet<String>> module : JavaPlatformModules.MODULE_TO_IMPORTS.entrySet()) {
			for (String someImport : module.getValue()) {
				Pair<String, String> packageNameAndRest = StringUtils.splitAtLast(someImport, '.');
				String packageName = packageNameAndRest.getFirst();
				packages.add(packageName);
			}
		}

		return CollectionUtils.asUnmodifiable(packages);
	}

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {

		Set<String> possibleImports = new HashSet<>();

		for (String wildcardImport : importInformation.getWildcardImports()) {
			Set<String> wildcardImportedTypes = WILDCARD_IMPORT_TO_TYPES.get(wildcardImport);
			if (wildcardImportedTypes == null) {
				// The platform tables say nothing about this package, so each such wildcard adds
				// one possible name, e.g. wildcard "p.q" and type "Foo" add "p.q.Foo".
				possibleImports.add(wildcardImport + "." + typeName);
				continue;
			}

			for (String wildcardImportedType : wildcardImportedTypes) {
				// Entries keep '$' for deeper nesting, so "Map$Entry" under "java.util" matches
				// the source name "Map.Entry".
				if (wildcardImportedType.replace('$', '.').equals(typeName)) {
					return new TypeUsageResolutionResult.Accurate(wildcardImport + "." + typeName);
				}
			}
		}
		if (possibleImports.isEmpty()) {
			return new TypeUsageResolutionResult.NotFound();
		} else {
			return new TypeUsageResolutionResult.Inaccurate(possibleImports);
		}
	}

	/**
	 * Returns all packages, that start with the given packageName.
	 */
	public static UnmodifiableSortedSet<String> getSubpackages(String packageName) {
		// '/' is the character right after '.', so the range holds exactly the packages starting
		// with packageName plus a dot, e.g. "java.util" yields "java.util.concurrent" but neither
		// itself nor "java.utilx".
		return CollectionUtils.asUnmodifiable(PACKAGES.subSet(packageName + ".", packageName + "/"));
	}

	/**
	 * Get All types in this package.
	 */
	public static UnmodifiableSet<String> getTypesInPackage(String packageName) {
		return CollectionUtils.asUnmodifiable(WILDCARD_IMPORT_TO_TYPES.get(packageName));
	}

}
