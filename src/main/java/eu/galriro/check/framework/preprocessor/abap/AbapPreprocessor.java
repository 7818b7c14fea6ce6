package eu.galriro.check.framework.preprocessor.abap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Expands ABAP macros: a macro is defined by {@code DEFINE name. ... END-OF-DEFINITION.} and invoked by a
 * statement starting with its name; the placeholders {@code &1} to {@code &9} in its body are replaced by the
 * arguments of the invocation. Chained invocations ({@code name: a, b.}) invoke the macro once per part.
 */
public class AbapPreprocessor implements IPreprocessor {

	/** The origin id of the tokens created by expansion. */
	private static final String MACRO_ORIGIN_MARK = "##macro##";

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		Map<String, List<IToken>> macros = new HashMap<>();
		List<IToken> result = new ArrayList<>();
		int index = 0;
		while (index < tokens.size()) {
			IToken token = tokens.get(index);
			int statementEnd = findStatementEnd(tokens, index);
			if (token.getText().equalsIgnoreCase("define") && index + 1 < tokens.size()) {
				int definitionEnd = findDefinitionEnd(tokens, statementEnd + 1);
				macros.put(tokens.get(index + 1).getText().toLowerCase(Locale.ROOT),
						tokens.subList(Math.min(statementEnd + 1, definitionEnd), definitionEnd));
				int next = Math.min(tokens.size(), findStatementEnd(tokens, definitionEnd) + 1);
				result.addAll(tokens.subList(index, next));
				index = next;
				continue;
			}
			List<IToken> body = macros.get(token.getText().toLowerCase(Locale.ROOT));
			if (body == null || !isStatementStart(tokens, index)) {
				result.add(token);
				index++;
				continue;
			}
			for (List<IToken> arguments : splitChain(tokens.subList(index + 1, Math.min(statementEnd, tokens.size())))) {
				result.addAll(expand(body, arguments, token));
			}
			index = Math.min(tokens.size(), statementEnd + 1);
		}
		return result;
	}

	private static boolean isStatementStart(List<IToken> tokens, int index) {
		return index == 0 || tokens.get(index - 1).getType() == ETokenType.DOT;
	}

	/** Returns the index of the period ending the statement at the index (or the end of the tokens). */
	private static int findStatementEnd(List<IToken> tokens, int start) {
		int index = start;
		while (index < tokens.size() && tokens.get(index).getType() != ETokenType.DOT) {
			index++;
		}
		return index;
	}

	/** Returns the index of the END-OF-DEFINITION after the start (or the end of the tokens). */
	private static int findDefinitionEnd(List<IToken> tokens, int start) {
		int index = start;
		while (index < tokens.size() && !tokens.get(index).getText().equalsIgnoreCase("end-of-definition")) {
			index++;
		}
		return index;
	}

	/** Splits the arguments of a (possibly chained) invocation: a leading colon starts a chain of parts. */
	private static List<List<IToken>> splitChain(List<IToken> arguments) {
		List<List<IToken>> parts = new ArrayList<>();
		if (arguments.isEmpty() || arguments.getFirst().getType() != ETokenType.COLON) {
			parts.add(arguments);
			return parts;
		}
		List<IToken> current = new ArrayList<>();
		for (IToken token : arguments.subList(1, arguments.size())) {
			if (token.getType() == ETokenType.COMMA) {
				parts.add(current);
				current = new ArrayList<>();
			} else {
				current.add(token);
			}
		}
		parts.add(current);
		return parts;
	}

	/** Returns the body with the placeholders replaced, all tokens placed at the invocation. */
	private static List<IToken> expand(List<IToken> body, List<IToken> arguments, IToken invocation) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < body.size(); i++) {
			IToken token = body.get(i);
			int placeholder = placeholderNumber(body, i);
			if (placeholder > 0) {
				if (placeholder <= arguments.size()) {
					result.add(copy(arguments.get(placeholder - 1), invocation));
				}
				i++;
				continue;
			}
			result.add(copy(token, invocation));
		}
		return result;
	}

	/** Returns the number of the placeholder {@code &n} starting at the index, or 0. */
	private static int placeholderNumber(List<IToken> body, int index) {
		if (index + 1 >= body.size() || !body.get(index).getText().equals("&")
				|| body.get(index + 1).getType() != ETokenType.INTEGER_LITERAL
				|| body.get(index + 1).getOffset() != body.get(index).getOffset() + 1) {
			return 0;
		}
		String digits = body.get(index + 1).getText();
		return digits.length() == 1 ? digits.charAt(0) - '0' : 0;
	}

	private static IToken copy(IToken token, IToken invocation) {
		return invocation.newToken(token.getType(), invocation.getOffset(), invocation.getLineNumber(),
				token.getText(), MACRO_ORIGIN_MARK);
	}
}
