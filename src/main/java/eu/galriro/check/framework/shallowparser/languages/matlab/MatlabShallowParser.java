package eu.galriro.check.framework.shallowparser.languages.matlab;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/**
 * Shallow parser for MATLAB. Statements end at a line end, semicolon or comma (outside of brackets and after
 * {@code ...} continuations). Functions (METHOD "function", ended by {@code end} or by the next function), classes
 * (TYPE "class" from {@code classdef}) with their {@code properties}/{@code methods}/{@code events} blocks (META)
 * and block statements (if, for, parfor, while, switch, try, spmd) are parsed as entities with children; the
 * branches of a block ({@code elseif}, {@code else}, {@code case}, {@code otherwise}, {@code catch}) are children of
 * the block statement. The signatures in a methods block (of abstract methods) are METHOD "function declaration".
 */
public class MatlabShallowParser extends ShallowParserBase<MatlabShallowParser.EMatlabParserStates> {

	/** The parser states. */
	public enum EMatlabParserStates {

		/** In a script or function file. */
		TOP_LEVEL,

		/** In a classdef. */
		IN_CLASS,

		/** In a properties, methods or events block of a class. */
		IN_CLASS_BLOCK,

		/** In a function or block statement. */
		IN_METHOD,

		/** After the statements of an if branch, where elseif and else follow. */
		IN_IF_BRANCHES,

		/** After the statements of a try, where catch follows. */
		IN_TRY_BRANCHES,

		/** In a switch, where the cases follow. */
		IN_SWITCH
	}

	/** Tokens that continue or end a block and therefore never start a statement. */
	private static final ITokenMatcher BLOCK_KEYWORDS = ITokenMatcher.anyOfType(ETokenType.END, ETokenType.ELSEIF,
			ETokenType.ELSE, ETokenType.CASE, ETokenType.OTHERWISE, ETokenType.CATCH, ETokenType.FUNCTION);

	/** Resolves the name of a function: the (possibly dotted) identifier after the outputs and the equals sign. */
	private static final INameResolver FUNCTION_NAME = (state, tokens, offset, extract) -> {
		int start = offset;
		for (int i = offset; i < tokens.size() && tokens.get(i).getType() != ETokenType.EOL; i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				start = i + 1;
				break;
			}
		}
		StringBuilder name = new StringBuilder();
		for (int i = start; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.IDENTIFIER || type == ETokenType.DOT && name.length() > 0) {
				name.append(tokens.get(i).getText());
			} else if (name.length() > 0 || type != ETokenType.LBRACK) {
				break;
			}
		}
		return name.length() == 0 ? null : name.toString();
	};

	/** Resolves the name of a class: the identifier after the (optional) class attributes. */
	private static final INameResolver CLASS_NAME = (state, tokens, offset, extract) -> {
		int depth = 0;
		for (int i = offset; i < tokens.size() && tokens.get(i).getType() != ETokenType.EOL; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && type == ETokenType.IDENTIFIER) {
				return tokens.get(i).getText();
			}
		}
		return null;
	};

	/** Constructor. */
	public MatlabShallowParser() {
		super(EMatlabParserStates.class, EMatlabParserStates.TOP_LEVEL);
		inState(EMatlabParserStates.values()).sequence(
				ITokenMatcher.anyOfType(ETokenType.EOL, ETokenType.SEMICOLON, ETokenType.COMMA));

		inState(EMatlabParserStates.TOP_LEVEL).sequence(ETokenType.CLASSDEF)
				.createNode(EShallowEntityType.TYPE, "class", CLASS_NAME).subRecognizer(new StatementEndRecognizer())
				.parseUntil(EMatlabParserStates.IN_CLASS).sequence(ETokenType.END).endNode();
		inState(EMatlabParserStates.IN_CLASS)
				.sequence(ITokenMatcher.anyOfType(ETokenType.PROPERTIES, ETokenType.METHODS, ETokenType.EVENTS)
						.or(ITokenMatcher.hasText("enumeration")))
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText())
				.subRecognizer(new StatementEndRecognizer()).parseUntil(EMatlabParserStates.IN_CLASS_BLOCK)
				.sequence(ETokenType.END).endNode();

		RecognizerBase<EMatlabParserStates> function = inState(EMatlabParserStates.TOP_LEVEL,
				EMatlabParserStates.IN_CLASS_BLOCK).sequence(ETokenType.FUNCTION)
				.createNode(EShallowEntityType.METHOD, "function", FUNCTION_NAME)
				.subRecognizer(new StatementEndRecognizer()).parseUntil(EMatlabParserStates.IN_METHOD);
		function.sequence(ETokenType.END).endNode();
		function.endNode();

		inState(EMatlabParserStates.IN_CLASS_BLOCK).subRecognizer(new MethodsBlockRecognizer())
				.sequenceBefore(ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.LBRACK))
				.createNode(EShallowEntityType.METHOD, "function declaration", FUNCTION_NAME)
				.subRecognizer(new StatementEndRecognizer()).endNode();
		inState(EMatlabParserStates.IN_CLASS_BLOCK).sequence(ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.ATTRIBUTE, "property", INameResolver.firstMatchedTokenText())
				.subRecognizer(new StatementEndRecognizer()).endNode();

		createBlockRules();
		inState(EMatlabParserStates.TOP_LEVEL, EMatlabParserStates.IN_METHOD).sequence(BLOCK_KEYWORDS.negated())
				.createNode(EShallowEntityType.STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
				.subRecognizer(new StatementEndRecognizer()).endNode();
	}

	/** Creates the rules for the block statements and their branches. */
	private void createBlockRules() {
		blockStart(ITokenMatcher.anyOfType(ETokenType.IF), EMatlabParserStates.IN_IF_BRANCHES);
		blockStart(ITokenMatcher.anyOfType(ETokenType.TRY), EMatlabParserStates.IN_TRY_BRANCHES);
		blockStart(ITokenMatcher.anyOfType(ETokenType.FOR, ETokenType.PARFOR, ETokenType.WHILE, ETokenType.SPMD),
				null);
		inState(EMatlabParserStates.TOP_LEVEL, EMatlabParserStates.IN_METHOD).sequence(ETokenType.SWITCH)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText())
				.subRecognizer(new StatementEndRecognizer()).parseUntil(EMatlabParserStates.IN_SWITCH)
				.sequence(ETokenType.END).endNode();
		branch(EMatlabParserStates.IN_IF_BRANCHES, ITokenMatcher.anyOfType(ETokenType.ELSEIF, ETokenType.ELSE));
		branch(EMatlabParserStates.IN_TRY_BRANCHES, ITokenMatcher.anyOfType(ETokenType.CATCH));
		branch(EMatlabParserStates.IN_SWITCH, ITokenMatcher.anyOfType(ETokenType.CASE, ETokenType.OTHERWISE));
	}

	/**
	 * Creates the rule of a block statement starting with the keyword: its statements, then (if given) its branches
	 * and the {@code end}.
	 */
	private void blockStart(ITokenMatcher keyword, EMatlabParserStates branchState) {
		RecognizerBase<EMatlabParserStates> block = inState(EMatlabParserStates.TOP_LEVEL,
				EMatlabParserStates.IN_METHOD).sequence(keyword)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText())
				.subRecognizer(new StatementEndRecognizer()).parseUntil(EMatlabParserStates.IN_METHOD);
		if (branchState != null) {
			block = block.parseUntil(branchState);
		}
		block.sequence(ETokenType.END).endNode();
	}

	/** Creates the rule of a branch of a block statement, which ends before the next branch or the end. */
	private void branch(EMatlabParserStates state, ITokenMatcher keyword) {
		inState(state).sequence(keyword).createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText())
				.subRecognizer(new StatementEndRecognizer()).parseUntil(EMatlabParserStates.IN_METHOD).endNode();
	}

	/** Matches (without consuming) in a methods block of a class. */
	private static class MethodsBlockRecognizer extends RecognizerBase<EMatlabParserStates> {

		@Override
		protected int matchesLocally(ParserState<EMatlabParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			ShallowEntity block = parserState.getCurrentNode();
			return block != null && "methods".equals(block.getSubtype()) ? startOffset : NO_MATCH;
		}
	}

	/**
	 * Skips to the end of a statement (or the header of a block): after the first line end, semicolon or comma
	 * outside of brackets. A {@code ...} continues the statement on the next line.
	 */
	private static class StatementEndRecognizer extends RecognizerBase<EMatlabParserStates> {

		@Override
		protected int matchesLocally(ParserState<EMatlabParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			int depth = 0;
			boolean continued = false;
			for (int offset = startOffset; offset < tokens.size(); offset++) {
				ETokenType type = tokens.get(offset).getType();
				if (type == ETokenType.EOL && continued) {
					continued = false;
				} else if (continued) {
					continue;
				} else if (type == ETokenType.ELLIPSIS) {
					continued = true;
				} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
					depth++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
					depth = Math.max(0, depth - 1);
				} else if (depth == 0 && (type == ETokenType.EOL || type == ETokenType.SEMICOLON
						|| type == ETokenType.COMMA)) {
					return offset + 1;
				}
			}
			return tokens.size();
		}
	}
}
