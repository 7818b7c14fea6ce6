package eu.galriro.check.framework.shallowparser.languages.base;

import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

/**
 * Base class for classes that contribute rules to a {@link CStyleShallowParserBase}, so that language variants can
 * share groups of rules.
 *
 * @param <P>
 *            the type of the parser the rules are added to.
 */
public abstract class CStyleShallowParserRuleProviderBase<P extends CStyleShallowParserBase> {

	/** The parser the rules are added to. */
	protected final P delegateParser;

	/** Constructor. */
	protected CStyleShallowParserRuleProviderBase(P delegateParser) {
		this.delegateParser = delegateParser;
	}

	/** Adds the rules to the parser. */
	public abstract void contributeRules();

	/** Starts a rule of the parser in the given states. */
	protected RecognizerBase<EGenericParserStates> inState(EGenericParserStates... states) {
		return delegateParser.inState(states);
	}

	/** Starts a rule of the parser in all states. */
	protected RecognizerBase<EGenericParserStates> inAnyState() {
		return delegateParser.inAnyState();
	}

	/** Appends the parser's type pattern. */
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return delegateParser.typePattern(currentState);
	}

	/** Starts a rule of the parser in the given states with its type pattern. */
	protected RecognizerBase<EGenericParserStates> typePatternInState(EGenericParserStates... states) {
		return delegateParser.typePatternInState(states);
	}
}
