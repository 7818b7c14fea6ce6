package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Generic container for information regarding the alignment and size of the extracted {@link ShallowEntity}.
 */
public abstract class EntityAlignmentInfoBase {

    /** The extracted shallow entity. */
    private final ShallowEntity entity;

    /**
     * The entity is kept only so it can be returned by getEntity.
     */
    protected EntityAlignmentInfoBase(ShallowEntity entity) {
        this.entity = entity;
    }

    /**
     * Returns the type and the alignment of the effective memory impact, i.e. all information to calculate the impact
     * of padding a {@link ShallowEntity}, since it can be "divided" into several sequential impacts as seen with
     * arrays.
     */
    public abstract List<DataAlignmentInfo> getEffectiveMemoryImpact();

    /** Returns the {@link ShallowEntity} for which the information is extracted for. */
    public ShallowEntity getEntity() {
        return entity;
    }

}
