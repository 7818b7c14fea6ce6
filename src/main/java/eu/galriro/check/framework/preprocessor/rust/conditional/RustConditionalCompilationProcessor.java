/*
 * Applies Rust `cfg` and `cfg_attr` attributes found in a token list against a preprocessor
 * configuration and returns the resulting replacements without modifying the list.
 * processConditionalBlocks walks the tokens, skips `macro_rules` definitions and `name!(...)`
 * invocations, and hands each attribute to processAttributeContent, which checks the attribute
 * name, splits its parenthesised arguments and dispatches to the cfg or cfg_attr handler. A true
 * `cfg` removes only the attribute, while a false one also removes the attributed item, whose end
 * is found by findAttributedItemEnd and scanForItemEnd. A false `cfg_attr` removes the attribute,
 * while a true one replaces it with one synthesized `#[...]` per listed attribute. Because the
 * scan resumes after each replacement's end, the returned replacements are in ascending order and
 * do not overlap.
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
 * Keeps only the configuration, so the methods carry no state from one call to the next.
 */
public class RustConditionalCompilationProcessor {

   private static final String CFG = "cfg";
   private static final String CFG_ATTR = "cfg_attr";

   /**
    * Every cfg and cfg_attr predicate is evaluated against this configuration.
    */
   private final RustPreprocessorConfig config;

   public RustConditionalCompilationProcessor(RustPreprocessorConfig config) {
      this.config = config;
   }

   /**
    * Returned index ranges refer to the given list, with exclusive ends; an empty list or a list
    * without cfg attributes yields an empty result.
    */
   public List<PreprocessorTokenReplacement> processConditionalBlocks(List<IToken> tokens) {
      List<PreprocessorTokenReplacement> replacements = new ArrayList<>();

      for (int i = 0; i < tokens.size(); i++) {
         IToken token = tokens.get(i);

         int definitionEnd;

         // No continue is needed after skipping a definition, because a MACRO_RULES token can
         // never pass the HASH check below.
         if (token.getType() == ETokenType.MACRO_RULES
               && (definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i)) > i) {
            i = definitionEnd - 1;
         } else if (token.getType() == ETokenType.IDENTIFIER) {
            // Tokens of a `name!` invocation are skipped as a whole, so a `#` inside its
            // delimiters is never handled as an attribute here.
            int invocationEnd = findMacroInvocationEnd(tokens, i);

            if (invocationEnd > i) {
               i = invocationEnd - 1;
               continue;
            }
         }

         if (token.getType() == ETokenType.HASH) {
            // A null range means this `#` does not start a well-formed attribute, and scanning
            // goes on with the next token.
            RustAttributeUtils.AttributeRange attrRange = RustAttributeUtils.parseAttribute(tokens, i);
            if (attrRange != null) {
               PreprocessorTokenReplacement replacement = processAttributeContent(tokens, i, attrRange.attributeEnd(),
                     attrRange.contentStart(), attrRange.contentEnd());

               if (replacement != null) {
                  replacements.add(replacement);
                  // The index jumps to the end of the replaced range, so attributes inside a
                  // removed item are never visited and synthesized cfg_attr tokens are not scanned
                  // again.
                  i = replacement.originalTokensEndIndex - 1;
               }
            }
         }
      }

      return replacements;
   }

   /**
    * Returns null, leaving the attribute untouched, when it is not `cfg` or `cfg_attr` or when its
    * argument list is malformed.
    */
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

      // Searching from just after the opening parenthesis yields the index of its matching one,
      // which then serves as the exclusive end of the arguments.
      int parenEnd = TokenStreamUtils.findMatchingClosingToken(tokens, parenStart + 1, ETokenType.LPAREN,
            ETokenType.RPAREN);
      if (parenEnd == -1) {
         return null;
      }

      int innerStart = parenStart + 1;
      int innerEnd = parenEnd;

      if (CFG.equals(identifier)) {
         return processCfgAttribute(tokens, attributeStart, attributeEnd, innerStart, innerEnd);
      }

      // A cfg_attr without a top-level comma has a predicate but no attribute list, so it is left
      // as written.
      List<Integer> topLevelCommas = findAllTopLevelCommas(tokens, innerStart, innerEnd);
      if (topLevelCommas.isEmpty()) {
         return null;
      }

      int predicateEnd = topLevelCommas.get(0);

      // For `cfg_attr(unix, derive(Debug), allow(dead_code))` the first comma ends the predicate
      // `unix`, and the ranges become `derive(Debug)` and `allow(dead_code)`; a trailing comma
      // adds an empty range that appendAttributeBlock ignores.
      List<int[]> innerAttrRanges = new ArrayList<>();
      for (int i = 0; i < topLevelCommas.size(); i++) {
         int rangeStart = topLevelCommas.get(i) + 1;
         int rangeEnd = (i + 1 < topLevelCommas.size()) ? topLevelCommas.get(i + 1) : innerEnd;
         innerAttrRanges.add(new int[] { rangeStart, rangeEnd });
      }

      return processCfgAttrAttribute(tokens, attributeStart, attributeEnd, innerStart, predicateEnd, innerAttrRanges);
   }

   /**
    * Depth counts parentheses, brackets and braces alike, so the comma inside `any(a, b)` is not
    * reported; the result lists comma indices in ascending order.
    */
   private static List<Integer> findAllTopLevelCommas(List<IToken> tokens, int start, int end) {
      List<Integer> commas = new ArrayList<>();
      int depth = 0;

      for (int i = start; i < end; i++) {
         ETokenType type = tokens.get(i).getType();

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

      // A predicate that cannot be parsed leaves the whole attribute unchanged rather than
      // deciding either way.
      RustConditionalPredicate predicate = RustConditionalPredicate.parse(tokens, predicateStart, predicateEnd);
      if (predicate == null) {
         return null;
      }

      if (RustConditionalPredicateEvaluator.evaluate(predicate, config)) {
         return createRemovalReplacement(attributeStart, attributeEnd);
      } else {
         // When the predicate is false, the removal also covers the item the attribute applies to,
         // from the `#` up to the item's exclusive end.
         int itemEndIndex = findAttributedItemEnd(tokens, attributeEnd);
         return createRemovalReplacement(attributeStart, itemEndIndex);
      }
   }

   private @Nullable PreprocessorTokenReplacement processCfgAttrAttribute(List<IToken> tokens, int attributeStart,
         int attributeEnd, int predicateStart, int predicateEnd, List<int[]> innerAttrRanges) {

      RustConditionalPredicate predicate = RustConditionalPredicate.parse(tokens, predicateStart, predicateEnd);
      if (predicate == null) {
         return null;
      }

      // A false cfg_attr predicate drops the attribute but keeps the item.
      if (!RustConditionalPredicateEvaluator.evaluate(predicate, config)) {
         return createRemovalReplacement(attributeStart, attributeEnd);
      }

      IToken hashToken = tokens.get(attributeStart);
      List<IToken> newTokens = new ArrayList<>();

      for (int rangeIdx = 0; rangeIdx < innerAttrRanges.size(); rangeIdx++) {
         int[] range = innerAttrRanges.get(rangeIdx);
         // The first synthesized attribute takes its position from the original `#`, and each
         // later one from the comma just before its range.
         IToken openingReference = (rangeIdx == 0) ? hashToken : tokens.get(range[0] - 1);
         appendAttributeBlock(tokens, newTokens, range[0], range[1], openingReference);
      }

      // An empty result means every listed range held only comments, so the attribute is simply
      // removed.
      if (newTokens.isEmpty()) {
         return createRemovalReplacement(attributeStart, attributeEnd);
      }

      return new PreprocessorTokenReplacement(newTokens, attributeStart, attributeEnd,
            new CPreprocessor.PreprocessorUsageInformation());
   }

   /**
    * Appends `#[`, the range's tokens with leading and trailing comments trimmed, and `]`; a range
    * with nothing left after trimming appends nothing.
    */
   private static void appendAttributeBlock(List<IToken> tokens, List<IToken> newTokens, int start, int end,
         IToken openingReference) {
      int firstInner = RustAttributeUtils.skipComments(tokens, start);
      int lastInner = end;
      while (lastInner > firstInner
            && tokens.get(lastInner - 1).getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
         lastInner--;
      }
      if (firstInner >= lastInner) {
         return;
      }

      // The opening tokens are new tokens placed at the reference token's offset, line and origin,
      // so positions stay tied to the source.
      newTokens.add(openingReference.newToken(ETokenType.HASH, openingReference.getOffset(),
            openingReference.getLineNumber(), "#", openingReference.getOriginId()));
      newTokens.add(openingReference.newToken(ETokenType.LBRACK, openingReference.getOffset(),
            openingReference.getLineNumber(), "[", openingReference.getOriginId()));

      IToken lastInnerToken = null;
      for (int i = firstInner; i < lastInner; i++) {
         lastInnerToken = tokens.get(i);
         newTokens.add(lastInnerToken);
      }

      // The closing bracket is placed at the last copied token, so it sits at the end of the
      // copied content.
      IToken closingReference = (lastInnerToken != null) ? lastInnerToken : openingReference;
      newTokens.add(closingReference.newToken(ETokenType.RBRACK, closingReference.getOffset(),
            closingReference.getLineNumber(), "]", closingReference.getOriginId()));
   }

   /**
    * Returns exclusive end index of the item following the given attribute.
    */
   private static int findAttributedItemEnd(List<IToken> tokens, int attributeEnd) {
      // Stacked attributes are skipped as well, so for `#[cfg(x)] #[derive(Debug)] struct S;` the
      // removal covers both attributes and the struct.
      int currentIndex = skipCommentsAndAttributes(tokens, attributeEnd);
      if (currentIndex >= tokens.size()) {
         return tokens.size();
      }

      // Keyword-led items end at their first top-level brace block; others, such as fields, match
      // arms or statements, end at a semicolon or a separating comma.
      // A visibility such as pub or pub(crate) is looked past, so a public field is not taken for
      // a keyword item.
      int keywordIndex = currentIndex;
      if (tokens.get(keywordIndex).getType() == ETokenType.PUB) {
         keywordIndex = RustAttributeUtils.skipComments(tokens, keywordIndex + 1);
         if (keywordIndex < tokens.size() && tokens.get(keywordIndex).getType() == ETokenType.LPAREN) {
            int visibilityClose = TokenStreamUtils.findMatchingClosingToken(tokens, keywordIndex + 1,
                  ETokenType.LPAREN, ETokenType.RPAREN);
            if (visibilityClose != -1) {
               keywordIndex = RustAttributeUtils.skipComments(tokens, visibilityClose + 1);
            }
         }
      }
      // For `pub x: u32,` the look-past lands on `x`, so the field is scanned as a non-keyword
      // item and ends at its comma.
      boolean isTopLevelItem = keywordIndex < tokens.size()
            && isTopLevelItemKeyword(tokens.get(keywordIndex).getType());
      return scanForItemEnd(tokens, currentIndex, isTopLevelItem);
   }

   /**
    * Returns the exclusive end of the item starting at startIndex, or the list size when no end is
    * found.
    */
   private static int scanForItemEnd(List<IToken> tokens, int startIndex, boolean isTopLevelItem) {
      int parenDepth = 0;
      int bracketDepth = 0;
      int braceDepth = 0;

      for (int i = startIndex; i < tokens.size(); i++) {
         ETokenType type = tokens.get(i).getType();

         switch (type) {
            case LPAREN:
               parenDepth++;
               break;
            case RPAREN:
               parenDepth--;
               break;
            case LBRACK:
               bracketDepth++;
               break;
            case RBRACK:
               bracketDepth--;
               break;
            case LBRACE:
               braceDepth++;
               break;
            case RBRACE:
               braceDepth--;
               break;
            default:
               break;
         }

         // The first top-level brace block ends a keyword item, so `fn f(a: u32) { ... }` ends
         // right after its closing brace.
         if (isTopLevelItem && type == ETokenType.LBRACE && braceDepth == 1) {
            int matchingClose = TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, ETokenType.LBRACE,
                  ETokenType.RBRACE);
            if (matchingClose == -1) {
               return tokens.size();
            }
            // A brace block in an initializer, such as a struct literal, is followed by the
            // semicolon that ends the item.
            int afterClose = RustAttributeUtils.skipComments(tokens, matchingClose + 1);
            if (afterClose < tokens.size() && tokens.get(afterClose).getType() == ETokenType.SEMICOLON) {
               // For `const X: S = S { a: 1 };` the semicolon after the struct literal is included
               // in the item.
               return afterClose + 1;
            }
            return matchingClose + 1;
         }

         boolean atTopLevel = parenDepth == 0 && bracketDepth == 0 && braceDepth == 0;

         // A semicolon outside all brackets ends the item and is included, as in `struct S;` or
         // `use a::b;`.
         if (type == ETokenType.SEMICOLON && atTopLevel) {
            return i + 1;
         }

         // The separating comma is not included, so removing the field `a: u32,` leaves its comma
         // in place.
         if (!isTopLevelItem && type == ETokenType.COMMA && atTopLevel) {
            return i;
         }

         // A negative depth means the closing token belongs to an enclosing block, as in a last
         // field with no trailing comma, so the item ends before that token and the token is kept.
         if ((type == ETokenType.RBRACE || type == ETokenType.RBRACK || type == ETokenType.RPAREN)
               && (braceDepth < 0 || bracketDepth < 0 || parenDepth < 0)) {
            return i;
         }

         // A following attribute at the top level marks the start of the next item, so the scan
         // stops before it.
         if (type == ETokenType.HASH && atTopLevel
               && RustAttributeUtils.isAttributeStart(tokens, i)) {
            return i;
         }
      }

      return tokens.size();
   }

   /**
    * Returns the index of the first token that is neither a comment nor a complete attribute, or
    * the list size.
    */
   private static int skipCommentsAndAttributes(List<IToken> tokens, int index) {
      while (index < tokens.size()) {
         ETokenType type = tokens.get(index).getType();

         if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
            index++;
            continue;
         }

         if (type == ETokenType.HASH
               && RustAttributeUtils.isAttributeStart(tokens, index)) {
            int nextAttrEnd = RustAttributeUtils.findAttributeEnd(tokens, index);
            // If an attribute's end cannot be found, skipping stops at its `#`, so the item scan
            // starts there.
            if (nextAttrEnd > 0) {
               index = nextAttrEnd;
            } else {
               break;
            }
         } else {
            break;
         }
      }
      return index;
   }

   /**
    * Visibility and qualifiers such as `unsafe`, `async` and `extern` count as keyword starts
    * because they lead brace-bodied items such as `unsafe fn`.
    */
   private static boolean isTopLevelItemKeyword(ETokenType type) {
      return type == ETokenType.FN
            || type == ETokenType.STRUCT
            || type == ETokenType.ENUM
            || type == ETokenType.IMPL
            || type == ETokenType.TRAIT
            || type == ETokenType.MODULE
            || type == ETokenType.UNSAFE
            || type == ETokenType.ASYNC
            || type == ETokenType.CONST
            || type == ETokenType.STATIC
            || type == ETokenType.PUB
            || type == ETokenType.EXTERN;
   }

   /**
    * A removal is a replacement with no tokens over the exclusive range from startIndex to
    * endIndex.
    */
   private static PreprocessorTokenReplacement createRemovalReplacement(int startIndex, int endIndex) {
      return new PreprocessorTokenReplacement(Collections.emptyList(), startIndex, endIndex,
            new CPreprocessor.PreprocessorUsageInformation());
   }

   /**
    * Matches an identifier, then `!`, then an opening delimiter, allowing comments between them,
    * and returns the index just past the matching closing delimiter, or -1 when the pattern or the
    * closing delimiter is missing.
    */
   private static int findMacroInvocationEnd(List<IToken> tokens, int index) {
      if (tokens.get(index).getType() != ETokenType.IDENTIFIER) {
         return -1;
      }

      int notIndex = RustAttributeUtils.skipComments(tokens, index + 1);
      if (notIndex >= tokens.size() || tokens.get(notIndex).getType() != ETokenType.NOT) {
         return -1;
      }

      int delimIndex = RustAttributeUtils.skipComments(tokens, notIndex + 1);
      if (delimIndex >= tokens.size()
            || !RustPreprocessingUtils.isOpeningDelimiter(tokens.get(delimIndex).getType())) {
         return -1;
      }

      int closeIndex = RustPreprocessingUtils.findMatchingDelimiter(tokens, delimIndex);
      if (closeIndex == -1) {
         return -1;
      }

      return closeIndex + 1;
   }
}
