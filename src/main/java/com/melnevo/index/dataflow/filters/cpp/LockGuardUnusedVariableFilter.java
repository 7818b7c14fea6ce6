package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternBase;

import java.util.List;

/**
 * Filters out false positives which arise if a lock "_guard" is only used to enclose a scope without using the variable
 * in that scope.
 */
public class LockGuardUnusedVariableFilter implements IFalsePositiveFilter {

	/**
	 * Only these four type names count as lock types; a variable declared with any other type is
	 * never filtered.
	 */
	private static final TokenPatternBase[] LOCK_TYPES = new TokenPatternBase[] {TokenPattern.text("lock_guard"),
			TokenPattern.text("scoped_lock"), TokenPattern.text("unique_lock"), TokenPattern.text("shared_lock")};

	/**
	 * Locking types that are templated will be modeled with the following pattern: |----- 1st voice of alternative ----|
	 * |----- 2nd voice of alternative ----| [[::]identifier]< identifier > guard { }
	 *
	 * Locking types that are not templated will just directly be specified as an identifier.
	 */
	private static final TokenPattern LOCK_PATTERN = new TokenPattern().alternative(LOCK_TYPES).alternative(
					new TokenPattern().sequence(ETokenType.LT).optional(ETokenType.IDENTIFIER, ETokenType.SCOPE)
							.sequence(ETokenType.IDENTIFIER, ETokenType.GT, ETokenType.IDENTIFIER),
					new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.LBRACE, ETokenType.IDENTIFIER, ETokenType.RBRACE))
			.skipTo(ETokenType.SEMICOLON);

	/**
	 * Filters every unused-variable finding whose declaration node contains a lock declaration,
	 * regardless of the variable name or parent entities.
	 */
	@Override
	public boolean isFiltered(String variableName, ControlFlowNode entryNode, ControlFlowGraph graph, List<ShallowEntity> parents,
							  TokenElementInfo fileInfo) {
		// Matches anywhere in the node, so a declaration preceded by qualifiers or a namespace
		// prefix still counts.
		return LOCK_PATTERN.matchesAnywhere(entryNode.getTokens());
	}

}
