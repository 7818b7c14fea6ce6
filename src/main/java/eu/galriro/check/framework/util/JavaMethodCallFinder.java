package eu.galriro.check.framework.util;

import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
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
 * Utility implementation for {@link JavaMethodCallMatcher}. Methods implemented in here perform the actual matching.
 */
class JavaMethodCallFinder {

    private static final TokenPattern GET_INSTANCE_PATTERN = TokenPattern.of().sequence(
            ETokenType.IDENTIFIER.and(ITokenMatcher.matchesRegex("getInstance|INSTANCE|Instance"))).group(1)
            .sequence(ETokenType.LPAREN);

    /**
     * Group 0 collects the dotted type name without "new" and "(", e.g. "java . io . File" for
     * "new java.io.File(". The lambda pattern takes the same group from "java.io.File::new".
     */
    private static final TokenPattern STANDARD_CONSTRUCTOR_PATTERN = TokenPattern.of()
            .sequence(ETokenType.NEW)
            .repeated(ETokenType.IDENTIFIER, ETokenType.DOT).group(0)
            .sequence(ETokenType.IDENTIFIER).group(0)
            .sequence(ETokenType.LPAREN);

    private static final TokenPattern LAMBDA_CONSTRUCTOR_PATTERN = TokenPattern.of()
            .repeated(ETokenType.IDENTIFIER, ETokenType.DOT).group(0)
            .sequence(ETokenType.IDENTIFIER).group(0)
            .sequence(ETokenType.DOUBLE_COLON).sequence(ETokenType.NEW);

    /**
     * Finds constructor calls (and optionally "getInstance()"-like calls) of the matcher's target types.
     */
    /* package */ static List<JavaMethodCallMatcher.MethodCall> findConstructorCalls(List<ShallowEntity> statementsOrAttributes,
                                                                            JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher matcher) {
        List<JavaMethodCallMatcher.MethodCall> methodCalls = new ArrayList<>();

        for (ShallowEntity statement : statementsOrAttributes) {
            // Results are not ordered by position: all "new" matches come before all "::new"
            // matches.
            List<TokenPatternMatch> matchesForPatterns = new ArrayList<>(Stream.concat(
                    STANDARD_CONSTRUCTOR_PATTERN.findNonOverlappingMatches(statement.ownStartTokens()).stream(),
                    LAMBDA_CONSTRUCTOR_PATTERN.findNonOverlappingMatches(statement.ownStartTokens()).stream()
            ).toList());

            for (TokenPatternMatch constructorMatch : matchesForPatterns) {
                extractConstructorCall(typeResolver, matcher, statement, constructorMatch.groupTokens(0)).ifPresent(methodCalls::add);
            }

            if (matcher.isGetInstanceCallsIncluded())
                findGetInstanceCalls(typeResolver, matcher, statement, methodCalls);

        }

        return methodCalls;
    }

    /**
     * Searches for the use of a "getInstance()" method or similar.
     */
    private static void findGetInstanceCalls(JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher matcher, ShallowEntity statement, List<JavaMethodCallMatcher.MethodCall> methodCalls) {
        for (TokenPatternMatch getInstanceMatch : GET_INSTANCE_PATTERN.findNonOverlappingMatches(statement.ownStartTokens())) {
            // Walking backwards from the matched name, dropWhile removes the tokens after it,
            // skip(2) drops the name and the token before it (expected to be the dot), and
            // takeWhile keeps the dotted qualifier. For "a.b.Foo.getInstance()" this yields
            // "a.b.Foo"; if nothing precedes the name, the list is empty and
            // extractConstructorCall rejects it.
            IToken getInstanceCall = getInstanceMatch.groupTokens(1).getLast();

            // Extract the expression before getInstanceCall, because it may contain a constructor call
            List<IToken> callTokens = statement.ownStartTokens()
                    .reversed()
                    .stream()
                    .dropWhile(token -> token.getOffset() > getInstanceCall.getOffset())
                    .skip(2)
                    .takeWhile(token -> token.getType() == ETokenType.DOT || token.getType() == ETokenType.IDENTIFIER)
                    .toList()
                    .reversed();

            extractConstructorCall(typeResolver, matcher, statement, callTokens).ifPresent(methodCalls::add);
        }
    }

    /**
     * Extracts a {@link eu.galriro.check.framework.util.JavaMethodCallMatcher.MethodCall} from the matched tokens.
     */
    private static Optional<JavaMethodCallMatcher.MethodCall> extractConstructorCall(JavaImportSensitiveTypeResolver typeResolver,
            JavaMethodCallMatcher matcher, ShallowEntity statement, List<IToken> callTokens) {
        // This happens, for example, for a getInstance-like call written without a qualifier.
        if (callTokens.isEmpty()) {
            return Optional.empty();
        }
        String constructorName = TokenStreamTextUtils.concatTokenTexts(callTokens);
        IToken callToken = callTokens.getLast();
        // Only the last token, the simple type name, is resolved through the imports. The full
        // dotted text is compared directly in the next condition, so "new java.io.File(" matches
        // by name without an import.
        Set<String> fullType = typeResolver.getPossibleFullyQualifiedTypeNames(callToken.getText()).toSet();
        if (!CollectionUtils.intersectionSet(matcher.getFullTypeNames(), fullType).isEmpty()
                || matcher.getFullTypeNames().contains(constructorName)
                || isHasStarImportMatch(typeResolver, matcher, callToken.getText())) {

            List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statement, callToken.getOffset());

            // Every parameter predicate must hold; with none configured, every call passes.
            if (matcher.getParameterPredicates().stream()
                    .allMatch(parameterCondition -> parameterCondition.test(parameters))) {

                return Optional
                        .of(new JavaMethodCallMatcher.MethodCall(statement, callToken, parameters, matcher.getTag()));
            }
        }
        return Optional.empty();
    }

    /**
     * Some classes have star imports that might include the target type. Therefore we need to check every call where the last part of the called type matches
     * the last part of a fully qualified type name.
     */
    private static boolean isHasStarImportMatch(JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher matcher, String constructorText) {
        Set<String> starImports = typeResolver.getWildcardImports();
        if (starImports.isEmpty())
            return false;

        // get targets with a matching wildcard import (e.g. "java.io.File" for "java.io.*")
        Set<String> fullTargetTypesWithStaticImport = matcher.getFullTypeNames().stream()
                .filter(fullTargetType -> starImports.contains(StringUtils.removeLastPart(fullTargetType, '.')))
                .collect(Collectors.toSet());

        // A call text matches when it equals the simple name of a target whose package is
        // wildcard-imported, e.g. "File" for "java.io.File" with "java.io" imported.
        return fullTargetTypesWithStaticImport.stream().map(fullNamespace -> StringUtils.getLastPart(fullNamespace, '.'))
                .collect(Collectors.toSet())
                .contains(constructorText);
    }

    /**
     * Finds calls of the matcher's target methods on its target types.
     */
    /* package */ static List<JavaMethodCallMatcher.MethodCall> findCallsOnType(List<ShallowEntity> statementsOrAttributes,
                                                                       JavaImportSensitiveTypeResolver typeResolver, ITypeResolution typeResolution,
                                                                       JavaMethodCallMatcher methodMatcher) {
        List<JavaMethodCallMatcher.MethodCall> methodCalls = new ArrayList<>();
        for (ShallowEntity statementOrAttribute : statementsOrAttributes) {
            List<IToken> tokens = statementOrAttribute.ownStartTokens();
            List<PotentialMatch> potentialMatches = collectCallsOnVariables(methodMatcher, tokens);
            collectCallsWithNewKeyword(tokens, potentialMatches);

            // Unqualified calls never have a preceding dot, so they cannot coincide with the
            // receiver-based candidates collected above.
            List<JavaMethodCallMatcher.MethodCall> staticCalls = collectCallsOfStaticallyImportedMethods(statementOrAttribute, tokens, typeResolver, methodMatcher);
            methodCalls.addAll(staticCalls);
            ScopedTypeLookup lookup = typeResolution.getTypeLookup(statementOrAttribute);
            for (PotentialMatch candidate : potentialMatches) {
                findMethodCall(typeResolver, methodMatcher, statementOrAttribute, candidate, lookup).ifPresent(methodCalls::add);
            }
        }
        return methodCalls;
    }

    /**
     * Confirms a candidate in this order: method name, arguments, then receiver type. The reported
     * token is the target method's name, which may lie later in a chain.
     */
    private static Optional<JavaMethodCallMatcher.MethodCall> findMethodCall(JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher methodMatcher, ShallowEntity statementOrAttribute,
                                                                    PotentialMatch candidate, ScopedTypeLookup lookup) {

        IToken tokenWithCalledMethodName = candidate.callStartingWithMethodName.getFirst();

        // When the first call is a method known to return the same type, the receiver's type
        // carries over. The first target method found later in the rest of the statement is taken
        // instead, and its arguments are read below.
        if (methodMatcher.getKnownMethodReturningSameType().contains(tokenWithCalledMethodName.getText())) {
            Optional<IToken> methodCallLaterInTokenStream = candidate.callStartingWithMethodName.stream()
                    .filter(token -> token.getType().isIdentifier() && methodMatcher.isTargetMethod.test(token.getText())).findFirst();

            if (methodCallLaterInTokenStream.isEmpty())
                return Optional.empty();

            tokenWithCalledMethodName = methodCallLaterInTokenStream.get();
        }

        if (!methodMatcher.isTargetMethod.test(tokenWithCalledMethodName.getText())) {
            return Optional.empty();
        }

        List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statementOrAttribute, tokenWithCalledMethodName.getOffset());
        if (!methodMatcher.getParameterPredicates().stream().allMatch(parameterCondition -> parameterCondition.test(parameters))) {
            return Optional.empty();
        }

        if (methodInvocationHasRightType(typeResolver, methodMatcher, candidate, lookup)) {
            return Optional.of(new JavaMethodCallMatcher.MethodCall(statementOrAttribute, tokenWithCalledMethodName, parameters, methodMatcher.getTag()));
        }

        return Optional.empty();
    }

    /**
     * Searches for all streams of "new Type(params).someMethod(params)" and adds them into the result list as
     * {@link PotentialMatch}.
     */
    private static void collectCallsWithNewKeyword(List<IToken> tokens, List<PotentialMatch> result) {
        for (Integer indexOfNewKeyword : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, NEW, IDENTIFIER, DOT)) {
            // This is the distance from "new" to the first left parenthesis; a negative value is
            // skipped because no constructor argument list can be located.
            int offsetToLeftConstructorBrace = TokenStreamUtils.firstTokenMatching(tokens, indexOfNewKeyword, LPAREN) - indexOfNewKeyword;
            if (offsetToLeftConstructorBrace < 0) {
                continue;
            }

            List<IToken> constructorTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, indexOfNewKeyword + offsetToLeftConstructorBrace, LPAREN, RPAREN);
            // The +2 steps over the two parentheses, which constructorTokens excludes. For "new
            // a.Foo(x).bar(" (new=0, a=1, .=2, Foo=3, (=4, x=5, )=6, .=7) the offset is 4 and the
            // size is 1, so this gives 0+4+1+2=7, the dot.
            int afterConstructorIndex = indexOfNewKeyword + offsetToLeftConstructorBrace + constructorTokens.size() + 2;
            if (TokenStreamUtils.hasTokenTypeSequence(tokens, afterConstructorIndex, DOT, IDENTIFIER, LPAREN)) {
                int methodCallIndex = afterConstructorIndex + 1;
                List<IToken> callStartingWithMethodName = tokens.subList(methodCallIndex, tokens.size());
                // Only the constructor's type tokens, e.g. "a . Foo" (indices 1 to 3 above),
                // become the receiver that methodInvocationHasRightType checks.
                List<IToken> tokensUntilMethodCall = tokens.subList(indexOfNewKeyword + 1, indexOfNewKeyword + offsetToLeftConstructorBrace);
                result.add(new PotentialMatch(callStartingWithMethodName, tokensUntilMethodCall));
            }
        }
    }

    /**
     * Checks for the given statement the tokens corresponding to calls of any method that is statically imported and
     * moreover matches method call information of the given matcher. We check for identifiers followed by parentheses,
     * that are not preceded by a dot (i.e. no call on a variable), and check if any of the static imports of the given
     * type resolver are referring to it.
     */
    private static List<JavaMethodCallMatcher.MethodCall> collectCallsOfStaticallyImportedMethods(ShallowEntity statement,
                                                                                                  List<IToken> tokens, JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher methodMatcher) {
        List<Integer> callIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, IDENTIFIER, LPAREN);
        List<JavaMethodCallMatcher.MethodCall> staticCalls = new ArrayList<>();

        UnmodifiableSet<String> staticImports = typeResolver.getStaticImports();

        for (Integer tokenIndex : callIndices) {
            if (!isPotentialCallOfStaticallyImportedMethod(tokens, tokenIndex)) {
                continue;
            }

            IToken methodCallToken = tokens.get(tokenIndex);
            if (!methodMatcher.isTargetMethod.test(methodCallToken.getText())) {
                continue;
            }
            for (String staticImport : staticImports) {
                Optional<JavaMethodCallMatcher.MethodCall> optionalStaticCall = extractStaticallyImportedMethodCall(statement, methodMatcher, staticImport, methodCallToken);
                optionalStaticCall.ifPresent(staticCalls::add);
            }
        }
        return staticCalls;
    }

    /**
     * Checks if the given call is actually (i.e. the parameter list matches) a call of a statically imported method
     */
    private static Optional<JavaMethodCallMatcher.MethodCall> extractStaticallyImportedMethodCall(ShallowEntity statement, JavaMethodCallMatcher methodMatcher,
                                                                                         String staticImport, IToken method) {
        for (String typeName : methodMatcher.getFullTypeNames()) {
            // Check if the method call matches the exact import or if the wildcard import matches the type
            boolean isSpecificStaticImport = staticImport.equals(typeName + "." + method.getText());
            boolean isWildcardStaticImport = staticImport.equals(typeName + ".*");
            if (isSpecificStaticImport || isWildcardStaticImport) {
                List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statement, method.getOffset());
                if (hasMatchingParameters(parameters, methodMatcher))
                    return Optional.of(new JavaMethodCallMatcher.MethodCall(statement, method, parameters, methodMatcher.getTag()));
            }
        }
        return Optional.empty();
    }

    /**
     * A call at the start of the statement has no qualifier. Any other call counts only when no
     * dot precedes it, because "x.m(" is a call on a receiver.
     */
    private static boolean isPotentialCallOfStaticallyImportedMethod(List<IToken> tokens, int index) {
        if (index == 0) {
            return true;
        }

        return tokens.get(index - 1).getType() != DOT;
    }

    /**
     * Iterates over all tokens and collects everything that matches the
     * pattern {@code "." + identifier + "("} and calls a target method.
     */
    private static List<PotentialMatch> collectCallsOnVariables(JavaMethodCallMatcher methodMatcher, List<IToken> tokens) {
        return new ArrayList<>(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, DOT, IDENTIFIER, LPAREN).stream()
                .map(tokenIndex -> {
                    // Everything before the dot is the receiver expression. The method name sits
                    // at tokenIndex + 1, which always exists because the matched sequence has
                    // three tokens.
                    List<IToken> tokensUntilMethodCall = tokens.subList(0, Math.max(0, tokenIndex));
                    List<IToken> tokensFromMethodName = tokens.subList(tokenIndex + 1, tokens.size());
                    if (methodMatcher.isTargetMethod.test(tokensFromMethodName.getFirst().getText())) {
                        return new PotentialMatch(tokensFromMethodName, tokensUntilMethodCall);
                    }
                    return null;
                }).filter(Objects::nonNull).toList());
    }

    /**
     * Checks if a {@link PotentialMatch match site} really is a method call of one of the specified types:
     * <ol>
     *     <li>Check if name matches</li>
     *     <li>Check if the variable has the correct type.</li>
     *     <li>Is the carrier a fully qualified name of a target type?</li>
     *     <li>Check if the called method is statically imported from a target type.</li>
     *     <li>If the methodMatcher does not allow chaining, check if the carrier is an identifier that resolves to a
     *     target type.</li>
     *     <li>Last resort: We have not found the variable anywhere, so we assume it could be an inner class access</li>
     * </ol>
     */
    private static boolean methodInvocationHasRightType(JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher methodMatcher,
                                                        PotentialMatch candidate, ScopedTypeLookup lookup) {
        // Each check returns empty when it cannot decide, which passes on to the next one; the
        // first present value is the answer. hasCorrectName can only give false, and isOfType and
        // hasFullyQualifiedType only give true, while the static-import and chaining checks give
        // either.
        return Optional.<Boolean>empty()
                // check if name matches
                .or(() -> hasCorrectName(candidate, methodMatcher))
                // check if target variable has the correct type
                .or(() -> isOfType(candidate, typeResolver, methodMatcher, lookup))
                // check if the carrier type is fully qualified
                .or(() -> hasFullyQualifiedType(candidate, methodMatcher))
                // check if the called method is statically imported from a target type
                .or(() -> {
                    UnmodifiableSet<String> staticImports = typeResolver.getStaticImports();
                    return isStaticallyImported(candidate, staticImports, methodMatcher);
                })
                // if chaining is not allowed, check if the carrier is an identifier resolving to a target type
                .or(() -> isChained(candidate, methodMatcher, typeResolver))
                // last resort: we have not found the variable anywhere, so we assume that it could be an inner class access
                .orElseGet(() -> handlePotentialInnerClass(typeResolver, methodMatcher, candidate.tokensUntilMethodCall()));
    }

    /**
     * Gives a definite false when the candidate's first method name is neither a target nor a
     * known method returning the same type, and stays undecided otherwise.
     */
    private static Optional<Boolean> hasCorrectName(PotentialMatch candidate, JavaMethodCallMatcher methodMatcher) {
        // we found a false positive when the method name was not right
        return Optional.of(methodMatcher.isTargetMethod.test(candidate.methodName())
                || methodMatcher.getKnownMethodReturningSameType().contains(candidate.methodName())).filter(b -> !b);
    }

    /**
     * Only a positive answer from the resolver decides; a false or unknown result lets the later
     * checks run.
     */
    private static Optional<Boolean> isOfType(PotentialMatch candidate, JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher methodMatcher, ScopedTypeLookup lookup) {
        return typeResolver.isOfType(candidate.tokensUntilMethodCall(), methodMatcher.getFullTypeNames(), lookup, methodMatcher.getKnownMethodReturningSameType())
                .filter(b -> b);
    }

    /**
     * The non-empty test is needed because allMatch is true for an empty stream; unqualified calls
     * are left to isStaticallyImported.
     */
    private static Optional<Boolean> hasFullyQualifiedType(PotentialMatch candidate, JavaMethodCallMatcher methodMatcher) {
        // if the variable is directly a fully qualified type name, we contain only Identifiers and Dots
        if (!candidate.tokensUntilMethodCall.isEmpty() && candidate.tokensUntilMethodCall.stream()
                .allMatch(token -> token.getType() == IDENTIFIER || token.getType() == DOT)) {
            String maybeTypeName = TokenStreamTextUtils.concatTokenTexts(candidate.tokensUntilMethodCall);
            if (methodMatcher.getFullTypeNames().contains(maybeTypeName)) {
                return Optional.of(true);
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * An empty receiver means an unqualified call, and this check decides it. Each import is split
     * at its last dot, so "p.T.m" gives type "p.T" and method "m"; a wildcard import ends in "*",
     * which is never a method name.
     */
    private static Optional<Boolean> isStaticallyImported(PotentialMatch candidate, Set<String> staticImports, JavaMethodCallMatcher methodMatcher) {
        if (!candidate.tokensUntilMethodCall.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(staticImports.stream().anyMatch(staticImport -> {
            String importedType = StringUtils.removeLastPart(staticImport, '.');
            String importedMethod = StringUtils.getLastPart(staticImport, ".");
            return methodMatcher.getFullTypeNames().contains(importedType) && candidate.methodName().equals(importedMethod);
        }));
    }

    private static Optional<Boolean> isChained(PotentialMatch candidate, JavaMethodCallMatcher matcher, JavaImportSensitiveTypeResolver typeResolver) {
        // This is reached only with a non-empty receiver, because isStaticallyImported decides
        // every empty one. Testing size()==1 first keeps get(size - 2) in range. The rule applies
        // when the receiver does not end in a dotted name: "x" in "x.m()" and "f()" in "f().m()"
        // are decided here, while "a.x" in "a.x.m()" is left undecided.
        if (!matcher.isChainingAllowed()
                && (candidate.tokensUntilMethodCall().size() == 1
                || candidate.tokensUntilMethodCall().get(candidate.tokensUntilMethodCall.size() - 2).getType() != DOT)) {
            return Optional.of(candidate.tokensUntilMethodCall().getLast().getType() == IDENTIFIER
                    && !CollectionUtils.intersectionSet(matcher.getFullTypeNames(), typeResolver.getPossibleFullyQualifiedTypeNames(candidate.tokensUntilMethodCall().getLast().getText()).toSet()).isEmpty());
        }
        return Optional.empty();
    }

    private static boolean handlePotentialInnerClass(JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher methodMatcher, List<IToken> tokensUntilMethodCall) {
        // convert the tokens that build up a type to a string, using "$" as separator for inner class accesses

        // if chaining is allowed, only the leading identifiers and dots make up the type
        String innerClassAwareType = StringUtils.stripSuffix(tokensUntilMethodCall.stream()
                .takeWhile(token -> !methodMatcher.isChainingAllowed() || token.getType() == IDENTIFIER || token.getType() == DOT)
                .map(token -> {
                    if (token.getType() == DOT)
                        return "$";
                    return token.getText();
                })
                .collect(Collectors.joining()), "$");

        // There are three options for our carrier type:
        //   1. The first part resolves to a target type -> assume everything okay
        //   2. The first part is a parent type and the rest an inner class of it
        //   3. There is only a single part that does not resolve to a target type
        // So only the first element is of interest for us to determine the target type
        String[] typeParts = innerClassAwareType.split("\\$", 2);
        Set<String> fullTypeNames = methodMatcher.getFullTypeNames();

        // case 1 - true
        if (!CollectionUtils.intersectionSet(fullTypeNames, typeResolver.getPossibleFullyQualifiedTypeNames(typeParts[0]).toSet()).isEmpty())
            return true;

        // case 3 - assume false
        if (typeParts.length < 2) return false;

        // case 2 - check if inner class is fully qualified
        final String parentType = typeParts[0];
        // Case 2 builds names like "p.Outer$Inner" from each resolution of the parent, so nested
        // target types only match here when they are listed in that "$" form.
        return !CollectionUtils.intersectionSet(fullTypeNames, typeResolver.getPossibleFullyQualifiedTypeNames(parentType).map(t -> t + "$" + typeParts[1]).toSet()).isEmpty();
    }

    private static boolean hasMatchingParameters(List<List<IToken>> parameters, JavaMethodCallMatcher methodMatcher) {
        return methodMatcher.getParameterPredicates().stream().allMatch(parameterCondition -> parameterCondition.test(parameters));
    }

    /**
     * A call candidate. callStartingWithMethodName starts at the method name and runs to the end
     * of the statement; tokensUntilMethodCall is the receiver, empty for an unqualified call. Both
     * are subList views of the statement's tokens.
     */
    private record PotentialMatch(List<IToken> callStartingWithMethodName, List<IToken> tokensUntilMethodCall) {
        public String methodName() {
            return callStartingWithMethodName.getFirst().getText();
        }
    }

}
