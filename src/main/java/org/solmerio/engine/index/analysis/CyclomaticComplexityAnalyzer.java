package org.solmerio.engine.index.analysis;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.analysis.structure.NumericMetricAnalyzerBase;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Computes the cyclomatic complexity of each method: one plus the number of branching points (conditionals, loops,
 * cases, catch blocks, conditional and short-circuit operators) in the method, without those of methods nested in
 * it, which get their own value. The file's value is the maximum of its methods.
 */
public class CyclomaticComplexityAnalyzer extends NumericMetricAnalyzerBase {

	/** The token types that open another path through a method. */
	private static final Set<ETokenType> BRANCHING_TOKENS = EnumSet.of(ETokenType.IF, ETokenType.ELIF,
			ETokenType.ELSEIF, ETokenType.ELSIF, ETokenType.WHILE, ETokenType.FOR, ETokenType.FOREACH,
			ETokenType.PARFOR, ETokenType.CASE, ETokenType.CATCH, ETokenType.QUESTION, ETokenType.ANDAND,
			ETokenType.OROR);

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
		int count = 0;
		for (List<IToken> run : entity.ownTokens()) {
			count += (int) run.stream().filter(token -> BRANCHING_TOKENS.contains(token.getType())).count();
		}
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() != EShallowEntityType.METHOD) {
				count += countBranchingTokens(child);
			}
		}
		return count;
	}
}
