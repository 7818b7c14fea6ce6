/*
 * Extends the C++ shallow parser so OpenCL source is split into entities. It widens the
 * identifier, primitive type, type-or-identifier and declaration modifier matchers with OpenCL
 * keywords. It also adds rules that turn a '^'-started block literal inside an expression into a
 * method node. Sub-expressions go through a recognizer that checks for a '^' block literal before
 * handing over to the C++ lambda logic.
 */
package eu.galriro.check.framework.shallowparser.languages.opencl;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParserAdditionalStatementRules;

public class OpenCLShallowParser extends CppShallowParser {


	/**
	 * Only plain IDENTIFIER tokens match here; OpenCL type keywords are added through the type
	 * matchers below instead.
	 */
	private static final ITokenMatcher OPENCL_VALID_IDENTIFIERS = ETokenType.IDENTIFIER;
	/**
	 * Adds the OpenCL unsigned, half and size-related types to the inherited C++ primitives.
	 */
	private static final ITokenMatcher OPENCL_PRIMITIVE_TYPES = ITokenMatcher.anyOfType(ETokenType.UCHAR, ETokenType.USHORT,
			ETokenType.UINT, ETokenType.ULONG, ETokenType.HALF, ETokenType.SIZE_T, ETokenType.PTRDIFF_T,
			ETokenType.INTPTR_T, ETokenType.UINTPTR_T).or(PRIMITIVE_TYPES);
	private static final ITokenMatcher OPENCL_TYPE_OR_IDENTIFIER = BASE_TYPE_OR_IDENTIFIER.or(OPENCL_PRIMITIVE_TYPES);
	/**
	 * Address-space, kernel and image access qualifiers are accepted alongside the inherited C++
	 * modifiers.
	 */
	private static final ITokenMatcher OPENCL_METHOD_AND_TYPE_DECLARATION_MODIFIERS =
			ITokenMatcher.anyOfType(
					ETokenType.GLOBAL, ETokenType.LOCAL, ETokenType.CONSTANT, ETokenType.PRIVATE,
					ETokenType.KERNEL,
					ETokenType.READONLY, ETokenType.WRITEONLY,ETokenType.READWRITE
			).or(METHOD_AND_TYPE_DECLARATION_MODIFIERS);

	@Override
	public ITokenMatcher getIdentifierMatcher() {
		return OPENCL_VALID_IDENTIFIERS;
	}

	@Override
	protected ITokenMatcher getPrimitiveTypes() {
		return OPENCL_PRIMITIVE_TYPES;
	}

	@Override
	protected ITokenMatcher getTypeOrIdentifier() {
		return OPENCL_TYPE_OR_IDENTIFIER;
	}

	@Override
	public ITokenMatcher getMethodAndTypeDeclarationModifiers() {
		return OPENCL_METHOD_AND_TYPE_DECLARATION_MODIFIERS;
	}

	@Override
	public RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		return new OpenCLLambdaAndBlockLiteralRecognizer(getTypeOrIdentifier());
	}

	@Override
	protected void createSubExpressionRules() {
		// Both block rules start from this '^' token, matched only while in expression state.
		RecognizerBase<EGenericParserStates> blockStart =
				inState(EGenericParserStates.IN_EXPRESSION).sequence(ETokenType.XOR);

		// Covers the form where the typePattern applied to the '^' start also matches, such as a
		// return type after it.
		finishBlockRecognizer(typePattern(blockStart));

		finishBlockRecognizer(blockStart);

		// The OpenCL block rules are registered before the inherited C++ sub-expression rules.
		super.createSubExpressionRules();
	}

	@Override
	protected void createSimpleStatementRule() {
		// The C++ statement rules are not called; only the unexpanded macro rule and the
		// identifier-keyed simple statements below are used.
		CppShallowParserAdditionalStatementRules cppShallowParserAdditionalStatementRules = new CppShallowParserAdditionalStatementRules(this);
		cppShallowParserAdditionalStatementRules.contributeUnexpandedMacroRule();

		contributeSimpleStatementRules(getIdentifierMatcher(),
				getStatementStartTokens());
		
	}

	/**
	 * Skips a nested parenthesised parameter list, then opens a METHOD node labelled block literal
	 * whose body is parsed in method state up to the closing brace.
	 */
	private static void finishBlockRecognizer(RecognizerBase<EGenericParserStates> currentState) {
		currentState.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "block literal")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}

}
