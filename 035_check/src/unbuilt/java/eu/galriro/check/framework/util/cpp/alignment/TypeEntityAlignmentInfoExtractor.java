/*
 * Derives size, alignment and padding data for C/C++ struct, union and class entities from their
 * members and from GNU-style attribute lists. extract checks that the subclass accepts the entity,
 * finds the tokens between the entity's last own token and the terminating semicolon, builds the
 * container info and counts how many variables the declaration introduces. Attributes are read
 * from the non-preprocessed tokens that fall within the offset range of the entity's start and end
 * tokens. Members come from DataAlignmentInfoExtractorCoordinator, and the base class settles the
 * empty and all-unknown cases and picks the alignment before the subclass's extractFromType
 * computes the final layout.
 */
package eu.galriro.check.framework.util.cpp.alignment;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Abstract parent class for extractors of alignment-relevant information from type entities (structs, unions, and
 * classes). Type extractors can use the logic from this superclass, but need to implement how to handle the members
 * and which values to use to modify size and alignment of the struct according to the class' specialities (such as
 * the placement of the padding).
 */
public abstract class TypeEntityAlignmentInfoExtractor implements IAlignmentInfoExtractor<TypeEntityAlignmentInfo> {

   /**
    * Guaranteed token types at the start of an attribute list.
    */
   private static final ETokenType[] ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE = { ETokenType.ATTRIBUTE, ETokenType.LPAREN,
         ETokenType.LPAREN };

   /**
    * Matches an attribute of the form name(integer), such as aligned(8); the first token must be a
    * plain identifier directly followed by a parenthesis, so a scoped name does not match.
    */
   private static final List<ETokenType> ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE = List.of(ETokenType.IDENTIFIER,
         ETokenType.LPAREN, ETokenType.INTEGER_LITERAL, ETokenType.RPAREN);

   /**
    * Creates a {@link ContainerTypeDataAlignmentInfo} objects from the provided parameters. This is a method to avoid
    * repeating the corresponding method call over and over again.
    */
   protected static ContainerTypeDataAlignmentInfo createInfo(ShallowEntity entity, int size, int alignment,
         List<DataAlignmentInfo> members, int padding, boolean hasPackedAttribute,
         boolean hasAlignmentImposedByAttribute) {
      return new ContainerTypeDataAlignmentInfo(entity.getName(), size, alignment, members, padding, hasPackedAttribute,
            hasAlignmentImposedByAttribute);
   }

   /**
    * Extracting size and alignment data of the provided {@link ShallowEntity} of the subtype as specified by this
    * extractor.
    */
   protected abstract ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity typeEntity,
         List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
         boolean hasAlignmentImposedByAttribute);

   @Override
   public TypeEntityAlignmentInfo extract(ShallowEntity typeEntity, List<IToken> nonPreprocessedTokens,
         int architectureWordSizeInBytes) {
      // Guava's checkArgument throws IllegalArgumentException when the subclass's isApplicable
      // rejects the entity.
      Preconditions.checkArgument(isApplicable(typeEntity), "Extractor is not applicable on entity: %s", typeEntity);
      List<IToken> endTokens = getEndTokens(typeEntity);
      final IToken lastRelevantToken;
      // Without end tokens the entity's own tokens already end in a semicolon, so that token is
      // the last relevant one; otherwise it is the last token before the semicolon, because
      // getEndTokens excludes the semicolon.
      if (endTokens.isEmpty()) {
         lastRelevantToken = typeEntity.ownTokens().getLast().getLast();
      } else {
         lastRelevantToken = endTokens.getLast();
      }
      ContainerTypeDataAlignmentInfo dataAlignmentInfo = extractFromType(typeEntity, nonPreprocessedTokens,
            architectureWordSizeInBytes);
      // Counted from the end tokens, which hold the declarators placed after the closing token.
      int numberOfDeclarations = getNumberOfDeclarations(typeEntity.getName(), endTokens);

      return new TypeEntityAlignmentInfo(typeEntity, dataAlignmentInfo, numberOfDeclarations, lastRelevantToken);
   }

   private ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity typeEntity, List<IToken> nonPreprocessedTokens,
         int architectureWordSizeInBytes) {
      List<List<IToken>> attributes = getAttributes(typeEntity, nonPreprocessedTokens);
      boolean hasPackedAttribute = hasPackedAttributeSet(attributes);
      Optional<Integer> alignmentImposedByAttribute = getAlignmentImposedByAttribute(attributes);
      boolean hasAlignmentImposedByAttribute = alignmentImposedByAttribute.isPresent();
      // Only the entity's direct children are passed, so nested members are measured by their own
      // extractors.
      List<DataAlignmentInfo> members = DataAlignmentInfoExtractorCoordinator
            .extract(typeEntity.getChildren(), nonPreprocessedTokens, architectureWordSizeInBytes);
      // An empty type gets size 1, padding 0 and alignment 1 unless aligned(N) is present, so
      // subclasses never receive an empty member list.
      if (members.isEmpty()) {
         return createInfo(typeEntity, 1, alignmentImposedByAttribute.orElse(1), members, 0, hasPackedAttribute,
               hasAlignmentImposedByAttribute);
      }
      boolean allMembersHaveUnknownAlignment = members.stream().noneMatch(DataAlignmentInfo::hasKnownAlignment);
      // When no member has a known alignment, size and padding are -1 and alignment is the
      // attribute value or -1; no layout is attempted.
      if (allMembersHaveUnknownAlignment) {
         return createInfo(typeEntity, -1, alignmentImposedByAttribute.orElse(-1), members, -1, hasPackedAttribute,
               hasAlignmentImposedByAttribute);
      }
      // Priority order: aligned(N) wins, then packed forces 1, otherwise the largest member
      // alignment is used; members with alignments 1, 4 and 2 give 4.
      int alignment;
      if (hasAlignmentImposedByAttribute) {
         alignment = alignmentImposedByAttribute.get();
      } else if (hasPackedAttribute) {
         alignment = 1;
      } else {
         alignment = members.stream().mapToInt(DataAlignmentInfo::getAlignment).max().orElse(1);
      }
      return extractFromType(typeEntity, members, alignment, hasPackedAttribute, hasAlignmentImposedByAttribute);
   }

   private static int getNumberOfDeclarations(String typeEntityName, List<IToken> endTokens) {
      // Attribute lists are removed first so that identifiers inside them, such as packed, are not
      // taken as declarator names and their commas are not counted.
      List<IToken> declaratorTokens = removeAttributeLists(endTokens);
      boolean endTokensContainIdentifier = declaratorTokens.stream()
            .anyMatch(CppShallowParser.VALID_IDENTIFIERS::matches);
      // Without a declarator an anonymous entity still counts once, while a named one is a pure
      // type definition and counts zero.
      if (!endTokensContainIdentifier) {
         if ("<anonymous>".equals(typeEntityName)) {
            return 1;
         }
         return 0;
      }
      // Each comma separates another declarator: for the tokens } a , b the result is 1 + 1 = 2.
      return 1 + TokenStreamUtils.count(declaratorTokens, ETokenType.COMMA);
   }

   /**
    * Returns the given tokens without any attribute lists matching {@link #ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE}.
    */
   private static List<IToken> removeAttributeLists(List<IToken> tokens) {
      List<Integer> attributeStartIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
            ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE);
      List<IToken> result = new ArrayList<>();
      int index = 0;
      for (int attributeStartIndex : attributeStartIndices) {
         // A start index inside a list that was already removed is skipped.
         if (attributeStartIndex < index) {
            continue;
         }
         // The search starts after the opening __attribute__ ( ( tokens and finds the inner
         // closing parenthesis at nesting level zero.
         int attributeListEndIndex = TokenStreamUtils.findFirstTopLevel(tokens,
               attributeStartIndex + ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE.length, ETokenType.RPAREN,
               List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN));
         // An unclosed list is left in place and its tokens stay in the result.
         if (attributeListEndIndex == -1) {
            continue;
         }
         // For } __attribute__ ( ( packed ) ) s the list starts at 1, the inner parenthesis closes
         // at 5, index becomes 7 and the result is } s.
         result.addAll(tokens.subList(index, attributeStartIndex));
         // The outer closing parenthesis follows the inner one.
         index = Math.min(attributeListEndIndex + 2, tokens.size());
      }
      // Copies whatever follows the last removed list, or all tokens if none was removed.
      result.addAll(tokens.subList(index, tokens.size()));
      return result;
   }

   private static boolean hasPackedAttributeSet(List<List<IToken>> attributes) {
      for (List<IToken> attributeTokens : attributes) {
         // Only an attribute made of exactly one token can be packed; anything with arguments or
         // more tokens is ignored.
         if (attributeTokens.size() != 1) {
            // Attribute with argument, such as aligned(4).
            continue;
         }
         IToken attributeToken = attributeTokens.getFirst();
         if (attributeToken.getType() != ETokenType.IDENTIFIER) {
            // E.g., gnu::aligned(4).
            continue;
         }
         String attributeText = attributeToken.getText();
         // Both spellings packed and __packed__ are accepted, matched case-sensitively.
         if (Set.of("packed", "__packed__").contains(attributeText)) {
            return true;
         }
      }
      return false;
   }

   private static Optional<Integer> getAlignmentImposedByAttribute(List<List<IToken>> attributes) {
      for (List<IToken> attributeTokens : attributes) {
         if (!TokenStreamUtils.hasTokenTypeSequence(attributeTokens, 0, ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE)) {
            // This method filters by attributes of the pattern: IDENTIFIER "(" ConstantInteger ");
            continue;
         }
         // The first token must be exactly aligned; the double-underscore spelling is not matched
         // here.
         if (!"aligned".equals(attributeTokens.getFirst().getText())) {
            // If the attribute is not an alignment attribute, do not treat it as one.
            continue;
         }

         try {
            // Trailing integer suffixes are stripped before Integer.decode, so 0x10UL gives 16 and
            // 8u gives 8; the first aligned attribute that decodes wins.
            return Optional.of(Integer.decode(attributeTokens.get(2).getText().replaceAll("[uUlL]+$", "")));
         } catch (NumberFormatException e) {
            // A literal Integer.decode cannot parse is skipped and the search continues with the
            // next attribute.
            continue;
         }
      }
      return Optional.empty();
   }

   private static List<List<IToken>> getAttributes(ShallowEntity typeEntity, List<IToken> nonPreprocessedTokens) {
      List<IToken> nonPreprocessedStartTokens = getCorrespondingNonPreprocessedTokens(typeEntity.ownStartTokens(),
            nonPreprocessedTokens);
      List<IToken> nonPreprocessedEndTokens = getCorrespondingNonPreprocessedTokens(getEndTokens(typeEntity),
            nonPreprocessedTokens);
      List<List<IToken>> attributes = new ArrayList<>();

      // Start-token attributes come before end-token attributes, so an aligned value before the
      // body takes precedence over one after it.
      attributes.addAll(getAttributes(nonPreprocessedStartTokens));
      attributes.addAll(getAttributes(nonPreprocessedEndTokens));
      return attributes;
   }

   /**
    * Returns the non-preprocessed tokens that lie within the offset range of the given preprocessed tokens.
    */
   private static List<IToken> getCorrespondingNonPreprocessedTokens(List<IToken> preprocessedTokens,
         List<IToken> nonPreprocessedTokens) {
      // An empty token list on either side yields no tokens, which also means no attributes.
      if (preprocessedTokens.isEmpty() || nonPreprocessedTokens.isEmpty()) {
         return Collections.emptyList();
      }

      // The range runs from the first token's start offset to the last token's end offset.
      int startOffset = preprocessedTokens.getFirst().getOffset();
      int endOffset = preprocessedTokens.getLast().getEndOffset();

      return TokenStreamUtils.getTokensBetween(nonPreprocessedTokens, startOffset, endOffset);
   }

   /**
    * Extracts all attributes from an attribute list, which is expected to match the sequence denoted in
    * {@link #ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE}.
    */
   private static List<List<IToken>> getAttributes(List<IToken> tokens) {
      List<Integer> attributeStartIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
            ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE);
      // The coordinates are only computed when at least one list start was found.
      if (attributeStartIndices.isEmpty()) {
         return Collections.emptyList();
      }

      List<List<IToken>> attributes = new ArrayList<>();
      // Each list yields one token list per comma-separated attribute; for __attribute__ ( (
      // packed , aligned ( 4 ) ) ) these are [packed] and [aligned ( 4 )].
      for (int attributeStartIndex : attributeStartIndices) {
         int attributeListStartIndex = attributeStartIndex + ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE.length;
         int attributeListEndIndex = TokenStreamUtils.findFirstTopLevel(tokens, attributeListStartIndex,
               ETokenType.RPAREN, List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN));
         // A list without a closing parenthesis is skipped.
         if (attributeListEndIndex == -1) {
            // Unclosed attribute list
            continue;
         }
         attributes.addAll(TokenStreamUtils.split(tokens.subList(attributeListStartIndex, attributeListEndIndex),
               ETokenType.COMMA));
      }
      return attributes;
   }

   private static List<IToken> getEndTokens(ShallowEntity typeEntity) {
      IToken typeEntityEndToken = typeEntity.ownTokens().getLast().getLast();
      // A semicolon as the last own token means nothing follows the entity up to the end of its
      // declaration.
      if (typeEntityEndToken.getType() == ETokenType.SEMICOLON) {
         // A class, structure, or union without an identifier.
         return Collections.emptyList();
      }
      List<IToken> fileTokens = typeEntity.getAllTokensOfFile();
      // The entity's last token is located in the file's token list by offset, and the returned
      // slice runs from it up to, but not including, the first semicolon that follows.
      int endTokenIndex = TokenStreamUtils.indexOfByOffset(fileTokens, typeEntityEndToken.getOffset());
      int semicolonIndex = TokenStreamUtils.firstTokenMatching(fileTokens, endTokenIndex, ETokenType.SEMICOLON);
      return fileTokens.subList(endTokenIndex, semicolonIndex);
   }
}
