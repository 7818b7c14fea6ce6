package eu.galriro.check.framework.util.cpp.alignment;

/**
 * Alignment information of any data type in C/C++, no matter whether it is a struct, class, union, primitive, array or
 * pointer/reference.
 */
public class DataAlignmentInfo {

    /**
     * Used both for size and for alignment, so -1 can never be a real size.
     */
    public static final int UNKNOWN = -1;

    public static final String UNKNOWN_TYPE = "<unknown type>";

    /** The C/C++ data type. */
    private final String type;
    /** The size of the datatype in bytes. */
    private final int size;
    /** The alignment of the C/C++ datatype in bytes. */
    private final int alignment;

    /**
     * Protected so that container types can add member data; the package creates unknown entries
     * through createUnknown.
     */
    protected DataAlignmentInfo(String type, int size, int alignment) {
        this.type = type;
        this.size = size;
        this.alignment = alignment;
    }

    /**
     * Returns whether the alignment of this data is known at all, meaning it is not {@link #UNKNOWN}.
     */
    public final boolean hasKnownAlignment() {
        // Only alignment is checked; an unknown entry always also has an unknown size.
        return alignment != UNKNOWN;
    }

    static DataAlignmentInfo createUnknown() {
        return createUnknown(UNKNOWN_TYPE);
    }

    static DataAlignmentInfo createUnknown(String typeName) {
        return new DataAlignmentInfo(typeName, UNKNOWN, UNKNOWN);
    }

    public String getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public int getAlignment() {
        return alignment;
    }
}
