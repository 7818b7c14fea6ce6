package com.melnevo.index.simulink.signal_type;

import com.melnevo.index.simulink.LibraryBlockIdentifier;

import java.util.Map;
import java.util.Set;

/**
 * Mutable state shared across the recursive library resolution within a single model.
 *
 * <p>{@link #visitedLibraryBlocks} holds the library blocks already visited during the resolution.
 * {@link #resolvedOutputCache} memoizes the inferred outport data types per {@link LibraryBlockIdentifier}.
 */
record LibraryResolutionState(Set<LibraryBlockIdentifier> visitedLibraryBlocks,
							  Map<LibraryBlockIdentifier, Map<String, String>> resolvedOutputCache) {
}
