package org.solmerio.engine.index.analysis.structure;

import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Computes the nesting depth of the statements of each method with the shallow parser: the number of enclosing
 * statements (e.g. conditionals and loops) of its most deeply nested statement. The value of a method is reported for
 * the region of that statement; methods nested in a method are measured on their own. The file's value is the
 * maximum of its methods.
 */
public class ShallowParsedStatementNestingDepthAnalyzer extends NumericMetricAnalyzerBase {

	/** The most deeply nested statement found by {@link #findDeepestStatement(ShallowEntity, int)}. */
	private @Nullable ShallowEntity deepestStatement;

	/** The depth of {@link #deepestStatement}. */
	private int maximumDepth;

	@Override
	protected String getMetricName() {
		return "Nesting Depth";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			deepestStatement = null;
			maximumDepth = 0;
			for (ShallowEntity child : method.getChildren()) {
				findDeepestStatement(child, 0);
			}
			if (deepestStatement != null) {
				List<IToken> tokens = deepestStatement.ownStartTokens();
				if (tokens.isEmpty()) {
					tokens = deepestStatement.includedTokens();
				}
				reportMetricValueForFilteredTokenRegion(maximumDepth, tokens.getFirst(), tokens.getLast());
			}
		}
	}

	/** Records the statement if it is nested deeper than all seen so far and descends into its children. */
	private void findDeepestStatement(ShallowEntity entity, int depth) {
		if (entity.getType() != EShallowEntityType.STATEMENT || entity.includedTokens().isEmpty()) {
			return;
		}
		if (deepestStatement == null || depth > maximumDepth) {
			deepestStatement = entity;
			maximumDepth = depth;
		}
		for (ShallowEntity child : entity.getChildren()) {
			findDeepestStatement(child, depth + 1);
		}
	}
}
