package eu.galriro.check.framework.typetracker.java;

import com.google.common.collect.Iterables;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.JavaExpressionTypeExtractor;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * JavaImportSensitiveTypeResolver provides utility methods to filter tokens
 * considering imports and types of variables declared inside the current
 * file.
 *
 */
public class JavaImportSensitiveTypeResolver {

    /**
     * Import information for the current file.
     */
    private final ImportInformation importInformation;

	/**
	 * Matches every identifier sequence that may name a type; group 0 captures the possibly
	 * qualified name.
	 */
	private static final TokenPattern TYPE_REFERENCES_PATTERN = buildTypeReferencesPattern();

	/** Resolvers in the order in which they are tried. */
	private static final List<TypeUsageResolver> RESOLVERS = List.of(new SpecificImportResolver(),
			new SamePackageImportResolver(false), new WildcardImportResolver(), new ModuleImportResolver(),
			new FullyQualifiedUsageResolver());

	/** Resolvers in the order in which they are tried, for types used from the same package. */
	private static final List<TypeUsageResolver> RESOLVERS_SAME_PACKAGE = List.of(new SpecificImportResolver(),
			new SamePackageImportResolver(true), new WildcardImportResolver(), new ModuleImportResolver(),
			new FullyQualifiedUsageResolver());

    private static TokenPattern buildTypeReferencesPattern() {
        var identifier = LanguageFeatureParser.JAVA.getValidIdentifierTokenTypes();

		// A single identifier that neither follows nor precedes a dot, such as "List".
		var unqualifiedUsage = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
				.notFollowedBy(ETokenType.DOT); // Usage
        // Captures the qualified name after "new", such as "a.b.C" in "new a.b.C()".
        var constructorCall = TokenPattern.of().sequence(ETokenType.NEW).sequence(identifier).group(0)
                .repeated(ETokenType.DOT, identifier).group(0); // Constructor call (.new qualifiedName() )
        // For "A.b.m(", the final ".m(" is left out of the group, so it captures "A.b" as the
        // qualifier of the call.
        var qualifiedUsage = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
                .repeated(ETokenType.DOT, identifier).group(0)
                .sequence(ETokenType.DOT, identifier, ETokenType.LPAREN); // Method call, enum constant usage or annotation constant usage
        // For a qualified name such as "a.b.C", the group captures the whole dotted sequence when
        // no parenthesis follows.
        var typeReference = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
                .repeated(ETokenType.DOT, identifier).group(0).notFollowedBy(ETokenType.LPAREN); // Type usage that is not followed by a parenthesis
		var classReference = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
				.repeated(ETokenType.DOT, identifier).group(0).sequence(ETokenType.CLASS); // Explicit reference to compile-time-known type (e.g. int.class)

		// Matches are non-overlapping, so which alternative wins decides what group 0 captures for
		// a given token stretch.
		return TokenPattern.of().alternative(unqualifiedUsage, constructorCall, qualifiedUsage, typeReference,
				classReference);
	}

    /**
     * Creates a new instance using the imports found below the given root entity.
     */
    public JavaImportSensitiveTypeResolver(ShallowEntity root) {
        importInformation = new ImportInformation(root);
    }

    /**
     * Resolves the type of the given identifier, as given by the lookup, to its
     * possible fully qualified type names.
     *
     * Returns an empty Optional if the lookup does not contain the identifier.
     */
    public Optional<TypeUsageResolutionResult> getFullyQualifiedTypeOfIdentifier(String identifier,
                                                                                 ScopedTypeLookup lookup) {
        return Optional.ofNullable(lookup.getTypeInfo(identifier))
                .map(typedVariable -> getPossibleFullyQualifiedTypeNames(typedVariable.getTypeNameWithoutGenericTypeParameter()));
    }

    public UnmodifiableSet<String> getWildcardImports() {
        return importInformation.getWildcardImports();
    }

	/**
	 * Returns a result for the possible fully qualified type names. An inaccurate
	 * result might include more than one type name, while an exact result always
	 * only contains a single type name. This method assumes that the type is not
	 * declared inside the current package.
	 */
	public TypeUsageResolutionResult getPossibleFullyQualifiedTypeNames(@NonNull String typeName) {
		// With samePackage false, the same-package resolver is created with false.
		return getPossibleFullyQualifiedTypeNames(typeName, false);
	}

	public TypeUsageResolutionResult getPossibleFullyQualifiedTypeNames(@NonNull String typeName,
			boolean samePackage) {
        // Primitives always resolve to themselves and never go through the resolvers.
        if (JavaExpressionTypeExtractor.InferTypeResult.PRIMITIVES.contains(typeName)) {
            return new TypeUsageResolutionResult.Accurate(typeName);
        }
        // Recursive, one "[]" per level: "String[][]" resolves "String[]", then "String", and
        // appends the suffix again each time. The recursive call passes samePackage on.
        if (typeName.endsWith("[]")) {
            // resolve the element type and append the array suffix again
            return getPossibleFullyQualifiedTypeNames(StringUtils.stripSuffix(typeName, "[]"), samePackage)
                    .map(t -> t + "[]");
        }

		// We track if we already built an inaccurate set
		TypeUsageResolutionResult previous = new TypeUsageResolutionResult.NotFound();

		// Resolvers run in list order. NotFound results are merged and skipped; an Accurate result
		// is merged with the collected ones and returned at once.
		for (var resolver : samePackage ? RESOLVERS_SAME_PACKAGE : RESOLVERS) {
			var result = resolver.resolve(importInformation, typeName);
			switch (result) {
			case TypeUsageResolutionResult.NotFound notFound:
				previous = previous.merge(notFound);
				continue;
			case TypeUsageResolutionResult.Accurate accurate:
				return previous.merge(accurate);
			case TypeUsageResolutionResult.Inaccurate inaccurate:
				previous = previous.merge(inaccurate);
				continue;
			}
		}

		// Reached only when no resolver returned an Accurate result.
		return previous;
	}

    /**
     * Tries to guess if the expression described by the tokens is of one of the provided types.
     *
     * Returns an empty Optional if no identifier is found or the inferred type is inconclusive.
     *
     * <p>At the moment only valid for an identifier by itself or a constructor call.
     */
    public Optional<Boolean> isOfType(List<IToken> tokens, Set<String> fullyQualifiedTypeNames, ScopedTypeLookup lookup) {
        return isOfType(tokens, fullyQualifiedTypeNames, lookup, Collections.emptySet());
    }

    /**
     * Tries to guess if the expression described by the tokens is of one of the provided types.
     *
     * Returns an empty Optional if no identifier is found or the inferred type is inconclusive.
     *
     * <p>At the moment only valid for an identifier, a constructor call, or a call to an specific method that returns in all cases the specified type.
     */
    public Optional<Boolean> isOfType(List<IToken> tokens,
                                      Set<String> fullyQualifiedTypeNames,
                                      ScopedTypeLookup lookup,
                                      Set<String> methods) {
        // Only the last token is inspected: an identifier is looked up in the scope, and a closing
        // parenthesis is treated as a call.
        if (tokens.isEmpty()) return Optional.empty();
        IToken last = Iterables.getLast(tokens);
        return switch (last.getType()) {
            case IDENTIFIER -> Optional.ofNullable(lookup.getTypeInfo(last.getText()))
                    .map(typedVariable -> typeIsOf(typedVariable.getTypeNameWithoutGenericTypeParameter(), fullyQualifiedTypeNames));
            case RPAREN -> callReturnsType(tokens, fullyQualifiedTypeNames, methods);
            default -> Optional.empty();
        };
    }

    /**
     * Tries to guess if a call returns a fully-qualified type name, or returns an empty Optional if it could not guess.
     * It handles constructor calls, and allow you to specify if it is safe to assume any call to a specific method returns in all cases
     * the same type.
     */
    private Optional<Boolean> callReturnsType(List<IToken> tokens,
                                             Set<String> fullyQualifiedTypeNames,
                                             Set<String> methods) {
        // Find the opening paren
        int indexMatchingLparen = TokenStreamUtils.findMatchingOpeningToken(tokens, tokens.size() - 2,
                ETokenType.LPAREN, ETokenType.RPAREN);
        // Fails when the tokens do not contain the opening parenthesis that matches the final one.
        CCSMAssert.isFalse(indexMatchingLparen == -1, "tokens must include the opening parenthesis");

        // Nothing precedes the parenthesis, so there is no call to inspect
        if (indexMatchingLparen == 0) return Optional.empty();

        // A constructor result, true or false, wins over the methods check.
        Optional<Boolean> constructor = checkConstructor(tokens, fullyQualifiedTypeNames, indexMatchingLparen);
        if (constructor.isPresent()) return constructor;

        // the caller might have provide a list of methods that only return one specific type for any input
        if (tokens.get(indexMatchingLparen - 1).getType() == ETokenType.IDENTIFIER && methods.contains(tokens.get(indexMatchingLparen - 1).getText())) {
            return Optional.of(true);
        }

        return Optional.empty();
    }

    /**
     * Assuming we precede a left parenthesis, potentially with some generics, returns true or false if we are referring to a constructor
     */
    private Optional<Boolean> checkConstructor(List<IToken> tokens, Set<String> fullyQualifiedTypeNames,
                                               int indexMatchingLparen) {
        // Becomes the index of the "<" when generic arguments sit between the name and the
        // parenthesis.
        int qSequenceEndNonInclusive = indexMatchingLparen;

        // generic arguments may precede the parenthesis, so we skip them
        if (indexMatchingLparen - 2 >= 0 && tokens.get(indexMatchingLparen - 1).getType() == ETokenType.GT) {

            // The search starts at index minus two, just before the closing ">", because index
            // minus one is the ">" itself.
            qSequenceEndNonInclusive = TokenStreamUtils.findMatchingOpeningToken(tokens, indexMatchingLparen - 2,
                    ETokenType.LT, ETokenType.GT);
            CCSMAssert.isFalse(qSequenceEndNonInclusive == -1, "tokens must include opening generics delimiter");
        }

        // we skip until the sequence with '.' and identifiers
        int qSequenceStart = TokenStreamUtils.firstTokenOfAlternatingTypes(tokens, qSequenceEndNonInclusive - 1,
                ETokenType.IDENTIFIER, ETokenType.DOT);

        // No preceding "new" gives an empty result, so the caller goes on to check the method
        // names.
        if (qSequenceStart != -1) {
            String qSequence = TokenStreamTextUtils.concatTokenTexts(tokens.subList(qSequenceStart, qSequenceEndNonInclusive));
            // it is a constructor call only if a 'new' precedes the qualified name
            if (qSequenceStart - 1 >= 0 && tokens.get(qSequenceStart - 1).getType() == ETokenType.NEW) {
                // For "new java.util.ArrayList<>()", qSequence is "java.util.ArrayList", resolved
                // as if it were not in the current package.
                return Optional.of(typeIsOf(qSequence, fullyQualifiedTypeNames));
            }
        }

        return Optional.empty();
    }

    public boolean typeIsOf(String type, Set<String> fullyQualifiedTypeNames) {
        // True if any candidate name, accurate or not, is in the given set.
        return !CollectionUtils.intersectionSet(getPossibleFullyQualifiedTypeNames(type).toSet(), fullyQualifiedTypeNames)
                .isEmpty();
    }

    public boolean isImported(String fullyQualifiedName) {
        String simpleName = StringUtils.getLastPart(fullyQualifiedName, '.');
        // A single-type import decides the answer for its simple name, even when a wildcard import
        // would match.
        if (importInformation.getTypeImports().containsKey(simpleName)) {
            return importInformation.getTypeImports().get(simpleName).equals(fullyQualifiedName);
        }
        return isWildcardImported(fullyQualifiedName);
    }

    private boolean isWildcardImported(String fullyQualifiedName) {
        // Also true for "java.lang" types, since getWildcardImports always adds that package.
        return importInformation.getWildcardImports().contains(StringUtils.removeLastPart(fullyQualifiedName, '.'));
    }

    public UnmodifiableSet<String> getStaticImports() {
        return importInformation.getStaticImports();
    }

    public UnmodifiableSet<String> getSpecificImports() {
        return importInformation.getTypeImports().keySet();
    }

	public Stream<TypeUsageResolutionResult> getReferencedTypes(ShallowEntity entity) {
        // distinct() drops repeated captured names, so each one is resolved only once.
        return TYPE_REFERENCES_PATTERN.findNonOverlappingMatches(
                        entity.includedTokens()
                )
                .stream()
                .map(match -> match.groupString(0))
                .distinct()
                .map(this::getPossibleFullyQualifiedTypeNames);
    }

}
