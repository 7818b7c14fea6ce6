/*
 * A global index that stores every ProjectNotificationRules value administrators set up.
 * getAllRules returns them all for ProjectNotifier to evaluate. The @Index annotation names the
 * value class and marks the index as backed up and compressed.
 */
package com.melnevo.index.notifications.project;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the {@link ProjectNotificationRules} that administrators set up for projects. */
@Index(name = ProjectNotificationRulesIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED },
		valueClasses = ProjectNotificationRules.class)
public class ProjectNotificationRulesIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-notification-rules";

	/** Constructor. */
	public ProjectNotificationRulesIndex(IStore store) {
		super(store);
	}

	/** Returns all stored rule lists. */
	public List<ProjectNotificationRules> getAllRules() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The scan ignores keys and gathers each value's bytes. These are deserialized in a single
		// call, in the order the scan visits the entries.
		store.scan(new byte[0], (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}
}
