package com.melnevo.index.testcoverage;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Optional;

import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;

/**
 * Determines the number of MC/DC items of a file: each condition of each decision (the condition of a conditional
 * statement, split at its boolean operators) must be shown to independently affect the decision.
 */
public final class McDcCoverableAnalyzer {

	private McDcCoverableAnalyzer() {
		// utility class
	}

	/** Returns the MC/DC items of the file, or empty if its language cannot be parsed. */
	public static Optional<McDcCoverableInfo> analyze(TokenElementInfo element) {
		ELanguage language = element.getLanguage();
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return Optional.empty();
		}
		IConditionExtractor extractor = ConditionParserFactory.createConditionExtractor(language);
		int count = 0;
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listAllEntities(element.getShallowEntitiesWithoutPreprocessorTokens())) {
			if (ConditionalStatementSubtypes.isConditionalStatement(entity, language)) {
				Condition condition = extractor.extractCondition(entity);
				if (condition != null) {
					count += countConditions(condition);
				}
			}
		}
		return Optional.of(new McDcCoverableInfo(count));
	}

	/** Returns the number of conditions of the decision: one more than its boolean operators. */
	private static int countConditions(Condition condition) {
		int conditions = 1;
		for (IToken token : condition.getTokens()) {
			if (token.getType() == ETokenType.ANDAND || token.getType() == ETokenType.OROR
					|| "and".equals(token.getText()) || "or".equals(token.getText())) {
				conditions++;
			}
		}
		return conditions;
	}

	/** The MC/DC items of a file. */
	public record McDcCoverableInfo(int coverableCount) {

		/** Returns the number of MC/DC items. */
		public int getCoverableCount() {
			return coverableCount;
		}
	}
}
