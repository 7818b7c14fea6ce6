package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link EntityAlignmentInfoBase} implementation for type entities.
 */
public class TypeEntityAlignmentInfo extends EntityAlignmentInfoBase {

   /**
    * Shared by every declared variable; getEffectiveMemoryImpact adds this same object once per
    * declaration.
    */
   private final ContainerTypeDataAlignmentInfo containerTypeDataAlignmentInfo;

   /**
    * The number of data entities that are declared with this container type. Sometimes, the shallow parser recognizes
    * an entity of {@link EShallowEntityType#TYPE} and its variable declarations as one entity. In this case, the number
    * of declarations is > 0. For empty structs/unions/classes declared without a variable name after the type entity,
    * this is 0.
    */
   private final int numberOfDeclarations;
   /**
    * When the type entity is followed by declarators, this is the token before the semicolon;
    * otherwise it is the entity's own last token.
    */
   private final IToken lastRelevantToken;

   /**
    * Constructor.
    *
    * @param entity
    *           to which the alignment info belongs
    * @param containerTypeDataAlignmentInfo
    *           alignment info of the defined container type
    * @param numberOfDeclarations
    *           number of declared items in this entity.
    * @param lastRelevantToken
    *           The last relevant token of this type entity, in case that the analysis is based on preprocessed tokens.
    *           For example, if the type contains preprocessor statements, these tokens should be considered when
    *           analyzing the entity.
    */
   public TypeEntityAlignmentInfo(ShallowEntity entity, ContainerTypeDataAlignmentInfo containerTypeDataAlignmentInfo,
         int numberOfDeclarations, IToken lastRelevantToken) {
      super(entity);

      this.containerTypeDataAlignmentInfo = containerTypeDataAlignmentInfo;
      this.numberOfDeclarations = numberOfDeclarations;
      this.lastRelevantToken = lastRelevantToken;
   }

   /**
    * Returns the memory impact of all declared items of this entity. Always returns an empty list if there are no
    * declared items.
    * <p>
    * This method may return a list of size larger than 1, if, for example, a class named {@code Foo} and a variable of
    * type {@code Foo} are declared in one expression, such as {@code struct Foo { int bar; } foo;}.
    */
   @Override
   public List<DataAlignmentInfo> getEffectiveMemoryImpact() {
      List<DataAlignmentInfo> effectiveMemoryImpact = new ArrayList<>();
      // For struct Foo {...} a, b; the count is 2 and the list holds the type info twice; a zero
      // count yields an empty list.
      for (int i = 0; i < numberOfDeclarations; i++) {
         effectiveMemoryImpact.add(containerTypeDataAlignmentInfo);
      }
      return effectiveMemoryImpact;
   }

   public int getNumberOfDeclarations() {
      return numberOfDeclarations;
   }

   public ContainerTypeDataAlignmentInfo getDefinedTypeDataAlignmentInfo() {
      return containerTypeDataAlignmentInfo;
   }

   public IToken getLastRelevantToken() {
      return lastRelevantToken;
   }
}
