package com.melnevo.index.resource.rust.reparsing_dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.BidirectionalListIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Persistent index of cross-file reparsing dependency tokens for Rust files.
 *
 * <p>
 * Uses {@link BidirectionalListIndex} for directionality support.
 *
 * <ul>
 * <li>Forward map: uniform path &rarr; list of dependency tokens</li>
 * <li>Backward index: dependency token &rarr; list of dependent uniform paths</li>
 * </ul>
 *
 * <p>
 * Token prefixes avoid collisions between crate tokens and file tokens:
 * <ul>
 * <li>{@code "crate:serde"} &mdash; dependency on an external crate</li>
 * <li>{@code "file:src/auth/login.rs"} &mdash; dependency on a specific file</li>
 * </ul>
 */
@Index(name = RustCrossFileReparseDependencyIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
                        EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS})
public class RustCrossFileReparseDependencyIndex extends IndexBase implements IProjectIndex {

    /** Index name used in the Index annotation. */
    public static final String INDEX_NAME = "rust-cross-file-reparse-dependency";

    /** Prefix for file dependency tokens (e.g. {@code "file:src/auth/login.rs"}). */
    public static final String FILE_TOKEN_PREFIX = "file:";

    /** Prefix for crate dependency tokens (e.g. {@code "crate:serde"}). */
    public static final String CRATE_TOKEN_PREFIX = "crate:";

    /** The delegate index that handles the forward and backward mappings. */
    private final BidirectionalListIndex<Integer, Integer> delegate;

    /**
     * Creates a new persistent index of cross-file reparse dependency tokens for Rust files backed by the given store.
     */
    public RustCrossFileReparseDependencyIndex(IStore store) {
        super(store, true);
        this.delegate = new BidirectionalListIndex<>(new DelegatingPartitionStore(store, "d"));
    }

    /**
     * Builds a file dependency token from a uniform path.
     *
     * @param uniformPath the uniform path of the dependent file (e.g. {@code "src/auth/login.rs"})
     * @return the dependency token (e.g. {@code "file:src/auth/login.rs"})
     */
    public static String buildFileToken(String uniformPath) {
        return FILE_TOKEN_PREFIX + uniformPath;
    }

    /**
     * Builds a crate dependency token from a crate name.
     *
     * @param crateName the external crate name (e.g. {@code "serde"})
     * @return the dependency token (e.g. {@code "crate:serde"})
     */
    public static String buildCrateToken(String crateName) {
        return CRATE_TOKEN_PREFIX + crateName;
    }

    /**
     * Updates the forward mapping (uniform path &rarr; dependency tokens) and the backwards index
     * (dependency token &rarr; uniform paths).
     *
     * @param updatedDepTokensPerPath the list of updated/added dependency tokens per uniform paths
     * @param removedPaths the list of uniform paths that need to be removed from the backwards index
     */
    public void putUpdatedValuesForChangedPaths(Map<String, ? extends List<String>> updatedDepTokensPerPath,
            List<String> removedPaths) throws StorageException {
        // Removed paths are abbreviated together with keys and tokens so that a single
        // abbreviation map covers every string passed to the delegate.
        Set<String> allUnabbreviatedKeyAndValues = new HashSet<>();
        allUnabbreviatedKeyAndValues.addAll(updatedDepTokensPerPath.keySet());
        updatedDepTokensPerPath.values().forEach(allUnabbreviatedKeyAndValues::addAll);
        allUnabbreviatedKeyAndValues.addAll(removedPaths);

        // Building the map in one call abbreviates each distinct string once, even when a token is
        // shared by many paths.
        Map<String, Integer> abbreviationMap = store.getAbbreviator()
                .buildAbbreviationMap(allUnabbreviatedKeyAndValues);

        // Keys and values are the abbreviated integers; the delegate never sees the strings
        // themselves.
        Map<Integer, ArrayList<Integer>> updatedAbbreviatedValues = new HashMap<>();
        for (Map.Entry<String, ? extends List<String>> entry : updatedDepTokensPerPath.entrySet()) {
            Integer abbreviatedUniformPath = abbreviationMap.get(entry.getKey());
            // Token order and duplicates from the input list are kept as given.
            ArrayList<Integer> abbreviatedDepTokens = entry.getValue().stream()
                    .map(abbreviationMap::get)
                    .collect(Collectors.toCollection(ArrayList::new));
            // A path mapped to an empty list is still put, so its previous tokens are replaced by
            // nothing rather than kept.
            updatedAbbreviatedValues.put(abbreviatedUniformPath, abbreviatedDepTokens);
        }

        List<Integer> removedAbbreviatedPaths = removedPaths.stream()
                .map(abbreviationMap::get)
                .collect(Collectors.toList());

        // One call hands over both updates and removals, so the forward map and the backward index
        // are changed in the same step.
        delegate.updateValues(updatedAbbreviatedValues, removedAbbreviatedPaths);
    }

    /**
     * Retrieves the dependent uniform paths for the given dependency tokens from the backwards index.
     *
     * @param depTokens the dependency tokens to get dependent uniform paths for
     * @return a list of all dependent uniform paths for the specific dependency tokens. For a given dependency token,
     *         if it could not be found in the backwards index, the entry in the result list will be {@code null} (not
     *         empty) in order to be able to distinguish zero dependent paths from entries that could not be found.
     */
    public List<@Nullable List<String>> getPathsDependingOnTokens(List<String> depTokens) throws StorageException {
        List<Integer> abbreviatedTokens = store.getAbbreviator().abbreviate(depTokens);
        // The result list is parallel to the token list: entry i belongs to token i and is null
        // when the token has no backward entry.
        List<@Nullable ArrayList<Integer>> abbreviatedResults = delegate.getKeysForValues(abbreviatedTokens);
        // Null entries must survive unabbreviation, because callers use them to tell unknown
        // tokens from tokens without dependents.
        return unabbreviateListOfLists(abbreviatedResults);
    }

    /**
     * Validates the consistency of the forward and backward mappings.
     *
     * @return a list of error messages if inconsistencies are found or empty list if everything is fine. The error
     * messages are for internal use only and users of this API should not depend on them.
     */
    @VisibleForTesting
    public List<String> validateIndexConsistency() throws StorageException {
        return delegate.validateIndexConsistency();
    }

    /**
     * Unabbreviates a list of abbreviated lists. <code>null</code> values are kept.
     */
    private @NonNull List<@Nullable List<String>> unabbreviateListOfLists(
            List<@Nullable ArrayList<Integer>> abbreviatedResultLists) throws StorageException {
        // Paths shared by several tokens are collected once, so each is looked up only once.
        Set<Integer> allAbbreviatedPaths = new HashSet<>();
        abbreviatedResultLists.stream()
                .filter(Objects::nonNull)
                .forEach(allAbbreviatedPaths::addAll);

        // A single bulk lookup resolves all paths, rather than one lookup per result list.
        Map<Integer, String> unabbreviationMap = store.getAbbreviator().buildUnabbreviationMap(allAbbreviatedPaths);

        List<@Nullable List<String>> result = new ArrayList<>();
        for (ArrayList<Integer> abbreviatedResultList : abbreviatedResultLists) {
            // Null is kept at the same position so the result stays aligned with the requested
            // tokens.
            if (abbreviatedResultList == null) {
                result.add(null);
                continue;
            }
            result.add(abbreviatedResultList.stream().map(unabbreviationMap::get).collect(Collectors.toList()));
        }
        return result;
    }

}
