package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class that tracks used and declared Matlab variables within different scope blocks.
 * 
 *  The actual checks work like this:
 *  - For each code block a new scope is opened and all variable usages/ read accesses
 *    within that block are reported to the {@link VariableUsageTracker}
 *  - Afterwards the block is searched for declarations ({@code =} statements, including
 *    multi assignments e.g. {@code [a,b] = foobar()}).
 *    The declarations are reported in the {@link VariableUsageTracker}.
 *  - If an inner code block is reached the process is repeated 
 *  - After a scope is done its findings are created and it is removed from the scope stack.
 *  
 *  This approach has a limitation regarding variables in control flow blocks:
 *  - In an if/while/for condition a variable may be accessed before its declaration has been found.
 *    Such code may therefore not be reported, e.g.:
 *    {@code if i <= 2 ... i... = foobar()}
 *    (The variable {@code i} is declared after it is used, so it is already recognized as used when parsing the declaration expression.)
 */
public abstract class MatlabDefUseCheckBase extends CheckImplementationBase {

	private static final TokenPattern VARIABLE_ASSIGNMENT_PATTERN = new TokenPattern().alternative(
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
					.sequence(ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
					.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true),
			new TokenPattern().sequence(ETokenType.LBRACK).sequence(ETokenType.IDENTIFIER).group(0)
					.repeated(ETokenType.ARRAY_SEPARATOR, ETokenType.IDENTIFIER).group(0)
					.sequence(ETokenType.RBRACK),
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0)
					.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
	).sequence(ETokenType.EQ);

	/**
	 * In this context 'predecessor tokens' are tokens that come in front of an identifier
	 * but aren't an indicator for a read (or a variable usage)
	 */
	protected static final EnumSet<ETokenType> NON_READ_PREDECESSOR_TOKENS = EnumSet.of(ETokenType.DOT,
			ETokenType.GLOBAL, ETokenType.PERSISTENT);

	private static final Set<String> LOOP_TYPES = CollectionUtils.asHashSet("for", "parfor");

	protected final Deque<VariableUsageTracker> scopeStack = new ArrayDeque<>();

	@Override
	public void execute() throws CheckException {
		// The root entity opens the outermost scope, so the scope stack is never empty while
		// entities are processed.
		checkBlock(context.getRootEntity(getCodeViewOption()));
	}

	/** Checks each entity that is not a subblock or class. Further processes the inner entities with this method. */
	private void checkBlock(ShallowEntity block) {
		// Every block gets its own tracker. Declarations and uses in one block never satisfy or
		// hide each other across blocks.
		openNewScope();
		if (EShallowEntityType.METHOD == block.getType()) {
			processMethodSignature(block);
		}

		for (ShallowEntity entity : block.getChildren()) {
			// The class entity itself is not passed to checkEntity. Only its methods are checked,
			// each in a separate scope.
			if (EShallowEntityType.TYPE == entity.getType() && entity.getSubtype().equals("class")) {
				// Sub class (methods) should be handled as own sub block if encountered
				List<ShallowEntity> methods = MatlabCheckUtils.getClassMethods(entity);
				for (ShallowEntity method : methods) {
					checkBlock(method);
				}
			} else if (EShallowEntityType.METHOD == entity.getType() && EShallowEntityType.METHOD != block.getType()) {
				// Nested methods should be handled as own sub block if encountered. Method blocks started with this methods are processed this way already.
				checkBlock(entity);
			} else {
				checkEntity(entity);
			}
		}
		// Findings must be created before the scope is closed, because createFindings reads the
		// current tracker via scopeStack.getLast().
		createFindings();
		closeCurrentScope();
	}

	/**
	 * When a entity is being processed the following steps are executed: 
	 * - If the entity contains a {@code =} expression these variables are added to the declared list
	 * - If the entity contains a normal variable access these variables are added to the used list
	 * - If the entity is a loop ({@code for} / {@code parfor}) its written variables are not declared
	 * - Afterwards all children of the entity are processed the same way
	 */
	private void checkEntity(final ShallowEntity entity) {
		// This is reached for a function nested in a method block. Its parameters and outputs are
		// recorded in the enclosing method's scope.
		if (EShallowEntityType.METHOD == entity.getType()) {
			processMethodSignature(entity);
		}

		// Only the entity's own start tokens are read here. Children are handled by the recursion
		// below, so their tokens are not counted twice.
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> readVariables = parseReads(tokens);
		List<IToken> writtenVariables = parseAssignmentsAndDefinitions(tokens);

		// A name that is written in the same statement does not count as a read there. In {@code a
		// = a + 1}, the read of {@code a} is dropped, so a self-update alone does not mark {@code
		// a} used.
		for (IToken writtenVariable : writtenVariables) {
			readVariables.removeIf(token -> token.getText().equals(writtenVariable.getText()));
		}

		readVariables.forEach(this::setVariableUsed);

		// A for/parfor loop variable is never declared, so an unused loop counter is never
		// reported.
		if (!LOOP_TYPES.contains(entity.getSubtype())) {
			// loop variables are not added as declared
			writtenVariables.forEach(this::setVariableDeclared);
		}

		for (ShallowEntity childEntity : entity.getChildren()) {
			checkEntity(childEntity);
		}
	}

	/** Function inputs are added as declared, output are added as 'used' */
	private void processMethodSignature(ShallowEntity methodEntity) {
		List<IToken> functionDeclarationTokens = MatlabCheckUtils.getFunctionDeclarationTokens(
				methodEntity.includedTokens(), 0);
		MatlabFunctionDeclaration declaration = MatlabFunctionDeclaration.of(functionDeclarationTokens);

		// If the signature cannot be parsed, nothing is recorded for this method.
		if (declaration != null) {
			declaration.getFunctionInputTokens().forEach(this::setVariableDeclared);
			// Outputs count as used, so assigning a return value is not reported as unused.
			declaration.getFunctionOutputTokens().forEach(this::setVariableUsed);
		}
	}

	/** Find all {@link ETokenType#IDENTIFIER} in a list of tokens that have no non read predecessor token 
	 * (as specified in {@link MatlabDefUseCheckBase#NON_READ_PREDECESSOR_TOKENS}) and are not followed by a parenthesis. */
	protected List<IToken> parseReads(List<IToken> tokens) {
		// In {@code f(x)}, {@code x} is a read but {@code f} is not. A field after a dot and names
		// after global/persistent are also excluded.
		List<TokenPatternMatch> matches = (new TokenPattern()).notPrecededBy(NON_READ_PREDECESSOR_TOKENS)
				.sequence(ETokenType.IDENTIFIER).group(0).notFollowedBy(ETokenType.LPAREN).findAll(tokens);
		return TokenPatternMatch.getAllTokens(matches, 0);
	}

	@VisibleForTesting
	public List<IToken> parseAssignmentsAndDefinitions(List<IToken> tokens) {
		// Only the first assignment in the token list is taken. A second {@code =} match in the
		// same entity adds no declarations.
		TokenPatternMatch match = VARIABLE_ASSIGNMENT_PATTERN.findFirstMatch(tokens);
		if (match == null) {
			return new ArrayList<>();
		}
		// Only identifier tokens from group 0 are kept as declared names.
		return TokenPatternMatch.getAllTokens(List.of(match), 0).stream()
				.filter(token -> token.getType() == ETokenType.IDENTIFIER).toList();
	}


	private void setVariableUsed(IToken variableToken) {
		// getLast throws on an empty deque. This is only called between openNewScope and
		// closeCurrentScope.
		scopeStack.getLast().setVariableUsed(variableToken);
	}

	private void setVariableDeclared(IToken variableToken) {
		scopeStack.getLast().setVariableDeclared(variableToken);
	}

	private void openNewScope() {
		scopeStack.addLast(new VariableUsageTracker());
	}

	private void closeCurrentScope() {
		// An unbalanced close would mean scopes were opened and closed out of order in checkBlock.
		CCSMAssert.isTrue(!scopeStack.isEmpty(), "The scopeStack should not be empty");
		scopeStack.pollLast();
	}

	/** This should report a finding for all variables which are 'declared' but 'unused'*/
	protected abstract void createFindings();

}
