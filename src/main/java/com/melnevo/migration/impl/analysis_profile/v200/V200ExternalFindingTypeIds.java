/*
 * Turns the groups and finding types reported by the external findings provider into option
 * renames. Each group carries a regular expression. For every finding type, getMigrations picks
 * the first group, in provider order, whose pattern matches the whole type ID. It then emits a
 * replacement that renames the option from the type's name to its ID inside that group.
 */
package com.melnevo.migration.impl.analysis_profile.v200;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.spi.MelnevoServiceLoader;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.spi.IExternalFindingsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

public final class V200ExternalFindingTypeIds {

	private static final IExternalFindingsProvider EXTERNAL_FINDINGS_PROVIDER = MelnevoServiceLoader
			.loadExactlyOne(IExternalFindingsProvider.class);

	private V200ExternalFindingTypeIds() {
	}

	/**
	 * Returns one migration per external finding type whose ID matches a group mapping, renaming the option from the
	 * finding type name to its ID within that group.
	 */
	public static List<IJsonMigration> getMigrations(GlobalStorageSystem globalStorageSystem) throws StorageException {
		var groups = EXTERNAL_FINDINGS_PROVIDER.getGroups(globalStorageSystem);
		var findingTypes = EXTERNAL_FINDINGS_PROVIDER.getFindingTypes(globalStorageSystem);

		// With no groups nothing can match, and with no finding types nothing needs renaming, so
		// both cases return an empty list before any pattern is compiled.
		if (groups.isEmpty() || findingTypes.isEmpty()) {
			return Collections.emptyList();
		}

		PairList<String, Pattern> groupMappings = new PairList<>(groups.size());
		for (IExternalFindingsProvider.Group group : groups) {
			groupMappings.add(group.groupName(), Pattern.compile(group.mapping()));
		}

		List<IJsonMigration> migrations = new ArrayList<>(findingTypes.size());
		for (IExternalFindingsProvider.FindingType findingType : findingTypes) {
			String groupName = findGroupName(groupMappings, findingType.typeId());
			// A finding type whose ID fits no group's pattern produces no migration and is
			// skipped.
			if (groupName == null) {
				continue;
			}
			migrations.add(new ConfigurationOptionReplacement(
					findingType.name(), groupName, findingType.typeId(), groupName));
		}
		return migrations;
	}

	private static @Nullable String findGroupName(PairList<String, Pattern> groupMappings, String typeId) {
		for (int i = 0; i < groupMappings.size(); i++) {
			// matches() needs the whole ID to fit, so a mapping "ext-.*" accepts "ext-12" but not
			// "my-ext-12"; returning on the first hit means earlier groups win when several
			// patterns match.
			if (groupMappings.getSecond(i).matcher(typeId).matches()) {
				return groupMappings.getFirst(i);
			}
		}
		return null;
	}
}
