package org.solmerio.engine.index.analysis;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.analysis.structure.NumericMetricAnalyzerBase;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Computes the cyclomatic complexity of each method: one plus the number of branching points (conditionals, loops,
 * cases, catch blocks, conditional and short-circuit operators) in the method, without those of methods nested in
 * it, which get their own value. The file's value is the maximum of its methods. In ABAP and PL/SQL each WHEN is a
 * case (not the CASE), ABAP's DO and LOOP are loops (its "&&" joins strings), the words "and" and "or" are
 * short-circuit operators, and neither a keyword after END ("END IF"), the OR of "CREATE OR REPLACE", the AND of
 * "BETWEEN 1 AND 5", a PL/SQL FOR that starts no loop ("FOR UPDATE") nor Python's "case _" (a default) opens a path.
 */
public class CyclomaticComplexityAnalyzer extends NumericMetricAnalyzerBase {

	/** The token types that open another path through a method. */
	private static final Set<ETokenType> BRANCHING_TOKENS = EnumSet.of(ETokenType.IF, ETokenType.ELIF,
			ETokenType.ELSEIF, ETokenType.ELSIF, ETokenType.WHILE, ETokenType.FOR, ETokenType.FOREACH,
			ETokenType.PARFOR, ETokenType.CATCH, ETokenType.EXCEPT, ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.QUESTIONQUESTION);

	@Override
	protected String getMetricName() {
		return "Cyclomatic Complexity";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			List<IToken> tokens = method.includedTokens();
			if (!tokens.isEmpty()) {
				reportMetricValueForFilteredTokenRegion(1 + countBranchingTokens(method), tokens.getFirst(),
						tokens.getLast());
			}
		}
	}

	/** Counts the branching tokens of the entity, leaving out nested methods. */
	private static int countBranchingTokens(ShallowEntity entity) {
		List<UnmodifiableList<IToken>> runs = entity.ownTokens();
		List<IToken> tokens = runs.stream().flatMap(List::stream).toList();
		// the last tokens before nested entities, e.g. a conditional's "?" before a function as its branch
		Set<IToken> runEnds = runs.stream().map(List::getLast).collect(Collectors.toSet());
		int count = 0;
		for (int i = 0; i < tokens.size(); i++) {
			count += isBranching(tokens, i, runEnds) ? 1 : 0;
		}
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() != EShallowEntityType.METHOD) {
				count += countBranchingTokens(child);
			}
		}
		return count;
	}

	/** Whether the token at the index opens another path. */
	private static boolean isBranching(List<IToken> tokens, int index, Set<IToken> runEnds) {
		IToken token = tokens.get(index);
		boolean sap = LanguageGroups.SAP_LANGUAGES.contains(token.getLanguage());
		ETokenType previous = index > 0 ? tokens.get(index - 1).getType() : null;
		if (previous == ETokenType.END || previous == ETokenType.CREATE) {
			return false;
		}
		return switch (token.getType()) {
		case QUESTION -> token.getLanguage() == ELanguage.RUST || isConditionalOperator(tokens, index, runEnds);
		case AND -> Character.isLetter(token.getText().charAt(0))
				&& (token.getLanguage() == ELanguage.PYTHON || !isBetweenBound(tokens, index));
		case OR -> Character.isLetter(token.getText().charAt(0));
		case ANDAND -> !sap;
		case CASE -> !sap && token.getLanguage() != ELanguage.PLSQL && !(token.getLanguage() == ELanguage.PYTHON
				&& index + 2 < tokens.size() && tokens.get(index + 1).getText().equals("_")
				&& tokens.get(index + 2).getType() == ETokenType.COLON);
		case FOR -> token.getLanguage() != ELanguage.PLSQL
				|| index + 2 < tokens.size() && tokens.get(index + 2).getType() == ETokenType.IN;
		case WHEN -> sap || token.getLanguage() == ELanguage.PLSQL;
		case DO, LOOP -> sap;
		default -> BRANCHING_TOKENS.contains(token.getType());
		};
	}

	/**
	 * Whether the "and" at the index joins the bounds of a BETWEEN (in SQL and ABAP): "between" stands before it, after
	 * the last keyword or "and"/"or".
	 */
	private static boolean isBetweenBound(List<IToken> tokens, int index) {
		for (int i = index - 1; i >= 0; i--) {
			IToken token = tokens.get(i);
			if (token.getText().equalsIgnoreCase("between")) {
				return true;
			}
			if (token.getType().isKeyword() || token.getType() == ETokenType.AND || token.getType() == ETokenType.OR) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Whether the question mark at the index is the conditional operator: its colon follows in the same statement,
	 * unlike after the question marks of nullable, wildcard and optional types. A wildcard follows "<" or ",". In
	 * TypeScript, a question mark right before a colon marks an optional member, unless a nested entity (a function as
	 * the branch) stands between them.
	 */
	private static boolean isConditionalOperator(List<IToken> tokens, int index, Set<IToken> runEnds) {
		ETokenType previous = index > 0 ? tokens.get(index - 1).getType() : null;
		if (previous == ETokenType.LT || previous == ETokenType.COMMA) {
			return false;
		}
		int depth = 0;
		int open = 0;
		for (int i = index + 1; i < tokens.size() && depth >= 0; i++) {
			switch (tokens.get(i).getType()) {
			case LPAREN, LBRACK, LBRACE -> depth++;
			case RPAREN, RBRACK, RBRACE -> depth--;
			case QUESTION -> open += depth == 0 ? 1 : 0;
			case SEMICOLON, COMMA -> {
				if (depth == 0) {
					return false;
				}
			}
			case COLON -> {
				if (depth == 0 && open-- == 0) {
					return i > index + 1 || tokens.get(index).getLanguage() != ELanguage.JAVASCRIPT
							|| runEnds.contains(tokens.get(index));
				}
			}
			default -> {
				// other tokens belong to the operands
			}
			}
		}
		return false;
	}
}
