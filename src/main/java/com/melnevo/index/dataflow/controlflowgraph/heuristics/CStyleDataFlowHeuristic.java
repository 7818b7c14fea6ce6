package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.melnevo.index.dataflow.controlflowgraph.ReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

/**
 * Data flow heuristic for C-like languages (Java, C#, C, C++): else, catch and finally follow their if or try as
 * siblings, case labels are meta entities followed by the statements of their case, and statements end with a
 * semicolon.
 */
public class CStyleDataFlowHeuristic extends DataFlowHeuristicBase {

	/** The subtypes of statements without a block of their own. */
	private static final Set<String> SIMPLE_SUBTYPES = Set.of("simple statement", "local variable",
			"empty statement");

	/** The operators that assign to the variable before them. */
	private static final Set<ETokenType> ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ);

	/** Tokens after which an identifier names a member, not a variable. */
	private static final Set<ETokenType> MEMBER_ACCESS = EnumSet.of(ETokenType.DOT, ETokenType.ARROW,
			ETokenType.QUESTIONDOT, ETokenType.SCOPE, ETokenType.DOUBLE_COLON, ETokenType.POINTERTO);

	/** Tokens that may make up the type (and modifiers) of a declaration. */
	private static final Set<ETokenType> TYPE_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.INT,
			ETokenType.LONG, ETokenType.SHORT, ETokenType.BYTE, ETokenType.CHAR, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.BOOLEAN, ETokenType.BOOL, ETokenType.VAR, ETokenType.AUTO, ETokenType.STRING,
			ETokenType.UNSIGNED, ETokenType.SIGNED, ETokenType.DECIMAL, ETokenType.OBJECT, ETokenType.UINT,
			ETokenType.ULONG, ETokenType.USHORT, ETokenType.SBYTE, ETokenType.DOT, ETokenType.SCOPE,
			ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND,
			ETokenType.QUESTION, ETokenType.FINAL, ETokenType.CONST, ETokenType.STATIC, ETokenType.VOLATILE);

	/** Keywords before the parenthesis of a head that may declare variables. */
	private static final Set<ETokenType> DECLARING_HEADS = EnumSet.of(ETokenType.FOR, ETokenType.FOREACH,
			ETokenType.CATCH, ETokenType.USING, ETokenType.FIXED);

	/** Tokens that may follow the name of a declared variable. */
	private static final Set<ETokenType> DECLARATION_ENDS = EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.COMMA, ETokenType.COLON, ETokenType.RPAREN, ETokenType.IN, ETokenType.LBRACK);

	@Override
	public EStatementKind getKind(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.META) {
			return isLabel(entity) ? EStatementKind.CASE_LABEL : EStatementKind.IGNORED;
		}
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return entity.getType() == EShallowEntityType.ATTRIBUTE ? EStatementKind.SIMPLE : EStatementKind.IGNORED;
		}
		String subtype = entity.getSubtype();
		if (SIMPLE_SUBTYPES.contains(subtype)) {
			return getSimpleStatementKind(entity);
		}
		return switch (subtype) {
		case "if" -> EStatementKind.IF;
		case "else if" -> EStatementKind.ELSE_IF;
		case "else" -> EStatementKind.ELSE;
		case "while", "for", "foreach" -> EStatementKind.LOOP;
		case "do" -> EStatementKind.DO_WHILE;
		case "switch" -> EStatementKind.SWITCH;
		case "try" -> EStatementKind.TRY;
		case "catch" -> EStatementKind.CATCH;
		case "finally" -> EStatementKind.FINALLY;
		default -> EStatementKind.BLOCK;
		};
	}

	private static boolean isLabel(ShallowEntity entity) {
		return entity.getSubtype().equals("case") || entity.getSubtype().equals("default");
	}

	/** Jump statements are told apart by their first token. */
	private static EStatementKind getSimpleStatementKind(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		if (tokens.isEmpty()) {
			return EStatementKind.SIMPLE;
		}
		return switch (tokens.getFirst().getType()) {
		case RETURN, THROW, CO_RETURN -> EStatementKind.RETURN;
		case BREAK -> EStatementKind.BREAK;
		case CONTINUE -> EStatementKind.CONTINUE;
		default -> EStatementKind.SIMPLE;
		};
	}

	@Override
	public boolean isDefaultLabel(ShallowEntity label) {
		return label.getSubtype().equals("default");
	}

	/** The parameters are the names in the first parenthesis of the head. */
	@Override
	public List<IToken> getParameterTokens(ShallowEntity method) {
		List<IToken> head = method.ownStartTokens();
		int open = TokenStreamUtils.firstTokenOfType(head, ETokenType.LPAREN);
		if (open == TokenStreamUtils.NOT_FOUND) {
			return List.of();
		}
		int close = TokenStreamUtils.findMatchingClosingToken(head, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (close == TokenStreamUtils.NOT_FOUND) {
			return List.of();
		}
		return ShallowParsingUtils.extractVariableNameTokens(head.subList(open + 1, close));
	}

	@Override
	public String normalizeVariable(IToken token) {
		return token.getText();
	}

	/**
	 * Identifiers are variables unless they name members, called methods or types. Declarations are recognized in
	 * local variables and in the heads of loops and catches, assignments by their operators.
	 */
	@Override
	protected void analyzeTokens(List<IToken> tokens, EStatementKind kind, ReadWriteInfo info) {
		boolean declarationsAllowed = kind == EStatementKind.SIMPLE || kind == EStatementKind.LOOP
				|| kind == EStatementKind.CATCH || kind == EStatementKind.BLOCK;
		int depth = 0;
		boolean inDeclaration = false;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type)) {
				depth++;
			} else if (TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type)) {
				depth--;
			} else if (type == ETokenType.SEMICOLON) {
				inDeclaration = false;
			}
			if (type != ETokenType.IDENTIFIER) {
				continue;
			}
			ETokenType previous = typeAt(tokens, i - 1);
			ETokenType next = typeAt(tokens, i + 1);
			if (previous != null && MEMBER_ACCESS.contains(previous) || next == ETokenType.LPAREN
					|| next == ETokenType.IDENTIFIER || previous == ETokenType.AT_OPERATOR) {
				continue;
			}
			String name = normalizeVariable(token);
			boolean declaration = declarationsAllowed && next != null && DECLARATION_ENDS.contains(next)
					&& (hasTypePrefix(tokens, i) || inDeclaration && previous == ETokenType.COMMA && depth == 0);
			if (declaration) {
				inDeclaration = depth == 0;
				info.addWrite(new VariableWrite(name, token, true, false));
				continue;
			}
			if (next != null && ASSIGNMENT_OPERATORS.contains(next)) {
				if (next != ETokenType.EQ) {
					info.addRead(name, token);
				}
				info.addWrite(new VariableWrite(name, token, false, false));
			} else if (next == ETokenType.PLUSPLUS || next == ETokenType.MINUSMINUS
					|| previous == ETokenType.PLUSPLUS || previous == ETokenType.MINUSMINUS) {
				info.addRead(name, token);
				info.addWrite(new VariableWrite(name, token, false, false));
			} else if (next == ETokenType.LBRACK && isIndexedAssignment(tokens, i + 1)) {
				info.addRead(name, token);
				info.addWrite(new VariableWrite(name, token, false, true));
			} else {
				info.addRead(name, token);
			}
		}
	}

	/**
	 * Returns whether a type (with modifiers) stands before the name at the index and starts the statement or the
	 * parenthesis of a declaring head (e.g. of a for).
	 */
	private static boolean hasTypePrefix(List<IToken> tokens, int name) {
		int index = name - 1;
		int angles = 0;
		for (; index >= 0; index--) {
			ETokenType type = tokens.get(index).getType();
			if (type == ETokenType.GT) {
				angles++;
			} else if (type == ETokenType.LT) {
				angles--;
			} else if (!TYPE_TOKENS.contains(type) && !(type == ETokenType.COMMA && angles > 0)) {
				break;
			}
			if (angles < 0) {
				return false;
			}
		}
		ETokenType first = typeAt(tokens, index + 1);
		if (index + 1 == name || angles != 0 || first == null || !TYPE_TOKENS.contains(first)
				|| first == ETokenType.MULT || first == ETokenType.AND || first == ETokenType.DOT) {
			return false;
		}
		ETokenType boundary = typeAt(tokens, index);
		return boundary == null || boundary == ETokenType.SEMICOLON || boundary == ETokenType.LPAREN
				&& DECLARING_HEADS.contains(typeAt(tokens, index - 1));
	}

	/** Returns whether the bracket at the index closes before an assignment operator, as in {@code a[i] = x}. */
	private static boolean isIndexedAssignment(List<IToken> tokens, int open) {
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LBRACK, ETokenType.RBRACK);
		ETokenType after = typeAt(tokens, close + 1);
		return close != TokenStreamUtils.NOT_FOUND && after != null && ASSIGNMENT_OPERATORS.contains(after);
	}
}
