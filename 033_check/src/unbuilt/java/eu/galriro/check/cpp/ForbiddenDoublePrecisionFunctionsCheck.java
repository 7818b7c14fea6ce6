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

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/** A check for forbidding mathematical functions that use double precision. */
@Check(id = "cqse-forbidden-double-precision-functions", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForbiddenDoublePrecisionFunctionsCheck extends UnwantedMethodCallsCheckBase {

	// List of methods that should be forbidden
	private static final Set<String> FORBIDDEN_FUNCTIONS = Set.of("acos", "acosh", "asin", "asinh", "atan", "atan2",
			"atanh", "cbrt", "ceil", "copysign", "cos", "cosh", "exp", "exp2", "expm1", "erf", "erfc", "fabs", "fdim",
			"floor", "fma", "fmax", "fmin", "fmod", "frexp", "hypot", "ilogb", "ldexp", "lgamma", "llrint", "llround",
			"log", "log10", "log1p", "log2", "logb", "lrint", "lround", "modf", "nan", "nearbyint", "nextafter",
			"nexttoward", "pow", "remainder", "remquo", "rint", "round", "scalbln", "scalbn", "sin", "sinh", "sqrt",
			"tan", "tanh", "tgamma", "trunc");

	// List of methods that require additional analysis to determine if they should
	// be ignored
	private static final Set<String> FUNCTIONS_REQUIRING_ARGUMENT_ANALYSIS = Set.of("log");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		processTokens(context.getTokens(ECodeViewOption.FILTERED));
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getUnwantedMethods() {
		return FORBIDDEN_FUNCTIONS;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldIgnoreMethod(List<IToken> tokens, int callIndex, String methodName) {
		// Only names in this set get argument analysis; every other forbidden name is always
		// reported.
		if (!FUNCTIONS_REQUIRING_ARGUMENT_ANALYSIS.contains(methodName)) {
			return false;
		}

		return hasIgnorableArgumentPattern(tokens, callIndex);
	}

	/** Checks if the arguments of the call indicate that it is not a double precision math call. */
	private static boolean hasIgnorableArgumentPattern(List<IToken> tokens, int callIndex) {

		// Extract tokens between ( and ) after log
		List<IToken> containedTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, callIndex, ETokenType.LPAREN,
				ETokenType.RPAREN);

		// Empty parenthesis
		if (containedTokens.isEmpty()) {
			// Empty parentheses, as in `log()`, take no numeric argument, so this is not treated
			// as the math function.
			return true;
		}

		// Separate arguments by comma
		List<List<IToken>> parameters = TokenStreamUtils.splitWithNesting(containedTokens, ETokenType.COMMA,
				ETokenType.LPAREN, ETokenType.RPAREN);

		// Argument list has more than one element
		// Argument is a string literal
		// Arguments contain a type declaration
		return hasMultipleParameters(parameters) || hasStringParameter(parameters) || isDeclaration(parameters);
	}

	// Matches: log(x, 12), but not log(x)
	private static boolean hasMultipleParameters(List<List<IToken>> parameters) {
		// Short-circuit order matters: the string and declaration tests below only look at the
		// first argument.
		return parameters.size() > 1;
	}

	// Matches: log("hello"), but not log(x)
	private static boolean hasStringParameter(List<List<IToken>> parameters) {
		// The argument is a single string literal, which the numeric log function cannot take.
		return parameters.size() == 1 && parameters.getFirst().getFirst().getType() == ETokenType.STRING_LITERAL;
	}

	// Matches: log(long df), log(double df)
	private static boolean isDeclaration(List<List<IToken>> parameters) {
		// Parses the first argument as modifiers plus a type, as in a parameter list.
		Pair<List<IToken>, String> typeInfo = LanguageFeatureParser.CPP
				.getModifiersAndTypeFromTokens(parameters.getFirst());
		String typeName = typeInfo.getSecond();

		// A non-null type means the parentheses hold a declaration such as `log(double df)`. That
		// is a prototype or definition, not a call.
		return typeName != null;
	}

}
