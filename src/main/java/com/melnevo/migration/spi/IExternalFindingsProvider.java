package com.melnevo.migration.spi;

import com.melnevo.core.spi.IMelnevoService;

import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Gives analysis profile migrations access to the stored external finding groups and types. */
public interface IExternalFindingsProvider extends IMelnevoService {

	/** Returns the external finding groups. */
	List<Group> getGroups(GlobalStorageSystem globalStorageSystem) throws StorageException;

	/** Returns the external finding types. */
	List<FindingType> getFindingTypes(GlobalStorageSystem globalStorageSystem) throws StorageException;

	/**
	 * An external finding group.
	 *
	 * @param groupName
	 *            the name of the group.
	 * @param mapping
	 *            the pattern matching the IDs of the finding types in the group.
	 */
	record Group(String groupName, String mapping) {
	}

	/**
	 * An external finding type.
	 *
	 * @param typeId
	 *            the ID of the type.
	 * @param name
	 *            the name of the type.
	 */
	record FindingType(String typeId, String name) {
	}
}
