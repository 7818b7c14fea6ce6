package org.solmerio.engine.index.analysis.structure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

/**
 * Computes the length of the statement lists of a file with the shallow parser: of each method and of the top-level
 * statements (outside of types and methods), measured in lines of code, source lines of code or the number of
 * statements. Each value is reported for the region of its statement list; the file's value is the longest. The
 * languages left on the generic shallow parser have no methods: their statements are the whole file, not measured.
 */
public class ShallowParsedLongestStatementListAnalyzer extends NumericMetricAnalyzerBase {

	/** Whether the length is measured in source lines of code. */
	private final boolean slocBased;

	/** Whether the length is measured as the number of statements (takes precedence over {@link #slocBased}). */
	private final boolean statementBased;

	/** Constructor. */
	public ShallowParsedLongestStatementListAnalyzer(boolean slocBased, boolean statementBased) {
		this.slocBased = slocBased;
		this.statementBased = statementBased;
	}

	@Override
	protected String getMetricName() {
		return "LSL";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			reportLength(method.getChildren());
		}
		List<ShallowEntity> topLevelStatements = entities.stream()
				.filter(entity -> entity.getType() == EShallowEntityType.STATEMENT).toList();
		if (!topLevelStatements.isEmpty() && !ShallowParserFactory.usesGenericParser(element.getLanguage())) {
			reportLength(topLevelStatements);
		}
	}

	/** Reports the length of the statement list with the given statements, spanning their tokens. */
	private void reportLength(List<ShallowEntity> statements) {
		List<IToken> tokens = new ArrayList<>();
		statements.forEach(statement -> tokens.addAll(statement.includedTokens()));
		if (tokens.isEmpty()) {
			return;
		}
		int length;
		if (statementBased) {
			length = countStatements(statements);
		} else if (slocBased) {
			length = TokenUtils.countSloc(tokens, new HashSet<>());
		} else {
			IToken last = tokens.getLast();
			length = TokenUtils.calculateEndLineByCountingLines(last) - tokens.getFirst().getLineNumber() + 1;
		}
		reportMetricValueForFilteredTokenRegion(length, tokens.getFirst(), tokens.getLast());
	}

	/** Counts the statements and their nested statements, leaving out those of nested methods. */
	private static int countStatements(List<ShallowEntity> entities) {
		int count = 0;
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.STATEMENT) {
				count += 1 + countStatements(entity.getChildren());
			}
		}
		return count;
	}
}
