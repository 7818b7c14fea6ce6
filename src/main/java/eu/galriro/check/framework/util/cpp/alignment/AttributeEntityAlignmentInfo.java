package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Alignment information of a simple attribute.
 */
public class AttributeEntityAlignmentInfo extends EntityAlignmentInfoBase {

    /**
     * One entry per declared variable, in declaration order; this list is returned to callers as
     * is.
     */
    private final List<DataAlignmentInfo> dataAlignmentInfos;

    /**
     * Constructor. One attribute can represent more than one memory block of data, such as with arrays. The memory block
     * of the array can then be split into more than one block.
     * <p>
     * How the data in the memory blocks behaves with padding/alignment, is not of concern for this data structure.
     */
    public AttributeEntityAlignmentInfo(ShallowEntity entity, List<DataAlignmentInfo> dataAlignmentInfos) {
        // The list is stored as given, without a copy.
        super(entity);
        this.dataAlignmentInfos = dataAlignmentInfos;
    }

    @Override
    public List<DataAlignmentInfo> getEffectiveMemoryImpact() {
        return dataAlignmentInfos;
    }
}
