/*
 * Reports conditional statements whose condition reduces to constant true or false. execute
 * gathers the statement entities of the filtered, preprocessed AST and hands each one to
 * processEntity. processEntity drops non-conditional statements and those containing
 * macro-expanded content, then extracts the condition with a language-specific extractor. It skips
 * trivial conditions and builds a canonical form with a language-specific evaluator. A finding is
 * stored when that form equals the TRUE or FALSE node.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.text.MessageFormat;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionEvaluatorBase;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionEvaluatorFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionTreeNodeFalse;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionTreeNodeTrue;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionTreeNode;
import org.jspecify.annotations.Nullable;

/**
	Conditional expressions which are always true or false must not be used.
 */
@Check(id = "cqse-constant-condition", languages = { ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.PYTHON }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ConstantConditionCheck extends CheckImplementationBase {
	// In the message, {0} receives the condition text and {1} the string form of the constant it
	// reduces to.
	private static final String FINDINGS_MESSAGE = "Constant condition ({0} equivalent to {1})";

	/**
	 * Equivalent to constant {@code false}. Should be used for equality checks with the result of
	 * {@link ConditionEvaluatorBase#getCanonicalRepresentation(Condition)}.
	 */
	private static final IConditionTreeNode FALSE = new ConditionTreeNodeFalse();

	// Counterpart of FALSE, used in the same equality test.
	private static final IConditionTreeNode TRUE = new ConditionTreeNodeTrue();

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void processEntity(ShallowEntity entity) {
		ELanguage language = context.getLanguage();

		if (!ConditionalStatementSubtypes.isConditionalStatement(entity, language)) {
			return;
		}
		// Skip statements containing macro-expanded content.
		if (LanguageFeatureParser.CPP.containsMacroExpandedContent(entity)) {
			return;
		}

		IConditionExtractor conditionExtractor = ConditionParserFactory.createConditionExtractor(language);
		// The result may be null, and isIgnoredCondition treats null as a condition to skip.
		Condition condition = conditionExtractor.extractCondition(entity);

		if (isIgnoredCondition(condition)) {
			return;
		}

		ConditionEvaluatorBase conditionEvaluator = ConditionEvaluatorFactory.createConditionEvaluator(language);
		IConditionTreeNode conditionTree = conditionEvaluator.getCanonicalRepresentation(condition);
		// Only an exact match with one of the canonical constants counts. A condition that merely
		// simplifies to some other expression is not reported.
		if (conditionTree.equals(FALSE) || conditionTree.equals(TRUE)) {
			buildFinding(MessageFormat.format(FINDINGS_MESSAGE, condition.getText(), conditionTree.toString()),
					buildLocation().forTokens(condition.getTokens())).createAndStore();
		}
	}

	private static boolean isIgnoredCondition(@Nullable Condition condition) {
		// A missing condition or one without tokens cannot be evaluated, so it is skipped.
		if(condition == null || condition.getTokens().isEmpty()) {
			return true;
		}
		// A condition that consists of a single literal is skipped instead of being reported as
		// constant.
		if(condition.isSingleLiteral()) {
			return true;
		}
		List<IToken> tokens = condition.getTokens();
		// Conditions of two or more tokens always go on to evaluation.
		if(tokens.size() > 1) {
			return false;
		}
		// A single-token condition is skipped only when that token is a keyword. A lone identifier
		// such as `x` is still evaluated.
		return tokens.getFirst().getType().getTokenClass() == ETokenType.ETokenClass.KEYWORD;
	}
}
