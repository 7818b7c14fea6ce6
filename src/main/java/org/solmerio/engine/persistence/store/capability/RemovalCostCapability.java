package org.solmerio.engine.persistence.store.capability;

/** Capability describing whether removing a whole store is cheap, compared to removing a whole storage system. */
public class RemovalCostCapability {

	/** Whether removing a store is cheap. */
	private final boolean storeRemovalCheap;

	/** Constructor. */
	public RemovalCostCapability(boolean storeRemovalCheap) {
		this.storeRemovalCheap = storeRemovalCheap;
	}

	/** Whether removing a store is cheap. */
	public boolean isStoreRemovalCheap() {
		return storeRemovalCheap;
	}
}
