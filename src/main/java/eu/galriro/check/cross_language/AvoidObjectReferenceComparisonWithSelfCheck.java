/*
 * Supplies the language-specific parts of a check for operands compared with themselves: which
 * tokens count as comparison operators, where the second operand starts, and which operands are
 * exempt. The operator set is picked from the context language. The second operand is taken to
 * begin right after the operator. In C, C++ and MS-CLI, operands that the clang AST types as
 * floating point are exempt, since IEEE NaN compares unequal to itself.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.base.AvoidObjectComparisonWithSelfCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.clang.ClangAst;
import eu.galriro.check.util.clang.ClangAstNode;
import eu.galriro.check.util.clang.ClangAstUtils;
import eu.galriro.check.util.clang.EClangTypeKind;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * <p>
 * An object should not be compared to itself.
 * </p>
 * <p>
 * To check for ( structural ) equality between object(s), the “equals()” method should be used.
 * </p>
 * <p>
 * But if object identity is being tested, “this==this” is OK.
 * </p>
 */
@Check(id = "cqse-avoid-object-reference-comparison-with-self", languages = { ELanguage.JAVASCRIPT, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS, ELanguage.JAVA, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.PYTHON }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.CLANG })
public class AvoidObjectReferenceComparisonWithSelfCheck extends AvoidObjectComparisonWithSelfCheckBase {

	// -- comparison operators by language

	private static final ITokenMatcher CLIKE_DEFAULT_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ);

	// JavaScript adds the strict forms `===` and `!==` to the usual two operators.
	private static final ITokenMatcher JAVASCRIPT_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.EQEQEQ, ETokenType.NOTEQEQ);

	// Python also counts the identity operator `is`.
	private static final ITokenMatcher PYTHON_COMPARISON_OPERATORS = ITokenMatcher.anyOfType(ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.IS);

	// Covers the same languages as the annotation. Any other language fails the assertion instead
	// of falling back to a default matcher.
	private ITokenMatcher getComparisonOperators() {
		return switch (context.getLanguage()) {
			case CPP, CPP_MS_CLI, C, JAVA, CS, OBJECTIVE_C, OBJECTIVE_CPP -> CLIKE_DEFAULT_COMPARISON_OPERATORS;
			case JAVASCRIPT -> JAVASCRIPT_COMPARISON_OPERATORS;
			case PYTHON -> PYTHON_COMPARISON_OPERATORS;

			default -> CCSMAssert.fail("Language is not supported by check: " + context.getLanguage());
		};
	}

	@Override
	protected List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens) {
		// Returns the index of every operator token in the list, and each index marks one
		// comparison.
		return TokenStreamUtils.findAll(tokens, getComparisonOperators());
	}

	@Override
	protected int getSecondOperandIndex(int index) {
		// The second operand starts at the token after the operator. In `a == a` the operator is
		// at index 1 and the second operand at index 2.
		return index + 1;
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	protected boolean isRuleException(IToken operand) {
		// Operands of floating-point type are exempt. C/C++ only for now!

		if (!LanguageGroups.C_CPP_AND_MS_CLI.contains(operand.getLanguage())) {
			// Outside C, C++ and MS-CLI no operand is exempt, so floating-point self-comparisons
			// are reported there.
			return false;
		}
		// When the clang checks toggle is on, the AST is not consulted and the comparison is
		// reported.
		if (EFeatureToggle.DISABLE_CLANG_JNI_CHECKS.isEnabled()) {
			return false;
		}

		ClangAst clangAst = context.getClangAst();

		Optional<ClangAstNode> node = ClangAstUtils.getNodeForToken(operand, clangAst);

		// When no AST node maps to the token its type is unknown, so the operand is treated as not
		// exempt.
		if (node.isEmpty()) {
			return false;
		}

		EClangTypeKind type = node.get().getTypeKind();

		// Only these five floating kinds are exempt, so integer, pointer and object operands are
		// still reported.
		return type == EClangTypeKind.FLOAT || type == EClangTypeKind.FLOAT16
				|| type == EClangTypeKind.FLOAT128 || type == EClangTypeKind.DOUBLE
				|| type == EClangTypeKind.LONG_DOUBLE;
	}

}
