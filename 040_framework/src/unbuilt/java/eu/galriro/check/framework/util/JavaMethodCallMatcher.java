package eu.galriro.check.framework.util;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A matcher for Java method calls. Use instances of this class to find matching method calls. */
public class JavaMethodCallMatcher {

	/** The fully qualified names of the types which the matcher searches for. */
	private final Set<String> fullTypeNames = new HashSet<>();

	/** The names of the methods searched for. */
	private final Set<String> targetMethodNames = new HashSet<>();

	/**
	 * A set of methods known to return the same type as the method used to invoke it. For example, when using fluent
	 * APIs. Setting this will mean that the string 'SharedMethodName' in the fluent API call
	 * <code>new CreatorClass().sharedMethodName1(...).sharedMethodName2(...)</code> will be interpreted as if called
	 * directly on the CreatorClass.
	 */
	private final Set<String> knownMethodReturningSameType = new HashSet<>();

	/**
	 * Whether to also search for constructor calls of any of the {@link #fullTypeNames}).
	 */
	private boolean findConstructors;

	/**
	 * Whether to also search for getInstance calls if we search for constructor calls.
	 */
	private boolean alsoAddGetInstanceCalls;

	/** The minimum number of parameters required for the call to be included. */
	private @Nullable Integer minParameters;

	/** The maximum number of parameters required for the call to be included. */
	private @Nullable Integer maxParameters;

	/** An arbitrary user-defined tag as provided by the user */
	private @Nullable Object tag = null;

	/**
	 * Defines whether we want to allow calls of the form "someobject.someOtherObject.targetEncoderName()". Per default,
	 * chaining is not allowed, and the method call itself is not allowed to be chained. For example
	 * <code>SomeClass.someMethod(parameter).someMethod2(a)</code>.
	 */
	private boolean allowChaining;

	/**
	 * Every predicate receives the whole argument list, one token list per argument, and all of
	 * them must accept it.
	 */
	private final List<Predicate<List<List<IToken>>>> parameterPredicates = new ArrayList<>();

	private JavaMethodCallMatcher() {
	}

	/**
	 * Creates a new matcher without any criteria.
	 */
	public static JavaMethodCallMatcher create() {
		// Without target names or constructors(...), find returns an empty list.
		return new JavaMethodCallMatcher();
	}

	/**
	 * Adds the given types to the types which the matcher looks for. If any of these types match, the matcher will
	 * consider the type a potential match.
	 */
	public JavaMethodCallMatcher onTypes(Set<String> fullTypeNames) {
		this.fullTypeNames.addAll(fullTypeNames);
		return this;
	}

	/**
	 * Adds the given types to the types which the matcher looks for. If any of these types match, the matcher will
	 * consider the type a potential match.
	 */
	public JavaMethodCallMatcher onTypes(String... fullTypeNames) {
		this.fullTypeNames.addAll(Arrays.asList(fullTypeNames));
		return this;
	}

	/**
	 * Adds the given names to the method names which the matcher looks for. If any of these names match, the matcher
	 * will consider the method call a potential match.
	 */
	public JavaMethodCallMatcher withTargetMethodNames(Set<String> targetMethodNames) {
		this.targetMethodNames.addAll(targetMethodNames);
		return this;
	}

	/**
	 * Adds the given names to the method names which the matcher looks for. If any of these names match, the matcher
	 * will consider the method call a potential match.
	 */
	public JavaMethodCallMatcher withTargetMethodNames(String... targetMethodNames) {
		// Adds to the existing names instead of replacing them, like every other with/on method
		// except withParameterCount and withTag.
		return withTargetMethodNames(CollectionUtils.asHashSet(targetMethodNames));
	}

	/**
	 * Enables constructor matching. If enabled, the matcher will also match constructor calls of any of the specified
	 * {@link #fullTypeNames} (e.g. ObjectMapper in 'new ObjectMapper()') or 'getInstance()' constructor calls if
	 * <code>alsoLookForGetInstanceCalls</code> is set.
	 */
	public JavaMethodCallMatcher constructors(boolean alsoLookForGetInstanceCalls) {
		this.findConstructors = true;
		// getInstance calls are only searched when constructors are enabled, because they are
		// found only in findConstructorCalls.
		this.alsoAddGetInstanceCalls = alsoLookForGetInstanceCalls;
		return this;
	}

	/**
	 * @see #knownMethodReturningSameType
	 */
	public JavaMethodCallMatcher withKnownMethodReturningSameType(String... knownMethodReturningSameType) {
		return withKnownMethodReturningSameType(CollectionUtils.asHashSet(knownMethodReturningSameType));
	}

	/**
	 * @see #knownMethodReturningSameType
	 */
	public JavaMethodCallMatcher withKnownMethodReturningSameType(Set<String> knownMethodReturningSameType) {
		this.knownMethodReturningSameType.addAll(knownMethodReturningSameType);
		return this;
	}

	/**
	 * Specifies the number of parameters required for the call to be included.
	 */
	public JavaMethodCallMatcher withParameterCount(int parameterCount) {
		// Calling this again replaces the earlier bounds instead of narrowing them.
		return withParameterCount(parameterCount, parameterCount);
	}

	/**
	 * Specifies the minimum and maximum number of parameters required for the call to be included. If minParameters or
	 * maxParameters is null, the corresponding bound is not checked.
	 */
	public JavaMethodCallMatcher withParameterCount(@Nullable Integer minParameters, @Nullable Integer maxParameters) {
		this.minParameters = minParameters;
		this.maxParameters = maxParameters;
		return this;
	}

	/**
	 * Sets an arbitrary tag as provided by the user. Can be used to further specify the type of match.
	 */
	public JavaMethodCallMatcher withTag(@Nullable Object tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Defines whether we want to allow calls of the form "someobject.someOtherObject.targetEncoderName()". Per default,
	 * chaining is not allowed, and the method call itself is not allowed to be chained. For example
	 * <code>SomeClass.someMethod(parameter).someMethod2(a)</code>.
	 */
	public JavaMethodCallMatcher allowChaining(boolean allow) {
		this.allowChaining = allow;
		return this;
	}

	/**
	 * @see #allowChaining(boolean)
	 */
	public boolean allowChaining() {
		return allowChaining;
	}

	/**
	 * Finds all {@link MethodCall}s that match the specified criteria. The information is taken from the given check
	 * compilation result using the {@link ECodeViewOption#FILTERED} view. If you require a different code view, use
	 * {@link #find(ShallowEntity, ITypeResolution, JavaImportSensitiveTypeResolver)} instead and provide the root
	 * entity and type resolution belonging to said code view.
	 */
	public List<MethodCall> find(ICheckContext checkContext,
			JavaImportSensitiveTypeResolver typeResolver) throws CheckException {
		return find(checkContext.getRootEntity(ECodeViewOption.FILTERED),
				checkContext.getTypeResolution(ECodeViewOption.FILTERED),
				typeResolver);
	}

	/**
	 * Finds all {@link MethodCall}s that match the specified criteria. If you are not able to provide a
	 * {@link ICheckContext}, you can provide the required information here.
	 * 
	 * @param root             The {@link ShallowEntity} for which method calls are searched.
	 * @param typeResolution   The corresponding type resolution. {@link ShallowEntity} and {@link ITypeResolution} must
	 *                         match one another.
	 * @param typeResolver     The type resolver of the corresponding compilation unit.
	 * @see #find(ICheckContext, JavaImportSensitiveTypeResolver)
	 */
	public List<MethodCall> find(ShallowEntity root, ITypeResolution typeResolution,
			JavaImportSensitiveTypeResolver typeResolver) {

		List<MethodCall> result = new ArrayList<>();
		// Method calls are looked up only when there are target names. Constructor results are
		// appended after them, so the order is calls first, then constructors.
		if (!targetMethodNames.isEmpty()) {
			result.addAll(JavaMethodCallFinder.findCallsOnType(root, typeResolver, typeResolution, this));
		}
		if (findConstructors) {
			result.addAll(JavaMethodCallFinder.findConstructorCalls(root, typeResolver, this));
		}

		return result;
	}

	/** Adds an additional predicate for checking the parameters of a method call. */
	public JavaMethodCallMatcher withParameters(Predicate<List<List<IToken>>> parameterPredicate) {
		parameterPredicates.add(parameterPredicate);
		return this;
	}

	/** A method call found by the matcher. */
	public record MethodCall(ShallowEntity statement, IToken token, List<List<IToken>> parameters,
			@Nullable Object tag) {

		/**
		 * Group index marking the closing parenthesis of the original method call.
		 */
		private static final int TOKEN_BEFORE_CHAIN_GROUP = 0;

		/**
		 * Group index marking the end of the chain, i.e. the end of the stream or a semicolon.
		 */
		private static final int TOKEN_AFTER_CHAIN_GROUP = 1;

		/**
		 * Matches the chained method calls (with their parameters) between the two groups.
		 */
		private static final TokenPattern CHAINED_CALL_PATTERN = new TokenPattern().beginningOfStream()
				.sequence(ETokenType.RPAREN)
				.group(TOKEN_BEFORE_CHAIN_GROUP)
				.repeated(new TokenPattern()
						.sequence(ETokenType.DOT, ETokenType.IDENTIFIER)
						.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false))
				.alternative(new TokenPattern().endOfStream(), new TokenPattern().sequence(ETokenType.SEMICOLON))
				.group(TOKEN_AFTER_CHAIN_GROUP);

		/** The name of the called method. */
		public String methodName() {
			return token.getText();
		}

		/**
		 * Finds all {@link ChainedCall}s that are chained onto this {@link MethodCall}. For example, for
		 * <code>encoder.encode(param1).save()</code>, a {@link ChainedCall} representing the call of
		 * <code>save</code> is returned for {@link MethodCall} <code>encode</code>.
		 * <p>
		 * If this {@link MethodCall} does not have any parameters, an empty list is returned.
		 */
		public List<ChainedCall> findChainedCalls() {
			// With no arguments there is no last argument token to anchor on, so chains after "()"
			// are not reported.
			if (parameters().isEmpty()) {
				return new ArrayList<>();
			}
			// chained calls start after the last token of the last parameter
			IToken startTokenExclusive = parameters().getLast().getLast();
			// Tokens are filtered by offset, so the chain is searched only within this statement,
			// after the last argument.
			List<IToken> tokensAfterCall = statement().includedTokens().stream()
					.filter(token -> token.getOffset() > startTokenExclusive.getOffset())
					.toList();
			List<ChainedCall> chainedCalls = new ArrayList<>();
			// The pattern is anchored at the beginning of the stream and starts with ")", so only
			// a chain immediately following this call's closing parenthesis matches.
			CHAINED_CALL_PATTERN.findNonOverlappingMatches(tokensAfterCall)
					.forEach(match -> {
						List<IToken> allChainTokens = match.tokensBetweenGroupsExclusive(
								TOKEN_BEFORE_CHAIN_GROUP,
								TOKEN_AFTER_CHAIN_GROUP);
						// Splitting ".a(x).b()" at top-level dots yields an empty first part
						// before the leading dot, so empty parts are dropped.
						List<List<IToken>> methods = TokenStreamUtils.splitWithNesting(allChainTokens, ETokenType.DOT,
								ETokenType.LPAREN, ETokenType.RPAREN)
								.stream()
								.filter(tokens -> !tokens.isEmpty()) // the first element is empty
								.toList();
						for (List<IToken> method : methods) {
							IToken callToken = method.getFirst();
							List<IToken> parameterTokens = LanguageFeatureParser.JAVA.extractParameterTokens(method);
							chainedCalls.add(new ChainedCall(callToken.getText(), callToken, parameterTokens));
						}
					});
			return chainedCalls;
		}
	}

	/** A method call chained onto a {@link MethodCall}. */
	public record ChainedCall(String methodName, IToken callToken, List<IToken> parameters) {
	}

	/**
	 * @see #knownMethodReturningSameType
	 */
	public Set<String> getKnownMethodReturningSameType() {
		// All getters return unmodifiable views, so callers cannot change the matcher's criteria
		// through them.
		return CollectionUtils.asUnmodifiable(knownMethodReturningSameType);
	}

	/**
	 * @see #targetMethodNames
	 */
	public Set<String> getTargetMethodNames() {
		return CollectionUtils.asUnmodifiable(targetMethodNames);
	}

	/**
	 * @see #minParameters
	 */
	public @Nullable Integer getMinParameters() {
		return minParameters;
	}

	/**
	 * @see #maxParameters
	 */
	public @Nullable Integer getMaxParameters() {
		return maxParameters;
	}

	/** @see #parameterPredicates */
	public List<Predicate<List<List<IToken>>>> getParameterPredicates() {
		return CollectionUtils.asUnmodifiable(parameterPredicates);
	}

	public @Nullable Object getTag() {
		return tag;
	}

	/**
	 * @see #fullTypeNames
	 */
	public Set<String> getFullTypeNames() {
		return CollectionUtils.asUnmodifiable(fullTypeNames);
	}

	/**
	 * @see #alsoAddGetInstanceCalls
	 */
	public boolean alsoAddGetInstanceCalls() {
		return alsoAddGetInstanceCalls;
	}
}
