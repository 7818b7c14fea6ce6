/*
 * A global index that holds every MetricNotificationRules value users set up. getAllRules reads
 * all of them back in one pass, and MetricNotifier filters them by project afterwards. The @Index
 * annotation names the value class and marks the index as backed up and compressed.
 */
package com.melnevo.index.notifications.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the {@link MetricNotificationRules} that users set up. */
@Index(name = MetricNotificationRulesIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED },
		valueClasses = MetricNotificationRules.class)
public class MetricNotificationRulesIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metric-notification-rules";

	/** Constructor. */
	public MetricNotificationRulesIndex(IStore store) {
		super(store);
	}

	/** Returns all stored rule lists. */
	public List<MetricNotificationRules> getAllRules() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// Keys are ignored: the scan collects only each value's serialized bytes, and these are
		// deserialized together in one call. The result follows the order in which the scan visits
		// the entries.
		store.scan(new byte[0], (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}
}
