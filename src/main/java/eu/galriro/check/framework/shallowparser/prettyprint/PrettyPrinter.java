package eu.galriro.check.framework.shallowparser.prettyprint;

import java.util.List;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

/**
 * Formats code of languages with braces: one statement per line, indented by one tab per level of braces, with
 * single spaces between tokens. Comments and directives keep their own lines.
 */
public final class PrettyPrinter {

	private PrettyPrinter() {
		// utility class
	}

	/** Returns the formatted code; fails for languages that have no shallow parser. */
	public static String format(String code, ELanguage language, String uniformPath) throws ShallowParserException {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			throw new ShallowParserException("Pretty printing is not supported for " + language);
		}
		List<IToken> tokens = ScannerUtils.getTokens(code, language, uniformPath);
		StringBuilder result = new StringBuilder();
		int depth = 0;
		int parentheses = 0;
		boolean lineStart = true;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.EOL) {
				continue;
			}
			if (type == ETokenType.RBRACE) {
				depth = Math.max(0, depth - 1);
				if (!lineStart) {
					result.append('\n');
					lineStart = true;
				}
			}
			boolean ownLine = type.isComment() && type != ETokenType.END_OF_LINE_COMMENT
					|| type.getTokenClass() == ETokenType.ETokenClass.SPECIAL;
			if (ownLine && !lineStart) {
				result.append('\n');
				lineStart = true;
			}
			if (lineStart) {
				result.append("\t".repeat(depth));
			} else {
				result.append(' ');
			}
			result.append(token.getText());
			lineStart = false;
			if (type == ETokenType.LPAREN) {
				parentheses++;
			} else if (type == ETokenType.RPAREN) {
				parentheses = Math.max(0, parentheses - 1);
			} else if (type == ETokenType.LBRACE) {
				depth++;
			}
			if (type == ETokenType.LBRACE || type == ETokenType.RBRACE || type.isComment() || ownLine
					|| type == ETokenType.SEMICOLON && parentheses == 0) {
				result.append('\n');
				lineStart = true;
			}
		}
		return result.toString();
	}
}
