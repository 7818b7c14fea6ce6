package eu.galriro.check.framework.util.cpp.alignment;

import java.util.List;

/**
 * Representation of C/C++ structs, unions or C++ classes.
 */
public class ContainerTypeDataAlignmentInfo extends DataAlignmentInfo {

    /** The members of the container type. */
    private final List<DataAlignmentInfo> members;
    /** The number of padding bytes of the members. */
    private final int padding;
    /** True if the attribute 'packed' is set. */
    private final boolean isPackedAttributeSet;
    /** True if the attribute 'aligned' is set. */
    private final boolean isAlignmentImposedByAttribute;

    /**
     * Padding is stored as given; it is not derived from the members here.
     */
    protected ContainerTypeDataAlignmentInfo(String type, int size, int alignment, List<DataAlignmentInfo> members, int padding, boolean isPackedAttributeSet, boolean isAlignmentImposedByAttribute) {
        super(type, size, alignment);
        this.members = members;
        this.padding = padding;
        this.isPackedAttributeSet = isPackedAttributeSet;
        this.isAlignmentImposedByAttribute = isAlignmentImposedByAttribute;
    }

    /** Returns the members of the container data type. */
    public List<DataAlignmentInfo> getMembers() {
        return members;
    }

    /** Returns the padding (in bytes). */
    public int getPadding() {
        return padding;
    }

    /** Returns whether {@code __attribute__((packed))} is set. */
    public boolean isPackedAttributeSet() {
        return isPackedAttributeSet;
    }

    /** Returns whether {@code __attribute__((aligned))} is set. */
    public boolean isAlignmentImposedByAttribute() {
        return isAlignmentImposedByAttribute;
    }
}
