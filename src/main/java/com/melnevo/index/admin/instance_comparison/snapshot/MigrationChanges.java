package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionReplacement;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * The renames and deletions of checks and options that the analysis profile migrations apply to an older analysis
 * profile. The instance comparison uses them to map the data of an instance with an older profile to the names of
 * the current one.
 */
public final class MigrationChanges {

	/** Renamed options (checks) of analysis groups, by old group name and old option name. */
	private final TwoDimHashMap<String, String, ConfigurationOptionReplacement> renamesByGroupAndOptionName =
			new TwoDimHashMap<>();

	/** Renamed global options, by old and new option name. */
	private final TwoDimHashMap<String, String, GlobalOptionReplacement> renamedGlobalOptions = new TwoDimHashMap<>();

	/** Deleted options of analysis groups as group name and option name. */
	private final Set<Pair<String, String>> groupsWithDeletedOptions = new HashSet<>();

	/** The names of the deleted options of analysis groups. */
	private final Set<String> deletedOptions = new HashSet<>();

	/** The names of the deleted global options. */
	private final Set<String> globalOptionDeletions = new HashSet<>();

	private MigrationChanges() {
	}

	/** Creates empty changes. */
	public static MigrationChanges create() {
		return new MigrationChanges();
	}

	/** Adds the rename of an option of an analysis group. */
	public void addConfigurationOptionRename(ConfigurationOptionReplacement replacement) {
		renamesByGroupAndOptionName.putValue(replacement.getOldGroupName(), replacement.getOldOptionName(),
				replacement);
	}

	/** Adds the rename of a global option. */
	public void addGlobalOptionReplacement(GlobalOptionReplacement replacement) {
		renamedGlobalOptions.putValue(replacement.getOldOptionName(), replacement.getNewOptionName(), replacement);
	}

	/** Adds the deletion of an option of an analysis group. */
	public void addOptionDeletion(String groupName, String optionName) {
		groupsWithDeletedOptions.add(new Pair<>(groupName, optionName));
		deletedOptions.add(optionName);
	}

	/** Adds the deletion of a global option. */
	public void addGlobalOptionDeletion(String optionName) {
		globalOptionDeletions.add(optionName);
	}

	/** Adds all the given changes to these. */
	public void addChanges(MigrationChanges other) {
		renamesByGroupAndOptionName.putAll(other.renamesByGroupAndOptionName);
		renamedGlobalOptions.putAll(other.renamedGlobalOptions);
		groupsWithDeletedOptions.addAll(other.groupsWithDeletedOptions);
		deletedOptions.addAll(other.deletedOptions);
		globalOptionDeletions.addAll(other.globalOptionDeletions);
	}

	/** Whether there are no changes at all. */
	public boolean isEmpty() {
		return renamesByGroupAndOptionName.isEmpty() && renamedGlobalOptions.isEmpty()
				&& groupsWithDeletedOptions.isEmpty() && globalOptionDeletions.isEmpty();
	}

	/** Renamed options of analysis groups, by old group name and old option name. */
	public TwoDimHashMap<String, String, ConfigurationOptionReplacement> getRenamesByGroupAndOptionName() {
		return renamesByGroupAndOptionName;
	}

	/** Renamed global options, by old and new option name. */
	public TwoDimHashMap<String, String, GlobalOptionReplacement> getRenamedGlobalOptions() {
		return renamedGlobalOptions;
	}

	/** Deleted options of analysis groups as pairs of group name and option name. */
	public Set<Pair<String, String>> getGroupsWithDeletedOptions() {
		return groupsWithDeletedOptions;
	}

	/** The names of the deleted options of analysis groups. */
	public Set<String> getDeletedOptions() {
		return deletedOptions;
	}

	/** The names of the deleted global options. */
	public Set<String> getGlobalOptionDeletions() {
		return globalOptionDeletions;
	}
}
