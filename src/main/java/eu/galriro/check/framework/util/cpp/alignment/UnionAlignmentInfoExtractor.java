package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

import java.util.List;

/** Extractor for union entities. */
public class UnionAlignmentInfoExtractor extends TypeEntityAlignmentInfoExtractor {
   private static UnionAlignmentInfoExtractor singletonInstance;

   private UnionAlignmentInfoExtractor() {
   }

   @Override
   public final boolean isApplicable(ShallowEntity entity) {
      return entity.getType() == EShallowEntityType.TYPE && ("union").equals(entity.getSubtype());
   }

   @Override
   protected final ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity union,
         List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
         boolean hasAlignmentImposedByAttribute) {

      int largestMember = getLargestMember(members);
      final int size;
      // Packed without an explicit alignment: the size is just the largest member, with no
      // trailing padding.
      if (hasPackedAttribute && !hasAlignmentImposedByAttribute) {
         size = largestMember;
      } else {
         // Example: largest member 5 with alignment 4 adds 3 bytes, giving size 8.
         size = largestMember + BinarySizeCheckUtils.calculatePadding(largestMember, alignment);
      }
      int smallestMember = getSmallestMember(members);
      // Padding is measured against the smallest member, since that member leaves the most unused
      // bytes. Example: size 8 with smallest member 1 gives padding 7.
      int padding = size - smallestMember;
      return createInfo(union, size, alignment, members, padding, hasPackedAttribute, hasAlignmentImposedByAttribute);
   }

   /** Return the size of the largest calculated member of the union or {@code 1} if the union does not have members. */
   private static int getLargestMember(List<DataAlignmentInfo> members) {
      // The fallback of 1 is never reached through extract, which handles empty member lists
      // before calling the subtype.
      return members.stream().mapToInt(DataAlignmentInfo::getSize).max().orElse(1);
   }

   /** Return the size of the smallest calculated member of the union or {@code 1} if the union does not have members. */
   private static int getSmallestMember(List<DataAlignmentInfo> members) {
      return members.stream().mapToInt(DataAlignmentInfo::getSize).min().orElse(1);
   }

   /** Get the singleton instance. If it has not been instantiated yet, returns a new instance. */
   public static UnionAlignmentInfoExtractor getInstance() {
      if (singletonInstance == null) {
         singletonInstance = new UnionAlignmentInfoExtractor();
      }
      return singletonInstance;
   }
}
