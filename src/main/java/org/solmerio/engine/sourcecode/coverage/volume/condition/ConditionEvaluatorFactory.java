package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** Creates the condition evaluators of languages. */
public final class ConditionEvaluatorFactory {

	/** The languages in which integer literals are conditions (0 is false, others are true). */
	private static final Set<ELanguage> INTEGER_CONDITION_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	private ConditionEvaluatorFactory() {
		// utility class
	}

	/** Returns the condition evaluator of the language. */
	public static ConditionEvaluatorBase createConditionEvaluator(ELanguage language) {
		if (language == ELanguage.PYTHON) {
			return new PythonConditionEvaluator();
		}
		return new CStyleConditionEvaluator(INTEGER_CONDITION_LANGUAGES.contains(language));
	}

	/** Evaluator for languages with {@code &&}, {@code ||} and {@code !}. */
	private static final class CStyleConditionEvaluator extends ConditionEvaluatorBase {

		/** Whether integer literals are conditions. */
		private final boolean integerConditions;

		/** Constructor. */
		private CStyleConditionEvaluator(boolean integerConditions) {
			this.integerConditions = integerConditions;
		}

		@Override
		protected boolean isAndOperator(IToken token) {
			return token.getText().equals("&&");
		}

		@Override
		protected boolean isOrOperator(IToken token) {
			return token.getText().equals("||");
		}

		@Override
		protected boolean isNotOperator(IToken token) {
			return token.getText().equals("!");
		}

		@Override
		protected @Nullable Boolean getBooleanConstant(IToken token) {
			String text = token.getText();
			if (text.equals("true") || text.equals("false")) {
				return text.equals("true");
			}
			if (integerConditions && token.getType() == ETokenType.INTEGER_LITERAL) {
				return !text.matches("(0[xXbB])?0+[uUlL]*");
			}
			return null;
		}
	}

	/** Evaluator for Python ({@code and}, {@code or}, {@code not}, {@code True}, {@code False}, {@code None}). */
	private static final class PythonConditionEvaluator extends ConditionEvaluatorBase {

		@Override
		protected boolean isAndOperator(IToken token) {
			return token.getText().equals("and");
		}

		@Override
		protected boolean isOrOperator(IToken token) {
			return token.getText().equals("or");
		}

		@Override
		protected boolean isNotOperator(IToken token) {
			return token.getText().equals("not");
		}

		@Override
		protected @Nullable Boolean getBooleanConstant(IToken token) {
			return switch (token.getText()) {
			case "True" -> true;
			case "False", "None" -> false;
			default -> null;
			};
		}
	}
}
