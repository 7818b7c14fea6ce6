package eu.galriro.check.general;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.wia.KeywordCheckUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for literals which should be placed in a dedicated resource file.
 */
@Check(id = "cqse-forbidden-literals", languages = { ELanguage.ABAP, ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C, ELanguage.OPEN_CL, ELanguage.RUST, ELanguage.VB, ELanguage.COBOL, ELanguage.CS, ELanguage.ADA,
		ELanguage.SQLSCRIPT, ELanguage.PLSQL, ELanguage.TSQL, ELanguage.MATLAB, ELanguage.PHP, ELanguage.JAVASCRIPT,
		ELanguage.DELPHI, ELanguage.IEC61131, ELanguage.FORTRAN, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.OCAML,
		ELanguage.OSCRIPT, ELanguage.GROOVY, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.PYTHON, ELanguage.OBJECTIVE_C,
		ELanguage.OBJECTIVE_CPP, ELanguage.ESQL, ELanguage.GO }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ForbiddenLiteralsCheck extends TokenFilterCheckBase {

	private static final String CHECK_NAME = "Forbidden literals";

	/** Maximum length of the literal that is used in the findings message */
	private static final int MAX_NUMBER_OF_LITERAL_CHARS_IN_MESSAGE = 20;

	/** A token matcher which is used to determine the end of an 'Exceptions' declaration. */
	private static final ITokenMatcher EXCEPTIONS_CLAUSE_END_TOKEN = ITokenMatcher.anyOfType(ETokenType.DOT,
			ETokenType.EXPORTING, ETokenType.IMPORTING, ETokenType.TABLES, ETokenType.CHANGING, ETokenType.RPAREN);

	/** Literals from these files are excluded for the analysis */
	@CheckOption(name = CHECK_NAME + " - Excluded files", description = "A list of java-regex patterns for ignored file names. "
			+ "The specified files can be used for declaring literals as they are excluded from the check.")
	private List<String> ignoredUniformPathRegexes = new ArrayList<>(
			Arrays.asList(".*/constant\\..*", ".*/literals\\..*"));

	// Patterns are matched against the full token text including quotes. So `""` and `''` ignore
	// empty strings, and `".*_constant"` only matches double-quoted literals.
	@CheckOption(name = CHECK_NAME + " - Excluded literals", description = "A list of java-regex patterns for allowed literals. "
			+ "The specified literals are ignored by the check.")
	private List<String> ignoredLiteralRegexes = new ArrayList<>(
			Arrays.asList("0", "1", "\"\"", "''", "\".*_constant\""));

	/** A pattern for the paths to ignore */
	private Pattern ignoredUniformPathPatterns;

	/** A pattern for the literals to ignore */
	private Pattern ignoredLiteralPatterns;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// Both patterns are compiled once here and reused for every file in `execute`.
		ignoredUniformPathPatterns = KeywordCheckUtils.compileIgnorePattern(ignoredUniformPathRegexes);
		ignoredLiteralPatterns = KeywordCheckUtils.compileIgnorePattern(ignoredLiteralRegexes);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		String uniformPath = context.getUniformPath();
		if (ignoredUniformPathPatterns.matcher(uniformPath).matches()) {
			return;
		}

		super.execute();
	}

	/**
	 * In ABAP we ignore literals in EXCEPTIONS clauses and in certain statements such as CALL FUNCTION, SET PF-STATUS
	 * or CALL SCREEN.
	 */
	@Override
	protected List<IToken> getTokens() throws CheckException {
		List<IToken> originalTokens = super.getTokens();
		if (!isAbap()) {
			return originalTokens;
		}

		// Copy so the removals below do not change the list returned by `super.getTokens()`.
		List<IToken> tokens = new ArrayList<>(originalTokens);
		removeExceptionsClauseTokens(tokens);
		// Each removed sequence takes its literal with it, so a name or number after these
		// statements is never reported.
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.SET, ETokenType.PF_STATUS, ETokenType.CHARACTER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.SET, ETokenType.TITLEBAR, ETokenType.CHARACTER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.CALL, ETokenType.SCREEN, ETokenType.INTEGER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.CALL, ETokenType.SELECTION_SCREEN, ETokenType.INTEGER_LITERAL});
		// Covers `LEAVE TO SCREEN 100`, a four-token form that the two-token `CALL SCREEN`
		// sequences above do not match.
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.LEAVE, ETokenType.TO, ETokenType.SCREEN, ETokenType.INTEGER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.CALL, ETokenType.SCREEN, ETokenType.CHARACTER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.CALL, ETokenType.SELECTION_SCREEN, ETokenType.CHARACTER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.LINE_SIZE, ETokenType.INTEGER_LITERAL});
		TokenStreamUtils.removeAllOfSequence(tokens,
				new ETokenType[] {ETokenType.LENGTH, ETokenType.INTEGER_LITERAL});

		return tokens;
	}

	/** Removes all tokens that occur inside an exceptions clause from the given list of tokens. */
	private static void removeExceptionsClauseTokens(List<IToken> tokens) {
		int searchStartIndex = 0;
		while (searchStartIndex < tokens.size()) {
			int exceptionsStart = TokenStreamUtils.firstTokenMatching(tokens, searchStartIndex,
					ETokenType.EXCEPTIONS);
			if (exceptionsStart == -1) {
				/* stop if there is no more 'exceptions' declaration. */
				break;
			}
			// The search starts after `EXCEPTIONS` and stops at the first end token. Examples are
			// the statement `.`, a closing `)`, or the next parameter section.
			int exceptionsEnd = TokenStreamUtils.firstTokenMatching(tokens, exceptionsStart + 1, tokens.size(),
					EXCEPTIONS_CLAUSE_END_TOKEN);
			// An unterminated clause stops the loop, so it and any later clauses keep their
			// literals.
			if (exceptionsEnd == -1) {
				/* this might happen on invalid ABAP code. */
				break;
			}
			// The end token itself is kept, so the statement terminator or `)` survives for the
			// later sequence matching.
			TokenStreamUtils.removeTokensInRange(tokens, exceptionsStart, exceptionsEnd - 1);
			// After removal the end token sits at `exceptionsStart`, so the search resumes there.
			// Each pass removes at least the `EXCEPTIONS` token, so the loop ends.
			searchStartIndex = exceptionsStart;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isValidToken(IToken token) {
		// Returning `true` means no finding. Non-literal tokens and template fragments are always
		// accepted.
		if (!token.getType().isLiteral() || isStringTemplateFragment(token)) {
			return true;
		}

		return ignoredLiteralPatterns.matcher(token.getText()).matches();
	}

	/** In ABAP we ignore string literals that finish or start a string template. */
	private boolean isStringTemplateFragment(IToken token) {
		if (!isAbap()) {
			/* only ABAP has string templates */
			return false;
		}
		/* fragments ending with '{' or starting with '}' border an embedded expression */
		return token.getType() == ETokenType.STRING_LITERAL
				&& (token.getText().startsWith("}") || token.getText().endsWith("{"));
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(IToken token) {
		// Truncation to 20 characters happens before escaping, so added escape characters are not
		// cut off or counted.
		String truncatedLiteral = MarkupUtils.escapeMarkdownRelevantSymbols(
				StringUtils.truncateWithThreeDots(token.getText(), MAX_NUMBER_OF_LITERAL_CHARS_IN_MESSAGE));
		return "`" + truncatedLiteral + "` should be defined in separate file";
	}

}
