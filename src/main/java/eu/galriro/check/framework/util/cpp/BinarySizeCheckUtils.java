package eu.galriro.check.framework.util.cpp;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods regarding binary sizes for C/C++.
 * <p>
 * <b>Disclaimer:</b> The sizes of types are given without a target-architecture in mind but assuming a <b>64-bit system</b>!
 */
public class BinarySizeCheckUtils {

    /**
     * Only debug output goes here, for type names that have no size in the table.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the system property read once, in the static initializer, to add or override type
     * sizes.
     */
    @VisibleForTesting
    static final String ADDITIONAL_TYPE_SIZE_JVM_FLAG_NAME = "com.melnevo.experimental.type-to-size.additional";

    /**
     * Splits one "name->size" definition, so "float32->4" gives the name "float32" and the size 4.
     */
    private static final Pattern TYPE_TO_SIZE_FROM_JVM_FLAG_PATTERN = Pattern.compile("->");
    /**
     * Marker for sizes that depend on the platform; lookups replace it with the requested word
     * size.
     */
    private static final int FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER = -1;
    /**
     * Word size of a 64-bit target, used by the overloads that take no word size.
     */
    private static final int DEFAULT_ARCHITECTURE_WORD_SIZE_BYTES = 8;

    /**
     * Maps C types to their size in bytes. The value -1 indicates that the corresponding type may have different sizes
     * on different platforms.
     */
    private static final Map<String, Integer> PRIMITIVE_TYPE_BYTE_SIZE = Map.ofEntries(
            Map.entry("char", 1),
            Map.entry("short", 2),
            Map.entry("short int", 2),
            Map.entry("int", 4),
            Map.entry("float", 4),
            Map.entry("double", 8),
            Map.entry("long", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER),
            Map.entry("long int", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER),
            Map.entry("long long", 8),
            Map.entry("long long int", 8),
            Map.entry("long double", 16)
    );

    /**
     * Filled once in the static initializer and only read afterwards; a later put with the same
     * name replaces an earlier one.
     */
    private static final Map<String, Integer> TYPE_TO_BYTE_SIZE = new HashMap<>();

    static {
        // The order matters because later puts win: sizes from the JVM flag override primitive and
        // fixed-width sizes, but the five fixed entries that follow override the flag.
        addSizesForPrimitiveTypes();
        addSizesForFixedWidthTypes();
        addSizesFromJvmFlag();
        TYPE_TO_BYTE_SIZE.put("bool", 1);
        TYPE_TO_BYTE_SIZE.put("unsigned", 4);
        TYPE_TO_BYTE_SIZE.put("signed", 4);
        TYPE_TO_BYTE_SIZE.put("void", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
        TYPE_TO_BYTE_SIZE.put("size_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
    }

    /**
     * Determines the size of the given type in bytes. The method considers platform dependent properties of the given
     * type. If the size of the given type is platform dependent, it will return the default word size of <b>8</b> bytes.
     * If the given type cannot be matched to a known type, an empty optional will be returned.
     * <p>
     * <b>Pointers/Arrays:</b> For pointer types such as {@code float*}, this method results in the size of a single
     * word, i.e. <b>8</b> bytes, since pointers are implemented as memory addresses which are stored in words in the
     * most cases. For array types such as {@code int[]}, the size of a single element is returned. <b>TIP:</b> To
     * determine the size of data structures such as arrays, see the methods in {@link StructAlignmentInfoExtractor}.
     *
     * @param typeInfo The type information from the typed information extractor.
     */
    public static Optional<Integer> determineSizeOfType(TypedVariable typeInfo) {
        return determineSizeOfType(typeInfo.getTypeName());
    }

    /**
     * Determines the size of the given type in bytes. The method considers platform dependent properties of the given
     * type. If the size of the given type is platform dependent, it will choose the size of a single word on the given
     * architecture, which is {@code architectureWordSizeInBytes}.
     * <p>
     * <b>Pointers/Arrays:</b> For pointer types such as {@code float*}, this method results in the size of a single
     * word, i.e. {@code architectureWordSizeInBytes}, since pointers are implemented as memory addresses which are
     * stored in words in the most cases. For array types such as {@code int[]}, the size of a single element is
     * returned. <b>TIP:</b> To determine the size of data structures such as arrays, see the methods in
     * {@link StructAlignmentInfoExtractor}.
     *
     * @param architectureWordSizeInBytes The size of a single word on the target architecture in bytes.
     */
    public static Optional<Integer> determineSizeOfType(TypedVariable typeInfo, int architectureWordSizeInBytes) {
        return determineSizeOfType(typeInfo.getTypeName(), architectureWordSizeInBytes);
    }

    /** Determines the size of type in bytes assuming a 64-bit architecture. */
    public static Optional<Integer> determineSizeOfType(String typeName) {
        return determineSizeOfType(typeName, DEFAULT_ARCHITECTURE_WORD_SIZE_BYTES);
    }

    /**
     * @see #determineSizeOfType(TypedVariable, int)
     */
    public static Optional<Integer> determineSizeOfType(String typeName, int architectureWordSizeInBytes) {
        // Only one leading "std::" and one trailing "[]" are removed, so "std::uint8_t[]" is
        // looked up as "uint8_t", while "int[][]" keeps a "[]" and is not found.
        String simplifiedTypeName = StringUtils.stripPrefix(typeName, "std::");
        simplifiedTypeName = StringUtils.stripSuffix(simplifiedTypeName, "[]");
        // Any name ending in a star has word size, whatever it points to; this check runs before
        // the table lookup, so "long*" gives 8 on a 64-bit target.
        if (simplifiedTypeName.endsWith("*")) {
            return Optional.of(architectureWordSizeInBytes);
        }
        Integer result = TYPE_TO_BYTE_SIZE.get(simplifiedTypeName);
        // An unknown name gives an empty Optional; it is only logged, never thrown.
        if (result == null) {
            LOGGER.debug("Could not determine size of type {}", typeName);
        } else if (result == FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER) {
            result = architectureWordSizeInBytes;
        }
        return Optional.ofNullable(result);
    }

    /**
     * Calculates the padding that is needed when the member has to be at an offset of {@code alignment} in bytes and it
     * currently has an {@code memoryOffset} in bytes.
     *
     * @param memoryOffset The offset of the memory in bytes.
     * @param alignment    The required alignment of the upcoming member in bytes.
     * @return The padding that is needed when the member has to be at an offset of {@code alignment} in bytes and it
     * currently has an {@code memoryOffset} in bytes.
     */
    public static int calculatePadding(int memoryOffset, int alignment) {
        // Alignment must be non-zero or this throws ArithmeticException. Example: offset 5 with
        // alignment 4 gives overshoot 1 and padding 3.
        int overshoot = memoryOffset % alignment;
        if (overshoot > 0) {
            // e.g. we are currently at memory offset 2, but the alignment is 4. We will have to add 2 bytes of padding.
            return alignment - overshoot;
        } else {
            // e.g. we are currently at offset 12 and the alignment is 4. We already are at an aligned offset.
            return 0;
        }
    }

    /**
     * Adds all sizes of primitive types in {@link #PRIMITIVE_TYPE_BYTE_SIZE} together with all their signed and
     * unsigned variations.
     */
    private static void addSizesForPrimitiveTypes() {
        // Each primitive also gets "signed " and "unsigned " variants of the same size, e.g.
        // "unsigned long long" maps to 8.
        for (Map.Entry<String, Integer> entry : PRIMITIVE_TYPE_BYTE_SIZE.entrySet()) {
            String type = entry.getKey();
            // The placeholder -1 is copied through unchanged, so "unsigned long" also resolves to
            // the word size.
            int size = entry.getValue();
            TYPE_TO_BYTE_SIZE.put(type, size);
            TYPE_TO_BYTE_SIZE.put("signed " + type, size);
            TYPE_TO_BYTE_SIZE.put("unsigned " + type, size);
        }
    }

    /**
     * Adds all sizes from fixed-width types of the stdint.h header.
     */
    private static void addSizesForFixedWidthTypes() {
        TYPE_TO_BYTE_SIZE.putAll(createVariationsOfFixedWidthTypes("int", 1, 2, 4, 8));
        TYPE_TO_BYTE_SIZE.putAll(createVariationsOfFixedWidthTypes("int_fast", 1, 2, 4, 8));
        TYPE_TO_BYTE_SIZE.putAll(createVariationsOfFixedWidthTypes("int_least", 1, 2, 4, 8));
        // Only the unsigned family has a 16-byte entry, i.e. "uint128_t" and "__uint128_t".
        TYPE_TO_BYTE_SIZE.putAll(createVariationsOfFixedWidthTypes("uint", 1, 2, 4, 8, 16));
        TYPE_TO_BYTE_SIZE.putAll(createVariationsOfFixedWidthTypes("uint_fast", 1, 2, 4, 8));
        TYPE_TO_BYTE_SIZE.putAll(createVariationsOfFixedWidthTypes("uint_least", 1, 2, 4, 8));
        TYPE_TO_BYTE_SIZE.put("intmax_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
        TYPE_TO_BYTE_SIZE.put("intptr_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
        TYPE_TO_BYTE_SIZE.put("uintmax_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
        TYPE_TO_BYTE_SIZE.put("uintptr_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
        // Adds "char8_t", "char16_t" and "char32_t" with 1, 2 and 4 bytes.
        TYPE_TO_BYTE_SIZE.putAll(createVariationsOfFixedWidthTypes("char", 1, 2, 4));
    }

    /**
     * Creates mappings from all {@code type} + {@code sizeInBytes} pairs.
     */
    private static Map<String, Integer> createVariationsOfFixedWidthTypes(String type, int... sizesInBytes) {
        Map<String, Integer> variations = new HashMap<>();
        for (int sizeInBytes : sizesInBytes) {
            // The name carries the width in bits, e.g. "int_fast" with 2 bytes gives
            // "int_fast16_t"; a "__"-prefixed twin is added as well.
            String typeNameWithSizeSuffix = type + (8 * sizeInBytes) + "_t";
            variations.put(typeNameWithSizeSuffix, sizeInBytes);
            variations.put("__" + typeNameWithSizeSuffix, sizeInBytes);
        }
        return variations;
    }

    /**
     * Type names (like "CustomType") can get mapped to their sizes (like 4). Separate sets can be divided by a
     * semicolon (;). An arrow (->) separates the type with the size.
     * <p>
     * Example usage {@code -Dcom.melnevo.experimental.type-to-size.additional=float32->4}
     */
    private static void addSizesFromJvmFlag() {
        String additionalTypeSizesJvmFlagValue = System.getProperty(ADDITIONAL_TYPE_SIZE_JVM_FLAG_NAME);
        if (additionalTypeSizesJvmFlagValue == null) {
            return;
        }
        // An empty segment, such as one after a trailing ";", has no arrow and is only logged as
        // unparseable.
        String[] additionalTypeSizeDefinitions = additionalTypeSizesJvmFlagValue.split(";");
        for (String additionalTypeSizeDefinition : additionalTypeSizeDefinitions) {
            String[] nameAndSize = TYPE_TO_SIZE_FROM_JVM_FLAG_PATTERN.split(additionalTypeSizeDefinition);
            // Both a missing arrow and more than one arrow are skipped with a warning.
            if (nameAndSize.length != 2) {
                LOGGER.warn("Could not parse additional type size definition: {}", additionalTypeSizeDefinition);
                continue;
            }
            String name = nameAndSize[0].trim();
            // A size that is not a number throws NumberFormatException; it is not caught, so the
            // class fails to initialize.
            int sizeInBytes = Integer.parseInt(nameAndSize[1].trim());
            TYPE_TO_BYTE_SIZE.put(name, sizeInBytes);
        }
    }

    /**
     * Matches the exact name only: unlike determineSizeOfType it strips no "std::" or "[]" and has
     * no pointer rule.
     */
    public static boolean isSupportedType(String type) {
        return TYPE_TO_BYTE_SIZE.containsKey(type);
    }

}
