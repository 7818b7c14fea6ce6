package com.melnevo.index.testcoverage;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;

/**
 * Determines the branches of the conditional statements (if, while, ...) of a file. Each statement has a true
 * branch (the lines of its body) and a false branch: the lines of a directly following {@code else} (or
 * {@code else if}) statement, or else only the line of the statement itself (the implicit branch that skips the body).
 */
public final class CoverableBranchAnalyzer {

	/** Suffix of the decision of true branches. */
	/* package */ static final String TRUE_SUFFIX = ": true";

	/** Suffix of the decision of false branches. */
	/* package */ static final String FALSE_SUFFIX = ": false";

	private CoverableBranchAnalyzer() {
		// utility class
	}

	/** Returns the branches of the file; none if its language cannot be parsed. */
	public static BranchInfo extractBranchInfo(TokenElementInfo element) {
		ELanguage language = element.getLanguage();
		List<CodeBranch> branches = new ArrayList<>();
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return new BranchInfo(branches);
		}
		IConditionExtractor extractor = ConditionParserFactory.createConditionExtractor(language);
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listAllEntities(element.getShallowEntitiesWithoutPreprocessorTokens())) {
			if (!ConditionalStatementSubtypes.isConditionalStatement(entity, language)) {
				continue;
			}
			Condition condition = extractor.extractCondition(entity);
			String decision = entity.getSubtype() + " (" + (condition == null ? "" : condition.getText()) + ") in line "
					+ entity.getStartLine();
			branches.add(new CodeBranch(bodyStartLine(entity), entity.getEndLine(), decision + TRUE_SUFFIX));
			ShallowEntity elseEntity = findElse(entity);
			if (elseEntity == null) {
				branches.add(new CodeBranch(entity.getStartLine(), entity.getStartLine(), decision + FALSE_SUFFIX));
			} else {
				branches.add(new CodeBranch(elseEntity.getStartLine(), elseEntity.getEndLine(), decision + FALSE_SUFFIX));
			}
		}
		return new BranchInfo(branches);
	}

	/** Returns the first line of the statement's body (its first child, else the statement's own first line). */
	private static int bodyStartLine(ShallowEntity entity) {
		if (entity.getChildren().isEmpty()) {
			return entity.getStartLine();
		}
		return entity.getChildren().get(0).getStartLine();
	}

	/** Returns the else (or else if) statement following an if statement, if there is one. */
	private static @Nullable ShallowEntity findElse(ShallowEntity entity) {
		if (!entity.getSubtype().toLowerCase(Locale.ROOT).endsWith("if")) {
			return null;
		}
		ShallowEntity sibling = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(entity);
		if (sibling != null && sibling.getSubtype().toLowerCase(Locale.ROOT).startsWith("el")) {
			return sibling;
		}
		return null;
	}

	/** The branches of a file. */
	public record BranchInfo(List<CodeBranch> codeBranches) {

		/** Returns the branches. */
		public List<CodeBranch> getCodeBranches() {
			return codeBranches;
		}
	}
}
