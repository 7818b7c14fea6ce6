package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Extractor for {@link ShallowEntity entities} of type {@link EShallowEntityType#TYPE} and subtype "struct".
 */
public class StructAlignmentInfoExtractor extends TypeEntityAlignmentInfoExtractor {

    /**
     * Created lazily in getInstance without synchronization.
     */
    private static StructAlignmentInfoExtractor singletonInstance;

    private StructAlignmentInfoExtractor() {
    }

    @Override
    public final boolean isApplicable(ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.TYPE && "struct".equals(entity.getSubtype());
    }

    @Override
    protected final ContainerTypeDataAlignmentInfo extractFromType(
            ShallowEntity struct, List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
            boolean hasAlignmentImposedByAttribute
    ) {
        // Calculate padding and overall size
        int padding = calculatePadding(
                members, alignment, hasPackedAttribute, hasAlignmentImposedByAttribute
        );

        int size;
        // C++ gives an empty struct size 1. A struct with any unknown member gets an unknown size.
        if (members.isEmpty()) {
            size = 1;
        } else if (members.stream().anyMatch(member -> member.getSize() < 0)) {
            size = DataAlignmentInfo.UNKNOWN;
        } else {
            size = sumSize(members) + padding;
        }

        return createInfo(
                struct, size, alignment, members, padding, hasPackedAttribute, hasAlignmentImposedByAttribute
        );
    }

    /**
     * Calculates the minimal size of the {@code structAlignmentInfo} when its members are placed in the given
     * {@code optimalOrder}.
     *
     * @param structAlignmentInfo The {@link DataAlignmentInfo} which corresponds to a struct Instance.
     * @param optimalOrder        The optimal order of the {@link ContainerTypeDataAlignmentInfo#getMembers() members}
     *                            of {@code structAlignmentInfo} as returned by {@link #findOptimalPaddingOrder}. A
     *                            member cannot occur more than one time.
     * @return The minimal size of the {@code structAlignmentInfo}
     */
    public static int calculateMinimalSize(
            ContainerTypeDataAlignmentInfo structAlignmentInfo, List<DataAlignmentInfo> optimalOrder
    ) {
        int paddingWithOptimalOrder = calculatePadding(optimalOrder, structAlignmentInfo.getAlignment(),
                structAlignmentInfo.isPackedAttributeSet(),
                structAlignmentInfo.isAlignmentImposedByAttribute()
        );

        // Only the padding difference changes; the member sizes are the same in any order.
        return structAlignmentInfo.getSize() - (structAlignmentInfo.getPadding() - paddingWithOptimalOrder);
    }

    /**
     * Calculates and returns the optimal padding {@link ContainerTypeDataAlignmentInfo#getMembers() order}
     * of the {@link DataAlignmentInfo#getType() struct} represented by {@code structAlignmentInfo}.
     * <br>
     * To be more precise:
     * The calculated order is <i>not</i> the <b>only</b> possible option to achieve the optimal padding. The
     * heuristic to chose the order does <i>not</i> consider
     * {@link ContainerTypeDataAlignmentInfo#isAlignmentImposedByAttribute()}.
     *
     * @return The optimal padding order of the underlying struct. A member of the {@code structAlignmentInfo} cannot
     * occur more than one time.
     */
    public static List<DataAlignmentInfo> findOptimalPaddingOrder(
            ContainerTypeDataAlignmentInfo structAlignmentInfo
    ) {
        List<DataAlignmentInfo> sortedMembers = new ArrayList<>(structAlignmentInfo.getMembers());
        // Descending alignment means no member needs padding before it, e.g. {char, int, char} of
        // 12 bytes becomes {int, char, char} of 8 bytes.
        sortedMembers.sort(Comparator.comparing(DataAlignmentInfo::getAlignment, Comparator.reverseOrder()));
        return sortedMembers;
    }

    /**
     * Calculate the padding for a struct with the given {@code members}, {@code alignment} and
     * {@code hasPackedAttribute}.
     */
    private static int calculatePadding(
            List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
            boolean hasAlignmentImposedByAttribute
    ) {
        if (hasPackedAttribute) {
            // A packed struct has no inner padding, but an imposed alignment can still pad the
            // end, e.g. 5 bytes with alignment 4 gives 3.
            if (hasAlignmentImposedByAttribute) {
                int offset = sumSize(members);

                return BinarySizeCheckUtils.calculatePadding(offset, alignment);
            }
            return 0;
        }

        int offset = 0;
        int paddingInBetweenMembers = 0;
        for (DataAlignmentInfo member : members) {
            if (!member.hasKnownAlignment()) {
                // Unknown members are skipped and add no offset, so padding after them may be
                // underestimated.
                continue;
            }

            int requiredPadding = BinarySizeCheckUtils.calculatePadding(offset, member.getAlignment());
            paddingInBetweenMembers += requiredPadding;

            // Increase offset past the padding and the member
            offset += requiredPadding + member.getSize();
        }
        int requiredEndPadding = 0;
        // End padding is added only when at least one member has a known alignment, so an
        // all-unknown struct reports padding 0.
        if (members.stream().anyMatch(DataAlignmentInfo::hasKnownAlignment)) {
            requiredEndPadding = BinarySizeCheckUtils.calculatePadding(offset, alignment);
        }
        return paddingInBetweenMembers + requiredEndPadding;
    }

    private static int sumSize(List<DataAlignmentInfo> members) {
        return members.stream().mapToInt(DataAlignmentInfo::getSize).sum();
    }

    public static StructAlignmentInfoExtractor getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new StructAlignmentInfoExtractor();
        }
        return singletonInstance;
    }
}
