/*
 * Finds Rust cfg and cfg_attr attributes in a token list and turns them into token replacements. A
 * true cfg drops only the attribute, and a false cfg drops the attribute plus the item it
 * annotates. A true cfg_attr rewrites itself into one plain attribute per listed inner attribute,
 * and a false one is dropped. processConditionalBlocks walks the tokens, skips macro_rules
 * definitions and macro invocations, and passes each attribute's content to
 * processAttributeContent, which dispatches by name. Predicates are parsed by
 * RustConditionalPredicate and judged by RustConditionalPredicateEvaluator against the config.
 * Replacement ranges are half-open token indices, and the walk resumes at each range's end.
 */
package eu.galriro.check.framework.preprocessor.rust.conditional;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Handles {@code #[cfg]} and {@code #[cfg_attr]} attribute processing.
 */
public class RustConditionalCompilationProcessor {

	private static final String CFG = "cfg";
	private static final String CFG_ATTR = "cfg_attr";

	/**
	 * Passed to the evaluator for every predicate; apart from it the processor holds no state
	 * between calls, since the result list is local to each call.
	 */
	private final RustPreprocessorConfig config;

	/**
	 * Creates a processor with the given config.
	 */
	public RustConditionalCompilationProcessor(RustPreprocessorConfig config) {
		this.config = config;
	}

	/**
	 * Processes the token stream and returns token replacements for conditional
	 * compilation blocks.
	 */
	public List<PreprocessorTokenReplacement> processConditionalBlocks(List<IToken> tokens) {
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();

		// The body also moves i forward; each jump sets i to one before an end index so that the
		// loop's i++ lands exactly on that end.
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);

			int definitionEnd;
			// The assignment in the condition runs only for MACRO_RULES tokens; if the definition
			// end is not past i, nothing is skipped and the HASH check below does not match this
			// token either.
			if (token.getType() == ETokenType.MACRO_RULES
					&& (definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i)) > i) {
				i = definitionEnd - 1;
			} else if (token.getType() == ETokenType.IDENTIFIER) {
				// An invocation such as name!(...) is skipped whole, so attributes inside macro
				// arguments are never rewritten; findMacroInvocationEnd returns -1 for a plain
				// identifier, which fails the test below.
				int invocationEnd = findMacroInvocationEnd(tokens, i);
				if (invocationEnd > i) {
					i = invocationEnd - 1;
					continue;
				}
			}

			// Attributes that are not cfg or cfg_attr, or whose predicate does not parse, give
			// null and stay in place; the loop then goes on with the token after the hash.
			if (token.getType() == ETokenType.HASH) {
				RustAttributeUtils.AttributeRange attrRange = RustAttributeUtils.parseAttribute(tokens, i);
				if (attrRange != null) {
					PreprocessorTokenReplacement replacement = processAttributeContent(tokens, i,
							attrRange.attributeEnd(), attrRange.contentStart(), attrRange.contentEnd());
					if (replacement != null) {
						replacements.add(replacement);
						// originalTokensEndIndex is exclusive: removing indices 10 to 24 (end 25)
						// sets i to 24, so the next iteration looks at token 25.
						i = replacement.originalTokensEndIndex - 1;
					}
				}
			}
		}

		return replacements;
	}

	private @Nullable PreprocessorTokenReplacement processAttributeContent(List<IToken> tokens, int attributeStart,
			int attributeEnd, int contentStart, int contentEnd) {
		int firstToken = RustAttributeUtils.skipComments(tokens, contentStart);
		if (firstToken >= contentEnd) {
			return null;
		}

		IToken identifierToken = tokens.get(firstToken);
		if (identifierToken.getType() != ETokenType.IDENTIFIER) {
			return null;
		}

		String identifier = identifierToken.getText();
		if (!CFG.equals(identifier) && !CFG_ATTR.equals(identifier)) {
			return null;
		}

		int parenStart = RustAttributeUtils.skipComments(tokens, firstToken + 1);
		if (parenStart >= contentEnd || tokens.get(parenStart).getType() != ETokenType.LPAREN) {
			return null;
		}

		// The search starts after the opening paren and returns -1 when no closing paren matches,
		// in which case the attribute is left untouched.
		int parenEnd = TokenStreamUtils.findMatchingClosingToken(tokens, parenStart + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (parenEnd == -1) {
			return null;
		}

		// innerStart is inclusive and innerEnd exclusive, so the range holds only the tokens
		// between the parentheses.
		int innerStart = parenStart + 1;
		int innerEnd = parenEnd;

		if (CFG.equals(identifier)) {
			return processCfgAttribute(tokens, attributeStart, attributeEnd, innerStart, innerEnd);
		}

		// The first top-level comma ends the predicate. For cfg_attr(unix, derive(Debug),
		// allow(x)) the commas after unix and after derive(Debug) are found, giving predicate
		// [innerStart, c0) and inner ranges [c0+1, c1) and [c1+1, innerEnd); the comma inside
		// derive(...) is at depth 1 and ignored.
		List<Integer> topLevelCommas = findAllTopLevelCommas(tokens, innerStart, innerEnd);
		// A cfg_attr holding only a predicate has nothing to apply and gives no replacement.
		if (topLevelCommas.isEmpty()) {
			return null;
		}

		int predicateEnd = topLevelCommas.get(0);
		List<int[]> innerAttrRanges = new ArrayList<>();
		for (int i = 0; i < topLevelCommas.size(); i++) {
			int rangeStart = topLevelCommas.get(i) + 1;
			// A trailing comma yields an empty last range, which appendAttributeBlock turns into
			// no tokens.
			int rangeEnd = (i + 1 < topLevelCommas.size()) ? topLevelCommas.get(i + 1) : innerEnd;
			innerAttrRanges.add(new int[] { rangeStart, rangeEnd });
		}

		return processCfgAttrAttribute(tokens, attributeStart, attributeEnd, innerStart, predicateEnd,
				innerAttrRanges);
	}

	private static List<Integer> findAllTopLevelCommas(List<IToken> tokens, int start, int end) {
		List<Integer> commas = new ArrayList<>();
		int depth = 0;

		for (int i = start; i < end; i++) {
			ETokenType type = tokens.get(i).getType();

			// All three bracket kinds share one depth counter; pairing of kinds is not checked.
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0) {
				commas.add(i);
			}
		}

		return commas;
	}

	private @Nullable PreprocessorTokenReplacement processCfgAttribute(List<IToken> tokens, int attributeStart,
			int attributeEnd, int predicateStart, int predicateEnd) {
		RustConditionalPredicate predicate = RustConditionalPredicate.parse(tokens, predicateStart, predicateEnd);
		if (predicate == null) {
			return null;
		}

		// True keeps the item and removes only the attribute; false removes everything from the
		// hash to the item end found by findAttributedItemEnd.
		if (RustConditionalPredicateEvaluator.evaluate(predicate, config)) {
			return createRemovalReplacement(attributeStart, attributeEnd);
		}

		int itemEndIndex = findAttributedItemEnd(tokens, attributeEnd);
		return createRemovalReplacement(attributeStart, itemEndIndex);
	}

	private @Nullable PreprocessorTokenReplacement processCfgAttrAttribute(List<IToken> tokens, int attributeStart,
			int attributeEnd, int predicateStart, int predicateEnd, List<int[]> innerAttrRanges) {
		RustConditionalPredicate predicate = RustConditionalPredicate.parse(tokens, predicateStart, predicateEnd);
		if (predicate == null) {
			return null;
		}

		// Unlike cfg, a false predicate here removes only the attribute and keeps the item.
		if (!RustConditionalPredicateEvaluator.evaluate(predicate, config)) {
			return createRemovalReplacement(attributeStart, attributeEnd);
		}

		IToken hashToken = tokens.get(attributeStart);
		List<IToken> newTokens = new ArrayList<>();
		for (int rangeIdx = 0; rangeIdx < innerAttrRanges.size(); rangeIdx++) {
			int[] range = innerAttrRanges.get(rangeIdx);
			// The first rewritten attribute takes its position from the original hash and each
			// later one from the comma before it, so every new token reports a location inside the
			// source attribute.
			IToken openingReference = (rangeIdx == 0) ? hashToken : tokens.get(range[0] - 1);
			appendAttributeBlock(tokens, newTokens, range[0], range[1], openingReference);
		}

		// Every inner range was empty or held only comments, so the attribute is simply removed.
		if (newTokens.isEmpty()) {
			return createRemovalReplacement(attributeStart, attributeEnd);
		}

		// Only the attribute tokens are replaced, so #[cfg_attr(unix, a, b)] becomes #[a] #[b] in
		// front of the unchanged item.
		return new PreprocessorTokenReplacement(newTokens, attributeStart, attributeEnd,
				new CPreprocessor.PreprocessorUsageInformation());
	}

	private static void appendAttributeBlock(List<IToken> tokens, List<IToken> newTokens, int start, int end,
			IToken openingReference) {
		// Comments at both ends are trimmed, so a range holding only comments produces no
		// attribute at all.
		int firstInner = RustAttributeUtils.skipComments(tokens, start);
		int lastInner = end;
		while (lastInner > firstInner
				&& tokens.get(lastInner - 1).getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			lastInner--;
		}
		if (firstInner >= lastInner) {
			return;
		}

		newTokens.add(openingReference.newToken(ETokenType.HASH, openingReference.getOffset(),
				openingReference.getLineNumber(), "#", openingReference.getOriginId()));
		newTokens.add(openingReference.newToken(ETokenType.LBRACK, openingReference.getOffset(),
				openingReference.getLineNumber(), "[", openingReference.getOriginId()));
		IToken lastInnerToken = null;
		for (int i = firstInner; i < lastInner; i++) {
			lastInnerToken = tokens.get(i);
			newTokens.add(lastInnerToken);
		}
		// The closing bracket takes the position of the last copied token.
		IToken closingReference = (lastInnerToken != null) ? lastInnerToken : openingReference;
		newTokens.add(closingReference.newToken(ETokenType.RBRACK, closingReference.getOffset(),
				closingReference.getLineNumber(), "]", closingReference.getOriginId()));
	}

	private static int findAttributedItemEnd(List<IToken> tokens, int attributeEnd) {
		// Comments and any further attributes after the cfg belong to the same item and fall
		// inside the removed range: #[cfg(x)] #[derive(Debug)] struct S; loses all three parts.
		int currentIndex = skipCommentsAndAttributes(tokens, attributeEnd);
		if (currentIndex >= tokens.size()) {
			return tokens.size();
		}

		int keywordIndex = currentIndex;
		// For pub(crate) fn f() {} the keyword check looks at fn, but the scan still starts at
		// pub, so the visibility is removed too.
		if (tokens.get(keywordIndex).getType() == ETokenType.PUB) {
			keywordIndex = skipVisibility(tokens, keywordIndex);
		}
		// A struct field such as pub x: u8 has no item keyword after pub, so it is scanned in the
		// mode that stops at a comma.
		boolean isTopLevelItem = keywordIndex < tokens.size()
				&& isTopLevelItemKeyword(tokens.get(keywordIndex).getType());

		return scanForItemEnd(tokens, currentIndex, isTopLevelItem);
	}

	/**
	 * A keyword item (fn, struct, ...) ends after its first top-level brace block, or at a
	 * top-level semicolon before one. Other items, such as fields, variants or expressions, stop
	 * before a top-level comma or an unmatched closing brace, bracket or parenthesis, so the
	 * enclosing list stays well formed.
	 */
	private static int scanForItemEnd(List<IToken> tokens, int startIndex, boolean isTopLevelItem) {
		int parenDepth = 0;
		int bracketDepth = 0;
		int braceDepth = 0;

		for (int i = startIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();

			switch (type) {
			case LPAREN -> parenDepth++;
			case RPAREN -> parenDepth--;
			case LBRACK -> bracketDepth++;
			case RBRACK -> bracketDepth--;
			case LBRACE -> braceDepth++;
			case RBRACE -> braceDepth--;
			default -> {
				// Other tokens don't affect depth tracking
			}
			}

			// braceDepth is 1 right after an LBRACE only when it opened at brace depth zero. For
			// fn f(x: [u8; 3]) { a; } the semicolon inside brackets is not at top level, the body
			// brace is found, and the end is the index after its closing brace.
			if (isTopLevelItem && type == ETokenType.LBRACE && braceDepth == 1) {
				int matchingClose = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, ETokenType.LBRACE,
						ETokenType.RBRACE);
				if (matchingClose == -1) {
					// An unclosed body makes the removal run to the end of the tokens.
					return tokens.size();
				}
				// A brace block in an initializer, such as a struct literal, is followed by the
				// semicolon that ends the item.
				int afterClose = RustAttributeUtils.skipComments(tokens, matchingClose + 1);
				if (afterClose < tokens.size() && tokens.get(afterClose).getType() == ETokenType.SEMICOLON) {
					return afterClose + 1;
				}
				return matchingClose + 1;
			}

			// Depth is updated before these checks, so a semicolon or comma nested in any bracket
			// never ends the item.
			boolean atTopLevel = (parenDepth == 0 && bracketDepth == 0 && braceDepth == 0);

			if (type == ETokenType.SEMICOLON && atTopLevel) {
				return i + 1;
			}

			// Returning i keeps the comma out of the removed range.
			if (!isTopLevelItem && type == ETokenType.COMMA && atTopLevel) {
				return i;
			}

			// A closing token that drops a depth below zero belongs to the enclosing list, like
			// the } after a last field with no trailing comma, so the item ends before it.
			if ((type == ETokenType.RBRACE || type == ETokenType.RBRACK || type == ETokenType.RPAREN)
					&& (braceDepth < 0 || bracketDepth < 0 || parenDepth < 0)) {
				return i;
			}

			// A following top-level attribute starts the next item, which ends this one.
			if (type == ETokenType.HASH && atTopLevel && RustAttributeUtils.isAttributeStart(tokens, i)) {
				return i;
			}
		}

		// With no terminator found, the removal runs to the end of the tokens.
		return tokens.size();
	}

	/**
	 * Returns the index of the first token after a visibility modifier such as pub or pub(crate).
	 */
	private static int skipVisibility(List<IToken> tokens, int pubIndex) {
		// A parenthesized restriction such as pub(crate) or pub(in path) is skipped only when its
		// parens match; otherwise the index after pub is returned.
		int index = RustAttributeUtils.skipComments(tokens, pubIndex + 1);
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.LPAREN) {
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (close != -1) {
				index = RustAttributeUtils.skipComments(tokens, close + 1);
			}
		}
		return index;
	}

	private static int skipCommentsAndAttributes(List<IToken> tokens, int index) {
		while (index < tokens.size()) {
			ETokenType type = tokens.get(index).getType();

			if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				index++;
				continue;
			}

			if (type == ETokenType.HASH && RustAttributeUtils.isAttributeStart(tokens, index)) {
				int nextAttrEnd = RustAttributeUtils.findAttributeEnd(tokens, index);
				// If the attribute's end cannot be found, the result is not positive and skipping
				// stops at that hash.
				if (nextAttrEnd > 0) {
					index = nextAttrEnd;
					continue;
				}
			}

			break;
		}
		return index;
	}

	/**
	 * UNSAFE, ASYNC, CONST, STATIC, PUB and EXTERN are included because they can start a
	 * declaration that ends in a brace body. Const and static items instead end at their
	 * semicolon. A leading visibility is looked past in findAttributedItemEnd before this check.
	 */
	private static boolean isTopLevelItemKeyword(ETokenType type) {
		// Keywords absent here, such as let, use or type, and plain identifiers are scanned in the
		// mode that also stops at a top-level comma.
		return type == ETokenType.FN || type == ETokenType.STRUCT || type == ETokenType.ENUM
				|| type == ETokenType.IMPL || type == ETokenType.TRAIT || type == ETokenType.MOD
				|| type == ETokenType.UNSAFE || type == ETokenType.ASYNC || type == ETokenType.CONST
				|| type == ETokenType.STATIC || type == ETokenType.PUB || type == ETokenType.EXTERN;
	}

	private static PreprocessorTokenReplacement createRemovalReplacement(int startIndex, int endIndex) {
		// An empty token list over the half-open range deletes those tokens outright.
		return new PreprocessorTokenReplacement(Collections.emptyList(), startIndex, endIndex,
				new CPreprocessor.PreprocessorUsageInformation());
	}

	/**
	 * Finds the end index of a macro invocation starting at the given identifier.
	 *
	 * @return The index after the invocation, or -1 if not a macro invocation.
	 */
	private static int findMacroInvocationEnd(List<IToken> tokens, int index) {
		if (tokens.get(index).getType() != ETokenType.IDENTIFIER) {
			return -1;
		}

		// Comments may sit between the name, the ! and the delimiter; for vec ! [1, 2] the result
		// is the index after ].
		int notIndex = RustAttributeUtils.skipComments(tokens, index + 1);
		if (notIndex >= tokens.size() || tokens.get(notIndex).getType() != ETokenType.NOT) {
			return -1;
		}

		int delimIndex = RustAttributeUtils.skipComments(tokens, notIndex + 1);
		if (delimIndex >= tokens.size() || !RustPreprocessingUtils.isOpeningDelimiter(tokens.get(delimIndex).getType())) {
			return -1;
		}

		// If the delimiter has no match, -1 is returned and the identifier is not skipped.
		int closeIndex = RustPreprocessingUtils.findMatchingDelimiter(tokens, delimIndex);
		if (closeIndex == -1) {
			return -1;
		}

		return closeIndex + 1;
	}
}
