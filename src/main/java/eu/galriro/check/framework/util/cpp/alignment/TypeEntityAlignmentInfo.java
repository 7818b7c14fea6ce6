package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Alignment information for an
 * {@link eu.galriro.check.framework.shallowparser.framework.EShallowEntityType#TYPE} including
 * {@link Nullable anonymous entities}.
 * This entity may declare zero to multiple names in the analyzed code. The structure of the size and the
 * alignment of these entities may vary due to changed padding.
 */
public class TypeEntityAlignmentInfo extends EntityAlignmentInfoBase {

    private final ContainerTypeDataAlignmentInfo containerTypeDataAlignmentInfo;
    /**
     * Entries may be null for unnamed declarations; the list size is the number of declarations.
     */
    private final List<@Nullable String> declarationNames;
    private final IToken lastRelevantToken;

    public TypeEntityAlignmentInfo(
            ShallowEntity entity, ContainerTypeDataAlignmentInfo containerTypeDataAlignmentInfo,
            List<@Nullable String> declarationNames, IToken lastRelevantToken
    ) {
        super(entity);
        this.containerTypeDataAlignmentInfo = containerTypeDataAlignmentInfo;
        this.declarationNames = declarationNames;
        this.lastRelevantToken = lastRelevantToken;
    }

    @Override
    public List<DataAlignmentInfo> getEffectiveMemoryImpact() {
        // One entry per declared name, each a renamed copy of the type info; with no declarations
        // the list is empty.
        return declarationNames.stream()
                .<DataAlignmentInfo>map(containerTypeDataAlignmentInfo::withName)
                .toList();
    }

    public int getNumberOfDeclarations() {
        return declarationNames.size();
    }

    public ContainerTypeDataAlignmentInfo getDefinedTypeDataAlignmentInfo() {
        return containerTypeDataAlignmentInfo;
    }

    public IToken getLastRelevantToken() {
        return lastRelevantToken;
    }
}
