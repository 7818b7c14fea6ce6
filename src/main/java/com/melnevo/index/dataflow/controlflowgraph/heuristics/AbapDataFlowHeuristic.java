package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.dataflow.controlflowgraph.ReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Data flow heuristic for ABAP: else, elseif, when, catch and cleanup are children of their if, case or try, the
 * statements of a case end at the next when, parameters of methods are declared in the class definition, and calls
 * pass their parameters by name (or by position for forms). Words are compared case-insensitively.
 */
public class AbapDataFlowHeuristic extends DataFlowHeuristicBase {

	/** Statement keywords that declare variables. */
	private static final Set<String> DECLARATION_WORDS = Set.of("DATA", "CLASS-DATA", "STATICS", "CONSTANTS",
			"FIELD-SYMBOLS", "PARAMETERS", "SELECT-OPTIONS");

	/** Words that open an inline declaration, as in {@code DATA(x)}. */
	private static final Set<String> INLINE_DECLARATION_WORDS = Set.of("DATA", "FINAL", "FIELD-SYMBOL");

	/** Words before a parenthesis that do not call a method (inline declarations, constructor operators). */
	private static final Set<String> NON_CALL_WORDS = Set.of("DATA", "FINAL", "FIELD-SYMBOL", "NEW", "VALUE",
			"CONV", "REF", "CAST", "COND", "SWITCH", "EXACT", "CORRESPONDING", "REDUCE", "FILTER", "REFERENCE");

	/** The sections of calls and signatures that pass parameters. */
	private static final Set<String> SECTION_WORDS = Set.of("EXPORTING", "IMPORTING", "CHANGING", "TABLES",
			"RECEIVING", "RETURNING", "USING", "EXCEPTIONS", "RAISING");

	/** Words after an INTO that end its list of targets. */
	private static final Set<String> INTO_STOP_WORDS = Set.of("FROM", "WHERE", "WITH", "UP", "ORDER", "GROUP", "FOR",
			"INDEX", "TRANSPORTING", "SEPARATED", "RESPECTING", "IN", "AT", "CASTING", "USING", "KEY", "COMPARING",
			"HAVING", "BYPASSING", "CONNECTION", "PACKAGE", "ASSIGNING", "ELSE");

	/** Statements whose target (after TO) is written. */
	private static final Set<String> TO_TARGET_STATEMENTS = Set.of("MOVE", "MOVE-CORRESPONDING", "WRITE", "APPEND",
			"ASSIGN", "ADD", "SUBTRACT", "UNPACK");

	/** Statements that change their first operand. */
	private static final Set<String> CHANGING_STATEMENTS = Set.of("TRANSLATE", "CONDENSE", "SHIFT", "SORT",
			"OVERLAY", "MULTIPLY", "DIVIDE");

	/** Statements that add to (or change lines of) a table instead of replacing it. */
	private static final Set<String> PARTIAL_WRITE_STATEMENTS = Set.of("APPEND", "INSERT", "COLLECT", "MODIFY",
			"ADD", "SUBTRACT");

	/** Identifiers in statements that name no variables. */
	private static final Set<String> NO_VARIABLES = Set.of("me", "sy", "syst", "space", "abap_true", "abap_false",
			"initial", "to", "by", "as", "eq", "ne", "lt", "gt", "le", "ge", "than", "mode", "key", "line", "lines",
			"text", "binary", "encoding", "default", "output", "input", "appending", "dataset", "upper", "lower",
			"separated", "id", "field", "fields", "corresponding", "up", "rows", "order", "ascending", "descending",
			"bound", "assigned", "supplied", "of", "no", "occurrences", "first", "all", "program", "object");

	/** The direction in which a binding passes a value, seen from the caller. */
	public enum EBindingDirection {

		/** Into the called procedure. */
		IN,

		/** Out of the called procedure. */
		OUT,

		/** Into and out of the called procedure. */
		IN_OUT
	}

	/** The kinds of called procedures. */
	public enum ECallKind {

		/** A function module. */
		FUNCTION,

		/** A method (or built-in function). */
		METHOD,

		/** A form (subroutine). */
		FORM
	}

	/**
	 * A value passed in a call.
	 *
	 * @param formal
	 *            the lower-case name of the parameter; {@code #i} for the i-th parameter of a form, empty for the
	 *            single unnamed argument of a method.
	 * @param start
	 *            the index of the first token of the actual value in the statement.
	 * @param end
	 *            the index after the last token of the actual value.
	 */
	public record Binding(String formal, EBindingDirection direction, int start, int end) {

		/** Returns whether the token index lies in the actual value. */
		public boolean contains(int index) {
			return start <= index && index < end;
		}
	}

	/**
	 * A call in a statement.
	 *
	 * @param callee
	 *            the lower-case name of the called procedure (without class); for dynamic calls the name of the
	 *            variable holding it.
	 * @param qualifier
	 *            the lower-case class of a static method call, the program of a form, empty for calls in the same
	 *            class or program (or of built-in functions) and null if unknown (calls on objects, function modules).
	 * @param nameIndex
	 *            the index of the token naming the callee.
	 * @param start
	 *            the index of the first token of the call in the statement.
	 * @param end
	 *            the index after the last token of the call.
	 */
	public record Call(String callee, @Nullable String qualifier, boolean dynamic, ECallKind kind, int nameIndex,
			int start, int end, List<Binding> bindings) {

		/** Returns whether the token index lies in the call. */
		public boolean contains(int index) {
			return start <= index && index < end;
		}
	}

	/**
	 * A parameter of a procedure.
	 *
	 * @param direction
	 *            the direction seen from a caller (IMPORTING parameters are {@link EBindingDirection#IN}).
	 * @param byValue
	 *            whether the parameter is passed by value.
	 * @param table
	 *            whether the parameter is a TABLES parameter.
	 */
	public record Parameter(IToken name, EBindingDirection direction, boolean returning, boolean byValue,
			boolean table) {
	}

	/** The method declarations of the file by "class=>method" (lower case). */
	private final Map<String, ShallowEntity> methodDeclarations = new HashMap<>();

	/** Constructor; collects the method declarations of the entities of the file. */
	public AbapDataFlowHeuristic(List<ShallowEntity> entities) {
		for (ShallowEntity type : entities) {
			if (type.getType() != EShallowEntityType.TYPE || type.getName() == null) {
				continue;
			}
			for (ShallowEntity declaration : type.getChildrenOfType(EShallowEntityType.METHOD)) {
				if (declaration.getName() != null && declaration.getSubtype().contains("declaration")) {
					methodDeclarations.put(lower(type.getName()) + "=>" + lower(declaration.getName()), declaration);
				}
			}
		}
	}

	@Override
	public EStatementKind getKind(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			return EStatementKind.SIMPLE;
		}
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return EStatementKind.IGNORED;
		}
		return switch (entity.getSubtype()) {
		case "if" -> EStatementKind.IF;
		case "elseif" -> EStatementKind.ELSE_IF;
		case "else" -> EStatementKind.ELSE;
		case "case" -> EStatementKind.SWITCH;
		case "when" -> EStatementKind.CASE_LABEL;
		case "try" -> EStatementKind.TRY;
		case "cleanup" -> EStatementKind.CATCH;
		case "catch" -> isChildOf(entity, "try") ? EStatementKind.CATCH : EStatementKind.BLOCK;
		case "loop", "do", "while", "select", "provide" -> isBlock(entity) ? EStatementKind.LOOP
				: EStatementKind.SIMPLE;
		case "at" -> isBlock(entity) ? EStatementKind.IF : EStatementKind.SIMPLE;
		case "return", "leave", "reject" -> EStatementKind.RETURN;
		case "raise" -> "EVENT".equals(upper(entity.includedTokens(), 1)) ? EStatementKind.SIMPLE
				: EStatementKind.RETURN;
		case "exit" -> EStatementKind.EXIT;
		case "continue" -> EStatementKind.CONTINUE;
		case "check" -> EStatementKind.CHECK;
		default -> entity.hasChildren() ? EStatementKind.BLOCK : EStatementKind.SIMPLE;
		};
	}

	private static boolean isChildOf(ShallowEntity entity, String parentSubtype) {
		return entity.getParent() != null && entity.getParent().getSubtype().equals(parentSubtype);
	}

	/** Returns whether the entity ends with an END... keyword, i.e. is a block and no single statement. */
	private static boolean isBlock(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		return tokens.size() > 2 && upper(tokens, tokens.size() - 2).startsWith("END");
	}

	@Override
	public boolean isDefaultLabel(ShallowEntity label) {
		return "OTHERS".equals(upper(label.includedTokens(), 1));
	}

	@Override
	public boolean hasImplicitCaseBreak() {
		return true;
	}

	@Override
	public List<IToken> getParameterTokens(ShallowEntity method) {
		return getParameters(method).stream().map(Parameter::name).toList();
	}

	/**
	 * Returns the parameters of the procedure: those of the declaration of a method in its class (or interface)
	 * definition, those in the head of a form or function module.
	 */
	public List<Parameter> getParameters(ShallowEntity method) {
		if (!method.getSubtype().equals("method")) {
			return parseSignature(method.ownStartTokens());
		}
		String name = getProcedureName(method);
		ShallowEntity type = method.getParent();
		String key = name.contains("~") ? name.replace("~", "=>")
				: (type == null || type.getName() == null ? "" : lower(type.getName())) + "=>" + name;
		ShallowEntity declaration = methodDeclarations.get(key);
		if (declaration == null) {
			return List.of();
		}
		return parseSignature(declaration.includedTokens());
	}

	/** Returns the lower-case name of the procedure as written in its head, e.g. "zif_a~run" or "z_function". */
	public static String getProcedureName(ShallowEntity procedure) {
		List<IToken> head = procedure.ownStartTokens();
		StringBuilder name = new StringBuilder();
		for (int i = 1; i < head.size(); i++) {
			IToken token = head.get(i);
			if (token.getType() == ETokenType.DOT || i > 1 && !adjacent(head.get(i - 1), token)) {
				break;
			}
			name.append(token.getText());
		}
		return lower(name.toString());
	}

	/** Parses the parameters of the sections of a signature. */
	private static List<Parameter> parseSignature(List<IToken> tokens) {
		List<Parameter> result = new ArrayList<>();
		String section = null;
		for (int i = 0; i < tokens.size(); i++) {
			String word = upper(tokens, i);
			if (SECTION_WORDS.contains(word)) {
				section = word.equals("EXCEPTIONS") || word.equals("RAISING") ? null : word;
				continue;
			}
			if (section == null) {
				continue;
			}
			boolean byValue = (word.equals("VALUE") || word.equals("REFERENCE")) && typeAt(tokens, i + 1) == ETokenType.LPAREN
					&& i + 2 < tokens.size();
			int nameIndex = byValue ? i + 2 : i;
			String next = upper(tokens, nameIndex + 1);
			String previous = upper(tokens, i - 1);
			boolean typed = Set.of("TYPE", "LIKE", "STRUCTURE").contains(next) || byValue;
			boolean untypedFirst = previous.equals(section) && tokens.get(i).getType() == ETokenType.IDENTIFIER;
			ETokenType nameType = tokens.get(nameIndex).getType();
			if (!typed && !untypedFirst || Set.of("TYPE", "LIKE", "STRUCTURE", "OF", "TO").contains(previous)
					|| nameType != ETokenType.IDENTIFIER && !nameType.isKeyword()) {
				continue;
			}
			EBindingDirection direction = switch (section) {
			case "IMPORTING", "USING" -> EBindingDirection.IN;
			case "EXPORTING", "RETURNING" -> EBindingDirection.OUT;
			default -> EBindingDirection.IN_OUT;
			};
			result.add(new Parameter(tokens.get(nameIndex), direction, section.equals("RETURNING"),
					byValue && word.equals("VALUE"), section.equals("TABLES")));
			i = byValue ? nameIndex + 1 : nameIndex;
		}
		return result;
	}

	@Override
	public String normalizeVariable(IToken token) {
		String name = lower(token.getText());
		int dash = name.indexOf('-');
		return dash > 0 ? name.substring(0, dash) : name;
	}

	/**
	 * Returns whether the token at the index names a variable. The first token of a statement does so only if it is
	 * assigned to or dereferenced.
	 */
	public boolean isVariable(List<IToken> tokens, int index) {
		IToken token = tokens.get(index);
		if (token.getType() != ETokenType.IDENTIFIER || NO_VARIABLES.contains(normalizeVariable(token))) {
			return false;
		}
		ETokenType previous = typeAt(tokens, index - 1);
		ETokenType next = typeAt(tokens, index + 1);
		if (index == 0 && !(next == ETokenType.EQ || next == ETokenType.PLUSEQ || next == ETokenType.MINUSEQ
				|| next == ETokenType.MULTEQ || next == ETokenType.DIVEQ || next == ETokenType.ARROW
				|| next == ETokenType.LBRACK || next == ETokenType.QUESTION)) {
			return false;
		}
		if (previous == ETokenType.ARROW || previous == ETokenType.DOUBLE_ARROW || previous == ETokenType.TILDE
				|| next == ETokenType.DOUBLE_ARROW || next == ETokenType.TILDE) {
			return false;
		}
		String previousWord = upper(tokens, index - 1);
		return !Set.of("TYPE", "LIKE", "STRUCTURE").contains(previousWord)
				&& !(previousWord.equals("OF") && Set.of("TABLE", "RANGE", "LINE").contains(upper(tokens, index - 2)))
				&& !(previousWord.equals("TO") && upper(tokens, index - 2).equals("REF"));
	}

	/** Returns the normalized name of the variable at the index: field symbols keep their angle brackets. */
	public String variableAt(List<IToken> tokens, int index) {
		String name = normalizeVariable(tokens.get(index));
		if (typeAt(tokens, index - 1) == ETokenType.LT && typeAt(tokens, index + 1) == ETokenType.GT
				&& adjacent(tokens.get(index - 1), tokens.get(index))) {
			return "<" + name + ">";
		}
		return name;
	}

	@Override
	protected void analyzeTokens(List<IToken> tokens, EStatementKind kind, ReadWriteInfo info) {
		List<Call> calls = parseCalls(tokens);
		EBindingDirection[] roles = new EBindingDirection[tokens.size()];
		boolean[] skipped = new boolean[tokens.size()];
		for (Call call : calls.reversed()) {
			if (call.nameIndex() >= 0 && !call.dynamic()) {
				skipped[call.nameIndex()] = true;
			}
			for (Binding binding : call.bindings()) {
				if (binding.start() >= 2 && typeAt(tokens, binding.start() - 1) == ETokenType.EQ) {
					skipped[binding.start() - 2] = true;
				}
				for (int i = binding.start(); i < binding.end(); i++) {
					roles[i] = binding.direction();
				}
			}
		}
		int[] writes = new int[tokens.size()];
		markWrites(tokens, kind, writes);
		for (int i = 0; i < tokens.size(); i++) {
			if (skipped[i] || !isVariable(tokens, i)) {
				continue;
			}
			String name = variableAt(tokens, i);
			IToken token = tokens.get(i);
			boolean partial = token.getText().contains("-") || typeAt(tokens, i + 1) == ETokenType.ARROW
					|| typeAt(tokens, i + 1) == ETokenType.LBRACK;
			if (writes[i] != NO_WRITE) {
				if (writes[i] == READ_WRITE) {
					info.addRead(name, token);
				}
				info.addWrite(new VariableWrite(name, token, writes[i] == DECLARATION,
						partial || writes[i] == PARTIAL_WRITE || writes[i] == READ_WRITE));
			} else if (roles[i] == EBindingDirection.OUT) {
				info.addWrite(new VariableWrite(name, token, false, partial));
			} else if (roles[i] == EBindingDirection.IN_OUT) {
				info.addRead(name, token);
				info.addWrite(new VariableWrite(name, token, false, partial));
			} else {
				info.addRead(name, token);
			}
		}
	}

	/** No write at the token. */
	private static final int NO_WRITE = 0;

	/** The token is written as a whole. */
	private static final int FULL_WRITE = 1;

	/** The token is declared. */
	private static final int DECLARATION = 2;

	/** The token is written in part. */
	private static final int PARTIAL_WRITE = 3;

	/** The token is read and written. */
	private static final int READ_WRITE = 4;

	/** Marks the tokens written by the statement (apart from the bindings of calls). */
	private void markWrites(List<IToken> tokens, EStatementKind kind, int[] writes) {
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (INLINE_DECLARATION_WORDS.contains(upper(tokens, i)) && typeAt(tokens, i + 1) == ETokenType.LPAREN
					&& adjacent(tokens.get(i), tokens.get(i + 1))) {
				writes[typeAt(tokens, i + 2) == ETokenType.LT ? Math.min(i + 3, tokens.size() - 1) : i + 2] = DECLARATION;
			}
		}
		if (kind != EStatementKind.SIMPLE && kind != EStatementKind.LOOP && kind != EStatementKind.CATCH) {
			return;
		}
		String first = upper(tokens, 0);
		boolean partial = PARTIAL_WRITE_STATEMENTS.contains(first);
		for (int i = 0; i < tokens.size(); i++) {
			String word = upper(tokens, i);
			if (word.equals("INTO") || word.equals("ASSIGNING") || word.equals("APPENDING")) {
				for (int j = i + 1; j < tokens.size() && !INTO_STOP_WORDS.contains(upper(tokens, j)); j++) {
					markWrite(tokens, j, writes, partial || word.equals("APPENDING") ? PARTIAL_WRITE : FULL_WRITE);
				}
			} else if (word.equals("TO") && TO_TARGET_STATEMENTS.contains(first) || word.equals("FIELD")
					&& first.equals("GET") || word.equals("IN") && first.equals("REPLACE")) {
				markFirstVariable(tokens, i + 1, writes, partial || first.equals("REPLACE") ? READ_WRITE : FULL_WRITE);
			}
		}
		if (kind != EStatementKind.SIMPLE) {
			return;
		}
		if (DECLARATION_WORDS.contains(first)) {
			int start = typeAt(tokens, 1) == ETokenType.COLON ? 2 : 1;
			markFirstVariable(tokens, start, writes, DECLARATION);
			for (int i = start; i < tokens.size(); i++) {
				if (tokens.get(i).getType() == ETokenType.COMMA) {
					markFirstVariable(tokens, i + 1, writes, DECLARATION);
				}
			}
		} else if (Set.of("CLEAR", "FREE", "REFRESH", "UNASSIGN").contains(first)) {
			for (int i = 1; i < tokens.size() && !upper(tokens, i).equals("WITH"); i++) {
				markWrite(tokens, i, writes, FULL_WRITE);
			}
		} else if (CHANGING_STATEMENTS.contains(first)) {
			markFirstVariable(tokens, 1, writes, READ_WRITE);
		} else {
			markAssignmentTarget(tokens, writes);
		}
	}

	/** Marks the target of an assignment such as {@code a = b}, {@code a += b} or {@code DATA(a) = b}. */
	private void markAssignmentTarget(List<IToken> tokens, int[] writes) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type)) {
				depth++;
			} else if (TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type)) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.EQ || type == ETokenType.PLUSEQ
					|| type == ETokenType.MINUSEQ || type == ETokenType.MULTEQ || type == ETokenType.DIVEQ)) {
				if (writes[0] == NO_WRITE && (isVariable(tokens, 0) || tokens.getFirst().getType() == ETokenType.LT)) {
					int target = tokens.getFirst().getType() == ETokenType.LT ? 1 : 0;
					writes[target] = type != ETokenType.EQ ? READ_WRITE
							: i > target + 1 && typeAt(tokens, i - 1) != ETokenType.QUESTION ? PARTIAL_WRITE
									: FULL_WRITE;
				}
				return;
			}
		}
	}

	private void markFirstVariable(List<IToken> tokens, int from, int[] writes, int write) {
		for (int i = from; i < tokens.size(); i++) {
			if (isVariable(tokens, i)) {
				writes[i] = write;
				return;
			}
		}
	}

	private void markWrite(List<IToken> tokens, int index, int[] writes, int write) {
		if (writes[index] == NO_WRITE && isVariable(tokens, index)) {
			writes[index] = write;
		}
	}

	/**
	 * Returns the calls in the statement (statement calls of function modules, methods and forms, and functional
	 * method calls), inner calls before the calls that contain them.
	 */
	public List<Call> parseCalls(List<IToken> tokens) {
		List<Call> calls = new ArrayList<>();
		int end = tokens.isEmpty() || tokens.getLast().getType() != ETokenType.DOT ? tokens.size()
				: tokens.size() - 1;
		String first = upper(tokens, 0);
		String second = upper(tokens, 1);
		int consumedName = -1;
		if (first.equals("CALL") && second.equals("FUNCTION") && end > 2) {
			IToken callee = tokens.get(2);
			boolean dynamic = !callee.getType().isLiteral();
			String name = dynamic ? normalizeVariable(callee) : lower(callee.getText().replace("'", "").replace("`", ""));
			calls.add(new Call(name, null, dynamic, ECallKind.FUNCTION, 2, 0, end, parseSections(tokens, 3, end)));
		} else if (first.equals("CALL") && second.equals("METHOD") && end > 2) {
			calls.add(parseCallMethod(tokens, end));
			consumedName = calls.getLast().nameIndex();
		} else if (first.equals("PERFORM") && end > 1) {
			calls.add(parsePerform(tokens, end));
		}
		for (int i = 0; i + 2 < end; i++) {
			if (i != consumedName && isFunctionalCall(tokens, i)) {
				int close = TokenStreamUtils.findMatchingClosingToken(tokens, i + 2, ETokenType.LPAREN,
						ETokenType.RPAREN);
				if (close != TokenStreamUtils.NOT_FOUND) {
					calls.add(createMethodCall(tokens, i, close, false));
				}
			}
		}
		calls.sort(Comparator.comparingInt(Call::end).thenComparing(Comparator.comparingInt(Call::start).reversed()));
		return calls;
	}

	/** Returns whether a method is called at the index: a name directly followed by "(" and a blank. */
	private static boolean isFunctionalCall(List<IToken> tokens, int index) {
		IToken name = tokens.get(index);
		IToken open = tokens.get(index + 1);
		boolean nameLike = name.getType() == ETokenType.IDENTIFIER || name.getType().isKeyword();
		return nameLike && open.getType() == ETokenType.LPAREN && adjacent(name, open)
				&& (tokens.get(index + 2).getType() == ETokenType.RPAREN || !adjacent(open, tokens.get(index + 2)))
				&& !NON_CALL_WORDS.contains(upper(tokens, index)) && !NON_CALL_WORDS.contains(upper(tokens, index - 1));
	}

	/** Creates the call of a method whose name is at the index and whose parenthesis closes at close. */
	private Call createMethodCall(List<IToken> tokens, int index, int close, boolean dynamic) {
		String qualifier = "";
		int start = index;
		ETokenType previous = typeAt(tokens, index - 1);
		if (previous == ETokenType.EQGT && index >= 2) {
			qualifier = lower(tokens.get(index - 2).getText());
			start = index - 2;
		} else if (previous == ETokenType.ARROW || previous == ETokenType.TILDE) {
			qualifier = index >= 2 && tokens.get(index - 2).getText().equalsIgnoreCase("me") ? "" : null;
			start = index - 1;
		}
		String callee = dynamic ? variableAt(tokens, index) : lower(tokens.get(index).getText());
		return new Call(callee, qualifier, dynamic, ECallKind.METHOD, index, start, close + 1,
				parseParenthesisBindings(tokens, index + 2, close));
	}

	/** Parses {@code CALL METHOD callee ...}: a static name, a dynamic name in parentheses, then the bindings. */
	private Call parseCallMethod(List<IToken> tokens, int end) {
		int index = 2;
		while (index + 2 < end && (typeAt(tokens, index + 1) == ETokenType.ARROW
				|| typeAt(tokens, index + 1) == ETokenType.EQGT)) {
			index += 2;
		}
		boolean dynamic = tokens.get(index).getType() == ETokenType.LPAREN && index + 1 < end;
		int name = dynamic ? index + 1 : index;
		int after = dynamic ? TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LPAREN,
				ETokenType.RPAREN) + 1 : index + 1;
		if (after <= 0) {
			after = end;
		}
		if (after < end && tokens.get(after).getType() == ETokenType.LPAREN) {
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, after + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			Call call = createMethodCall(tokens, name, close == TokenStreamUtils.NOT_FOUND ? end : close, dynamic);
			return new Call(call.callee(), call.qualifier(), dynamic, ECallKind.METHOD, name, 0, end,
					parseParenthesisBindings(tokens, after + 1, close == TokenStreamUtils.NOT_FOUND ? end : close));
		}
		Call call = createMethodCall(tokens, name, name, dynamic);
		return new Call(call.callee(), call.qualifier(), dynamic, ECallKind.METHOD, name, 0, end,
				parseSections(tokens, after, end));
	}

	/** Parses {@code PERFORM form [IN PROGRAM p] [TABLES ...] [USING ...] [CHANGING ...]} with positional bindings. */
	private Call parsePerform(List<IToken> tokens, int end) {
		boolean dynamic = tokens.get(1).getType() == ETokenType.LPAREN && end > 2;
		int name = dynamic ? 2 : 1;
		String qualifier = "";
		List<Binding> bindings = new ArrayList<>();
		EBindingDirection direction = null;
		for (int i = name + 1; i < end; i++) {
			String word = upper(tokens, i);
			if (word.equals("PROGRAM") && i + 1 < end) {
				qualifier = lower(tokens.get(i + 1).getText().replace("'", ""));
			}
			if (Set.of("USING", "CHANGING", "TABLES").contains(word)) {
				direction = word.equals("USING") ? EBindingDirection.IN : EBindingDirection.IN_OUT;
			} else if (Set.of("IN", "IF", "ON", "PROGRAM").contains(word)) {
				direction = null;
			} else if (direction != null && tokens.get(i).getType() != ETokenType.GT) {
				int length = tokens.get(i).getType() == ETokenType.LT ? 3 : 1;
				bindings.add(new Binding("#" + bindings.size(), direction, i, Math.min(end, i + length)));
				i += length - 1;
			}
		}
		return new Call(dynamic ? variableAt(tokens, name) : lower(tokens.get(name).getText()), qualifier, dynamic,
				ECallKind.FORM, name, 0, end, bindings);
	}

	/**
	 * Parses the bindings in the parenthesis of a method call: sections, named parameters (all passed in) or a
	 * single unnamed argument.
	 */
	private List<Binding> parseParenthesisBindings(List<IToken> tokens, int from, int to) {
		if (from >= to) {
			return List.of();
		}
		for (int i = from; i < to; i++) {
			if (SECTION_WORDS.contains(upper(tokens, i))) {
				return parseSections(tokens, from, to);
			}
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				i = skipParenthesis(tokens, i);
			}
		}
		if (isFormalAt(tokens, from)) {
			return parseNamedBindings(tokens, from, to, EBindingDirection.IN);
		}
		return List.of(new Binding("", EBindingDirection.IN, from, to));
	}

	/** Parses the sections (EXPORTING a = b IMPORTING ...) of a call between from and to. */
	private List<Binding> parseSections(List<IToken> tokens, int from, int to) {
		List<Binding> result = new ArrayList<>();
		int sectionStart = -1;
		EBindingDirection direction = null;
		for (int i = from; i <= to; i++) {
			String word = i < to ? upper(tokens, i) : "";
			if (i == to || SECTION_WORDS.contains(word)) {
				if (direction != null) {
					result.addAll(parseNamedBindings(tokens, sectionStart, i, direction));
				}
				direction = switch (word) {
				case "EXPORTING" -> EBindingDirection.IN;
				case "IMPORTING", "RECEIVING" -> EBindingDirection.OUT;
				case "CHANGING", "TABLES" -> EBindingDirection.IN_OUT;
				default -> null;
				};
				sectionStart = i + 1;
			} else if (tokens.get(i).getType() == ETokenType.LPAREN) {
				i = Math.min(skipParenthesis(tokens, i), to - 1);
			}
		}
		return result;
	}

	/** Parses bindings {@code formal = actual} between from and to. */
	private List<Binding> parseNamedBindings(List<IToken> tokens, int from, int to, EBindingDirection direction) {
		List<Binding> result = new ArrayList<>();
		int formal = -1;
		for (int i = from; i <= to; i++) {
			if (i == to || isFormalAt(tokens, i)) {
				if (formal >= 0) {
					result.add(new Binding(lower(tokens.get(formal).getText()), direction, formal + 2, i));
				}
				formal = i;
			} else if (tokens.get(i).getType() == ETokenType.LPAREN) {
				i = Math.min(skipParenthesis(tokens, i), to - 1);
			}
		}
		return result;
	}

	/** Returns whether a formal parameter followed by "=" stands at the index. */
	private static boolean isFormalAt(List<IToken> tokens, int index) {
		return index + 1 < tokens.size() && tokens.get(index + 1).getType() == ETokenType.EQ
				&& (tokens.get(index).getType() == ETokenType.IDENTIFIER || tokens.get(index).getType().isKeyword());
	}

	/** Returns the index of the parenthesis closing the one at the index (or the last index). */
	private static int skipParenthesis(List<IToken> tokens, int open) {
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		return close == TokenStreamUtils.NOT_FOUND ? tokens.size() - 1 : close;
	}

	/** Returns whether no blank stands between the tokens. */
	private static boolean adjacent(IToken first, IToken second) {
		return first.getEndOffset() + 1 == second.getOffset();
	}

	/** Returns the upper-case text of the token at the index, or the empty string outside of the list. */
	public static String upper(List<IToken> tokens, int index) {
		if (index < 0 || index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText().toUpperCase(Locale.ROOT);
	}

	private static String lower(String text) {
		return text.toLowerCase(Locale.ROOT);
	}
}
