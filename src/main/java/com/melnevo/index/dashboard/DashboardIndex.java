package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the dashboards by their IDs. */
@Index(name = DashboardIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED },
		valueClasses = DashboardDescriptor.class)
public class DashboardIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "dashboards";

	/** Constructor. */
	public DashboardIndex(IStore store) {
		super(store);
	}

	/** Returns the dashboard with the given ID, or {@code null}. */
	public @Nullable DashboardDescriptor getDashboard(UUID id) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(id.toString()));
	}

	/** Returns the existing dashboards of the given IDs. */
	public List<DashboardDescriptor> getDashboards(Collection<UUID> ids) throws StorageException {
		List<String> keys = new ArrayList<>(ids.size());
		for (UUID id : ids) {
			keys.add(id.toString());
		}
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		for (byte[] value : store.getWithStrings(keys)) {
			if (value != null) {
				dashboards.add(StorageUtils.deserialize(value));
			}
		}
		return dashboards;
	}

	/** Returns all dashboards, as a modifiable list. */
	public List<DashboardDescriptor> getAllDashboards() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> values.add(value));
		return new ArrayList<>(StorageUtils.deserializeValues(values));
	}

	/** Stores the dashboard under its ID, replacing a former version. */
	public void storeDashboard(DashboardDescriptor dashboard) throws StorageException {
		store.putWithString(dashboard.getId().toString(), StorageUtils.serialize(dashboard));
	}

	/** Removes the dashboard with the given ID. */
	public void removeDashboard(UUID id) throws StorageException {
		store.removeWithString(id.toString());
	}
}
