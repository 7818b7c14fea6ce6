package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * ABAP method call (and other sub routine call) recognizer.<br>
 * All relevant information about the method call are retrieved and written to a
 * {@link MethodCallInfo}
 */
public class AbapMethodCallRecognizer {

	// NOTE: this class is simulating a parser combinator approach by using local
	// private state (e.g. this.currentPosition). All "parse*" methods are either
	// indirectly or directly called from parse(List) or parseParameterList and
	// return true/false depending on whether parsing was successful or
	// unsuccessful.
	// The local state relieves the need for passing state between individual parser
	// functions.

	private static final String CONV_LITERAL = "CONV";
	private static final String CAST_LITERAL = "CAST";

	// Tokens that introduce parameter lists and exception (lists). Once none of
	// these is encountered anymore, the parameter declarations have been
	// completely parsed.
	// Note: Does not contain RPAREN and DOT since those are tokens that may be part
	// of the content of a parameter as well (e.g. CAST in RECEIVING has an LPAREN
	// and RPAREN token in its content).
	private static final ITokenMatcher PARAMETER_TOKEN_TYPES = ITokenMatcher.anyOfType(ETokenType.EXPORTING,
			ETokenType.IMPORTING, ETokenType.RECEIVING, ETokenType.CHANGING, ETokenType.EXCEPTIONS, ETokenType.TABLES);

	/*
	 * Tokens that may introduce parameter lists and exception (lists) as well as
	 * RPAREN and DOT since those signalize either the end of a call where
	 * unnamed parameters are present (e.g. "call_with_params(param1 param2)") or
	 * the end of a call not involving parameters and exceptions.
	 */
	private static final ITokenMatcher PARAMETER_TERMINATING_TOKENS = ITokenMatcher.anyOfType(ETokenType.EXPORTING,
			ETokenType.IMPORTING, ETokenType.RECEIVING, ETokenType.CHANGING, ETokenType.EXCEPTIONS, ETokenType.TABLES,
			ETokenType.DOT, ETokenType.RPAREN);

	private final List<IToken> tokens;
	/**
	 * Each instance parses one token list once. Position and details accumulate and are never
	 * reset.
	 */
	private int currentPosition = 0;
	private final MethodCallInfo details = new MethodCallInfo();

	private AbapMethodCallRecognizer(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Parse tokens of method call */
	public static Optional<MethodCallInfo> parse(List<IToken> tokens) {
		AbapMethodCallRecognizer recognizer = new AbapMethodCallRecognizer(tokens);
		return recognizer.parseMethodCall();
	}

	/**
	 * Parses the parameter list of an ABAP method. This is commonly the DEFINITION
	 * part of the {@link MethodCallInfo}.
	 * 
	 * @param parameterListTokens
	 *            Tokens describing the parameters of the method
	 * @param methodName
	 *            Already known name of the method that will be written to the
	 *            {@link MethodCallInfo#methodName} field in the result.
	 * @return MethodCallInfo that was successfully parsed or absent value for
	 *         unsuccessful parsing.
	 */
	public static Optional<MethodCallInfo> parseParameterList(List<IToken> parameterListTokens, String methodName) {
		int parameterStart = TokenStreamUtils.firstTokenMatching(parameterListTokens, ETokenType.LPAREN);
		if (parameterStart == -1) {
			return Optional.empty();
		}

		MethodCallInfo result = new MethodCallInfo();
		result.methodName = methodName;

		AbapMethodCallRecognizer recognizer = new AbapMethodCallRecognizer(
				CollectionUtils.subListFrom(parameterListTokens, parameterStart));

		// Positions are relative to the sublist starting at the first LPAREN, so position 1 is the
		// token right after it. The method name comes from the argument, not from the tokens.
		recognizer.currentPosition = 1; // skip LPAREN
		// Only the section keywords are parsed here. The closing RPAREN and anything after it are
		// not checked.
		boolean parsedSuccessful = recognizer.parseParameterDeclarations(result);
		if (parsedSuccessful) {
			return Optional.of(result);
		}
		return Optional.empty();
	}

	private Optional<MethodCallInfo> parseMethodCall() {
		// At least two tokens are needed, because the call path reads the second token without a
		// bounds check.
		if (tokens.isEmpty() || tokens.size() < 2) {
			return Optional.empty();
		}

		if (matchesTokenAt(currentPosition, ETokenType.PERFORM)) {
			return parsePerformCall(tokens);
		}
		return parseMethodOrFunctionCall();
	}

	private Optional<MethodCallInfo> parseMethodOrFunctionCall() {
		// 1. check if the next token is either an arrow or '=':
		// if an arrow or '=' follows an identifier, we must parse the
		// assignee
		if (ITokenMatcher.anyOfType(ETokenType.ARROW, ETokenType.EQ).matches(tokens.get(currentPosition + 1))
				&& !parseAssignee()) {
			return Optional.empty();
		}

		// 2. check if this is a function call or a method call
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION)) {
			currentPosition += 2;
			details.setFunctionCall(true);
		} else {
			// Skips any run of CALL and METHOD, so "CALL METHOD x->y" and "x->y" parse alike. If
			// the list ends during the skip, the position equals the list size and the next check
			// rejects the call.
			skipOptionalTokens(ETokenType.CALL, ETokenType.METHOD);
		}

		// 3. check if we have a method name / string literal or something else afterwards
		if (tokens.size() <= currentPosition) {
			return Optional.empty();
		}

		if (matchesTokenAt(currentPosition, ETokenType.IDENTIFIER)) {
			// 4. parse either static method name or unstatic
			if (!parseMethodName()) {
				return Optional.empty();
			}
		} else if (matchesTokenAt(currentPosition, ETokenType.CHARACTER_LITERAL)) {
			// A quoted name such as 'FUNC' is stored without its quotes.
			details.methodName = StringUtils.stripSuffix(StringUtils.stripPrefix(tokens.get(currentPosition).getText(), "\'"), "\'");
			currentPosition++;
		} else {
			return Optional.empty();
		}
		
		// CAST and CONV are ABAP constructor operators whose syntax looks like a call, so they are
		// not reported as calls.
		if (details.methodName.equalsIgnoreCase(CAST_LITERAL) || 
				details.methodName.equalsIgnoreCase(CONV_LITERAL)) {
			return Optional.empty();
		}

		// 5. parse this method's parameters
		int positionBeforeParameters = currentPosition;
		// The parameters must consume at least one token. A name followed directly by the DOT,
		// with no parentheses or sections, is not a call.
		if (!parseParameters() || currentPosition == positionBeforeParameters) {
			return Optional.empty();
		}

		// 6. the call has to end with a dot after the parameters
		if (!matchesTokenAt(currentPosition, ETokenType.DOT)) {
			return Optional.empty();
		}

		// 7. done!
		return Optional.of(details);
	}

	/** Advances by the given distance and returns whether there are still tokens left. */
	private boolean advance(int distance) {
		currentPosition += distance;
		return currentPosition < tokens.size();
	}

	/**
	 * Skips optional tokens of given type if matching until other token types
	 * occur.
	 * <p>
	 * E.g. skipOptionalTokens("CALL", "METHOD") -> CALL CALL METHOD METHOD METHOD
	 * x.y -> "x.y" is left after skip
	 */
	private void skipOptionalTokens(ETokenType optionalType, ITokenMatcher... optionalTypesRest) {
		ITokenMatcher types = optionalType.or(optionalTypesRest);
		// The position is inside the list on entry, and advance ends the loop when the last token
		// is passed.
		while (types.matches(tokens.get(currentPosition))) {
			if (!advance(1)) {
				return;
			}
		}
	}

	/**
	 * Parses the static or unstatic method name at current position.
	 * <p>
	 * If the given position is a ABAP method name the {@link #details} will be
	 * filled with following information:
	 * <ul>
	 * <li>{@link MethodCallInfo#methodContainerName}</li>
	 * <li>{@link MethodCallInfo#isStaticCall}
	 * <li>{@link MethodCallInfo#methodName}
	 * </ul>
	 * <p>
	 * Don't forget the method container can be also a variable, a static structure
	 * or combination of both.
	 * 
	 * @return true if there are tokens left after the method name
	 */
	private boolean parseMethodName() {
		// "cl=>meth" gives container "cl", a static call and name "meth", then moves past all
		// three tokens.
		if (matchesTokenAt(currentPosition + 1, ETokenType.EQGT)) {
			this.details.methodContainerName = tokens.get(currentPosition).getText();
			this.details.isStaticCall = true;
			this.details.methodName = tokens.get(currentPosition + 2).getText();
			return advance(3);

		} else if (matchesTokenAt(currentPosition + 1, ETokenType.ARROW)) {
			this.details.methodContainerName = "";
			this.details.isStaticCall = false;
			// Example: "a->b->meth" yields container "a->b" and method name "meth". Unlike the
			// assignee, these texts are not normalized.
			while (matchesTokenAt(currentPosition + 1, ETokenType.ARROW)) {
				details.methodContainerName += tokens.get(currentPosition).getText();
				if (!advance(2)) {
					return false;
				}
				if (matchesTokenAt(currentPosition + 1, ETokenType.ARROW)) {
					details.methodContainerName += "->";
				}
			}
			this.details.methodName = tokens.get(currentPosition).getText();
			return advance(1);

		} else {
			// A plain name leaves methodContainerName null.
			this.details.methodName = tokens.get(currentPosition).getText();
			return advance(1);
		}
	}

	private boolean matchesTokenAt(int position, ITokenMatcher matcher) {
		// Positions past the end yield false, so lookahead beyond the list simply fails to match.
		if (position >= tokens.size()) {
			return false;
		}
		return matcher.matches(tokens.get(position));
	}

	/**
	 * Parses the parameters of the call at the current position, either as a
	 * parenthesized list or as parameter declaration sections.
	 * <p>
	 * Fills details.namedParameters or details.unnamedParameters depending on
	 * which parameter style is used in the call.
	 * <p>
	 * Example: callSomeFunction(I_PARAM_1 = variable1 ...)
	 */
	private boolean parseParameters() {
		if (!matchesTokenAt(currentPosition, ETokenType.LPAREN)) {
			// no LPAREN, but there may still be parameter declaration sections
			return parseParameterDeclarations(details);
		}

		// ok, so we know there are some parameters: advance
		if (!advance(1)) {
			return false;
		}
		// An empty list "( )" succeeds right after the RPAREN.
		if (skipMandatoryToken()) {
			return true;
		}

		// 1. check for a single unnamed parameter
		if (matchesTokenAt(currentPosition, ETokenType.IDENTIFIER)
				&& matchesTokenAt(currentPosition + 1, ETokenType.RPAREN)) {
			details.unnamedParameters.add(LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(currentPosition).getText()));
			// add the single parameter and skip to the behind the RPAREN
			return advance(2);

		}
		// 2. named assignments
		else if (matchesTokenAt(currentPosition + 1, ETokenType.EQ)) {
			return parseNamedParameters();

			// 3. parameter declaration sections inside the parentheses
		} else if (!parseParameterDeclarations(details)) {
			return false;
		}
		return skipMandatoryToken();
	}

	private boolean parseNamedParameters() {
		try {
			parseParameterListInto(details.namedParameters);
		} catch (MethodCallParserException e) {
			return false;
		}
		return skipMandatoryToken();
	}

	/** Skips the RPAREN at current position */
	private boolean skipMandatoryToken() {
		// Fails when RPAREN is missing, and also when it is the last token, since a token such as
		// the closing DOT must still follow.
		return matchesTokenAt(currentPosition, ETokenType.RPAREN) && advance(1);
	}

	private boolean parseAssignee() {
		// Check whether we have an assignment to some variable by using "="
		// just like in someVar = callSomeFunction(name1 = name2).
		// Can contain multiple arrows structure->field1->field2 = ...
		String identifierStart = "";
		int assigneeStart = currentPosition;

		// Example: "s->f1->f2 = meth( ... )" sets assignee "s->f1->f2" from normalized parts and
		// stops on meth. When no "=" follows, assignee stays null and true is returned.
		while (matchesTokenAt(currentPosition + 1, ETokenType.ARROW)) {
			identifierStart += LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(currentPosition).getText()) + "->";
			if (!advance(2)) {
				return false;
			}
		}
		if (matchesTokenAt(currentPosition + 1, ETokenType.EQ)) {
			details.assignee = identifierStart + LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(currentPosition).getText());
			return advance(2);
		}
		currentPosition = assigneeStart;
		return true;
	}

	private Optional<MethodCallInfo> parsePerformCall(List<IToken> tokens) {
		// These locals shadow the fields of the same name, so the PERFORM path leaves the
		// recognizer's state untouched. matchesTokenAt still reads the field tokens, which is the
		// same list as the argument.
		MethodCallInfo details = new MethodCallInfo();
		details.isFormCall = true;
		if (tokens.isEmpty() || tokens.size() < 2) {
			return Optional.empty();
		}
		int currentPosition = 0;
		if (!matchesTokenAt(currentPosition, ETokenType.PERFORM)) {
			return Optional.empty();
		}
		currentPosition++;

		if (isTokenPossibleIdentifierInPerform(currentPosition)) {
			details.methodName = tokens.get(currentPosition).getText();
			currentPosition++;
		} else if (matchesTokenAt(currentPosition, ETokenType.LPAREN)
				&& isTokenPossibleIdentifierInPerform(currentPosition + 1)
				&& matchesTokenAt(currentPosition + 2, ETokenType.RPAREN)) {
			// A dynamic form name "PERFORM (name)" is kept with its parentheses as "(name)".
			details.methodName = "(" + tokens.get(currentPosition + 1).getText() + ")";
			currentPosition += 3;
		} else {
			return Optional.empty();
		}

		currentPosition = skipInProgram(tokens, currentPosition);

		// Every token up to the DOT becomes an unnamed parameter, except USING, CHANGING, IF and
		// FOUND. For example, "PERFORM f USING a CHANGING b." gives [a, b]; which section a
		// parameter came from is not recorded.
		while (tokens.size() > currentPosition && !matchesTokenAt(currentPosition, ETokenType.DOT)) {
			if (ITokenMatcher.anyOfType(ETokenType.USING, ETokenType.CHANGING, ETokenType.IF, ETokenType.FOUND).matches(tokens.get(currentPosition))) {
				currentPosition++;
				continue;
			}
			details.unnamedParameters.add(LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(currentPosition).getText()));
			currentPosition++;
		}

		// Reaching the end without a DOT is logged. The logged line is the first token's
		// getLineNumber() plus one.
		if (currentPosition >= tokens.size()) {
			LogManager.getLogger().warn("Could not parse abap method call from {}:{}", tokens.getFirst().getOriginId(),
					tokens.getFirst().getLineNumber() + 1);
			return Optional.empty();
		}

		if (!matchesTokenAt(currentPosition, ETokenType.DOT)) {
			return Optional.empty();
		}
		return Optional.of(details);
	}

	/**
	 * We currently do not support everything that comes after <code>IN PROGRAM</code> and simply skip it. This only
	 * skips if <code>in</code> and <code>program</code> follow in order at the current token offset.
	 *
	 * @param currentPosition The offset at which <code>in</code> is expected
	 */
	private int skipInProgram(List<IToken> tokens, int currentPosition) {
		if (!matchesTokenAt(currentPosition, ETokenType.IN) ||
				!matchesTokenAt(currentPosition + 1, ETokenType.PROGRAM)) {
			return currentPosition;
		}

		// "IN PROGRAM (var)" is skipped through the first RPAREN, and "IN PROGRAM prog" through
		// its three tokens. The result is the position after the program part.
		if (matchesTokenAt(currentPosition + 2, ETokenType.LPAREN)) {
			return TokenStreamUtils.firstTokenMatching(tokens, currentPosition + 2, ETokenType.RPAREN) + 1;
		} else {
			return currentPosition + 3;
		}
	}

	private boolean isTokenPossibleIdentifierInPerform(int position) {
		if (position >= tokens.size()) {
			return false;
		}
		// Tokens that should not be accepted
		ITokenMatcher unacceptedTokens = ITokenMatcher.anyOfType(ETokenType.FORM, ETokenType.USING,
				ETokenType.CHANGING, ETokenType.TABLES, ETokenType.LIKE, ETokenType.TYPE, ETokenType.IN, ETokenType.PROGRAM,
				ETokenType.IF, ETokenType.FOUND);

		IToken token = tokens.get(position);
		return AbapShallowParser.IDENTIFIER_LIKE.matches(token) && !unacceptedTokens.matches(token);
	}

	/**
	 * Converts the parameter definition part of a <code>CALL FUNCTION</code> into
	 * the according fields of the given details. Recognizes: <code>IMPORTING</code>,
	 * <code>CHANGING</code>, <code>RECEIVING</code>, <code>EXCEPTIONS</code>,
	 * <code>TABLES</code> and <code>EXPORTING</code>
	 */
	private boolean parseParameterDeclarations(MethodCallInfo details) {
		try {
			// Walks consecutive sections. Returns true at the first token that opens no section,
			// leaving it in place. Returns false when a section runs out of tokens or cannot be
			// parsed.
			do {
				if (!PARAMETER_TOKEN_TYPES.matches(tokens.get(currentPosition))) {
					return true;
				}
			} while (parseParameterDeclarationSection(details));
		} catch (MethodCallParserException e) {
			return false;
		}
		return false;
	}

	/**
	 * Tries to parse one of the <code>CALL FUNCTION</code> parameter sections.
	 * 
	 * @param details
	 *            The details object to put all parsed data to.
	 * @return true if a <code>CALL FUNCTION</code> parameter section was parsed,
	 *         false if the end of the token stream was reached
	 * @throws MethodCallParserException
	 *             Is thrown if the content of the current section (e.g.
	 *             <code>EXPORTING</code>) could not be parsed
	 */
	private boolean parseParameterDeclarationSection(MethodCallInfo details) throws MethodCallParserException {

		ETokenType sectionType = tokens.get(currentPosition).getType();
		// A section keyword as the last token makes the whole parse fail.
		if (!advance(1)) {
			return false;
		}
		switch (sectionType) {
		case EXPORTING:
			parseParameterListInto(details.namedParameters);
			break;
		case IMPORTING:
			parseParameterListInto(details.importingParameters);
			break;
		case CHANGING:
			parseParameterListInto(details.changingParameters);
			break;
		case RECEIVING:
			if (!parseReceivingParameter(details)) {
				return false;
			}
			break;
		case EXCEPTIONS:
			parseParameterListInto(details.exceptions);
			break;
		case TABLES:
			parseParameterListInto(details.tablesParameters);
			break;
		default:
			// Reached only if PARAMETER_TOKEN_TYPES gains a type that has no case here.
			CCSMAssert.fail("List of parameterTokenTypes is not in sync with switch cases.");
		}
		return true;
	}

	/**
	 * Parses <code>RECEIVING</code> part of the <code>CALL FUNCTION</code> statement at the current token position.
	 *
	 * @param details Filled with result
	 * @return false if the end of tokenStream was reached
	 * @throws MethodCallParserException if the expected pattern <code>x = y</code> could not be found
	 *			  at currentPosition
	 */
	private boolean parseReceivingParameter(MethodCallInfo details) throws MethodCallParserException {
		// RECEIVING accepts exactly one "formal = actual" pair of plain identifiers; a second pair
		// is not read.
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, currentPosition, ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.IDENTIFIER)) {
			throw new MethodCallParserException(
					"Did not find pattern \"x = y\" in receiving parameter at position " + currentPosition + " .");
		}

		String formalParameterName = LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(currentPosition).getText());
		String actualParameterReferece = LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(currentPosition + 2).getText());

		details.namedReturnParameter = new Pair<>(formalParameterName, actualParameterReferece);
		// Returns false when nothing follows the pair.
		return advance(3);
	}

	/**
	 * Parses a parameter list of the form <code>x = y</code> until a token that
	 * is no possible identifier or that introduces another parameter section
	 * (e.g. the <em>keyword</em> <code>TABLES</code>) is encountered. Collects all
	 * parsed data in the given map.
	 *
	 * @param parameterList
	 *            The field of the details object that should be filled by this
	 *            function
	 * 
	 * @throws MethodCallParserException
	 *             Is thrown if any parameter in the list is not in the form
	 *             <code>name = xyz</code> or its actual parameter could not be
	 *             parsed
	 */
	private void parseParameterListInto(Map<String, String> parameterList) throws MethodCallParserException {

		// Stops at a section keyword or at the first token that cannot be a formal name, such as
		// RPAREN or DOT, and leaves it unconsumed. A repeated formal name overwrites the earlier
		// map entry.
		while (!PARAMETER_TOKEN_TYPES.matches(tokens.get(currentPosition)) &&
				LanguageFeatureParser.ABAP.isPossiblyIdentifier(tokens.get(currentPosition))) {

			// first check name = ...
			String formalParameterName = LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(currentPosition).getText());
			if (!matchesTokenAt(currentPosition + 1, ETokenType.EQ)) {
				throw new MethodCallParserException(
						"Did not find pattern \"x = y\" in parameter list element at position " + currentPosition
								+ " of tokenStream " + tokens + ".");
			}

			String actualParameterReference;
			// A field symbol value spans five tokens from the formal name: name, "=", "<", fs,
			// ">", stored as "<fs>". The text check keeps an LT token not spelled "<" out of this
			// path.
			if (matchesTokenAt(currentPosition + 2, ETokenType.LT) && tokens.get(currentPosition + 2).getText().equals("<")) {
				if (!matchesTokenAt(currentPosition + 4, ETokenType.GT)) {
					throw new MethodCallParserException("Could not parse element as actual parameter at "
							+ currentPosition + " of tokenStream " + tokens + ".");
				}
				actualParameterReference = "<" + LanguageFeatureParser.ABAP.normalizeVariable(
						tokens.get(currentPosition + 3).getText()) + ">";
				// advance to first parameter token after current parameter
				currentPosition += 5;
			} else {
				currentPosition += 2;
				actualParameterReference = LanguageFeatureParser.ABAP.normalizeVariable(scanUntilParameterEnd());
			}
			parameterList.put(formalParameterName, actualParameterReference);
		}
	}

	/**
	 * Moves to the position <strong>after the parameter end</strong> and returns the text of the handled actual
	 * parameter, which does not begin with a <code>&lt;</code> token.
	 *
	 * @throws MethodCallParserException Is thrown if no end of the parameter can be found.
	 */
	private String scanUntilParameterEnd() throws MethodCallParserException {
		
		String actualParameterReference = "";
		// find next top-level token from {EXPORTING, IMPORTING, CHANGING, RECEIVING,
		// EXCEPTIONS, TABLES, DOT, RPAREN} and note the token index. Nested
		// parentheses are skipped since they might be part of this parameter.
		int nextParameterTerminatingTokenIndex = TokenStreamUtils.findFirstTopLevel(tokens, currentPosition,
				PARAMETER_TERMINATING_TOKENS, Collections.singletonList(ETokenType.LPAREN),
				Collections.singletonList(ETokenType.RPAREN));
		// find next top-level EQ token and note the token index as well:
		// By checking which of these indices is smaller, we can detect
		// whether another named parameter follows within the current list.
		int nextEqTokenIndex = TokenStreamUtils.findFirstTopLevel(tokens, currentPosition,
				ETokenType.EQ.and(ITokenMatcher.hasText("=")), Collections.singletonList(ETokenType.LPAREN),
				Collections.singletonList(ETokenType.RPAREN));

		// Case 1: No terminating token was found.
		if (nextParameterTerminatingTokenIndex == -1) {
			throw new MethodCallParserException("Did not find closing token of parameter at position " + currentPosition
					+ " of tokenStream " + tokens.toString() + ".");
		}

		// Case 2: No top-level EQ token follows or the terminating token comes first,
		// so the whole range up to the terminating token is the current parameter.
		if (nextEqTokenIndex == -1 || nextParameterTerminatingTokenIndex < nextEqTokenIndex) {
			actualParameterReference = TokenStreamTextUtils.concatTokenTexts(
					tokens.subList(currentPosition, nextParameterTerminatingTokenIndex), " ");
			// advance to first parameter token after current parameter
			currentPosition = nextParameterTerminatingTokenIndex;
		}

		// Case 3: otherwise an EQ comes first, so a new parameter follows. The main parse method will process it.
		else {
			actualParameterReference = TokenStreamTextUtils.concatTokenTexts(
					tokens.subList(currentPosition, nextEqTokenIndex - 1), " ");
			// advance to first parameter token after current parameter
			currentPosition = nextEqTokenIndex - 1;
		}

		return actualParameterReference;
	}

	/**
	 * Struct class holding the information about a recognized call.
	 * 
	 * <p>
	 * <b>How to add new named parameters: </b> If the keyword of the new parameter is not contained in
	 * PARAMETER_TOKEN_TYPES then just add it to PARAMETER_TOKEN_TYPES and PARAMETER_TERMINATING_TOKENS. After that
	 * you need to update the switch-case statement in parseParameterDeclarationSection.
	 * </p>
	 * <p>
	 * <b>How to add new tokens to terminate parameter parsing: </b> This can be done by simply adding the keyword to
	 * PARAMETER_TERMINATING_TOKENS.
	 * </p>
	 */
	public static class MethodCallInfo {

		/** method or function name of the call */
		private String methodName;
		/** container of the method, i.e. the class or the object reference chain the method is called on */
		private String methodContainerName;
		/** If true this is a call with fat arrows => SomeClass=>method( ). */
		private boolean isStaticCall;
		/** If true this is a call to a function like <code>CALL FUNCTION abc</code> */
		private boolean isFunctionCall = false;
		/**
		 * Names used in the unnamed transfer way of function, method and form invocation (e.g. name1, name2).
		 */
		private final List<String> unnamedParameters = new ArrayList<>();
		/**
		 * Map of parameter names used in the named transfer way of function
		 * invocation (e.g. NAME1 = name1), filled from named assignments and
		 * <code>EXPORTING</code> sections.
		 */
		private final Map<String, String> namedParameters = new HashMap<>();
		/**
		 * Technical term for the left side of the assignment operator (=) in an
		 * expression, like in "x = a->b->c(&nbsp; ... )". In this case "x" is the
		 * assignee.
		 */
		private String assignee;

		/**
		 * Map of parameter names used in the named transfer way of <code>IMPORTING</code>
		 * under function invocation (e.g. <code>IMPORTING p = param2</code> yields
		 * p -> param2).
		 */
		private final Map<String, String> importingParameters = new HashMap<>();
		/**
		 * Map of parameter names used in the named transfer way of <code>CHANGING</code>
		 * under function & method invocation (e.g. <code>CHANGING p = param2</code>
		 * yields p -> param2).
		 */
		private final Map<String, String> changingParameters = new HashMap<>();
		/**
		 * Named returned parameter
		 * under function invocation (e.g. <code>RECEIVING r = result</code>
		 * yields r -> result).
		 */
		private Pair<String, String> namedReturnParameter;
		/**
		 * Map of parameter names used in the named transfer way of
		 * <code>TABLES</code>
		 * under function & method invocation (e.g. <code>TABLES table_rows = table2</code>
		 * yields table_rows -> table2).
		 */
		public Map<String, String> tablesParameters = new HashMap<>();
		/**
		 * Map of exceptions thrown under function & method invocation
		 * (e.g. <code>EXCEPTIONS issue = 1</code> yields issue -> 1).
		 */
		private final Map<String, String> exceptions = new HashMap<>();

		/** if true, this is not a method call, but a call like PERFORM some-name */
		private boolean isFormCall = false;

		public String getMethodName() {
			return methodName;
		}

		public String getMethodContainerName() {
			// Null for an unqualified call and for PERFORM calls.
			return methodContainerName;
		}

		public boolean isStaticCall() {
			return isStaticCall;
		}

		public boolean isFunctionCall() {
			return isFunctionCall;
		}

		public void setFunctionCall(boolean isFunctionCall) {
			this.isFunctionCall = isFunctionCall;
		}

		/**
		 * Returns the internal list itself, so changes made by the caller show up in this object;
		 * the map getters behave alike.
		 */
		public List<String> getUnnamedParameters() {
			return unnamedParameters;
		}

		public Map<String, String> getNamedParameters() {
			return namedParameters;
		}

		public String getAssignee() {
			// Null when the call has no assignment.
			return assignee;
		}

		public Map<String, String> getImportingParameters() {
			return importingParameters;
		}

		public Map<String, String> getChangingParameters() {
			return changingParameters;
		}

		public Pair<String, String> getNamedReturnParameter() {
			// Null unless a RECEIVING section was parsed.
			return namedReturnParameter;
		}

		public Map<String, String> getExceptions() {
			return exceptions;
		}

		public boolean isFormCall() {
			return isFormCall;
		}

	}

	/** Custom parser exception. */
	private static class MethodCallParserException extends Exception {

		private static final long serialVersionUID = 1L;

		public MethodCallParserException(String message) {
			super(message);
		}
	}
}
