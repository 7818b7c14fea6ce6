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
 * {@link IAlignmentInfoExtractor} analyzing simple attributes like integer variables. Currently, the type is used to
 * extract information regarding the types' alignment and size. If the attribute is an array, the number of elements
 * over all dimensions is multiplied with the size of the element type.
 * <p>
 * For example {@code char[3][3]} has a size of 9 and the alignment of {@code char}.
 * </p>
 * <p>
 * TODO: Process dynamically allocated arrays, which are allocated either by {@code new char[3]} or {@code malloc(3)}
 * </p>
 */
public class AttributeEntityAlignmentInfoExtractor implements IAlignmentInfoExtractor<AttributeEntityAlignmentInfo> {

    /** Singleton instance. */
    private static AttributeEntityAlignmentInfoExtractor singletonInstance;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Group index used to collect each dimension literal across the repeated bracket pattern.
     */
    private static final int DIMENSION_INTEGER_GROUP = 1;

    /**
     * Pattern to find all integer array sizes (i.e. {@code [2][3][5]}).
     */
    private static final TokenPattern ARRAY_DIMENSIONS_PATTERN = new TokenPattern()//
            .repeatedAtLeastOnce(new TokenPattern()//
                    .sequence(ETokenType.LBRACK)//
                    .sequence(ETokenType.INTEGER_LITERAL).group(DIMENSION_INTEGER_GROUP)//
                    .sequence(ETokenType.RBRACK));

    private AttributeEntityAlignmentInfoExtractor() {
    }

    @Override
    public boolean isApplicable(ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.ATTRIBUTE;
    }

    @Override
    public AttributeEntityAlignmentInfo extract(ShallowEntity attribute, List<IToken> nonPreprocessedTokens,
                                                int architectureWordSizeInBytes) {
        Preconditions.checkArgument(isApplicable(attribute), "Extractor is not applicable on entity: %s", attribute);

        // Throws if the attribute has no tokens; the language of the first token decides which
        // type extractor is used.
        ELanguage language = attribute.includedTokens().getFirst().getLanguage();
        ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language,
                null);
        // one attribute entity can declare more than one variable, e.g. int a, b, c;
        // therefore the extractor returns a list of them
        List<TypedVariable> types = extractor.extract(attribute);
        List<DataAlignmentInfo> dataAlignmentInfos;
        // When no variable is recognised, one unknown entry still stands for the attribute, so it
        // is never lost from the layout.
        if (types.isEmpty()) {
            dataAlignmentInfos = Collections.singletonList(DataAlignmentInfo.createUnknown());
        } else {
            dataAlignmentInfos = types.stream()
                    .map(type -> extractForType(attribute, type, architectureWordSizeInBytes))
                    .toList();
        }
        return new AttributeEntityAlignmentInfo(attribute, dataAlignmentInfos);
    }

    private static DataAlignmentInfo extractForType(ShallowEntity attribute, TypedVariable type, int architectureWordSizeInBytes) {
        String typeName = type.getTypeName();
        int size = BinarySizeCheckUtils.determineSizeOfType(typeName, architectureWordSizeInBytes).orElse(DataAlignmentInfo.UNKNOWN);
        if (size == DataAlignmentInfo.UNKNOWN) {
            return DataAlignmentInfo.createUnknown(typeName);
        }
        // Alignment is capped at the word size; for example "long double" has size 16 but
        // alignment 8 on a 64-bit target.
        int alignment = Math.min(size, architectureWordSizeInBytes);

        // Only a name ending in "[]" counts as an array; for those, size is the element size,
        // which is then multiplied by the dimensions.
        if (typeName.endsWith("[]")) {
            return extractForArray(attribute, type, size, alignment);
        }

        return new DataAlignmentInfo(typeName, size, alignment);
    }

    private static DataAlignmentInfo extractForArray(ShallowEntity arrayEntity, TypedVariable type, int typeSize, int alignment) {
        List<IToken> arrayTokens = filterRelevantTokensForDetectingArrayDimensions(arrayEntity,
                type.getVariableName());
        String typeName = type.getTypeName();

        TokenPatternMatch dimensionMatch = ARRAY_DIMENSIONS_PATTERN.findFirstMatch(arrayTokens);
        if (dimensionMatch == null) {
            return DataAlignmentInfo.createUnknown(typeName);
        }

        List<Integer> dimensions;
        try {
            dimensions = dimensionMatch.groupTokens(DIMENSION_INTEGER_GROUP)
                    .stream().map(IToken::getText).map(Integer::parseInt).toList();
        } catch (NumberFormatException e) {
            return DataAlignmentInfo.createUnknown(typeName);
        }
        int numberOfElements = dimensions.getFirst();
        for (int i = 1; i < dimensions.size(); i++) {
            // The product is not checked for overflow. Example: "[2][3][5]" gives 30 elements.
            numberOfElements *= dimensions.get(i);
        }

        // A zero-length array takes no space and is given alignment 1 rather than the element's
        // alignment.
        if (numberOfElements == 0) {
            return new DataAlignmentInfo(typeName, 0, 1);
        }
        return new DataAlignmentInfo(typeName, numberOfElements * typeSize, alignment);
    }

    private static List<IToken> filterRelevantTokensForDetectingArrayDimensions(ShallowEntity arrayEntity,
                                                                                String arrayVariableName) {
        List<IToken> arrayTokens = arrayEntity.ownStartTokens();
        // The cut-off index is found in includedTokens but applied to ownStartTokens, so the list
        // is also trimmed to the initializer or semicolon.
        int relevantTokensEndIndex = TokenStreamUtils.firstTokenMatching(arrayEntity.includedTokens(),
                ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.SEMICOLON));
        if (relevantTokensEndIndex == -1) {
            relevantTokensEndIndex = arrayTokens.size();
        }
        arrayTokens = arrayTokens.subList(0, relevantTokensEndIndex);

        // Without a comma only one variable is declared, so all dimensions found belong to it.
        if (!TokenStreamUtils.contains(arrayTokens, ETokenType.COMMA)) {
            return arrayTokens;
        }

        // in the case that we have a comma in the array declaration, we will extract all tokens starting at the variable
        // identifier and before the next comma (or end of tokens), which is part of the array declaration
        int variableIdentifierIndex = TokenStreamUtils.firstTokenMatchingIndexPredicate(arrayTokens,0, (index, tokens) ->{
            IToken token = tokens.get(index);
            return CppShallowParser.VALID_IDENTIFIERS.matches(token) && token.getText().equals(arrayVariableName);
        } );
        if(variableIdentifierIndex == -1) {
            // this code should not be reachable, since arrayTokens should contain the identifier and therefore firstTokenMatchingIndexPredicate
            // should find it
            LOGGER.debug("Could not find variable identifier {} in {}", arrayVariableName, arrayTokens);
            return Collections.emptyList();
        }

        // The search for the next comma starts at the identifier, so dimensions of earlier
        // variables are never counted.
        relevantTokensEndIndex = TokenStreamUtils.firstTokenMatching(arrayTokens, variableIdentifierIndex, ETokenType.COMMA);
        if(relevantTokensEndIndex == -1){
            relevantTokensEndIndex = arrayTokens.size();
        }
        return arrayTokens.subList(variableIdentifierIndex, relevantTokensEndIndex);
    }

    /**
     * This lazy initialization is not synchronized.
     */
    public static AttributeEntityAlignmentInfoExtractor getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new AttributeEntityAlignmentInfoExtractor();
        }
        return singletonInstance;
    }

}
