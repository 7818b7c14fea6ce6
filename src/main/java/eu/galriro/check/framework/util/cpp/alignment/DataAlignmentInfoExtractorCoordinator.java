package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Supplier;

/**
 * Class to coordinate the extraction of correct {@link EntityAlignmentInfoBase} based on the {@link ShallowEntity
 * ShallowEntities} and {@link IAlignmentInfoExtractor IAlignmentInfoExtractors}.
 * <p>
 * For example the extraction of a {@link StructAlignmentInfoExtractor struct} can potentially extract a (nested)
 * {@link AttributeEntityAlignmentInfo attribute}. When the subsequent entity contains the
 * {@link TypeEntityAlignmentInfo#getLastRelevantToken()} of the returned {@link TypeEntityAlignmentInfo}, then we
 * already have extracted the information for that entity.
 * </p>
 * <p>
 * Futhermore, the order of the {@link IAlignmentInfoExtractor IAlignmentInfoExtractors} is of interest. For example when
 * encountering a {@code int* a;}, the {@link AttributeEntityAlignmentInfoExtractor} should be used instead of the more
 * general {@link StructAlignmentInfoExtractor}.
 * </p>
 */
public class DataAlignmentInfoExtractorCoordinator {

    /**
     * The first extractor that applies wins, so the attribute extractor must stay ahead of the
     * struct one.
     */
    private static final List<Supplier<IAlignmentInfoExtractor<?>>> AVAILABLE_EXTRACTORS = List.of(
            AttributeEntityAlignmentInfoExtractor::getInstance,
            StructAlignmentInfoExtractor::getInstance,
            UnionAlignmentInfoExtractor::getInstance);

    public static List<DataAlignmentInfo> extract(List<ShallowEntity> entities, List<IToken> nonPreprocessedTokens, int architectureWordSizeInBytes) {
        List<EntityAlignmentInfoBase> entityAlignmentInfos = new ArrayList<>();
        Queue<ShallowEntity> remainingEntities = new LinkedList<>(entities);
        while (!remainingEntities.isEmpty()) {
            ShallowEntity entity = remainingEntities.remove();
            IAlignmentInfoExtractor<?> extractor = getApplicableExtractor(entity);
            // Entities that no extractor handles add nothing to the result.
            if (extractor == null) {
                continue;
            }
            EntityAlignmentInfoBase entityAlignmentInfo = extractor.extract(entity, nonPreprocessedTokens, architectureWordSizeInBytes);
            if (entityAlignmentInfo instanceof TypeEntityAlignmentInfo) {
                ShallowEntity subsequentEntity = remainingEntities.peek();
                // If a type extractor has already consumed the next entity (for example a variable
                // declared after a struct body), that entity is dropped so it is not counted
                // twice. Only the directly following entity is checked.
                if (subsequentEntity != null && subsequentEntity.includedTokens().contains(
                        ((TypeEntityAlignmentInfo) entityAlignmentInfo).getLastRelevantToken())) {
                    remainingEntities.remove();
                }
            }
            entityAlignmentInfos.add(entityAlignmentInfo);
        }
        // The result flattens every entity into its memory blocks in source order, which is the
        // order padding is computed in.
        return entityAlignmentInfos.stream()
                .map(EntityAlignmentInfoBase::getEffectiveMemoryImpact)
                .flatMap(Collection::stream)
                .toList();
    }

    private static IAlignmentInfoExtractor<?> getApplicableExtractor(ShallowEntity entity) {
        for (Supplier<IAlignmentInfoExtractor<?>> extractorSupplier : AVAILABLE_EXTRACTORS) {
            // The suppliers return singletons, so the loop creates no new extractors.
            IAlignmentInfoExtractor<?> extractor = extractorSupplier.get();
            if (extractor.isApplicable(entity)) {
                return extractor;
            }
        }
        return null;
    }
}
