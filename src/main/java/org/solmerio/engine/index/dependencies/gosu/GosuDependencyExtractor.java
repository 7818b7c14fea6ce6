package org.solmerio.engine.index.dependencies.gosu;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.index.dependencies.java.JvmDependencyExtractorBase;

/**
 * Extracts Gosu dependencies from tokens. Statements have no terminator, so a change of line
 * number closes the pending statement.
 */
public class GosuDependencyExtractor extends JvmDependencyExtractorBase {

	/**
	 * Line number of the previously processed token, used to detect the start of
	 * a new line.
	 */
	private int currentLine;

	public GosuDependencyExtractor() {
		super(ETokenType.DOT, ETokenType.HASH);
	}

	@Override
	protected void extractDependenciesForToken(IToken token) {
		// statement ends are implicit, so we emulate them by tracking line
		// numbers.
		if (token.getLineNumber() > currentLine) {
			handleEndOfStatement();
		}

		ETokenType type = token.getType();
		if (commonCases.contains(type)) {
			handleCommonCase(token);
		} else if (type == ETokenType.HASH) {
			// static references use # as separator
			handleHash(token);
		} else if (type == ETokenType.USES) {
			// start of a uses (import) statement
			inImport = true;
		} else {
			// any other token ends the current import/package statement
			handleEndOfStatement();
		}

		// Recorded after handling, so the next token's line check compares against this token.
		previousTokenType = token.getType();
		currentLine = token.getLineNumber();
	}

	/**
	 * A # outside an identifier is ignored.
	 */
	private void handleHash(IToken token) {
		// unify static references by replacing # with .
		if (inIdentifier) {
			currentIdentifierTokens
					.add(token.newToken(ETokenType.DOT, token.getOffset(), token.getLineNumber(), ".",
							token.getOriginId()));
			// Only a # within a uses statement marks it as a static import.
			if (inImport) {
				inStaticImport = true;
			}
		}
	}

	@Override
	protected void resetFieldsBeforeExtraction() {
		super.resetFieldsBeforeExtraction();

		// Reset so line state left over from the previous file does not affect the next one.
		currentLine = 0;
	}
}
