package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Interface for an extractor that extracts all necessary information to determine the alignment, size and padding of
 * structs, classes, unions, etc.
 */
public interface IAlignmentInfoExtractor<T extends EntityAlignmentInfoBase> {

    /** Returns {@code true} if {@code entity} can be parsed by this {@link IAlignmentInfoExtractor}. */
    boolean isApplicable(ShallowEntity entity);

    /**
     * Extracts all necessary information to run checks and calculations regarding padding, alignment and size.
     * <p>
     * There is the abstract {@link EntityAlignmentInfoBase} class to extract the data impact.
     *
     * @param entity               The entity to parse.
     * @param architectureWordSize The assumed word size (i.e. 32-bit, 64-bit, etc.) of the machine that is running the
     *                             C/C++ code.
     * @return The {@link EntityAlignmentInfoBase} for {@link ShallowEntity} {@code entity}
     */
    T extract(ShallowEntity entity, List<IToken> nonPreprocessedTokens, int architectureWordSize);

}
