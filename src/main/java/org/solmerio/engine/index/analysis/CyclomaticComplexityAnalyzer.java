package org.solmerio.engine.index.analysis;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.analysis.structure.NumericMetricAnalyzerBase;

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
 * short-circuit operators, and neither a keyword after END ("END IF") nor the OR of "CREATE OR REPLACE" opens a path.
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
		List<IToken> tokens = entity.ownTokens().stream().flatMap(List::stream).toList();
		int count = 0;
		for (int i = 0; i < tokens.size(); i++) {
			count += isBranching(tokens, i) ? 1 : 0;
		}
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() != EShallowEntityType.METHOD) {
				count += countBranchingTokens(child);
			}
		}
		return count;
	}

	/** Whether the token at the index opens another path. */
	private static boolean isBranching(List<IToken> tokens, int index) {
		IToken token = tokens.get(index);
		boolean sap = LanguageGroups.SAP_LANGUAGES.contains(token.getLanguage());
		ETokenType previous = index > 0 ? tokens.get(index - 1).getType() : null;
		if (previous == ETokenType.END || previous == ETokenType.CREATE) {
			return false;
		}
		return switch (token.getType()) {
		case QUESTION -> token.getLanguage() == ELanguage.RUST || isConditionalOperator(tokens, index);
		case AND, OR -> Character.isLetter(token.getText().charAt(0));
		case ANDAND -> !sap;
		case CASE -> !sap && token.getLanguage() != ELanguage.PLSQL;
		case WHEN -> sap || token.getLanguage() == ELanguage.PLSQL;
		case DO, LOOP -> sap;
		default -> BRANCHING_TOKENS.contains(token.getType());
		};
	}

	/**
	 * Whether the question mark at the index is the conditional operator: its colon follows in the same statement,
	 * unlike after the question marks of nullable, wildcard and optional types. In TypeScript, a question mark right
	 * before a colon marks an optional member.
	 */
	private static boolean isConditionalOperator(List<IToken> tokens, int index) {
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
					return i > index + 1 || tokens.get(index).getLanguage() != ELanguage.JAVASCRIPT;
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
