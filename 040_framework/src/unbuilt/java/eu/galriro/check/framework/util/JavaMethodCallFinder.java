/*
 * Finds Java method and constructor calls in shallow-parsed statements by matching token patterns,
 * using only the settings of the JavaMethodCallMatcher passed in. findConstructorCalls looks for
 * "new T(", "T::new" and, optionally, instance-accessor names after "T.", and resolves T through
 * the import-aware resolver. findCallsOnType gathers candidates in three ways: ".name(" after any
 * receiver, "new a.B(...).name(", and unqualified calls that match a static import. It keeps only
 * the candidates whose arguments pass the matcher's count bounds and predicates and whose receiver
 * resolves to a searched type. Each hit becomes a MethodCall holding the statement, the called
 * token, its argument token lists and the matcher's tag, and no state is kept between calls.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher.MethodCall;
import eu.galriro.check.framework.util.clike.CLikeCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class to detect Java method calls.
 */
class JavaMethodCallFinder {

	/**
	 * callStartingWithMethodName runs from the method-name token to the end of the statement, so
	 * later chained names can still be searched. tokensUntilMethodCall is the receiver expression
	 * that the type check inspects.
	 */
	private record PotentialMatch(List<IToken> callStartingWithMethodName,
			List<IToken> tokensUntilMethodCall) {
	}

	/** Detects constructor and "getInstance" calls. */
	static List<MethodCall> findConstructorCalls(ShallowEntity root, JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher matcher) {

		List<MethodCall> methodCalls = new ArrayList<>();

		// Unlike findCallsOnType, the traversal is handed the root itself, not only its children.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(List.of(root),
				EShallowEntityType.STATEMENT);

		// The tokens must be exactly NEW, IDENTIFIER, LPAREN in a row, so a qualified "new a.B("
		// does not match here; group 0 marks the type-name identifier.
		TokenPattern standardEncoderConstructor = new TokenPattern().sequence(ETokenType.NEW)
				.sequence(ETokenType.IDENTIFIER)
				.group(0)
				.sequence(ETokenType.LPAREN);
		TokenPattern lambdaConstructorPattern = new TokenPattern().sequence(ETokenType.IDENTIFIER)
				.group(0)
				.sequence(ETokenType.DOUBLE_COLON, ETokenType.NEW);
		TokenPattern getInstancePattern = new TokenPattern().sequence(ETokenType.IDENTIFIER)
				.group(0)
				.sequence(ETokenType.DOT)
				.regex("getInstance|INSTANCE|Instance");
		for (ShallowEntity statement : statements) {

			// The list is copied because Stream.toList is unmodifiable and the instance-accessor
			// matches may be appended below.
			List<TokenPatternMatch> matchesForPatterns = new ArrayList<>(Stream.concat(
					standardEncoderConstructor.findNonOverlappingMatches(statement.ownStartTokens()).stream(),
					lambdaConstructorPattern.findNonOverlappingMatches(statement.ownStartTokens()).stream()).toList());
			if (matcher.alsoAddGetInstanceCalls()) {
				matchesForPatterns.addAll(getInstancePattern.findNonOverlappingMatches(statement.ownStartTokens()));
			}

			for (TokenPatternMatch constructorMatch : matchesForPatterns) {
				IToken callToken = constructorMatch.groupTokens(0).getFirst();
				// The simple name is resolved through the imports, so only the type name itself
				// (not the keyword) is compared against the fully qualified names.
				String fullType = typeResolver.getFullyQualifiedTypeName(callToken.getText());
				if (matcher.getFullTypeNames().contains(fullType)) {

					List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statement, callToken.getOffset());
					if (hasMatchingParameters(parameters, matcher)) {
						// The recorded token is the type name, not a method name, for all three
						// patterns.
						methodCalls.add(new MethodCall(statement, callToken, parameters, matcher.getTag()));
					}
				}
			}
		}

		return methodCalls;
	}

	/** Detects calls on known types. */
	static List<MethodCall> findCallsOnType(ShallowEntity root, JavaImportSensitiveTypeResolver typeResolver,
			ITypeResolution typeResolution,
			JavaMethodCallMatcher methodMatcher) {
		List<MethodCall> methodCalls = new ArrayList<>();

		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(root.getChildren(), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			List<IToken> tokens = statement.ownStartTokens();

			List<PotentialMatch> potentialMatches = collectCallsOnVariables(methodMatcher, tokens);

			// Appends candidates of the form "new a.B(...).name(" to the same list, which is why
			// that list must be mutable.
			collectCallsWithNewKeyword(tokens, potentialMatches);
			// Static-import hits are already checked for parameters inside and skip the receiver
			// type check, so they are added directly.
			List<MethodCall> staticCalls = collectCallsOfStaticallyImportedMethods(statement, tokens, typeResolver,
					methodMatcher);
			methodCalls.addAll(staticCalls);

			ScopedTypeLookup lookup = typeResolution.getTypeLookup(statement);

			for (PotentialMatch candidate : potentialMatches) {
				IToken tokenWithCalledMethodName = candidate.callStartingWithMethodName.getFirst();

				// Fluent case. With knownMethodReturningSameType {with} and target {encode}, "new
				// a.B().with(x).encode(y)" yields a tail starting at "with", and the search below
				// moves on to "encode". If no target name follows, the candidate is dropped.
				if (methodMatcher.getKnownMethodReturningSameType().contains(tokenWithCalledMethodName.getText())) {
					Optional<IToken> methodCallLaterInTokenStream = candidate.callStartingWithMethodName.stream()
							.filter(token -> token.getType().isIdentifier()
									&& methodMatcher.getTargetMethodNames().contains(token.getText()))
							.findFirst();
					if (methodCallLaterInTokenStream.isEmpty()) {
						continue;
					}
					tokenWithCalledMethodName = methodCallLaterInTokenStream.get();
				}

				// Candidates from the new-keyword path were not filtered by name, so this is where
				// they are filtered.
				if (!methodMatcher.getTargetMethodNames().contains(tokenWithCalledMethodName.getText())) {
					continue;
				}
				List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statement,
						tokenWithCalledMethodName.getOffset());

				// Parameters are checked first, and the costlier receiver type resolution runs
				// only when they pass.
				if (hasMatchingParameters(parameters, methodMatcher)
						&& methodInvocationHasRightType(typeResolver, methodMatcher, candidate.tokensUntilMethodCall,
								lookup)) {

					methodCalls.add(new MethodCall(statement, tokenWithCalledMethodName, parameters,
							methodMatcher.getTag()));
				}
			}
		}

		return methodCalls;
	}

	private static void collectCallsWithNewKeyword(List<IToken> tokens, List<PotentialMatch> result) {
		// Start positions are where NEW, IDENTIFIER and DOT follow each other, so only qualified
		// type names after new are seen here.
		for (Integer indexOfNewKeyword : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.NEW,
				ETokenType.IDENTIFIER, ETokenType.DOT)) {

			int offsetToLeftConstructorBrace = TokenStreamUtils
					.firstTokenMatching(tokens, indexOfNewKeyword, ETokenType.LPAREN)
					- indexOfNewKeyword;

			// A negative offset means no constructor parenthesis was found at or after the
			// keyword.
			if (offsetToLeftConstructorBrace < 0) {
				continue;
			}

			List<IToken> constructorTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens,
					indexOfNewKeyword + offsetToLeftConstructorBrace,
					ETokenType.LPAREN, ETokenType.RPAREN);

			// The +2 covers the parentheses, which tokensBetweenWithNesting leaves out. For "new a
			// . B ( x ) . m (", new is 0, the offset is 4 and there is 1 inner token, so the index
			// is 7 (the dot), the method name sits at 8, and the receiver is tokens 1 to 3, "a .
			// B".
			int afterConstructorIndex = indexOfNewKeyword + offsetToLeftConstructorBrace
					+ constructorTokens.size() + 2;
			if (TokenStreamUtils.hasTokenTypeSequence(tokens, afterConstructorIndex, ETokenType.DOT,
					ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
				int methodCallIndex = afterConstructorIndex + 1;
				List<IToken> callStartingWithMethodName = tokens.subList(methodCallIndex, tokens.size());
				List<IToken> tokensUntilMethodCall = tokens.subList(indexOfNewKeyword + 1,
						indexOfNewKeyword + offsetToLeftConstructorBrace);

				result.add(new PotentialMatch(callStartingWithMethodName, tokensUntilMethodCall));
			}
		}
	}

	private static List<MethodCall> collectCallsOfStaticallyImportedMethods(ShallowEntity statement,
			List<IToken> tokens, JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher methodMatcher) {
		List<Integer> callIndices = TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER, ETokenType.LPAREN);
		List<MethodCall> staticCalls = new ArrayList<>();
		UnmodifiableSet<String> staticImports = typeResolver.getStaticImports();
		for (Integer tokenIndex : callIndices) {

			// Calls preceded by a dot have an explicit receiver and are handled by the other
			// collectors.
			if (!isPotentialCallOfStaticallyImportedMethod(tokens, tokenIndex)) {
				continue;
			}

			IToken methodCallToken = tokens.get(tokenIndex);
			if (!methodMatcher.getTargetMethodNames().contains(methodCallToken.getText())) {
				continue;
			}
			// Each static import that matches adds its own MethodCall.
			for (String staticImport : staticImports) {
				Optional<MethodCall> optionalStaticCall = extractStaticallyImportedMethodCall(statement, methodMatcher,
						staticImport,
						methodCallToken);
				optionalStaticCall.ifPresent(staticCalls::add);
			}
		}
		return staticCalls;
	}

	private static Optional<MethodCall> extractStaticallyImportedMethodCall(ShallowEntity statement,
			JavaMethodCallMatcher methodMatcher, String staticImport,
			IToken method) {
		for (String typeName : methodMatcher.getFullTypeNames()) {
			// Only an exact "Type.method" import string matches, so an on-demand import does not
			// equal it.
			if (staticImport.equals(typeName + "." + method.getText())) {
				List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statement, method.getOffset());
				if (hasMatchingParameters(parameters, methodMatcher)) {
					return Optional.of(new MethodCall(statement, method, parameters, methodMatcher.getTag()));
				}
			}
		}
		return Optional.empty();
	}

	private static boolean isPotentialCallOfStaticallyImportedMethod(List<IToken> tokens, int index) {
		if (index == 0) {
			return true;
		}
		// The first token of a statement has no predecessor, so it always counts as unqualified.
		return tokens.get(index - 1).getType() != ETokenType.DOT;
	}

	private static List<PotentialMatch> collectCallsOnVariables(JavaMethodCallMatcher methodMatcher,
			List<IToken> tokens) {

		// Wrapped in an ArrayList because collectCallsWithNewKeyword appends to the result.
		return new ArrayList<>(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.DOT,
				ETokenType.IDENTIFIER, ETokenType.LPAREN).stream()
				.map(tokenIndex -> {
					// The receiver is every token before the dot, from the start of the statement.
					// For "x = enc . encode ( a )" it is [x, =, enc], and the method name is at
					// index 4.
					List<IToken> tokensUntilMethodCall = tokens.subList(0, Math.max(0, tokenIndex));
					List<IToken> tokensFromMethodName = tokens.subList(tokenIndex + 1, tokens.size());
					if (methodMatcher.getTargetMethodNames()
							.contains(tokensFromMethodName.getFirst().getText())) {
						return new PotentialMatch(tokensFromMethodName, tokensUntilMethodCall);
					}
					return null;
				})
				.filter(Objects::nonNull)
				.toList());
	}

	private static boolean methodInvocationHasRightType(JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher methodMatcher, List<IToken> tokensUntilMethodCall, ScopedTypeLookup lookup) {
		Set<String> fullTypeNames = methodMatcher.getFullTypeNames();
		Optional<Boolean> isOfType = typeResolver.isOfType(
				tokensUntilMethodCall,
				fullTypeNames,
				lookup,
				CollectionUtils.emptyIfNull(methodMatcher.getKnownMethodReturningSameType()));
		// An empty result or false from the resolver falls through to the name-based checks below.
		if (isOfType.isPresent() && isOfType.get()) {
			return true;
		}

		// A receiver made only of identifiers and dots, such as "a.b.C", is compared as a fully
		// qualified name.
		if (tokensUntilMethodCall.stream()
				.allMatch(token -> token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT)) {
			String maybeTypeName = TokenStreamTextUtils.concatTokenTexts(tokensUntilMethodCall);
			if (fullTypeNames.contains(maybeTypeName)) {
				return true;
			}
		}

		// Without chaining, a receiver that is a single token or whose second-to-last token is not
		// a dot is judged by its last token alone. For [x, =, enc], "enc" must resolve to a
		// searched type.
		if (!methodMatcher.allowChaining()
				&& (tokensUntilMethodCall.size() == 1
						|| tokensUntilMethodCall.get(tokensUntilMethodCall.size() - 2).getType() != ETokenType.DOT)) {
			return tokensUntilMethodCall.getLast().getType() == ETokenType.IDENTIFIER
					&& fullTypeNames.contains(typeResolver.getFullyQualifiedTypeName(tokensUntilMethodCall.getLast().getText()));
		}

		// Only dotted receivers reach this line, such as "Outer.Inner", or any receiver when
		// chaining is allowed.
		return handlePotentialInnerClass(typeResolver, methodMatcher, tokensUntilMethodCall);
	}

	private static boolean handlePotentialInnerClass(JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher methodMatcher, List<IToken> tokensUntilMethodCall) {
		String innerClassAwareType = StringUtils.stripSuffix(
				tokensUntilMethodCall.stream()
						.takeWhile(token -> !methodMatcher.allowChaining()
								|| token.getType() == ETokenType.IDENTIFIER
								|| token.getType() == ETokenType.DOT)
						.map(token -> {
							if (token.getType() == ETokenType.DOT) {
								return "$";
							}
							return token.getText();
						})
						.collect(Collectors.joining()),
				"$");
		// Limit 2 splits only at the first "$". "Outer.Inner" becomes ["Outer", "Inner"] and is
		// checked as resolve("Outer") + "$Inner". Deeper nesting stays in the second part.
		String[] typeParts = innerClassAwareType.split("\\$", 2);

		Set<String> fullTypeNames = methodMatcher.getFullTypeNames();
		if (fullTypeNames.contains(typeResolver.getFullyQualifiedTypeName(typeParts[0]))) {
			return true;
		}
		// No "$" means there is no inner-class part to try.
		if (typeParts.length < 2) {
			return false;
		}
		String parentType = typeParts[0];
		return fullTypeNames.contains(typeResolver.getFullyQualifiedTypeName(parentType) + "$" + typeParts[1]);
	}

	/** Checks whether the call has the right number of parameters and passes the predicates. */
	private static boolean hasMatchingParameters(List<List<IToken>> parameters, JavaMethodCallMatcher methodMatcher) {
		int parameterCount = parameters.size();
		// A null bound is not checked. Setting both bounds to 2 accepts exactly two arguments.
		if (methodMatcher.getMinParameters() != null && parameterCount < methodMatcher.getMinParameters()) {
			return false;
		}
		if (methodMatcher.getMaxParameters() != null && parameterCount > methodMatcher.getMaxParameters()) {
			return false;
		}
		// An empty predicate list passes, because allMatch on an empty stream is true.
		return methodMatcher.getParameterPredicates().stream()
				.allMatch(parameterCondition -> parameterCondition.test(parameters));
	}
}
