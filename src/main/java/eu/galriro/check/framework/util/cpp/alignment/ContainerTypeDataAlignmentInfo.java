package eu.galriro.check.framework.util.cpp.alignment;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * {@link DataAlignmentInfo} for any {@link DataAlignmentInfo entity} that contains other
 * {@link DataAlignmentInfo entities} like structs or arrays.
 */
public class ContainerTypeDataAlignmentInfo extends DataAlignmentInfo {

    /**
     * Member infos in declaration order, as given by the creator; unknown members may be included.
     */
    private final List<DataAlignmentInfo> members;
    /**
     * Total padding, between members and at the end, that was added to reach the size.
     */
    private final int padding;
    private final boolean isPackedAttributeSet;
    private final boolean isAlignmentImposedByAttribute;

    protected ContainerTypeDataAlignmentInfo(
            String type, int size, int alignment, List<DataAlignmentInfo> members, int padding,
            boolean isPackedAttributeSet, boolean isAlignmentImposedByAttribute
    ) {
        // Container types start without a name; withName attaches declaration names later.
        this(null, type, size, alignment, members, padding, isPackedAttributeSet, isAlignmentImposedByAttribute);
    }

    private ContainerTypeDataAlignmentInfo(
            @Nullable String name, String type, int size, int alignment, List<DataAlignmentInfo> members, int padding,
            boolean isPackedAttributeSet, boolean isAlignmentImposedByAttribute
    ) {
        super(name, type, size, alignment);
        this.members = members;
        this.padding = padding;
        this.isPackedAttributeSet = isPackedAttributeSet;
        this.isAlignmentImposedByAttribute = isAlignmentImposedByAttribute;
    }

    /**
     * Creates a copy of <b>this</b>, but with the changed {@code name}.
     *
     * @param name The name of type in the copy. Can be {@code null}.
     * @return The created copy with the given name. <b>This is not modified</b>.
     */
    public ContainerTypeDataAlignmentInfo withName(@Nullable String name) {
        // Members are shared with the copy, not duplicated.
        return new ContainerTypeDataAlignmentInfo(
                name, getType(), getSize(), getAlignment(), members, padding, isPackedAttributeSet,
                isAlignmentImposedByAttribute
        );
    }

    public List<DataAlignmentInfo> getMembers() {
        return members;
    }

    public int getPadding() {
        return padding;
    }

    public boolean isPackedAttributeSet() {
        return isPackedAttributeSet;
    }

    public boolean isAlignmentImposedByAttribute() {
        return isAlignmentImposedByAttribute;
    }
}
