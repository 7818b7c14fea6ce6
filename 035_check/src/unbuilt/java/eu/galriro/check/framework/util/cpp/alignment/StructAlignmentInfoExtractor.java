package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Extractor for struct entities. */
public class StructAlignmentInfoExtractor extends TypeEntityAlignmentInfoExtractor {

   /**
    * Lazily created by getInstance without synchronization; the extractor holds no per-call state,
    * so a second instance from a race behaves the same.
    */
   private static StructAlignmentInfoExtractor singletonInstance;

   private StructAlignmentInfoExtractor() {
   }

   @Override
   public final boolean isApplicable(ShallowEntity entity) {
      return entity.getType() == EShallowEntityType.TYPE
            && ("struct").equals(entity.getSubtype());
   }

   @Override
   protected final ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity struct,
         List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
         boolean hasAlignmentImposedByAttribute) {
      // Padding is computed even for an empty member list, but is then ignored for the size, which
      // is fixed at 1.
      int padding = calculatePadding(members, alignment, hasPackedAttribute, hasAlignmentImposedByAttribute);
      int size;
      if (members.isEmpty()) {
         // An empty struct still occupies one byte here, so its size is never zero.
         size = 1;
      } else if (members.stream().anyMatch(member -> member.getSize() < 0)) {
         // Unknown members have size -1, so the struct size is unknown as well.
         size = DataAlignmentInfo.UNKNOWN;
      } else {
         size = sumSize(members) + padding;
      }
      return createInfo(struct, size, alignment, members, padding, hasPackedAttribute, hasAlignmentImposedByAttribute);
   }

   /**
    * Returns the struct's minimal size if the order of members was changed
    * according to the <i>largest member first</i> reordering rule.
    */
   public static int calculateMinimalSize(ContainerTypeDataAlignmentInfo structAlignmentInfo) {
      List<DataAlignmentInfo> sortedMembers = new ArrayList<>(structAlignmentInfo.getMembers());
      // Sorting by descending alignment places, e.g., an int (4) before a char (1), so the int
      // never needs leading padding.
      sortedMembers.sort(Comparator.comparing(DataAlignmentInfo::getAlignment, Comparator.reverseOrder()));
      int paddingWithOptimalOrder = calculatePadding(sortedMembers, structAlignmentInfo.getAlignment(),
            structAlignmentInfo.isPackedAttributeSet(), structAlignmentInfo.isAlignmentImposedByAttribute());
      // Only padding changes under reordering, so the minimal size is the current size minus the
      // padding saved. Example: size 12 with padding 6, reordered padding 2, gives 12 - (6 - 2) =
      // 8.
      return structAlignmentInfo.getSize() - (structAlignmentInfo.getPadding() - paddingWithOptimalOrder);
   }

   private static int calculatePadding(List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
         boolean hasAlignmentImposedByAttribute) {
      if (hasPackedAttribute) {
         if (hasAlignmentImposedByAttribute) {
            // Packed with an explicit alignment: members are laid out without gaps, and only end
            // padding up to the imposed alignment is added.
            return BinarySizeCheckUtils.calculatePadding(sumSize(members), alignment);
         }
         // If the packed attribute was set without a custom alignment, the struct is not aligned at all (every
         // alignment is 1).
         return 0;
      }

      // If the packed attribute is not set, even a custom alignment has no effect on the alignment of the struct's
      // members.

      int offset = 0;
      int paddingInBetweenMembers = 0;
      for (DataAlignmentInfo member : members) {
         // Skipping leaves the offset unchanged, so later members are aligned as if this member
         // were absent.
         if (!member.hasKnownAlignment()) {
            // We do not know anything about this member, thus, we also cannot reason about alignments of successive
            // entities.
            continue;
         }
         int requiredPadding = BinarySizeCheckUtils.calculatePadding(offset, member.getAlignment());
         paddingInBetweenMembers += requiredPadding;
         // Example: offset 1 followed by an int of alignment 4 adds 3 bytes of padding and moves
         // the offset to 8.
         offset += requiredPadding + member.getSize();
      }
      int requiredEndPadding = 0;
      // With no known member the offset stays 0, so the end padding is skipped rather than
      // computed from an empty layout.
      if (members.stream().anyMatch(DataAlignmentInfo::hasKnownAlignment)) {
         // Add end padding if we have at least one member with known alignment.
         requiredEndPadding = BinarySizeCheckUtils.calculatePadding(offset, alignment);
      }
      return paddingInBetweenMembers + requiredEndPadding;
   }

   private static int sumSize(List<DataAlignmentInfo> members) {
      return members.stream().mapToInt(DataAlignmentInfo::getSize).sum();
   }

   /** Get the singleton instance. If it has not been instantiated yet, returns a new instance. */
   public static StructAlignmentInfoExtractor getInstance() {
      // Not synchronized; concurrent first calls may each create an instance.
      if (singletonInstance == null) {
         singletonInstance = new StructAlignmentInfoExtractor();
      }
      return singletonInstance;
   }
}
