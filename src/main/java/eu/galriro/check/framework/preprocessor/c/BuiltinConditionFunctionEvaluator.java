/*
 * Computes the 0 or 1 value of builtin condition functions that appear in C preprocessor
 * conditions. isBuiltinConditionFunction spots an identifier token naming one of them, and
 * evaluate takes that name with its argument tokens. evaluate first reduces the arguments to one
 * identifier text or null, then dispatches on the name. The target queries compare that text with
 * the matching part of the optional TargetTriple. A malformed argument, an absent triple, an
 * unknown component value or a name without a case all give 0.
 */
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Evaluates builtin condition functions, such as {@code __is_target_arch}, used
 * in preprocessor conditions.
 */
final class BuiltinConditionFunctionEvaluator {

	/** {@code __has_include} builtin condition function name. */
	public static final String HAS_INCLUDE_BUILTIN_FUNCTION = "__has_include";

	/** {@code __has_include_next} builtin condition function name. */
	public static final String HAS_INCLUDE_NEXT_BUILTIN_FUNCTION = "__has_include_next";

	/**
	 * Throwing here means no instance can be made, even by reflection, since the class only offers
	 * static methods.
	 */
	private BuiltinConditionFunctionEvaluator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the given token is a supported builtin condition function as
	 * specified by
	 * {@link CompilerDefinedMacroNames.BuiltinConditionFunctionNames#ALL}.
	 */
	public static boolean isBuiltinConditionFunction(IToken token) {
		// Both checks matter: a token whose text matches a builtin name but whose type is not
		// IDENTIFIER is not treated as a builtin call.
		return token.getType() == ETokenType.IDENTIFIER
				&& CompilerDefinedMacroNames.BuiltinConditionFunctionNames.ALL.contains(token.getText());
	}

	/**
	 * Evaluates the given builtin condition function name and returns its result as
	 * an integer.
	 */
	public static int evaluate(String builtinName, List<IToken> arguments, @Nullable TargetTriple targetTriple) {
		// Computed once before dispatch; __is_target_os(linux) gives "linux", while
		// __is_target_os(a, b) or an empty argument list gives null.
		@Nullable String argument = singleIdentifierArgument(arguments);
		switch (builtinName) {
		case "__is_target_arch":
			return matchesTargetArch(argument, targetTriple);
		case "__is_target_os":
			return matchesTargetOs(argument, targetTriple);
		case "__is_target_vendor":
			return matchesTargetVendor(argument, targetTriple);
		case "__is_target_environment":
			return matchesTargetEnvironment(argument, targetTriple);
		case "__has_builtin":
			// Gives 1 only for names in this class's builtin set, so __has_builtin(__is_target_os)
			// is 1, while an identifier outside that set is 0.
			if (argument != null && CompilerDefinedMacroNames.BuiltinConditionFunctionNames.ALL.contains(argument)) {
				return 1;
			}
			return 0;
		case "__is_identifier":
			// if it's one identifier -> true, else false
			return argument != null ? 1 : 0;
		}
		// Names in the builtin set that have no case above, such as __has_include or
		// __has_feature, end here with 0, as does any other name.
		return 0;
	}

	private static @Nullable String singleIdentifierArgument(List<IToken> arguments) {
		// An empty list, two or more tokens, or one token that is not an identifier all give null.
		if (arguments.size() != 1 || arguments.get(0).getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		return arguments.get(0).getText();
	}

	private static int matchesTargetArch(@Nullable String argument, @Nullable TargetTriple targetTriple) {
		if (argument == null || targetTriple == null) {
			return 0;
		}
		// Rejecting UNKNOWN on the next line keeps an unrecognized argument from matching a triple
		// whose architecture is itself UNKNOWN.
		TargetTriple.Architecture expectedArch = TargetTriple.Architecture.fromString(argument);
		if (expectedArch == TargetTriple.Architecture.UNKNOWN) {
			return 0;
		}
		return targetTriple.getArchitecture() == expectedArch ? 1 : 0;
	}

	private static int matchesTargetOs(@Nullable String argument, @Nullable TargetTriple targetTriple) {
		if (argument == null || targetTriple == null) {
			return 0;
		}

		// Same scheme as the architecture check, applied to the operating-system part of the
		// triple.
		TargetTriple.OperatingSystem expectedOs = TargetTriple.OperatingSystem.fromString(argument);
		if (expectedOs == TargetTriple.OperatingSystem.UNKNOWN) {
			return 0;
		}
		return targetTriple.getOs() == expectedOs ? 1 : 0;
	}

	private static int matchesTargetVendor(@Nullable String argument, @Nullable TargetTriple targetTriple) {
		if (argument == null || targetTriple == null) {
			return 0;
		}
		// Same scheme again, applied to the vendor part of the triple.
		TargetTriple.Vendor expectedVendor = TargetTriple.Vendor.fromString(argument);
		if (expectedVendor == TargetTriple.Vendor.UNKNOWN) {
			return 0;
		}
		return targetTriple.getVendor() == expectedVendor ? 1 : 0;
	}

	private static int matchesTargetEnvironment(@Nullable String argument, @Nullable TargetTriple targetTriple) {
		if (argument == null || targetTriple == null) {
			return 0;
		}
		TargetTriple.Environment expectedEnv = TargetTriple.Environment.fromString(argument);
		if (expectedEnv == TargetTriple.Environment.UNKNOWN) {
			return 0;
		}
		// The operands are in the reverse order of the other matchers, with the same result, since
		// enum constants compare by identity.
		return expectedEnv == targetTriple.getEnvironment() ? 1 : 0;
	}
}
