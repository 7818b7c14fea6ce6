/*
 * Builds a shallow parser for work item text by registering token rules for each parser state in
 * the private constructor. The INITIAL rule wraps the whole input in a TYPE node named after the
 * given language and parses repeatedly in IN_WORK_ITEM. There, and inside objects, an attribute is
 * a key path followed by EQ, and its value is parsed once in IN_ATTRIBUTE as an object, array or
 * literal. Objects switch to IN_OBJECT for nested attributes, and arrays parse their elements
 * again in IN_ARRAY.
 */
package eu.galriro.check.framework.shallowparser.languages.wia;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

public class WorkItemShallowParser extends ShallowParserBase<EWorkItemParserStates> {

	/**
	 * Keys may be bare KEY tokens or string literals.
	 */
	private static final ITokenMatcher KEY_TYPES = ITokenMatcher.anyOfType(ETokenType.KEY, ETokenType.STRING_LITERAL);
	/**
	 * Attribute entities are reported as METHOD entities; the constant is public so other code can
	 * recognise them.
	 */
	public static final EShallowEntityType ATTRIBUTE_TYPE = EShallowEntityType.METHOD;

	private WorkItemShallowParser(ELanguage workItemType) {
		super(EWorkItemParserStates.class, EWorkItemParserStates.INITIAL);

		createRootNodeRule(workItemType);
		createObjectRules();
		createArrayRules();
		createAttributeRules();
		createLiteralRules();
	}

	private void createRootNodeRule(ELanguage workItemType) {
		inState(EWorkItemParserStates.INITIAL)
				.createNode(EShallowEntityType.TYPE, workItemType.name())
					.parseMultiple(EWorkItemParserStates.IN_WORK_ITEM)
				.endNode();
	}

	/**
	 * An object may start with a comma, so comma-separated elements in arrays and objects need no
	 * separate rule.
	 */
	private void createObjectRules() {
		inState(EWorkItemParserStates.IN_ATTRIBUTE, EWorkItemParserStates.IN_ARRAY)
				.optional(ETokenType.COMMA)
				.sequence(ETokenType.LBRACE)
				.markStart()
				.createNode(EShallowEntityType.META, "object")
					.parseMultiple(EWorkItemParserStates.IN_OBJECT)
				.sequence(ETokenType.RBRACE)
				.endNode();
	}

	private void createArrayRules() {
		inState(EWorkItemParserStates.IN_ATTRIBUTE, EWorkItemParserStates.IN_ARRAY)
				.optional(ETokenType.COMMA)
				.sequence(ETokenType.LBRACK)
				.markStart()
				.createNode(EShallowEntityType.META, "array")
				.parseMultiple(EWorkItemParserStates.IN_ARRAY)
				.sequence(ETokenType.RBRACK)
				.endNode();
	}

	/**
	 * A dotted key path such as a.b.c is matched as KEY DOT KEY DOT KEY before the node is
	 * created.
	 */
	private void createAttributeRules() {
		inState(EWorkItemParserStates.IN_WORK_ITEM, EWorkItemParserStates.IN_OBJECT)
				.optional(ETokenType.COMMA)
				.markStart()
				.sequence(KEY_TYPES)
				.repeated(ETokenType.DOT, KEY_TYPES)
				.createNode(ATTRIBUTE_TYPE, "attribute", INameResolver.ofRange(0, -1))
				.sequence(ETokenType.EQ)
				.markStart()
				.parseOnce(EWorkItemParserStates.IN_ATTRIBUTE)
				.endNode();
	}

	/**
	 * Every token type in the LITERAL class gets a rule in the value states, built from the same
	 * optional-comma prefix.
	 */
	private void createLiteralRules() {
		RecognizerBase<EWorkItemParserStates> attributeRecognizer = inState(EWorkItemParserStates.IN_ATTRIBUTE, EWorkItemParserStates.IN_ARRAY)
				.optional(ETokenType.COMMA).markStart();
		for (ETokenType literalType : ETokenType.getTokenTypesByClass(ETokenType.ETokenClass.LITERAL)) {
			// Each node takes the literal token type's name as its type text and the matched
			// token's text as its name.
			attributeRecognizer.sequence(literalType).createNode(EShallowEntityType.ATTRIBUTE, literalType.name(),
					INameResolver.firstMatchedTokenText()).endNodeWithContinuation();
		}

	}

	/**
	 * The three factories differ only in the language, which names the root TYPE node.
	 */
	public static WorkItemShallowParser forRequirements() {
		return new WorkItemShallowParser(ELanguage.NL_REQUIREMENTS);
	}

	public static WorkItemShallowParser forTests() {
		return new WorkItemShallowParser(ELanguage.NL_TESTS);
	}

	public static WorkItemShallowParser forIssues() {
		return new WorkItemShallowParser(ELanguage.NL_ISSUES);
	}


}
