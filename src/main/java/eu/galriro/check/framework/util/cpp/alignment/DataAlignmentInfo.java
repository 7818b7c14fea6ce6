package eu.galriro.check.framework.util.cpp.alignment;

import org.jspecify.annotations.Nullable;

/**
 * Alignment information for a data type that was <b>not</b> defined in the analyzed code.
 */
public class DataAlignmentInfo {

    /** The value for all int-fields in this class, which mean that this information is unknown */
    public static final int UNKNOWN = -1;

    public static final String UNKNOWN_TYPE = "<unknown type>";

    /**
     * Null for anonymous entities and for unknown entries.
     */
    private final @Nullable String name;
    private final String type;
    private final int size;
    private final int alignment;

    protected DataAlignmentInfo(@Nullable String name, String type, int size, int alignment) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.alignment = alignment;
    }

    /**
     * Only alignment is checked; unknown entries also have size UNKNOWN.
     */
    public final boolean hasKnownAlignment() {
        return alignment != UNKNOWN;
    }

    static DataAlignmentInfo createUnknown() {
        return createUnknown(UNKNOWN_TYPE);
    }

    static DataAlignmentInfo createUnknown(String typeName) {
        return new DataAlignmentInfo(null, typeName, UNKNOWN, UNKNOWN);
    }

    /**
     * The name of the analyzed entity with this alignment info. This can be {@code null}, when the entity is defined
     * anonymous like with struct or enums ({@code typedef struct { int i; } A;} or
     * {@code enum Fruit {APPLE} banana = 2;}).
     *
     * @return The name of the type with this alignment info. <b>May be {@code null}!</b>
     */
    public @Nullable String getName() {
        return name;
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
