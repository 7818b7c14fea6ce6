/*
 * Reports Java statements whose own start tokens contain the var keyword. execute lists every
 * statement entity of the syntax tree and hands only those containing var to processEntity. When
 * the allocation option is enabled, processEntity skips statements that contain an identifier
 * followed by an assignment and new. All other statements go to the base class's processEntity,
 * which records the finding using the fixed message.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/** {@link Check} that reports usages of the Java {@code var} keyword. */
@Check(id = "cqse-java-avoid-var-keyword", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaAvoidVarKeywordCheck extends EntityFirstLineFindingCheckBase {

	/** Whether {@code var} is allowed when the right hand side is an object allocation. */
	@CheckOption(name = "Allow var keyword when an object is allocated", description = "Allow the usage of the var when the right hand side is an object allocation e.g. var list = new ArrayList<String>();.")
	private boolean allowVarWhenAnObjectAllocated = false;

	/**
	 * Matches the three tokens identifier, equals sign and new in sequence, so var list = new
	 * ArrayList<String>(); contains list = new and matches.
	 */
	private static final TokenPattern OBJECT_ALLOCATION_PATTERN = new TokenPattern().sequence(ETokenType.IDENTIFIER,
			ETokenType.EQ, ETokenType.NEW);

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Only the statement's own start tokens are searched for var.
			if (TokenStreamUtils.contains(statement.ownStartTokens(), ETokenType.VAR)) {
				processEntity(statement);
			}
		}
	}

	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The message is the same for every reported statement.
		return "The `var` keyword should not be used";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		if (allowVarWhenAnObjectAllocated) {
			// All tokens included in the statement are searched, so the pattern may match anywhere
			// in it, not only directly after var.
			List<IToken> tokens = entity.includedTokens();
			if (OBJECT_ALLOCATION_PATTERN.matchesAnywhere(tokens)) {
				return;
			}
		}
		super.processEntity(entity);
	}
}
