/*
 * Persists one MergeRequestDelta per merge request in a key-value store, keyed by the lower-cased
 * string form of its identifier. updateDelta bundles its arguments into a MergeRequestDelta,
 * serializes it and writes it under that key. getDelta reads the bytes back and deserializes them.
 * Both methods derive the key the same way, so a lookup finds a delta whenever the identifier
 * strings match ignoring case.
 */
package com.melnevo.index.merge_request;

import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Stores the delta additionally introduced by the latest snapshot of a merge request. The delta depends on the merge
 * base found at the analysis time.
 */
@Index(name = MergeRequestDeltaIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = {
		MergeRequestDeltaIndex.MergeRequestDelta.class})
public class MergeRequestDeltaIndex extends IndexBase implements IProjectIndex {

	/** Index ID. */
	public static final String NAME = "merge-request-delta";

	/** Constructor */
	public MergeRequestDeltaIndex(IStore store) {
		super(store);
	}

	/** Retrieve delta for a MR. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier identifier) throws StorageException {
		byte[] value = store.getWithString(createMergeRequestIdentifierKey(identifier));
		// A null result from deserialize becomes an empty Optional; a stored value of another type
		// fails the cast.
		return Optional.ofNullable((MergeRequestDelta) StorageUtils.deserialize(value));
	}

	/** Update delta for a MR. */
	public void updateDelta(MergeRequestIdentifier identifier, @Nullable MergeBaseInfo mergeBase,
							MergeRequestFindingChurnList findingChurnList,
							ImpactedSpecItemsDelta impactedSpecItemsDelta,
							@Nullable CounterSet<ETestGapState> testGapStates, @Nullable
	MergeRequestCriticalChangeInfo mergeRequestCriticalChangeInfo,
							MergeRequestFindingCount precomputedCounts) throws StorageException {
		// Each call replaces the stored delta as a whole rather than merging it with an earlier
		// one.
		store.putWithString(createMergeRequestIdentifierKey(identifier),
				StorageUtils.serialize(new MergeRequestDelta(mergeBase, findingChurnList, impactedSpecItemsDelta,
						testGapStates, mergeRequestCriticalChangeInfo, precomputedCounts)));
	}

	private static String createMergeRequestIdentifierKey(MergeRequestIdentifier identifier) {
		// Lower-casing makes identifiers whose strings differ only in case share one entry.
		return identifier.toString().toLowerCase();
	}

	// The stored value: the index annotation lists this record among its value classes, and
	// getDelta reads it back through Java serialization.
	@IndexValueClass
	public record MergeRequestDelta(
			@Nullable MergeBaseInfo mergeBase,
			MergeRequestFindingChurnList findingChurnList,
			ImpactedSpecItemsDelta impactedSpecItemsDelta,
			@Nullable CounterSet<ETestGapState> testGapStates,
			@Nullable MergeRequestCriticalChangeInfo criticalChangeInfo,
			MergeRequestFindingCount findingCounts
	) implements Serializable {

	}
}
