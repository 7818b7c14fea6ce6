package com.melnevo.index.dashboard.templates;

import java.util.ArrayList;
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

/** Stores the dashboard templates by their IDs. */
@Index(name = DashboardTemplateIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED },
		valueClasses = DashboardTemplateDescriptor.class)
public class DashboardTemplateIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "dashboard-templates";

	/** Constructor. */
	public DashboardTemplateIndex(IStore store) {
		super(store);
	}

	/** Returns the template stored under the given key, or null. */
	public @Nullable DashboardTemplateDescriptor getValue(String key) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(key));
	}

	/** Returns the template with the given ID, or null. */
	public @Nullable DashboardTemplateDescriptor getDashboardTemplate(UUID id) throws StorageException {
		return getValue(id.toString());
	}

	/** Stores the template under the given key, replacing a former one. */
	public void setValue(String key, DashboardTemplateDescriptor template) throws StorageException {
		store.putWithString(key, StorageUtils.serialize(template));
	}

	/** Returns all templates. */
	public List<DashboardTemplateDescriptor> getAllDashboardTemplates() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}
}
