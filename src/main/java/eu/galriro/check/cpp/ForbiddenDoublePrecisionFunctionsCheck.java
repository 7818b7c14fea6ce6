package eu.galriro.check.cpp;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Double-precision math functions may increase binary size so they should be replaced by float functions.
 * 
 * <p>
 * Calls on the same line are reported as one finding.
 * </p>
 * 
 * <p>
 * Calls of {@code log} are not reported if they have more than one parameter, a string parameter
 * or a declaration as parameter.
 * </p>
 */
@Check(
        id = "cqse-forbidden-double-precision-functions",
        languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C,
                ELanguage.OBJECTIVE_CPP},
        parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class ForbiddenDoublePrecisionFunctionsCheck extends UnwantedMethodCallsCheckBase {

	private static final Set<String> FORBIDDEN_FUNCTIONS =
			Set.of("acos", "acosh", "asin", "asinh", "atan", "atan2", "atanh", "cbrt", "ceil", "copysign",
					"cos", "cosh", "exp", "exp2", "expm1", "erf", "erfc", "fabs", "fdim", "floor", "fma", 
					"fmax", "fmin", "fmod", "frexp", "hypot", "ilogb", "ldexp", "lgamma", "llrint", "llround", 
					"log", "log10", "log1p", "log2", "logb", "lrint", "lround", "modf", "nan", "nearbyint", 
					"nextafter", "nexttoward", "pow", "remainder", "remquo", "rint", "round", "scalbln", "scalbn", 
					"sin", "sinh", "sqrt", "tan", "tanh", "tgamma", "trunc");

	private static final Set<String> FUNCTIONS_REQUIRING_ARGUMENT_ANALYSIS = Set.of("log");

	private static final String FINDING_MESSAGE_PREFIX =
			"Double-precision math functions may increase binary size. Replace them if possible: ";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<UnwantedMethodCall> calls = findUnwantedMethodCalls(context.getTokens(ECodeViewOption.FILTERED));

		// Grouping by line means several calls on one line produce a single finding; the map's
		// value order is not defined, so findings are not created in line order.
		Map<Integer, List<UnwantedMethodCall>> callsByLine = calls.stream()
				.collect(Collectors.groupingBy(call -> call.startToken().getLineNumber()));

		for (List<UnwantedMethodCall> callsOnLine : callsByLine.values()) {
			createAggregatedFinding(callsOnLine);
		}
	}

	/**
	 * Creates one aggregated finding per line, listing all unique forbidden function calls.
	 */
	private void createAggregatedFinding(List<UnwantedMethodCall> callsOnLine) {
		// Sorting by offset puts the first and last calls of the line at the ends, so the finding
		// location spans from the earliest call start to the latest call end.
		List<UnwantedMethodCall> sortedCalls = CollectionUtils.sort(
				callsOnLine,
				Comparator.comparingInt(call -> call.startToken().getOffset()));

		// Duplicate names are dropped after sorting, so "sqrt(a) + sqrt(b) + pow(c, 2)" gives the
		// message list "sqrt, pow" in first-occurrence order.
		String functionNames = sortedCalls.stream()
				.map(UnwantedMethodCall::methodName)
				.distinct()
				.map(MarkupUtils::formatAsSourceCode)
				.collect(Collectors.joining(", "));

		buildFinding(
				FINDING_MESSAGE_PREFIX + functionNames,
				buildLocation().betweenTokens(
						sortedCalls.getFirst().startToken(),
						sortedCalls.getLast().endToken()))
								.createAndStore();
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getUnwantedMethods() {
		return FORBIDDEN_FUNCTIONS;
	}

	/**
	 * Ignores {@code log()} function calls with a string literal as parameter.
	 * Debug logs with floating-point values are still reported.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected boolean shouldIgnoreMethod(List<IToken> tokens, int callIndex, String methodName) {

		// Only names in the argument-analysis set are ever ignored; every other forbidden function
		// is always reported.
		if (!FUNCTIONS_REQUIRING_ARGUMENT_ANALYSIS.contains(methodName)) {
			return false;
		}
		return hasIgnorableArgumentPattern(tokens, callIndex);
	}

	/**
	 * Returns {@code true} if the call includes more than one parameter,
	 * or if the single parameter is a string literal, or if the first parameter
	 * is a declaration.
	 */
	private static boolean hasIgnorableArgumentPattern(List<IToken> tokens, int callIndex) {

		List<IToken> containedTokens = 
				TokenStreamUtils.tokensBetweenWithNesting(tokens, callIndex, ETokenType.LPAREN, ETokenType.RPAREN);
		// An empty argument list, as in "log()", is treated as ignorable and produces no finding.
		if (containedTokens.isEmpty()) {
			return true;
		}

		List<List<IToken>> parameters = 
				TokenStreamUtils.splitWithNesting(containedTokens, ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN);

		// The order matters: with more than one parameter the later tests are skipped, and each
		// later test reads only the first parameter, which is non-empty only when splitting yields
		// at least one list.
		return hasMultipleParameters(parameters) 
				|| hasStringParameter(parameters) 
				|| isDeclaration(parameters);
	}

	private static boolean hasMultipleParameters(List<List<IToken>> parameters) {
		return parameters.size() > 1;
	}

	private static boolean hasStringParameter(List<List<IToken>> parameters) {
		// Only the first token of the single parameter is tested, so "log("a" + x)" is still
		// ignored.
		return parameters.size() == 1 && parameters.getFirst().getFirst().getType() == ETokenType.STRING_LITERAL;
	}

	/**
	 * Use {@code LanguageFeatureParser} to parse the first parameter tokens.
	 * If it corresponds to a declaration, then there is a valid type.
	 */
	private static boolean isDeclaration(List<List<IToken>> parameters) {
		// A non-null type name means the first parameter parses as a type followed by something,
		// which is read as a declaration such as a "log(int level)" prototype rather than a math
		// call.
		Pair<List<IToken>, String> typeInfo = LanguageFeatureParser.CPP.getModifiersAndTypeFromTokens(parameters.getFirst());
		String typeName = typeInfo.getSecond();

		return typeName != null;
	}
}
