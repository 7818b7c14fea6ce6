package eu.galriro.check.framework.typetracker.java;

import com.google.common.collect.Iterables;

import eu.galriro.check.framework.matcher.ITokenMatcher;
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
import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NonNull;

/**
 * Provides methods that complement static analysis with type information inferred from import information and situational
 * context.
 */
public class JavaImportSensitiveTypeResolver {

	/** Imports to resolve type information. */
	private final ImportInformation importInformation;

	/** Indicates identifier sequences that represent type references. */
	private static final TokenPattern TYPE_REFERENCES_PATTERN = buildTypeReferencesPattern();
	
	private static TokenPattern buildTypeReferencesPattern() {

		ITokenMatcher identifier = LanguageFeatureParser.JAVA.getValidIdentifierTokenTypes();
		// A lone identifier with no dot on either side, such as `Foo`.
		TokenPattern unqualifiedUsage = TokenPattern.of().notPrecededBy(ETokenType.DOT)
				.sequence(identifier).group(0).notFollowedBy(ETokenType.DOT);
		// `new` followed by a possibly qualified name; the group covers the name without `new`.
		TokenPattern constructorCall = TokenPattern.of().sequence(ETokenType.NEW).sequence(identifier).group(0)
				.repeated(ETokenType.DOT, identifier).group(0);
		// A qualified prefix before the final `.name(`; the group excludes the method name and the
		// parenthesis.
		TokenPattern qualifiedUsage = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
				.repeated(ETokenType.DOT, identifier).group(0).sequence(ETokenType.DOT, identifier, ETokenType.LPAREN);
		// A possibly qualified name that is not directly called; the leading-dot check avoids
		// matching inside a longer chain.
		TokenPattern typeReference = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
				.repeated(ETokenType.DOT, identifier).group(0).notFollowedBy(ETokenType.LPAREN);
		// Class literals such as `a.b.Foo.class`; the group excludes `.class`.
		TokenPattern classReference = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
				.repeated(ETokenType.DOT, identifier).group(0).sequence(ETokenType.CLASS);
		// The alternatives all capture group 0 as the type text. Because matches do not overlap,
		// pattern order decides which alternative wins at a given position.
		return TokenPattern.of().alternative(unqualifiedUsage, constructorCall, qualifiedUsage, typeReference,
				classReference);
	}

	/** Resolvers applied in order to a type usage; the first accurate result ends the resolution. */
	private static final List<TypeUsageResolver> RESOLVERS = List.of(
			new SpecificImportResolver(),
			// We do this before wildcard imports resolution because us being in
			// the same package gives precedence over star imports
			new SamePackageImportResolver(false),
			// Wildcard imports over usages without resolved imports
			new WildcardImportResolver(),
			// Module imports
			new ModuleImportResolver(),
			// Fully-qualified usages
			new FullyQualifiedUsageResolver());

	/** Like {@link #RESOLVERS}, but assuming the type belongs to the current package. */
	private static final List<TypeUsageResolver> RESOLVERS_SAME_PACKAGE = List.of(
			new SpecificImportResolver(),
			new SamePackageImportResolver(true),
			new WildcardImportResolver(),
			new ModuleImportResolver(),
			new FullyQualifiedUsageResolver());

	/** Constructor. */
	public JavaImportSensitiveTypeResolver(ShallowEntity root) {
		// Imports are collected once from the root. Every later resolution uses this snapshot.
		this.importInformation = new ImportInformation(root);
	}

	/**
	 * @param identifier The variable identifier for which the type name should be retrieved.
	 * @param lookup Type lookup to allow identifier resolution.
	 *
	 * @return If the type of a variable could be resolved, the possible fully-qualified type names.
	 */
	public Optional<TypeUsageResolutionResult> getFullyQualifiedTypeOfIdentifier(
			String identifier, ScopedTypeLookup lookup) {
		// A variable unknown to the lookup gives empty. Generic parameters are stripped before
		// resolution, so `List<String>` resolves as `List`.
		return Optional.ofNullable(lookup.getTypeInfo(identifier)).map(typedVariable -> getPossibleFullyQualifiedTypeNames(
				typedVariable.getTypeNameWithoutGenericTypeParameter()));
	}

	/** Return the wildcard imports in the given shallow entity. */
	@ApiStatus.Internal
	public UnmodifiableSet<String> getWildcardImports() {
		return importInformation.getWildcardImports();
	}

	/**
	 * Returns the possible fully qualified type names for the given usage of a type name.
	 *
	 * @param typeName The name of the type as it is used in the given file 
	 * @return The fully qualified name(s) for the given type name
	 */
	public TypeUsageResolutionResult getPossibleFullyQualifiedTypeNames(@NonNull String typeName) {
		return getPossibleFullyQualifiedTypeNames(typeName, false);
	}

	/**
	 * Returns the possible fully qualified type names for the given usage of a type name.
	 *
	 * @param typeName The name of the type as it is used in the given file.
	 * @param samePackage Whether we can assume the type to belong to the current package, thereby giving its fully
	 *                       qualified name.
	 *
	 * @return The fully qualified name(s) for the given type name.
	 */
	public TypeUsageResolutionResult getPossibleFullyQualifiedTypeNames(@NonNull String typeName, boolean samePackage) {
		// Primitive names need no import lookup and are returned unchanged as an accurate result.
		if (JavaExpressionTypeExtractor.InferTypeResult.PRIMITIVES.contains(typeName)) {
			return new TypeUsageResolutionResult.Accurate(typeName);
		}

		// Array types resolve their element type and re-append the suffix, so "Foo[][]" recurses
		// once per bracket pair. The recursion passes samePackage, so element types use the same
		// resolver order as the array type.
		if (typeName.endsWith("[]")) {
			return getPossibleFullyQualifiedTypeNames(StringUtils.stripSuffix(typeName, "[]"), samePackage)
					.map(t -> t + "[]");
		}

		// Results are merged in resolver order. The first Accurate result ends the loop and is
		// merged with all earlier results; if none is accurate, the merge of every NotFound and
		// Inaccurate result is returned.
		TypeUsageResolutionResult previous = new TypeUsageResolutionResult.NotFound();
		for (TypeUsageResolver resolver : samePackage ? RESOLVERS_SAME_PACKAGE : RESOLVERS) {
			TypeUsageResolutionResult result = resolver.resolve(importInformation, typeName);
			switch (result) {
				case TypeUsageResolutionResult.NotFound notFound -> previous = previous.merge(notFound);
				case TypeUsageResolutionResult.Accurate accurate -> {
					return previous.merge(accurate);
				}
				case TypeUsageResolutionResult.Inaccurate inaccurate -> previous = previous.merge(inaccurate);
			}
		}
		return previous;
	}

	/**
	 * Checks whether the given fully qualified type name is used as the type name of a specific identifier or method
	 * call.
	 * 
	 * @param tokens               The token sequence which contains a direct interpretation of the type with a
	 *                             fully-qualified name.
	 * @param fullyQualifiedNames  The fully qualified type names to check against.
	 * @param lookup               Method-scope lookup to resolve identifier-to-fully-qualified-name relationships.
	 * @return Whether the given type name is used for the type of a specific identifier or method call.
	 */
	public Optional<Boolean> isOfType(List<IToken> tokens, Set<String> fullyQualifiedNames, ScopedTypeLookup lookup) {
		return isOfType(tokens, fullyQualifiedNames, lookup, Collections.emptySet());
	}

	/**
	 * Checks whether the given fully qualified type name is used as the type name of a specific identifier or method
	 * call.
	 * 
	 * @param argumentTokens      The token sequence which contains a direct interpretation of the type with a
	 *                            fully-qualified name.
	 * @param fullyQualifiedNames The fully qualified type names to check against.
	 * @param lookup              Method-scope lookup to resolve identifier-to-fully-qualified-name relationships.
	 * @param factoryNames        The names of the methods of the types matching {@code fullyQualifiedNames} that return
	 *                            an object of that type, like {@code AwesomeClient.instance()} if the
	 *                            {@code fullyQualifiedNames} contain such an {@code AwesomeClient}.
	 * @return Whether the given type name is used for the type of a specific identifier or method call.
	 */
	public Optional<Boolean> isOfType(List<IToken> argumentTokens, Set<String> fullyQualifiedNames, ScopedTypeLookup lookup, Set<String> factoryNames) {
		// An empty token list carries no type, so the result is "unknown" (empty) rather than
		// false.
		if (argumentTokens.isEmpty()) {
			return Optional.empty();
		}

		IToken lastToken = Iterables.getLast(argumentTokens);
		// Only a trailing identifier (a variable) or a trailing call can be typed. Any other final
		// token, such as a literal or operator, yields empty.
		return switch (lastToken.getType()) {
			// An identifier missing from the lookup yields empty, not false.
			case IDENTIFIER -> Optional.ofNullable(lookup.getTypeInfo(lastToken.getText())).map(typedVariable -> typeIsOf(
					typedVariable.getTypeNameWithoutGenericTypeParameter(), fullyQualifiedNames));
			case RPAREN -> callReturnsType(argumentTokens, fullyQualifiedNames, factoryNames);
			default -> Optional.empty();
		};
	}

	private Optional<Boolean> callReturnsType(List<IToken> argumentTokens, Set<String> fullyQualifiedNames, Set<String> factoryNames) {
		// Searches backwards from the token before the trailing RPAREN. The call is only valid
		// when the last token is RPAREN, which isOfType guarantees.
		int indexMatchingLparen = TokenStreamUtils.findMatchingOpeningToken(argumentTokens, argumentTokens.size() - 2, ETokenType.LPAREN, ETokenType.RPAREN);
		CCSMAssert.isFalse(indexMatchingLparen == -1, "tokens must include the opening parenthesis");
		// A parenthesis at index 0 has no preceding name, so it is a parenthesized expression
		// rather than a call and gives no type information.
		if (indexMatchingLparen == 0) {
			return Optional.empty();
		}

		// A constructor match is definitive, true or false. Factory names are only consulted when
		// no `new` expression is found.
		Optional<Boolean> constructor = checkConstructor(argumentTokens, fullyQualifiedNames, indexMatchingLparen);
		if (constructor.isPresent()) {
			return constructor;
		}

		// A factory call only counts when its method name appears in factoryNames. The qualifier
		// before the dot is not checked here.
		if (argumentTokens.get(indexMatchingLparen - 1).getType() == ETokenType.IDENTIFIER && factoryNames.contains(argumentTokens.get(indexMatchingLparen - 1).getText())) {
			return Optional.of(true);
		}

		return Optional.empty();
	}

	private Optional<Boolean> checkConstructor(List<IToken> argumentTokens, Set<String> fullyQualifiedNames, int indexMatchingLparen) {
		// For expressions `new ThatTypeOfObject<ThatType, ThatOtherType>()` signals being an object of the type.
		// To handle generic type arguments (`<ThatType, ThatOtherType>`) we check whether this is wrapped with
		// an opening these symbols `<` and a closing one `>`, and if so we ignore that entire part.

		int qSequenceEndNonInclusive = indexMatchingLparen;
		// For `new Foo<A, B>()` the token before `(` is GT. The qualified name then ends at the
		// matching LT, so the generic arguments are excluded from the type name.
		if (indexMatchingLparen - 2 >= 0 && argumentTokens.get(indexMatchingLparen - 1).getType() == ETokenType.GT) {
			qSequenceEndNonInclusive = TokenStreamUtils.findMatchingOpeningToken(
					argumentTokens, indexMatchingLparen - 2, ETokenType.LT, ETokenType.GT);
			CCSMAssert.isFalse(qSequenceEndNonInclusive == -1, "tokens must include opening generics delimiter");
		}

		// We handle constructors by looking for qualifier sequences on the left side of the `(` that may include `.`,
		// and have a `new ` right before that sequence. If we then find such a case, we look it up
		int qSequenceStart = TokenStreamUtils.firstTokenOfAlternatingTypes(argumentTokens, qSequenceEndNonInclusive - 1, ETokenType.IDENTIFIER, ETokenType.DOT);
		if (qSequenceStart != -1) {
			String qSequence = TokenStreamTextUtils.concatTokenTexts(argumentTokens.subList(qSequenceStart, qSequenceEndNonInclusive));
			// Case: new <qSequence>(
			if (qSequenceStart - 1 >= 0 && argumentTokens.get(qSequenceStart - 1).getType() == ETokenType.NEW) {
				return Optional.of(typeIsOf(qSequence, fullyQualifiedNames));
			}
		}

		return Optional.empty();
	}

	public boolean typeIsOf(String lastTokenText, Set<String> fullyQualifiedNames) {
		// True if any candidate resolution of the name is among the expected names, so an
		// inaccurate result with several candidates can match.
		return !CollectionUtils.intersectionSet(getPossibleFullyQualifiedTypeNames(lastTokenText).toSet(), fullyQualifiedNames).isEmpty();
	}

	@ApiStatus.Internal
	public UnmodifiableSet<String> getStaticImports() {
		return importInformation.getStaticImports();
	}

	@ApiStatus.Internal
	public UnmodifiableSet<String> getSpecificImports() {
		return importInformation.getTypeImports().keySet();
	}

	public Stream<TypeUsageResolutionResult> getReferencedTypes(ShallowEntity entity) {
		// Each distinct matched text is resolved once, so repeated usages of the same name produce
		// a single result.
		return TYPE_REFERENCES_PATTERN.findNonOverlappingMatches(entity.includedTokens()).stream().map(match -> match.groupString(0)).distinct().map(this::getPossibleFullyQualifiedTypeNames);
	}
}
