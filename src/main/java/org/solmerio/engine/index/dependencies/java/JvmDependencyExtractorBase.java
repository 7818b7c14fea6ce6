package org.solmerio.engine.index.dependencies.java;

import com.google.common.collect.ImmutableSet;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for non-context dependency extraction in Java and Kotlin.
 */
public abstract class JvmDependencyExtractorBase extends DependencyExtractorBase {

	/** Token patterns we can handle generically between Java & Kotlin */
	protected final Set<ETokenType> commonCases = ImmutableSet.of(ETokenType.PACKAGE, ETokenType.DOT,
			ETokenType.MULT, ETokenType.CLASS_LITERAL, ETokenType.IDENTIFIER);

	/** Imports on type, method or field level. */
	public final PairList<String, TextRegionLocation> typeImports = new PairList<>();

	/** Star imports like {@code java.util.*} */
	public final PairList<String, TextRegionLocation> starImports = new PairList<>();

	/** Own package - will be non-null if we are in a package. */
	protected String ownPackage;

	/** Fully qualified name of this entity. */
	protected String ownTypeName;

	/** True if in import statement */
	protected boolean inImport;

	/** True if static import */
	protected boolean inStaticImport;

	/** True if in package statement */
	protected boolean inPackage;

	/** Constructor with the tokens that separate namespace parts. */
	protected JvmDependencyExtractorBase(ETokenType... namespaceSeparators) {
		super(namespaceSeparators);
	}

	/**
	 * Resolves imports and collected identifiers to fully qualified names. Unresolved names and
	 * references to the file's own type are dropped, and everything is reported under the single
	 * type named after the file.
	 */
	protected List<TypeDependencies> collectDependencies() throws SolmeRioException {
		ListMap<String, ElementLocation> dependencies = new ListMap<>();

		// resolve the type imports
		for (int i = 0; i < typeImports.size(); i++) {
			String resolvedName = resolveImportedType(typeImports.getFirst(i),
					settings.includeThirdPartyDependencies);
			if (resolvedName != null && !resolvedName.equals(ownTypeName)) {
				dependencies.add(resolvedName, typeImports.getSecond(i));
			}
		}
		// resolve the identifiers
		for (int i = 0; i < identifiers.size(); i++) {
			String resolvedName = resolveType(identifiers.getFirst(i));
			if (resolvedName != null && !resolvedName.equals(ownTypeName)) {
				dependencies.add(resolvedName, identifiers.getSecond(i));
			}
		}

		// Star imports become dependencies only with third-party dependencies on and when no known
		// type lies in that package, e.g. "java.util.*" with no known "java.util." type is kept as
		// written.
		if (settings.includeThirdPartyDependencies) {
			for (int i = 0; i < starImports.size(); i++) {
				String typeName = starImports.getFirst(i);
				String packageName = getPackageFromStarImport(typeName);
				if (!typeLookupEnvironment.hasTypeWithPrefix(packageName + ".")) {
					dependencies.add(typeName, starImports.getSecond(i));
				}
			}
		}
		return Collections.singletonList(new TypeDependencies(ownTypeName, dependencies));
	}

	/**
	 * Runs whenever a token breaks the current name chain, so it must leave all per-statement
	 * flags cleared for the next statement.
	 */
	protected void handleEndOfStatement() {
		if (inImport) {
			if (inStaticImport) {
				// A static star import names the members of a type, so its last part is removed
				// and the enclosing type is recorded as a type import.
				if (ETokenType.MULT == previousTokenType) {
					removeLastPartOfCurrentIdentifier(ETokenType.DOT);
					typeImports.add(getCurrentIdentifierText(),
							createLocation(uniformPath, currentIdentifierTokens));
				}
				// Static imports also go to the identifiers; resolveType drops trailing member
				// names until a known type remains.
				addCurrentIdentifier(uniformPath);
			} else {
				if (ETokenType.MULT == previousTokenType) {
					// The text still ends in ".*", which getPackageFromStarImport relies on.
					starImports.add(getCurrentIdentifierText(),
							createLocation(uniformPath, currentIdentifierTokens));
				} else {
					typeImports.add(getCurrentIdentifierText(),
							createLocation(uniformPath, currentIdentifierTokens));
				}
			}
		} else if (inPackage) {
			ownPackage = getCurrentIdentifierText();
		} else if (inIdentifier) {
			addCurrentIdentifier(uniformPath);
		}
		// Reset runs on every path, even when no name was collected, so flags never carry over.
		resetAtTheEndOfStatement();
	}

	@Override
	protected void handleIdentifier(IToken token) {
		// Two identifiers in a row, as in "String name", are separate names, so the first is
		// closed before the second starts.
		if (previousTokenType == ETokenType.IDENTIFIER) {
			handleEndOfStatement();
		}
		inIdentifier = true;
		currentIdentifierTokens.add(token);
	}

	/** Override to initialize/reset fields before beginning dependency extraction. */
	protected void resetFieldsBeforeExtraction() {
		// Must run before every file, because imports and package would otherwise carry over from
		// the previous one.
		typeImports.clear();
		starImports.clear();
		ownPackage = null;
		ownTypeName = null;
	}

	/** Override to initialize/reset fields at the end of an identifier. */
	protected void resetAtTheEndOfStatement() {
		currentIdentifierTokens.clear();
		inImport = false;
		inStaticImport = false;
		inIdentifier = false;
		inPackage = false;
	}

	/**
	 * Try to resolve a type name. Returns the fully qualified name, or null if it could
	 * not be resolved.
	 */
	protected String resolveType(String type) throws SolmeRioException {

		// check if the identifier is qualified
		boolean qualifiedIdentifier = type.indexOf('.') != -1;
		if (!qualifiedIdentifier) {
			return resolveUnqualifiedType(type);
		}

		// Qualified names are tried as written first.
		if (typeLookupEnvironment.isKnownType(type)) {
			return type;
		}

		// Drops the last segment and retries, so "a.B.c" resolves to "a.B" when c is a member. An
		// unqualified rest is resolved against imports and packages.
		return resolveType(StringUtils.removeLastPart(type, '.'));
	}

	/**
	 * Try to resolve an unqualified type name by checking in the following order: (1)
	 * Type imports, (2) same package, (3) previously imported wildcards.
	 */
	protected String resolveUnqualifiedType(String type) throws SolmeRioException {

		// check type imports
		for (String importedType : typeImports.extractFirstList()) {
			// Matching on the dot prevents "Foo" from matching an import of "a.MyFoo".
			if (importedType.endsWith("." + type)) {
				return resolveType(importedType);
			}
		}

		// check same package
		String typeResolvedAgainstOwnPackage = ownPackage + "." + type;
		if (typeLookupEnvironment.isKnownType(typeResolvedAgainstOwnPackage)) {
			return typeResolvedAgainstOwnPackage;
		}

		// check all star imports that have been already encountered
		for (String starImport : starImports.extractFirstList()) {
			String packageName = getPackageFromStarImport(starImport);
			String typeResolvedAgainstStarImport = packageName + "." + type;
			if (typeLookupEnvironment.isKnownType(typeResolvedAgainstStarImport)) {
				return typeResolvedAgainstStarImport;
			}
		}

		// fall-back
		return null;
	}

	/**
	 * Strips the trailing ".*", e.g. "java.util.*" (11 chars) gives the first 9, "java.util". The
	 * input must end in ".*".
	 */
	private static String getPackageFromStarImport(String starImport) {
		int lengthOfPackage = starImport.length() - 2;
		return starImport.substring(0, lengthOfPackage);
	}

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo)
			throws SolmeRioException {
		resetFieldsBeforeExtraction();

		// Set before any token is processed, so that collectDependencies can exclude
		// self-references.
		ownTypeName = getFullyQualifiedClassName(uniformPath, tokenElementInfo);

		// Comments are removed so that one cannot end a name chain in the middle.
		for (IToken token : getRawTokensWithoutComments(tokenElementInfo)) {
			extractDependenciesForToken(token);
		}

		return collectDependencies();
	}

	/** Override to control handling of common cases. */
	protected void handleCommonCase(IToken token) {
		switch (token.getType()) {
		case PACKAGE:
			inPackage = true;
			break;
		case DOT:
		case MULT:
			// Dots and stars only extend a name that is already started.
			if (inIdentifier) {
				currentIdentifierTokens.add(token);
			}
			break;
		case CLASS_LITERAL:
			// remove the '.' token from the identifier
			if (inIdentifier && previousTokenType == ETokenType.DOT) {
				// For "Foo.class" the trailing dot would otherwise remain, so it is dropped to
				// leave "Foo".
				currentIdentifierTokens.remove(currentIdentifierTokens.size() - 1);
			}
			break;
		case IDENTIFIER:
			handleIdentifier(token);
			break;
		default:
			break;
		}
	}

	/** Override to control non-common-case tokens. */
	protected void extractDependenciesForToken(IToken token) {
		ETokenType type = token.getType();

		// Every other token except STATIC and IMPORT ends the current statement, e.g. ";", "(" or
		// "=".
		if (commonCases.contains(type)) {
			handleCommonCase(token);
		} else if (type == ETokenType.STATIC) {
			// A static modifier outside imports is ignored and does not end the current name.
			if (inImport) {
				inStaticImport = true;
			}
		} else if (type == ETokenType.IMPORT) {
			inImport = true;
		} else {
			handleEndOfStatement();
		}

		// Recorded for every token, including ignored ones.
		previousTokenType = token.getType();
	}

	/** Compute fully qualified name of the class */
	private static String getFullyQualifiedClassName(String path,
			TokenElementInfo tokenElementInfo) {

		// The package comes from the first META "package" entity. Without one the prefix is empty,
		// e.g. package "x.y" and "a/Foo.java" give "x.y.Foo".
		String packageNamePrefix = tokenElementInfo.getRawShallowEntities().stream().filter(
				e -> e.getType() == EShallowEntityType.META && "package".equals(e.getSubtype()))
				.map(ShallowEntity::getName).findFirst().map(s -> s + ".").orElse("");

		return packageNamePrefix + getClassName(path);
	}

	/** Compute simple class name from unified path. */
	private static String getClassName(String path) {
		// Removes the extension and its dot, e.g. "src/a/Foo.java" becomes "src/a/Foo", and then
		// "Foo".
		String result = path.substring(0, path.length()
				- UniformPathUtils.getExtension(path).length() - 1);

		// Normalizing keeps the length, so the index also applies to result, and backslash paths
		// are split too.
		int index = FileSystemUtils.normalizeSeparators(result).lastIndexOf('/');
		if (index < 0) {
			return result;
		}

		return result.substring(index + 1);
	}

}
