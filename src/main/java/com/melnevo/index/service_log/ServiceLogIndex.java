/*
 * Defines a compressed global index named "service-log" that stores a short service log paired
 * with its detailed service log. All behaviour is inherited from LogIndexBase, and the class only
 * fixes the types and name.
 */
package com.melnevo.index.service_log;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores pairs of short and detailed service logs. */
@Index(name = ServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "service-log";

	/**
	 * Hands the store to the base class unchanged.
	 */
	public ServiceLogIndex(IStore store) {
		super(store);
	}
}
