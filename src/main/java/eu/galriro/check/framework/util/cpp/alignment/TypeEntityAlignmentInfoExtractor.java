package eu.galriro.check.framework.util.cpp.alignment;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * Extractor for {@link ContainerTypeDataAlignmentInfo}
 */
public abstract class TypeEntityAlignmentInfoExtractor implements IAlignmentInfoExtractor<TypeEntityAlignmentInfo> {

	/**
	 * Matches the opening of a GCC-style attribute list, as in __attribute__((, so the attribute
	 * body starts three tokens after the match.
	 */
	private static final ETokenType[] ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE = { ETokenType.ATTRIBUTE, ETokenType.LPAREN,
			ETokenType.LPAREN };

	/**
	 * Matches an attribute with a single integer argument, such as name(4); the integer is always
	 * the third token.
	 */
	private static final List<ETokenType> ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE = List.of(ETokenType.IDENTIFIER,
			ETokenType.LPAREN, ETokenType.INTEGER_LITERAL, ETokenType.RPAREN);

	/**
	 * Creates a {@link ContainerTypeDataAlignmentInfo} based on the given
	 * information
	 */
	protected static ContainerTypeDataAlignmentInfo createInfo(ShallowEntity entity, int size, int alignment,
			List<DataAlignmentInfo> members, int padding, boolean hasPackedAttribute,
			boolean hasAlignmentImposedByAttribute) {
		return new ContainerTypeDataAlignmentInfo(entity.getName(), size, alignment, members, padding,
				hasPackedAttribute, hasAlignmentImposedByAttribute);
	}

	/**
	 * Extracts a {@link ContainerTypeDataAlignmentInfo} based on the typeEntity.
	 *
	 * The parameter members refers to the members of the parameter typeEntity.
	 *
	 * The parameter alignment refers either to the largest member alignment, to 1
	 * if a packed attribute is set, or to an alignment imposed by an attribute
	 * like "__attribute__((__aligned__(2)))".
	 *
	 * The boolean parameter designates if the attribute "__attribute__((packed))"
	 * or "__attribute__((__packed__))" is set.
	 *
	 * The boolean parameter designates if alignment is imposed specifically by an
	 * attribute with an integer argument.
	 */
	protected abstract ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity typeEntity,
			List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
			boolean hasAlignmentImposedByAttribute);

	/**
	 * Returns the {@link TypeEntityAlignmentInfo} for the given typeEntity.
	 */
	@Override
	public TypeEntityAlignmentInfo extract(ShallowEntity typeEntity, List<IToken> nonPreprocessedTokens,
			int architectureWordSizeInBytes) {
		// The entity is assumed to be a type entity this extractor accepts; any other entity fails
		// here before any tokens are read.
		Preconditions.checkArgument(isApplicable(typeEntity), "Extractor is not applicable on entity: %s", typeEntity);

		List<IToken> endTokens = getEndTokens(typeEntity);

		IToken lastRelevantToken;
		if (endTokens.isEmpty()) {
			// the entity ends with a semicolon
			lastRelevantToken = typeEntity.ownTokens().getLast().getLast();
		} else {
			// the entity is followed by further tokens up to the semicolon
			lastRelevantToken = endTokens.getLast();
		}

		// Attributes are read from the non-preprocessed tokens so that attributes hidden behind
		// macros in the preprocessed stream are still found.
		ContainerTypeDataAlignmentInfo dataAlignmentInfo = extractFromType(typeEntity, nonPreprocessedTokens,
				architectureWordSizeInBytes);

		// For a declaration such as "struct S { ... } a, b;" the names are a and b.
		List<@Nullable String> declarationNames = getDeclarationNames(typeEntity.getName(), endTokens);
		return new TypeEntityAlignmentInfo(typeEntity, dataAlignmentInfo, declarationNames, lastRelevantToken);
	}

	private ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity typeEntity,
			List<IToken> nonPreprocessedTokens, int architectureWordSizeInBytes) {
		// collect information of attributes
		List<List<IToken>> attributes = getAttributes(typeEntity, nonPreprocessedTokens);
		boolean hasPackedAttribute = hasPackedAttributeSet(attributes);
		Optional<Integer> alignmentImposedByAttribute = getAlignmentImposedByAttribute(attributes);
		boolean hasAlignmentImposedByAttribute = alignmentImposedByAttribute.isPresent();

		// extract the alignment information of the current entity
		List<ShallowEntity> instanceMembers = typeEntity.getChildren().stream()
				.filter(child -> !LanguageFeatureParser.CPP.isStatic(child))
				.toList();
		// Static members take no storage in an instance, so they are left out before member
		// alignments are computed.
		List<DataAlignmentInfo> members = DataAlignmentInfoExtractorCoordinator.extract(instanceMembers,
				nonPreprocessedTokens, architectureWordSizeInBytes);

		// An empty type is treated as size 1 with no padding, and its alignment is 1 unless an
		// attribute imposes one.
		if(members.isEmpty()) {
			// the alignment is either 1 or the alignment imposed by an attribute
			return createInfo(typeEntity, 1, alignmentImposedByAttribute.orElse(1), members, 0, hasPackedAttribute,
					hasAlignmentImposedByAttribute);
		}

		boolean allMembersHaveUnknownAlignment = members.stream().noneMatch(DataAlignmentInfo::hasKnownAlignment);

		// If no member has a known alignment, -1 marks size, padding and alignment as unknown,
		// unless an attribute fixes the alignment.
		if (allMembersHaveUnknownAlignment) {
			return createInfo(typeEntity, DataAlignmentInfo.UNKNOWN,
					alignmentImposedByAttribute.orElse(DataAlignmentInfo.UNKNOWN), members, DataAlignmentInfo.UNKNOWN,
					hasPackedAttribute, hasAlignmentImposedByAttribute);
		}

		// the alignment may be a default alignment value or an alignment imposed by an
		// attribute
		var alignment = 0;
		// An alignment imposed by an attribute takes precedence over packed, and packed takes
		// precedence over the largest member alignment. For example, members aligned at 1, 4 and 8
		// give 8 with no attribute, 1 with packed, and 2 with an imposed alignment of 2.
		if (hasAlignmentImposedByAttribute) {
			alignment = alignmentImposedByAttribute.get();
		} else if (hasPackedAttribute) {
			alignment = 1;
		} else {
			// Members with unknown alignment still take part in the maximum here.
			alignment = members.stream().mapToInt(DataAlignmentInfo::getAlignment).max().orElse(1);
		}

		return extractFromType(typeEntity, members, alignment, hasPackedAttribute, hasAlignmentImposedByAttribute);
	}

	/**
	 * Returns the identifiers among the end tokens as the declaration names. If
	 * there are none, an anonymous type yields a single null name and any other
	 * type yields an empty list.
	 */
	private static List<@Nullable String> getDeclarationNames(String typeEntityName, List<IToken> endTokens) {
		// only handle identifiers as declaration names
		// Attribute lists are removed from the end tokens first, so attribute identifiers are
		// not taken as names.
		List<String> identifiers = removeAttributeLists(endTokens).stream()
				.filter(CppShallowParser.VALID_IDENTIFIERS::matches).map(IToken::getText).toList();
		if (!identifiers.isEmpty()) {
			return identifiers;
		}
		// For anonymous types, shallowParser assigns the name <anonymous>. Such a type is
		// represented by a single declaration without a name.
		if ("<anonymous>".equals(typeEntityName)) {
			// A null entry stands for one unnamed declaration, so callers still see one
			// declaration for an anonymous type.
			return Collections.singletonList(null);
		}
		return Collections.emptyList();
	}

	/** Returns the given tokens without the tokens of attribute lists. */
	private static List<IToken> removeAttributeLists(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens);
		List<Integer> starts = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE);
		for (int i = starts.size() - 1; i >= 0; i--) {
			int start = starts.get(i);
			int end = findAttributeListEnd(tokens, start);
			if (end == -1) {
				continue;
			}
			result.subList(start, Math.min(end + 2, result.size())).clear();
		}
		return result;
	}

	/** Returns if the attribute "packed" or "__packed__" is set */
	private static boolean hasPackedAttributeSet(List<List<IToken>> attributes) {
		for (List<IToken> attributeTokens : attributes) {
			// Only an attribute made of a single token can be a bare packed marker; attributes
			// that take arguments are skipped.
			if (attributeTokens.size() != 1) {
				continue;
			}
			IToken attributeToken = attributeTokens.getFirst();
			if (attributeToken.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			String attributeText = attributeToken.getText();
			if (Set.of("packed", "__packed__").contains(attributeText)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the integer argument of the first attribute of the form
	 * IDENTIFIER(INTEGER) whose identifier is "aligned" or "__aligned__".
	 */
	private static Optional<Integer> getAlignmentImposedByAttribute(List<List<IToken>> attributes) {
		for (List<IToken> attributeTokens : attributes) {
			if (TokenStreamUtils.hasTokenTypeSequence(attributeTokens, 0, ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE)
					&& Set.of("aligned", "__aligned__").contains(attributeTokens.getFirst().getText())) {
				// Integer suffixes are dropped and hex or octal literals are decoded; a literal
				// that still cannot be parsed is skipped.
				try {
					return Optional.of(Integer.decode(attributeTokens.get(2).getText().replaceAll("[uUlL]+$", "")));
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Attributes are collected from both the tokens before and the tokens after the type body,
	 * because either place may hold them.
	 */
	private static List<List<IToken>> getAttributes(ShallowEntity typeEntity, List<IToken> nonPreprocessedTokens) {
		List<IToken> nonPreprocessedStartTokens = getCorrespondingNonPreprocessedTokens(typeEntity.ownStartTokens(),
				nonPreprocessedTokens);
		List<IToken> nonPreprocessedEndTokens = getCorrespondingNonPreprocessedTokens(getEndTokens(typeEntity),
				nonPreprocessedTokens);

		List<List<IToken>> attributes = new ArrayList<>();
		attributes.addAll(getAttributes(nonPreprocessedStartTokens));
		// sometimes, end tokens contain the attributes,
		// but sometimes not, e.g. if they are written before the complete entity as
		// below.
		// 		__attribute__((aligned (4)))
		//		class Example { ... }
		attributes.addAll(getAttributes(nonPreprocessedEndTokens));
		return attributes;
	}

	private static List<IToken> getCorrespondingNonPreprocessedTokens(List<IToken> preprocessedTokens,
			List<IToken> nonPreprocessedTokens) {
		// With no tokens on either side there is no offset range to map, so the result is empty.
		if (preprocessedTokens.isEmpty() || nonPreprocessedTokens.isEmpty()) {
			return Collections.emptyList();
		}
		int startOffset = preprocessedTokens.getFirst().getOffset();
		int endOffset = preprocessedTokens.getLast().getEndOffset();
		// Tokens are mapped by character offset, from the first token's start to the last token's
		// end.
		return TokenStreamUtils.getTokensBetween(nonPreprocessedTokens, startOffset, endOffset);
	}

	private static List<List<IToken>> getAttributes(List<IToken> tokens) {
		List<Integer> attributeStartIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE);
		if (attributeStartIndices.isEmpty()) {
			// no attributes found, hence return
			return Collections.emptyList();
		}

		List<List<IToken>> attributes = new ArrayList<>();
		for (int attributeStartIndex : attributeStartIndices) {
			// The attribute list starts right after the three-token opener.
			int attributeListStartIndex = attributeStartIndex + ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE.length;
			int attributeListEndIndex = findAttributeListEnd(tokens, attributeStartIndex);

			// if attributeListEndIndex == -1, the attribute list has no closing parenthesis, so skip it
			if (attributeListEndIndex == -1) {
				continue;
			}

			// Each comma-separated attribute becomes its own token list.
			attributes.addAll(
					TokenStreamUtils.split(tokens.subList(attributeListStartIndex, attributeListEndIndex),
							ETokenType.COMMA));
		}

		return attributes;
	}

	/**
	 * Returns the index of the closing parenthesis of the attribute list whose three-token opener starts at the
	 * given index, or -1 if there is none. The parenthesis is found at nesting level zero, so nested argument
	 * lists such as aligned(4) stay inside one attribute.
	 */
	private static int findAttributeListEnd(List<IToken> tokens, int attributeStartIndex) {
		return TokenStreamUtils.findFirstTopLevel(tokens,
				attributeStartIndex + ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE.length, ETokenType.RPAREN,
				List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN));
	}

	private static List<IToken> getEndTokens(ShallowEntity typeEntity) {
		IToken typeEntityEndToken = typeEntity.ownTokens().getLast().getLast();
		// A type whose own tokens end in a semicolon has nothing after its body.
		if (typeEntityEndToken.getType() == ETokenType.SEMICOLON) {
			// we have a declaration without additional tokens
			return Collections.emptyList();
		} else {
			// there are additional tokens which may be attributes or the declarations
			List<IToken> fileTokens = typeEntity.getAllTokensOfFile();
			int endTokenIndex = TokenStreamUtils.indexOfByOffset(fileTokens, typeEntityEndToken.getOffset());
			int semicolonIndex = TokenStreamUtils.firstTokenMatching(fileTokens, endTokenIndex,
					ETokenType.SEMICOLON);
			// The sublist starts at the body's last token and stops before the semicolon. The
			// body's last token is included even though it is not a declaration name.
			return fileTokens.subList(endTokenIndex, semicolonIndex);
		}
	}
}
