/*
 * Reads external analysis groups and finding type descriptions from the global
 * ExternalFindingsGroupDescriptionIndex and converts them to the value types of
 * IExternalFindingsProvider. Each public method opens the index through openIndex, loads every
 * entry and maps it one to one, so results follow the index's order and nothing is kept between
 * calls.
 */
package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.migration.spi.IExternalFindingsProvider;

import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The external findings description index provider extension. */
public class ExternalFindingsProvider implements IExternalFindingsProvider {

	@Override
	public List<IExternalFindingsProvider.Group> getGroups(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		List<ExternalAnalysisGroup> groups = openIndex(globalStorageSystem).getAllGroups();
		// Each group carries over only its name and mapping.
		return CollectionUtils.map(groups,
				group -> new IExternalFindingsProvider.Group(group.getGroupName(), group.getMapping()));
	}

	@Override
	public List<IExternalFindingsProvider.FindingType> getFindingTypes(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		List<ExternalFindingsDescription> descriptions = openIndex(globalStorageSystem).getAllDescriptions();
		// Only the type id and the name of each description are carried over.
		return CollectionUtils.map(descriptions,
				description -> new IExternalFindingsProvider.FindingType(description.getTypeId(), description.getName()));
	}

	private static ExternalFindingsGroupDescriptionIndex openIndex(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// The index is opened anew on each call, and a StorageException from the storage system
		// passes straight to the caller.
		return globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
	}
}
