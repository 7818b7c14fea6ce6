package eu.galriro.check.framework.util;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** Builder class to configure the search for a specific type of java method calls. */
public class JavaMethodCallMatcher implements IMethodCallMatcher {

	/** The type of the method, e.g. a full type like {@code "org.codehaus.jettison.json.JSONArray"}. */
	private final Set<String> fullTypeNames = new HashSet<>();

	/** The method that is searched for. */
	Predicate<String> isTargetMethod = null;

	/**
	 * The set of method names that return an object of the same type. Subsequent calls to this method have access to
	 * previously returned object's type. Example: StringBuilder.append(String s)".
	 */
	private final Set<String> knownMethodReturningSameType = new HashSet<>();

	/** Whether constructor calls should be determined. */
	private boolean findConstructors;

	/** Whether 'getInstance()' method calls should be determined. */
	private boolean getInstanceCallsIncluded;

	/** Whatever object the user wants to tag the method call with for the resulting {@link MethodCall} */
	private @Nullable Object tag = null;

	/** Whether the matcher should traverse chains of methods or not. */
	private boolean chainingAllowed;

	/**
	 * A list of predicates to filter method calls based on their parameters. Each predicate is applied to the complete
	 * list of parameters.
	 * <p>
	 * A parameter consist of a list of subsequent tokens.
	 */
	private final List<Predicate<List<List<IToken>>>> parameterPredicates = new ArrayList<>();

	/** Constructor */
	private JavaMethodCallMatcher() {
		// private constructor, use create method to call this
	}

	/** Creates a new, empty {@link JavaMethodCallMatcher} */
	public static JavaMethodCallMatcher create() {
		return new JavaMethodCallMatcher();
	}

	/** Sets the fully qualified types of the receiver (e.g. {@code "org.jdom.Element"}). */
	public JavaMethodCallMatcher onTypes(Set<String> fullTypeNames) {
		// Adds to any types already given; repeated calls widen the set and duplicates collapse.
		this.fullTypeNames.addAll(fullTypeNames);
		return this;
	}

	/** Sets the fully qualified types of the receiver (e.g. {@code "org.jdom.Element"}). */
	public JavaMethodCallMatcher onTypes(String... fullTypeNames) {
		this.fullTypeNames.addAll(Arrays.asList(fullTypeNames));
		return this;
	}

	/**
	 * Sets the method name(s) to find. Only usable if not set already. Only records one method call for parameter
	 * matchers with optionals.
	 * <p>
	 * This matches method names using {@code String.equals()} or as regular expressions using
	 * {@code String.matches()}.
	 * <p>
	 * If you need further match options - like prefixes, suffixes, or more complex matches - see
	 * {@link #withTargetMethodNames(Predicate)}.
	 */
	public JavaMethodCallMatcher withTargetMethodNames(Set<String> targetMethodNames) {
		// Once a name predicate is set, a second call fails rather than replacing it, so all
		// target names must be passed in one call.
		if (isTargetMethod != null)
			throw new IllegalStateException("Not allowed to be called multiple times");
		// Each name is tried both as a literal and as a regular expression, so a name like "get.*"
		// matches every method starting with "get", and a literal containing regex metacharacters
		// still matches itself through the equals check.
		return withTargetMethodNames(methodName -> {
			return targetMethodNames.stream()
					.anyMatch(targetMethod -> methodName.equals(targetMethod) || methodName.matches(targetMethod));
		});
	}

	/**
	 * Sets the method name(s) to find. Only usable if not set already. Only records one method call for parameter
	 * matchers with optionals.
	 * <p>
	 * This matches method names using {@code String.equals()} or as regular expressions using
	 * {@code String.matches()}.
	 * <p>
	 * If you need further match options - like prefixes, suffixes, or more complex matches - see
	 * {@link #withTargetMethodNames(Predicate)}.
	 */
	public JavaMethodCallMatcher withTargetMethodNames(String... targetMethodNames) {
		// Checked here as well so the failure happens before the set is built.
		if (isTargetMethod != null)
			throw new IllegalStateException("Not allowed to be called multiple times");
		return withTargetMethodNames(CollectionUtils.asHashSet(targetMethodNames));
	}

	/**
	 * Sets the method name(s) to find. Only usable if not set already. Only records one method call for parameter
	 * matchers with optionals.
	 * <p>
	 * Both single method, multiple methods and more complex targets are possible here.
	 * <p>
	 * E.g. a predicate can implement advanced and precise overloading.
	 */
	public JavaMethodCallMatcher withTargetMethodNames(Predicate<String> isTargetMethod) {
		if (this.isTargetMethod != null)
			throw new IllegalStateException("Not allowed to be called multiple times");
		this.isTargetMethod = isTargetMethod;
		return this;
	}

	/** Sets that this matcher should find constructor calls. */
	public JavaMethodCallMatcher constructors() {
		// Plain constructors() resets getInstance matching to false even if
		// constructorsAndGetInstanceCalls() was called before.
		return constructors(false);
	}

	/** Sets that this matcher should find constructor calls and getInstance() calls. */
	public JavaMethodCallMatcher constructorsAndGetInstanceCalls() {
		return constructors(true);
	}

	/** Sets that this matcher should find constructor calls. */
	private JavaMethodCallMatcher constructors(boolean alsoLookForGetInstanceCalls) {
		findConstructors = true;
		getInstanceCallsIncluded = alsoLookForGetInstanceCalls;
		return this;
	}

	/**
	 * List of method names that return an object of the same type. Subsequent calls to this method have access to
	 * previously returned object's type. Example: StringBuilder.append(String s)".
	 */
	public JavaMethodCallMatcher withKnownMethodReturningSameType(String... knownMethodReturningSameType) {
		return withKnownMethodReturningSameType(CollectionUtils.asHashSet(knownMethodReturningSameType));
	}

	/**
	 * Set of method names that return an object of the same type. Subsequent calls to this method have access to
	 * previously returned object's type. Example: StringBuilder.append(String s)".
	 */
	public JavaMethodCallMatcher withKnownMethodReturningSameType(Set<String> knownMethodReturningSameType) {
		// Accumulates across calls, unlike the target method predicate, which may be set only
		// once.
		this.knownMethodReturningSameType.addAll(knownMethodReturningSameType);
		return this;
	}

	/**
	 * Limit to calls where the number of parameters matches exactly the given count. You'll need a bit more precise
	 * matching if you need more precise matching (e.g. optionals and sets of valid parameters).
	 */
	public JavaMethodCallMatcher withParameterCount(int parameterCount) {
		// Same as a range with equal bounds, e.g. 2 accepts exactly two parameters and rejects one
		// or three.
		return withParameterCount(parameterCount, parameterCount);
	}

	/**
	 * Limit to calls where the number of parameters are at least the given count. This can be combined with other
	 * parameter limitations.
	 */
	public JavaMethodCallMatcher withParameterMinCount(int minParameterCount) {
		// Each count limit adds a separate predicate, so min and max limits combine by
		// conjunction; conflicting limits such as min 3 with max 1 match nothing.
		return withParameters(parameters -> parameters.size() >= minParameterCount);
	}

	/**
	 * Limit to calls where the number of parameters are at most the given count. This can be combined with other
	 * parameter limitations.
	 */
	public JavaMethodCallMatcher withParameterMaxCount(int maxParameterCount) {
		return withParameters(parameters -> parameters.size() <= maxParameterCount);
	}

	/** Limit to calls where the number of parameters matches the given range (inclusive) */
	public JavaMethodCallMatcher withParameterCount(int minParameters, int maxParameters) {
		return withParameters(
				parameters -> parameters.size() >= minParameters && parameters.size() <= maxParameters);
	}

	/**
	 * Adds a tag to the {@link JavaMethodCallMatcher} which will end up in the generated {@link MethodCall}. Useful for
	 * finding multiple method calls with the same matcher but then differentiating them from one another in a different
	 * function.
	 */
	public JavaMethodCallMatcher withTag(@Nullable Object tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * If chaining is not allowed (default), the matcher will not traverse chains of methods (e.g. foo().bar().baz()).
	 * If it is allowed, these chains will be traversed and the matcher will match all method calls in the chain.
	 */
	public JavaMethodCallMatcher withChainingAllowed(boolean allowed) {
		this.chainingAllowed = allowed;
		return this;
	}

	/** Whether this matcher allows method calls to chain. */
	public boolean isChainingAllowed() {
		return chainingAllowed;
	}

	/**
	 * We intentionally allow a matcher to be called across multiple files (or all matchers in one large context) to
	 * simplify the AST collection step.
	 * <p>
	 * As a matter of fact, we encourage to, where possible, execute methods crossfile on the complete {@link
	 * ICheckContext *context}.
	 *
	 * @param typeResolver
	 * 		Improves search across imported types.
	 */
	@Override
	public List<MethodCall> find(ICheckContext checkContext, JavaImportSensitiveTypeResolver typeResolver)
			throws CheckException {
		// Both the root entity and the type resolution use the filtered view, so matches line up
		// with what other checks see.
		return find(checkContext.getRootEntity(ECodeViewOption.FILTERED),
				checkContext.getTypeResolution(ECodeViewOption.FILTERED), typeResolver);
	}

	/**
	 * Don't use this directly, but use {@link #find(ICheckContext, JavaImportSensitiveTypeResolver)} if possible.
	 * <p>
	 * Call this method only in very specific edge-cases like process and AST-rewriting of filered views. If {@link
	 * ECodeViewOption#FILTERED} would suffice to solve your issue, use that code-view view instead of the plain root
	 * entity to minimize the risk of false negatives!
	 * <p>
	 * We intentionally allow a matcher to be called across multiple files (or all matchers in one large context) to
	 * simplify the AST collection step.
	 * <p>
	 * As a matter of fact, we encourage to, where possible, execute methods crossfile on the complete {@link
	 * ICheckContext *context}.
	 *
	 * @param typeResolver
	 * 		Improves search across imported types.
	 */
	@Override
	public List<MethodCall> find(ShallowEntity root, ITypeResolution typeResolution,
			JavaImportSensitiveTypeResolver typeResolver) {
		List<MethodCall> result = new ArrayList<>();

		// Only statements and attributes are searched, so calls appearing anywhere else are never
		// reported.
		List<ShallowEntity> statementsOrAttributes = ShallowEntityTraversalUtils.listEntitiesOfTypes(List.of(root),
				Set.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
		// With no target predicate and no constructor search configured, the result is always
		// empty.
		if (isTargetMethod != null) {
			result.addAll(JavaMethodCallFinder.findCallsOnType(statementsOrAttributes, typeResolver, typeResolution,
					this));
		}
		// Method and constructor results are appended in that order; a call matched by both
		// searches appears twice.
		if (findConstructors) {
			result.addAll(JavaMethodCallFinder.findConstructorCalls(statementsOrAttributes, typeResolver, this));
		}
		return result;
	}

	/**
	 * Predicate on the list of parameters. Each predicate receives the complete list of parameters of a call.
	 *
	 * <p>
	 * Note that you'll need to additionally set {@link #withParameterCount(int, int)} to explicitly require the number
	 * of parameters when using Optionals as parameters
	 *
	 * <p>
	 * If you have multiple predicates, they will be run in sequence. If any predicate fails to match, the entire match
	 * will fail.
	 */
	public JavaMethodCallMatcher withParameters(Predicate<List<List<IToken>>> parameterPredicate) {
		// Predicates are kept in insertion order and all must accept the parameter list for a call
		// to match.
		parameterPredicates.add(parameterPredicate);
		return this;
	}

	/**
	 * Returns a read-only view; callers cannot add names through it.
	 */
	public Set<String> getKnownMethodReturningSameType() {
		return CollectionUtils.asUnmodifiable(knownMethodReturningSameType);
	}

	/** Returns the parameter predicates set on this matcher */
	public List<Predicate<List<List<IToken>>>> getParameterPredicates() {
		return CollectionUtils.asUnmodifiable(parameterPredicates);
	}

	/** The tag assigned to this matcher, if any. */
	public @Nullable Object getTag() {
		return tag;
	}

	/** The full type names this matcher is configured to look for. */
	public Set<String> getFullTypeNames() {
		return CollectionUtils.asUnmodifiable(fullTypeNames);
	}

	/** Whether this matcher looks for getInstance() calls. */
	public boolean isGetInstanceCallsIncluded() {
		return getInstanceCallsIncluded;
	}

	/**
	 * Contains both the entity of the method that was matched as well as the token of the method name, the parameters
	 * and the applied tag, if anny
	 */
	public record MethodCall(ShallowEntity entity, IToken token, List<List<IToken>> parameters,
							 @Nullable Object tag) {

		/** The group index of the chained methods */
		private static final int CHAIN_TOKENS_GROUP_INDEX = 0;

		/** Pattern to extract .XYZ().ABC().DEF()... chains */
		private static final TokenPattern CHAINED_CALL_PATTERN = TokenPattern.of().beginningOfStream()
				.sequence(ETokenType.RPAREN) // test ")."
				.repeated(TokenPattern.of()
						.sequence(ETokenType.DOT, ETokenType.IDENTIFIER) // test ".[whatever]",
						.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false) // test ".whatever(XYZ(  )...)"
				).group(CHAIN_TOKENS_GROUP_INDEX) // test "...(...).whatever(XYZ(  )...)..."
				.alternative(
						TokenPattern.of().endOfStream(), // test "...(...);(end of file)"
						TokenPattern.of().sequence(ETokenType.SEMICOLON) // test "...(...);" (end of statement)
				);

		/** Returns the name of the method that was called. */
		public String methodName() {
			return token.getText();
		}

		/**
		 * Finds the method calls that are chained directly after this method call, e.g. {@code f()} and {@code g()} in
		 * {@code a.b(c).f().g();}.
		 */
		public List<ChainedCall> findChainedCalls() {
			List<IToken> includedTokens = entity.includedTokens();

			IToken startTokenExclusive;
			// With no parameters there is no closing token to anchor on, so the token right after
			// the matched name is used instead. If the name is the last included token, the lookup
			// runs past the end of the list and get fails.
			if (parameters.isEmpty()) {
				// If there are no parameters, the match was probably a field and not a method call.
				// Therefore, we just take the next token
				int startTokenExclusiveIndex = includedTokens.indexOf(token) + 1;
				startTokenExclusive = includedTokens.get(startTokenExclusiveIndex);
			} else {
				// We don't use token here directly, since that could lead to overlapping matches for what is effectively
				// a single chain.
				// If we use the location directly after this call, there can be no overlapping
				startTokenExclusive = parameters.getLast().getLast();
			}

			// Get all tokens that follow this method call
			List<IToken> tokensAfterCall = includedTokens.stream()
					.filter(token -> token.getOffset() > startTokenExclusive.getOffset())
					.toList();

			// For each chained method call, create a new ChainedCall object
			List<ChainedCall> chainedCalls = new ArrayList<>();
			// The pattern must begin at the stream start with ")" and end at ";" or end of stream,
			// so only a chain directly following this call and closing the statement yields
			// results.
			for (TokenPatternMatch match : CHAINED_CALL_PATTERN.findNonOverlappingMatches(tokensAfterCall)) {
				List<IToken> allChainTokens = match.groupTokens(CHAIN_TOKENS_GROUP_INDEX);
				// Splitting on dots only at nesting depth zero keeps dots inside arguments, as in
				// f(a.b()), within one call.
				List<List<IToken>> methods = TokenStreamUtils.splitWithNesting(allChainTokens, ETokenType.DOT,
						ETokenType.LPAREN, ETokenType.RPAREN);
				for (List<IToken> method : methods) {
					// The leading dot of the chain yields an empty first segment, which is
					// skipped.
					if (method.isEmpty())
						continue;
					// The first token of each segment is the called method's identifier.
					IToken callToken = method.getFirst();
					List<IToken> parameterTokens = LanguageFeatureParser.JAVA.extractParameterTokens(method);
					chainedCalls.add(new ChainedCall(callToken.getText(), callToken, parameterTokens));
				}
			}

			return chainedCalls;
		}
	}

	/** Represents a chained method call. */
	public record ChainedCall(String methodName, IToken callToken, List<IToken> parameters) {
	}
}
