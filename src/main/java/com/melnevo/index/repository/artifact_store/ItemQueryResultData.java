/*
 * Pairs a set of artifact store items with the kind of synchronization that produced them. The
 * constructor is private and reached only through four factories, each fixing one
 * EArtifactStoreSynchronizationType, so the type always matches how the items were gathered.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Collection;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

public final class ItemQueryResultData {

	private final Set<ArtifactStoreItemData> items;
	private final EArtifactStoreSynchronizationType synchronizationType;

	private ItemQueryResultData(
			Collection<ArtifactStoreItemData> items,
			EArtifactStoreSynchronizationType synchronizationType
	) {
		// Set.copyOf makes an immutable copy, drops duplicate items, and throws
		// NullPointerException for a null collection or a null element.
		this.items = Set.copyOf(items);
		this.synchronizationType = synchronizationType;
	}

	public static ItemQueryResultData forIncrementalSynchronizationWithAddedKeys(Collection<ArtifactStoreItemData> addedItems) {
		return new ItemQueryResultData(addedItems, EArtifactStoreSynchronizationType.INCREMENTAL);
	}

	public static ItemQueryResultData forFullSynchronizationWithAllKeys(Collection<ArtifactStoreItemData> allItems) {
		return new ItemQueryResultData(allItems, EArtifactStoreSynchronizationType.FULL);
	}

	public static ItemQueryResultData forTimeRangeSynchronizationWithDateKeys(Collection<ArtifactStoreItemData> dateItems) {
		return new ItemQueryResultData(dateItems, EArtifactStoreSynchronizationType.TIME_RANGE);
	}

	public static ItemQueryResultData forNoSynchronization() {
		// NONE always comes with an empty item set.
		return new ItemQueryResultData(CollectionUtils.emptyList(), EArtifactStoreSynchronizationType.NONE);
	}

	public Set<ArtifactStoreItemData> getItems() {
		return items;
	}

	public EArtifactStoreSynchronizationType getSynchronizationType() {
		return synchronizationType;
	}

}
