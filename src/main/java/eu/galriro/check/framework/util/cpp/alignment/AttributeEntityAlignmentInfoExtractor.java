/*
 * Works out the size and alignment of each variable declared by a C/C++ attribute entity, for a
 * given machine word size. extract asks a language-specific type extractor for the entity's typed
 * variables and turns each one into a DataAlignmentInfo through extractForType. Array types take a
 * further path: extractForArray narrows the tokens to the one declarator and multiplies its
 * bracketed integer dimensions by the element size. Any step that cannot decide yields an unknown
 * entry rather than failing. A single shared instance is handed out by getInstance.
 */
package eu.galriro.check.framework.util.cpp.alignment;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extractor for {@link ShallowEntity entities} of type {@link EShallowEntityType#ATTRIBUTE}.
 */
public class AttributeEntityAlignmentInfoExtractor implements IAlignmentInfoExtractor<AttributeEntityAlignmentInfo> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int DIMENSION_INTEGER_GROUP = 1;
    /**
     * Matches one or more consecutive bracketed integer literals and captures each literal in the
     * dimension group, so the tokens "[2][3]" give the group tokens "2" and "3".
     */
    private static final TokenPattern ARRAY_DIMENSIONS_PATTERN = new TokenPattern()
            .repeatedAtLeastOnce(
                    new TokenPattern()
                            .sequence(ETokenType.LBRACK)
                            .sequence(ETokenType.INTEGER_LITERAL).group(DIMENSION_INTEGER_GROUP)
                            .sequence(ETokenType.RBRACK)
            );

    /**
     * Stays null until the first getInstance call creates it.
     */
    private static AttributeEntityAlignmentInfoExtractor singletonInstance;

    private AttributeEntityAlignmentInfoExtractor() {
    }

    @Override
    public boolean isApplicable(ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.ATTRIBUTE;
    }

    @Override
    public AttributeEntityAlignmentInfo extract(
            ShallowEntity attribute, List<IToken> nonPreprocessedTokens, int architectureWordSizeInBytes
    ) {
        // Rejects any entity that is not an attribute with an IllegalArgumentException, so the
        // steps below can assume a declaration.
        Preconditions.checkArgument(isApplicable(attribute), "Extractor is not applicable on entity: %s", attribute);

        // The language comes from the first included token, so the entity must include at least
        // one token.
        ELanguage language = attribute.includedTokens().getFirst().getLanguage();
        ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, null);
        List<TypedVariable> types = extractor.extract(attribute);

        List<DataAlignmentInfo> dataAlignmentInfos;
        // With no typed variables the result still holds one entry, of the placeholder unknown
        // type, so callers never get an empty list.
        if (types.isEmpty()) {
            dataAlignmentInfos = Collections.singletonList(DataAlignmentInfo.createUnknown());
        } else {
            // Produces one entry per declared variable, in extractor order, so "int a, b;" yields
            // two entries.
            dataAlignmentInfos = types.stream()
                    .map(type -> extractForType(attribute, type, architectureWordSizeInBytes))
                    .toList();
        }
        return new AttributeEntityAlignmentInfo(attribute, dataAlignmentInfos);
    }

    private static DataAlignmentInfo extractForType(
            ShallowEntity attribute, TypedVariable type, int architectureWordSizeInBytes
    ) {
        // FIXME: type.getTypeName() is not always a basic type name like 'int'
        String typeName = type.getTypeName();

        // A type whose size cannot be determined maps to UNKNOWN (-1), which the next check turns
        // into an unknown entry.
        int size =
                BinarySizeCheckUtils.determineSizeOfType(typeName, architectureWordSizeInBytes)
                        .orElse(DataAlignmentInfo.UNKNOWN);

        if (size == DataAlignmentInfo.UNKNOWN) {
            return DataAlignmentInfo.createUnknown(typeName);
        }

        // Alignment is the type size capped at the word size: an 8-byte type on a 4-byte word
        // aligns to 4, while a 2-byte type keeps 2.
        int alignment = Math.min(size, architectureWordSizeInBytes);

        // For an array, size and alignment here belong to one element; the array path multiplies
        // the size and keeps the alignment.
        if (typeName.endsWith("[]")) {
            // The type name of an extracted array type has trailing "[]". So this type is an array type
            // not only the type name of a member in this array type.
            return extractForArray(attribute, type, size, alignment);
        }

        return new DataAlignmentInfo(type.getVariableName(), typeName, size, alignment);
    }

    /**
     * Extract the alignment info for an {@code entity} that is an array. This is a separated method, because multi
     * dimensional arrays have a different layout and only the the outer boundary needs to be aligned.
     */
    private static DataAlignmentInfo extractForArray(
            ShallowEntity arrayEntity, TypedVariable type, int typeSize, int alignment
    ) {
        List<IToken> arrayTokens = filterRelevantTokensForDetectingArrayDimensions(arrayEntity, type.getVariableName());
        String typeName = type.getTypeName();
        TokenPatternMatch dimensionMatch = ARRAY_DIMENSIONS_PATTERN.findFirstMatch(arrayTokens);
        // No "[N]" sequence, for example a size given by a macro name or left empty, makes the
        // array unknown.
        if (dimensionMatch == null) {
            return DataAlignmentInfo.createUnknown(typeName);
        }

        List<Integer> dimensions;
        try {
            dimensions = dimensionMatch.groupTokens(DIMENSION_INTEGER_GROUP).stream()
                    .map(IToken::getText)
                    .map(Integer::parseInt)
                    .toList();
        } catch (NumberFormatException e) {
            // A literal that Integer.parseInt rejects, such as one with a suffix or hex prefix,
            // makes the array unknown rather than propagating the exception.
            return DataAlignmentInfo.createUnknown(typeName);
        }

        // The element count is the product of all dimensions: "[2][3]" of a 4-byte element gives 6
        // elements and size 24.
        int numberOfElements = dimensions.getFirst();
        for (int i = 1; i < dimensions.size(); i++) {
            numberOfElements *= dimensions.get(i);
        }

        // A zero dimension gives a size of 0 and an alignment of 1 instead of the element
        // alignment.
        if (numberOfElements == 0) {
            return new DataAlignmentInfo(type.getVariableName(), typeName, 0, 1);
        }

        return new DataAlignmentInfo(type.getVariableName(), typeName, numberOfElements * typeSize, alignment);
    }

    private static List<IToken> filterRelevantTokensForDetectingArrayDimensions(
            ShallowEntity arrayEntity, String arrayVariableName
    ) {
        List<IToken> arrayTokens = arrayEntity.ownStartTokens();
        // The end index is searched in the included tokens at the first '=' or ';', so an
        // initializer such as "= {1, 2}" is not scanned for dimensions or commas.
        int relevantTokensEndIndex = TokenStreamUtils.firstTokenMatching(arrayEntity.includedTokens(),
                ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.SEMICOLON)
        );
        // With neither '=' nor ';' present, every own start token is kept.
        if (relevantTokensEndIndex == -1) {
            relevantTokensEndIndex = arrayTokens.size();
        }
        arrayTokens = arrayTokens.subList(0, relevantTokensEndIndex);

        // If the entity does not contain any comma => no multiple declaration of array
        if (!TokenStreamUtils.contains(arrayTokens, ETokenType.COMMA)) {
            return arrayTokens;
        }

        // Find index of variable => start index of relevant tokens.
        int variableIdentifierIndex = TokenStreamUtils.firstTokenMatchingIndexPredicate(arrayTokens, 0,
                (index, tokens) -> {
                    IToken token = tokens.get(index);
                    return CppShallowParser.VALID_IDENTIFIERS.matches(token)
                            && token.getText().equals(arrayVariableName);
                }
        );
        // An empty list makes the dimension pattern find nothing, so the caller reports the array
        // as unknown.
        if (variableIdentifierIndex == -1) {
            LOGGER.debug("Could not find variable identifier {} in {}", arrayVariableName, arrayTokens);
            return Collections.emptyList();
        }
        // Try to find the end of the declaration. Needed cut of trailing declarations.
        relevantTokensEndIndex = TokenStreamUtils.firstTokenMatching(arrayTokens, variableIdentifierIndex,
                ETokenType.COMMA
        );
        if (relevantTokensEndIndex == -1) {
            relevantTokensEndIndex = arrayTokens.size();
        }
        // For "int a[2], b[3]" and the name b this keeps "b [ 3 ]"; for a it stops at the comma
        // and keeps "a [ 2 ]".
        return arrayTokens.subList(variableIdentifierIndex, relevantTokensEndIndex);
    }

    public static AttributeEntityAlignmentInfoExtractor getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new AttributeEntityAlignmentInfoExtractor();
        }
        return singletonInstance;
    }
}
