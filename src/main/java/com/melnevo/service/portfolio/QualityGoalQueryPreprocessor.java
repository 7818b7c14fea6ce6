package com.melnevo.service.portfolio;

import com.melnevo.index.portfolio.EQualityGoal;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryTokenStreamUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rewrites comparisons of the {@code qualityGoal} portfolio entry query property, so that comparable ranks are
 * compared instead of their readable names.
 * <p>
 * This allows comparison operators such as {@literal >=} to be used on goals.
 * <p>
 * Comparisons not involving the {@code qualityGoal} property are passed on as is.
 */
public class QualityGoalQueryPreprocessor implements IQueryPreprocessor {

	/**
	 * Built once from all goals for the error message listing valid names.
	 */
	private static final String READABLE_GOAL_NAMES = StringUtils
			.concat(CollectionUtils.map(EQualityGoal.values(), EQualityGoal::getReadableName), ", ");

	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException {
		List<QueryToken> result = new ArrayList<>(tokens.size());
		int index = 0;
		while (index < tokens.size()) {
			result.add(tokens.get(index));
			// A qualityGoal literal is copied unchanged; only the comparison values after it are
			// rewritten, and the index jumps past everything consumed.
			if (isQualityGoalFieldReference(tokens, index)) {
				// Resumes right after the last consumed value, so the outer loop never rewrites a
				// value token twice.
				index = processComparisonValues(tokens, index + 1, result);
			} else {
				index++;
			}
		}
		return result;
	}

	/** Checks whether the token at the given index references the {@code qualityGoal} property in a comparison. */
	private static boolean isQualityGoalFieldReference(List<QueryToken> tokens, int index) {
		QueryToken token = tokens.get(index);
		return token.getType() == EQueryTokenType.LITERAL && "qualityGoal".equalsIgnoreCase(token.getText())
				&& QueryTokenStreamUtils.startsComparison(tokens, index);
	}

	/**
	 * Consumes the tokens of a {@code qualityGoal} comparison, rewriting every literal to its comparable rank. Stops
	 * after a single literal outside a bracket list, or after the closing bracket of a list.
	 *
	 * @return the index of the first unconsumed token.
	 */
	private static int processComparisonValues(List<QueryToken> tokens, int index, List<QueryToken> result)
			throws QueryParsingException {
		boolean insideBracketList = false;
		while (index < tokens.size()) {
			QueryToken token = tokens.get(index);
			result.add(toRankToken(token));
			index++;
			// Literals inside a bracket list do not end the comparison; only the closing bracket
			// does, so every list element is ranked.
			if (token.getType() == EQueryTokenType.BRACKET_OPEN) {
				insideBracketList = true;
			} else if (token.getType() == EQueryTokenType.BRACKET_CLOSE
					|| token.getType() == EQueryTokenType.LITERAL && !insideBracketList) {
				return index;
			}
		}
		// If the token stream ends before a value or closing bracket, the consumed tokens are
		// returned as they are and the outer loop ends.
		return index;
	}

	/**
	 * Rewrites literals of a {@code qualityGoal} comparison to their comparable rank, and rejects values that aren't
	 * quality goals. Non-literal tokens are returned unchanged.
	 */
	private static QueryToken toRankToken(QueryToken token) throws QueryParsingException {
		if (token.getType() != EQueryTokenType.LITERAL) {
			return token;
		}
		// An unknown name is rejected rather than passed on, because an unranked name would
		// compare inconsistently with ranks.
		EQualityGoal qualityGoal = EQualityGoal.fromReadableName(token.getText());
		if (qualityGoal == null) {
			throw new QueryParsingException("'" + token.getText() + "' is not a quality goal. Valid goals are: "
					+ READABLE_GOAL_NAMES + ".", token);
		}
		// The original position is kept so later parse errors still point at the user's text.
		return new QueryToken(EQueryTokenType.LITERAL, PortfolioEntryDescriber.getComparableRank(qualityGoal),
				token.getPosition());
	}
}
