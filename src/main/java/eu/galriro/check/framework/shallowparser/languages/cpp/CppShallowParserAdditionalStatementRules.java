package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * This class contains additional statement rules to the statement rules from
 * {@link CppShallowParser}.
 * 
 */
public class CppShallowParserAdditionalStatementRules
		extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	public CppShallowParserAdditionalStatementRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	/**
	 * Some operators have equivalent representations using keywords (e.g. != =
	 * not_eq). In this scanner, an operator and its alternative names are
	 * treated as equivalent.
	 */
	private static final ITokenMatcher OPERATORS_WITH_ALTERNATIVE_REPRESENTATION = ITokenMatcher.anyOfType(ETokenType.NOT, ETokenType.COMP,
			ETokenType.NOTEQ, ETokenType.ANDAND, ETokenType.OROR, ETokenType.AND, ETokenType.OR, ETokenType.XOR,
			ETokenType.ANDEQ, ETokenType.OREQ, ETokenType.XOREQ);

	@Override
	public void contributeRules() {
		// Runs first so that a struct or union body defined inline is consumed before the generic
		// local variable rule can claim the keyword.
		createInLocalVariableTypeDeclarations();

		// Alternative operator spellings such as not_eq are accepted as identifiers and statement
		// starts, since the scanner gives them operator token types.
		ITokenMatcher validIdentifiers = delegateParser.getIdentifierMatcher()
				.or(OPERATORS_WITH_ALTERNATIVE_REPRESENTATION);
		ITokenMatcher statementStartTokens = delegateParser.getStatementStartTokens()
				.or(OPERATORS_WITH_ALTERNATIVE_REPRESENTATION);
		// Matches macro, modifiers and pointer stars before the name; the node name starts at the
		// identifier after markStart.
		delegateParser
				.completeSimpleStatement(inState(EGenericParserStates.IN_METHOD)
						.sequence(CppMacroMatcher.macroMatcher())
						.repeated(CppShallowParser.METHOD_AND_TYPE_DECLARATION_MODIFIERS)
						.repeated(ETokenType.MULT)
						.markStart().sequence(validIdentifiers)
						.sequenceBefore(ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.SEMICOLON, ETokenType.COMMA,
								ETokenType.LBRACK, ETokenType.LBRACE)),
						"local variable");

		// Registered before the simple statement rules so an uppercase macro call without a
		// semicolon becomes its own statement instead of swallowing following code.
		contributeUnexpandedMacroRule();

		// match all casts as a statement to not confuse the generic parser with a
		// method parameter list
		delegateParser.completeSimpleStatement(inState(EGenericParserStates.IN_METHOD)
				.sequence(ITokenMatcher.anyOfType(Set.of(ETokenType.STATIC_CAST, ETokenType.DYNAMIC_CAST,
						ETokenType.CONST_CAST, ETokenType.REINTERPRET_CAST)))
				.skipNested(ETokenType.LT, ETokenType.GT));

		// Comes after the cast rule, so a cast at statement start is matched as a whole statement
		// before the simple statement rules see it.
		delegateParser.contributeSimpleStatementRules(validIdentifiers, statementStartTokens);

		CppShallowParser.startLambdaRule(inState(EGenericParserStates.IN_METHOD), delegateParser.getTypeKeywordsMatcher(),
				CppShallowParser.TYPE_OR_IDENTIFIER);
	}

	/**
	 * This rule matches local variable declarations with struct or union types
	 * defined inline.
	 */
	private void createInLocalVariableTypeDeclarations() {
		inState(EGenericParserStates.IN_METHOD, EGenericParserStates.TOP_LEVEL)
				.sequence(ITokenMatcher.anyOfType(ETokenType.STRUCT, ETokenType.UNION), ETokenType.LBRACE)
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE).optional(ETokenType.MULT)
				.markStart().sequence(ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.STATEMENT, "local variable", INameResolver.firstMatchedTokenText())
				.skipAfter(ETokenType.SEMICOLON).endNode();
	}

	/**
	 * Some macros are used to create new libraries (e.g. the macro Q_OBJECT in
	 * the QT framework). If those macros are not successfully expanded, there
	 * is no other way to parse the macro within the generic shallow parser.
	 * <p>
	 * Furthermore it is expected that no other code comes after an unexpanded
	 * macro within a block (e.g. no other code has the same indentation level).
	 */
	public void contributeUnexpandedMacroRule() {
		// An unexpanded macro statement ends before the first brace or keyword, which is why no
		// other code is expected after it in the same block.
		ITokenMatcher separators = ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.RBRACE)
				.or(ITokenMatcher.anyOfType(ETokenType.KEYWORDS));
										
		
		inState(EGenericParserStates.IN_METHOD)
		.sequence(
				filteredUppercaseIdentifierMatcher())
		.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
		.optional(ETokenType.PREPROCESSOR_DIRECTIVE)
		.sequenceBefore(separators)
		.createNode(EShallowEntityType.STATEMENT, "expanded macro", INameResolver.firstMatchedTokenText())
		.endNode();
	}
	
	/**
	 * These uppercase names look like macros but are Windows data types, so they must not start an
	 * unexpanded macro statement.
	 */
	private static final UnmodifiableSet<String> WINDOWS_DATATYPE_KEYWORDS = CollectionUtils
			.asUnmodifiable(Set.of("BOOL", "BYTE", "CHAR", "DWORD", "FLOAT", "QWORD", "SHORT", "SIZE_T", "UCHAR",
					"ULONG", "VOID", "WORD", "HANDLE"));

	/**
	 * Returns macro-like identifiers except the Windows data type names above.
	 */
	private static ITokenMatcher filteredUppercaseIdentifierMatcher() {
		// Filter Windows data types
		return CppMacroMatcher.macroMatcher().except(ITokenMatcher.hasText(WINDOWS_DATATYPE_KEYWORDS));

	}

}
