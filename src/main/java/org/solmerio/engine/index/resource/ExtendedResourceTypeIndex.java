package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Branched storage keeps separate resource types per branch.
 */
@Index(name = ExtendedResourceTypeIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExtendedResourceTypeIndex extends IndexBase implements IProjectIndex {

    private final SerializationBasedValueIndexBase<EnumSet<EExtendedResourceType>> delegateIndex;

    /** Name of the ExtendedResourceTypeIndex */
    public static final String INDEX_NAME = "ext-resource-type";

    public ExtendedResourceTypeIndex(IStore store) {
        super(store);
        // The anonymous subclass lets the generic base class see the concrete value type EnumSet
        // of EExtendedResourceType.
        this.delegateIndex = new SerializationBasedValueIndexBase<EnumSet<EExtendedResourceType>>(store) {
        };
    }

    /**
     * Returns true if the uniform path refers to a file that is test code.
     */
    public boolean isTestCode(String uniformPath) throws StorageException {
        return hasResourceType(uniformPath, EExtendedResourceType.TEST_CODE);
    }

    private boolean hasResourceType(String uniformPath, EExtendedResourceType resourceType) throws StorageException {
        return getResourceTypes(uniformPath).contains(resourceType);
    }

    /**
     * Get all resource types of the element with the given uniform path from
     * the index.
     */
    public EnumSet<EExtendedResourceType> getResourceTypes(String uniformPath) throws StorageException {
        // A path with no entry yields an empty set, never null, so callers can test contains
        // directly.
        return Optional.ofNullable(delegateIndex.getValue(uniformPath))
                .orElse(EnumSet.noneOf(EExtendedResourceType.class));
    }

    /**
     * Get all resource types of the elements with the given uniform paths from
     * the index.
     */
    public List<EnumSet<EExtendedResourceType>> getAllResourceTypes(List<String> uniformPaths) throws StorageException {
        List<EnumSet<EExtendedResourceType>> result = new ArrayList<>();
        // Values come back in the order of uniformPaths, with null for unknown paths; the loop
        // below turns those into empty sets, keeping positions aligned.
        List<EnumSet<EExtendedResourceType>> enumSets = delegateIndex.getValues(uniformPaths);
        for (EnumSet<EExtendedResourceType> enumSet : enumSets) {
            result.add(Optional.ofNullable(enumSet)
                    .orElse(EnumSet.noneOf(EExtendedResourceType.class)));
        }
        return result;
    }

    /**
     * Returns for each of the given uniform paths whether it is test code.
     */
    public List<Boolean> isTestCode(List<String> uniformPaths) throws StorageException {
        // The result has one flag per input path, in the same order.
        List<Boolean> result = new ArrayList<>();
        List<EnumSet<EExtendedResourceType>> resourceTypes = getAllResourceTypes(uniformPaths);
        for (EnumSet<EExtendedResourceType> resourceType : resourceTypes) {
            result.add(resourceType.contains(EExtendedResourceType.TEST_CODE));
        }
        return result;
    }

    /** Returns those of the given paths that are test code. */
    public Set<UniformPath> getTestCodePaths(Collection<UniformPath> uniformPaths) throws StorageException {
        List<UniformPath> paths = new ArrayList<>(uniformPaths);
        List<Boolean> testCode = isTestCode(CollectionUtils.map(paths, UniformPath::toString));
        Set<UniformPath> result = new HashSet<>();
        for (int i = 0; i < paths.size(); i++) {
            if (testCode.get(i)) {
                result.add(paths.get(i));
            }
        }
        return result;
    }

    /**
     * Remove all given uniform paths and their values from the index.
     */
    public void removeEntries(Collection<String> uniformPaths) throws StorageException {
        delegateIndex.removeValues(uniformPaths);
    }

    /**
     * Sets the given uniform path within the ExtendedResourceTypeIndex to test
     * code.
     */
    public void setTestCode(String uniformPath) throws StorageException {
        addResourceType(uniformPath, EExtendedResourceType.TEST_CODE);
    }

    /**
     * Marks the given uniform path within the ExtendedResourceTypeIndex with a
     * specific resource type.
     */
    public void addResourceType(String uniformPath, EExtendedResourceType resourceType) throws StorageException {
        // Adding merges with existing types instead of overwriting, for example TEST_CODE on a
        // path already marked SIMULINK_MODEL keeps both.
        delegateIndex.setOrMergeValue(
                uniformPath,
                EnumSet.of(resourceType),
                (existing, merge) -> CollectionUtils.enumUnionSet(existing, merge));
    }

    /**
     * Marks all given uniform paths within the ExtendedResourceTypeIndex with a
     * specific resource type.
     */
    public void addResourceType(List<String> uniformPaths, EExtendedResourceType resourceType) throws StorageException {
        // Each path gets its own fresh EnumSet, so later merges never share one mutable set
        // between paths.
        PairList<String, EnumSet<EExtendedResourceType>> pairList = new PairList<>();
        for (String uniformPath : uniformPaths) {
            pairList.add(uniformPath, EnumSet.of(resourceType));
        }

        delegateIndex.setOrMergeValues(pairList, (existing, merge) -> CollectionUtils.enumUnionSet(existing, merge));
    }

    /**
     * Returns all known keys in the index along with the associated values.
     */
    public PairList<String, EnumSet<EExtendedResourceType>> getAllEntries() throws StorageException {
        return delegateIndex.getAllEntries();
    }

}
