package eu.galriro.check.framework.shallowparser.languages.objectivec;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Type rules of Objective-C: {@code @interface}, {@code @implementation} and {@code @protocol} up to
 * {@code @end} (a protocol's {@code @optional} and {@code @required} are meta entities), and C structs, unions and
 * enums.
 */
public class ObjectiveCTypeRules extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	/** Constructor. */
	public ObjectiveCTypeRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	@Override
	public void contributeRules() {
		// forward declaration of a protocol, e.g. "@protocol Foo;"
		inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.PROTOCOL, ETokenType.IDENTIFIER,
				ETokenType.SEMICOLON).createNode(EShallowEntityType.META, "protocol declaration",
						INameResolver.secondMatchedTokenText()).endNode();

		RecognizerBase<EGenericParserStates> type = inState(EGenericParserStates.TOP_LEVEL)
				.sequence(ITokenMatcher.anyOfType(ETokenType.INTERFACE, ETokenType.IMPLEMENTATION,
						ETokenType.PROTOCOL), ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, INameResolver.firstMatchedTokenText(),
						INameResolver.secondMatchedTokenText())
				.optional(ETokenType.COLON, ETokenType.IDENTIFIER).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.skipNested(ETokenType.LT, ETokenType.GT).skipNested(ETokenType.LBRACE, ETokenType.RBRACE);
		type.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.END).endNode();
		// the sections of a protocol's optional and required methods
		inState(EGenericParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.OPTIONAL,
				ETokenType.REQUIRED)).createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText())
				.endNode();

		// the members of a struct or union are parsed (as its attributes), the constants of an enum skipped
		for (ETokenType keyword : List.of(ETokenType.STRUCT, ETokenType.UNION, ETokenType.ENUM)) {
			RecognizerBase<EGenericParserStates> named = inState(EGenericParserStates.TOP_LEVEL,
					EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD).sequence(keyword).markStart()
					.sequence(ETokenType.IDENTIFIER).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
					.sequence(ETokenType.LBRACE)
					.createNode(EShallowEntityType.TYPE, (INameResolver) (state, tokens, offset, extract) -> tokens
							.get(state.getCurrentMatchStart() - 1).getText(), INameResolver.firstMatchedTokenText());
			(keyword == ETokenType.ENUM ? named.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE,
					ETokenType.RBRACE) : named.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE))
					.skipAfter(ETokenType.SEMICOLON).endNode();
		}
	}
}
