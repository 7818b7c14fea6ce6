package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import static com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.upper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.Binding;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.Call;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.EBindingDirection;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.ECallKind;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * The ABAP statements and calls that read user input (sources) and those that must not use it unchecked (sinks).
 */
final class AbapTaintPatterns {

	/** Methods whose results are user input (HTTP requests, file dialogs and uploads on the client). */
	private static final Set<String> SOURCE_METHODS = Set.of("get_form_field", "get_form_field_cs", "get_form_fields",
			"get_form_fields_cs", "get_header_field", "get_header_fields", "get_cdata", "get_uri_parameter",
			"file_open_dialog", "gui_upload");

	/** Function modules whose results are user input. */
	private static final Set<String> SOURCE_FUNCTIONS = Set.of("gui_upload", "upload", "ws_upload", "f4_filename",
			"ws_filename_get", "kd_get_filename_on_f4", "popup_get_values", "popup_to_get_value");

	/** Function modules and methods that access files on the client, by the name of their file parameter. */
	private static final Set<String> CLIENT_FILE_CALLS = Set.of("gui_download", "gui_upload", "ws_download",
			"ws_upload", "download", "upload", "file_delete", "file_copy", "directory_create", "directory_delete");

	/** The parameters of client file calls that name files. */
	private static final Set<String> CLIENT_FILE_PARAMETERS = Set.of("filename", "source", "destination",
			"directory");

	/** Function modules that run operating system commands. */
	private static final Set<String> OS_COMMAND_FUNCTIONS = Set.of("sxpg_command_execute", "sxpg_call_system");

	/** The parameters of operating system command calls that make up the command. */
	private static final Set<String> OS_COMMAND_PARAMETERS = Set.of("commandname", "additional_parameters",
			"parameters", "application", "parameter", "document", "commandline");

	/** Methods that run native SQL statements. */
	private static final Set<String> NATIVE_SQL_METHODS = Set.of("execute_query", "execute_update", "execute_ddl",
			"execute_procedure");

	/** Open SQL statements (accessing the database, not internal tables). */
	private static final Set<String> OPEN_SQL_STATEMENTS = Set.of("SELECT", "UPDATE", "OPEN");

	/** Words before a dynamic SQL clause that make it a condition or assignment. */
	private static final Set<String> DYNAMIC_CONDITION_WORDS = Set.of("WHERE", "HAVING", "SET", "AND", "OR");

	/** Words that end the WHERE clause of an Open SQL statement. */
	private static final Set<String> WHERE_END_WORDS = Set.of("ORDER", "GROUP", "INTO", "APPENDING", "UP", "HAVING");

	private AbapTaintPatterns() {
		// utility class
	}

	/**
	 * A sink in a statement.
	 *
	 * @param start
	 *            the index of the first token of the operand that must not be tainted.
	 * @param end
	 *            the index after the operand.
	 */
	record Sink(ETaintSinkType type, int start, int end) {
	}

	/** Returns whether the call returns user input. */
	static boolean isSourceCall(Call call) {
		return !call.dynamic() && (call.kind() == ECallKind.METHOD && SOURCE_METHODS.contains(call.callee())
				|| call.kind() == ECallKind.FUNCTION && SOURCE_FUNCTIONS.contains(call.callee()));
	}

	/** Returns the sinks in the statement. */
	static List<Sink> findSinks(List<IToken> tokens, List<Call> calls) {
		List<Sink> sinks = new ArrayList<>();
		String first = upper(tokens, 0);
		String second = upper(tokens, 1);
		if (second.equals("DATASET") && Set.of("OPEN", "DELETE", "READ").contains(first)) {
			addOperand(sinks, ETaintSinkType.SERVER_FILE, tokens, 2, false);
		} else if (first.equals("TRANSFER")) {
			addOperandAfter(sinks, ETaintSinkType.SERVER_FILE, tokens, "TO", false);
		} else if (first.equals("CALL") && tokens.size() > 1 && tokens.get(1).getType() == ETokenType.CHARACTER_LITERAL
				&& tokens.get(1).getText().equalsIgnoreCase("'SYSTEM'")) {
			for (int i = 2; i < tokens.size(); i++) {
				if (upper(tokens, i).equals("FIELD")) {
					addOperand(sinks, ETaintSinkType.OS_COMMAND, tokens, i + 1, false);
				}
			}
		} else if (first.equals("SUBMIT")) {
			addOperand(sinks, ETaintSinkType.GENERIC_MODULE_EXECUTION, tokens, 1, true);
		} else if (first.equals("CALL") && second.equals("TRANSACTION")) {
			addOperand(sinks, ETaintSinkType.GENERIC_MODULE_EXECUTION, tokens, 2, false);
		} else if (first.equals("ASSIGN") || first.equals("CALL") && second.equals("TRANSFORMATION")) {
			addOperand(sinks, ETaintSinkType.OTHER, tokens, first.equals("ASSIGN") ? 1 : 2, true);
		} else if (first.equals("CREATE") && second.equals("OBJECT")) {
			addOperandAfter(sinks, ETaintSinkType.OTHER, tokens, "TYPE", true);
		} else if (first.equals("GENERATE") && second.equals("SUBROUTINE")) {
			addOperandAfter(sinks, ETaintSinkType.ABAP_COMMAND_INJECTION, tokens, "POOL", false);
		} else if (first.equals("GENERATE") && second.equals("REPORT")
				|| first.equals("INSERT") && second.equals("REPORT")) {
			addOperand(sinks, ETaintSinkType.ABAP_COMMAND_INJECTION, tokens, 2, false);
			addOperandAfter(sinks, ETaintSinkType.ABAP_COMMAND_INJECTION, tokens, "FROM", false);
		} else if (OPEN_SQL_STATEMENTS.contains(first) || Set.of("DELETE", "INSERT", "MODIFY").contains(first)) {
			addSqlSinks(sinks, tokens, first);
		}
		for (Call call : calls) {
			addCallSinks(sinks, call);
		}
		return sinks;
	}

	/** Adds the dynamic clauses and, for database reads and updates, the WHERE clause as sinks. */
	private static void addSqlSinks(List<Sink> sinks, List<IToken> tokens, String first) {
		for (int i = 1; i + 2 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN && tokens.get(i + 2).getType() == ETokenType.RPAREN
					&& tokens.get(i - 1).getEndOffset() + 1 < tokens.get(i).getOffset()) {
				sinks.add(new Sink(DYNAMIC_CONDITION_WORDS.contains(upper(tokens, i - 1)) ? ETaintSinkType.SQL_INJECTION
						: ETaintSinkType.USER_DEPENDENT_DB_ACCESS, i + 1, i + 2));
			}
		}
		boolean databaseAccess = OPEN_SQL_STATEMENTS.contains(first)
				|| first.equals("DELETE") && upper(tokens, 1).equals("FROM");
		int where = indexOf(tokens, "WHERE");
		if (databaseAccess && where >= 0 && where + 1 < tokens.size()
				&& tokens.get(where + 1).getType() != ETokenType.LPAREN) {
			int end = where + 1;
			while (end < tokens.size() && !WHERE_END_WORDS.contains(upper(tokens, end))
					&& tokens.get(end).getType() != ETokenType.DOT) {
				end++;
			}
			sinks.add(new Sink(ETaintSinkType.USER_DEPENDENT_DB_ACCESS, where + 1, end));
		}
	}

	/** Adds the sinks of dynamic calls and of the parameters of critical calls. */
	private static void addCallSinks(List<Sink> sinks, Call call) {
		if (call.dynamic()) {
			sinks.add(new Sink(ETaintSinkType.GENERIC_MODULE_EXECUTION, call.nameIndex(), call.nameIndex() + 1));
			return;
		}
		boolean frontend = call.kind() == ECallKind.FUNCTION
				|| call.qualifier() == null || "cl_gui_frontend_services".equals(call.qualifier());
		for (Binding binding : call.bindings()) {
			if (binding.direction() == EBindingDirection.OUT) {
				continue;
			}
			if (frontend && CLIENT_FILE_CALLS.contains(call.callee())
					&& CLIENT_FILE_PARAMETERS.contains(binding.formal())) {
				sinks.add(new Sink(ETaintSinkType.USER_FILE, binding.start(), binding.end()));
			} else if ((OS_COMMAND_FUNCTIONS.contains(call.callee()) || frontend && call.kind() == ECallKind.METHOD
					&& call.callee().equals("execute")) && OS_COMMAND_PARAMETERS.contains(binding.formal())) {
				sinks.add(new Sink(ETaintSinkType.OS_COMMAND, binding.start(), binding.end()));
			} else if (call.kind() == ECallKind.METHOD && NATIVE_SQL_METHODS.contains(call.callee())) {
				sinks.add(new Sink(ETaintSinkType.SQL_INJECTION, binding.start(), binding.end()));
			}
		}
	}

	/**
	 * Adds the operand at the index (the variable in a parenthesis, if one opens there) as sink.
	 *
	 * @param dynamicOnly
	 *            if set, only an operand in parentheses (a dynamic name) is a sink.
	 */
	private static void addOperand(List<Sink> sinks, ETaintSinkType type, List<IToken> tokens, int index,
			boolean dynamicOnly) {
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.LPAREN) {
			index++;
		} else if (dynamicOnly || index < tokens.size() && tokens.get(index).getType() != ETokenType.IDENTIFIER) {
			return;
		}
		if (index < tokens.size()) {
			sinks.add(new Sink(type, index, index + 1));
		}
	}

	/** Adds the operand after the first occurrence of the word as sink. */
	private static void addOperandAfter(List<Sink> sinks, ETaintSinkType type, List<IToken> tokens, String word,
			boolean dynamicOnly) {
		int index = indexOf(tokens, word);
		if (index >= 0) {
			addOperand(sinks, type, tokens, index + 1, dynamicOnly);
		}
	}

	private static int indexOf(List<IToken> tokens, String word) {
		for (int i = 0; i < tokens.size(); i++) {
			if (upper(tokens, i).equals(word)) {
				return i;
			}
		}
		return -1;
	}
}
