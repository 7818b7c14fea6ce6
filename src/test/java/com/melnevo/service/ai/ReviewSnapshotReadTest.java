/*
 * Builds an index layer over an in-memory partitioned store, writes a value, opens a snapshot read
 * handle, then changes the live store and checks that the snapshot returns only the data present
 * when it was opened.
 */
package com.melnevo.service.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/** The agentic review reads its data from a snapshot that later writes to the live storage do not change. */
class ReviewSnapshotReadTest {

	@Test
	void snapshotKeepsTheDataOfItsOpening() throws Exception {
		IndexLayer live = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());
		IStore store = live.openRawGlobalStorageSystem().openStore("reviews");
		store.put(new byte[] { 1 }, new byte[] { 10 });

		// Opened after key 1 holds 10 and before the writes below.
		try (IndexLayer.SnapshotReadHandle handle = live.openSnapshotReadHandle(new InternalProjectId("p"))) {
			store.put(new byte[] { 1 }, new byte[] { 11 });
			store.put(new byte[] { 2 }, new byte[] { 20 });

			assertTrue(handle.isSnapshot());
			IStore snapshot = handle.getIndexLayer().openRawGlobalStorageSystem().openStore("reviews");
			// Key 1 still reads 10 rather than 11, and key 2, added after opening, is absent.
			assertArrayEquals(new byte[] { 10 }, snapshot.get(new byte[] { 1 }));
			assertNull(snapshot.get(new byte[] { 2 }));
		}
	}
}
