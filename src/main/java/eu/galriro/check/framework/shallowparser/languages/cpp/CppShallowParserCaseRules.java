/*
 * Gives switch labels and two kinds of "[[...]]" attribute annotations META entities inside method
 * bodies. Case and default labels go through the delegate's continuation handling, so the
 * statements after a label are grouped under it. The attribute rules differ only in the recognizer
 * used as their precondition.
 */
package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * This is a C++ specific supplement to the {@link CppShallowParser}. Contains additional rules for case and
 * attribute annotation rules.
 */
public class CppShallowParserCaseRules extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	public CppShallowParserCaseRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	@Override
	public void contributeRules() {
		// The start is marked before "case", and the name drops the keyword and the closing end
		// token: for "case 1:" the name is "1". "?" and ":" are skipped as a nested pair, so in
		// "case a ? b : c:" the ternary colon does not end the label.
		RecognizerBase<EGenericParserStates> caseAlternative = inState(EGenericParserStates.IN_METHOD).markStart()
				.sequence(ETokenType.CASE)
				.skipAfterWithNesting(delegateParser.getCaseStatementEndTokens(), ETokenType.QUESTION, ETokenType.COLON)
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText(), INameResolver.ofRange(1, -2));
		// The continuation matcher is any token other than "}", so a label directly before the
		// closing brace of the switch gets no continuation.
		delegateParser.endWithPossibleContinuation(caseAlternative, ETokenType.RBRACE.negated());

		// "default" must be followed directly by a case end token. The name is "default".
		RecognizerBase<EGenericParserStates> defaultAlternative = inState(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.DEFAULT, delegateParser.getCaseStatementEndTokens())
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText());
		delegateParser.endWithPossibleContinuation(defaultAlternative, ETokenType.RBRACE.negated());

		// Fallthrough and likelihood attribute annotations are marked as meta entities.
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.LBRACK, ETokenType.LBRACK).markStart()
				.preCondition(new FallthroughAttributeRecognizer()).skipAfter(ETokenType.RBRACK, ETokenType.RBRACK)
				.createNode(EShallowEntityType.META, "attribute annotation", INameResolver.ofRange(0, -3))
				.optional(ETokenType.SEMICOLON).endNode();
		
		// The start is marked after "[[", and the name drops the closing "]]": for
		// "[[fallthrough]];" the name is "fallthrough". A trailing semicolon is taken into the
		// node if present.
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.LBRACK, ETokenType.LBRACK).markStart()
				.preCondition(new LikelihoodAttributeRecognizer()).skipAfter(ETokenType.RBRACK, ETokenType.RBRACK)
				.createNode(EShallowEntityType.META, "attribute annotation", INameResolver.ofRange(0, -3))
				.optional(ETokenType.SEMICOLON).endNode();
	}

}
