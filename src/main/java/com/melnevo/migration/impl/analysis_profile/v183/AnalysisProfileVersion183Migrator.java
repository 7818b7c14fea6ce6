/*
 * Deletes eleven check options for version 183 analysis profiles, each from the group named beside
 * it. The JSON is never inspected; every call returns a new JsonMigrator built from
 * ConfigurationOptionDeletion entries.
 */
package com.melnevo.migration.impl.analysis_profile.v183;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion183Migrator implements IJsonFileMigrator<Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_183;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// Each name must match the option text stored in profiles exactly, character for
		// character. Eight of the eleven deletions target the Possible Bugs group, and Bad
		// Practice, Error-prone Practices and Memory Leaks lose one option each.
		return new JsonMigrator(
				new ConfigurationOptionDeletion("Buffer is being written before its old content has been used",
						"Bad Practice"),
				new ConfigurationOptionDeletion("Address of an auto-variable is returned", "Error-prone Practices"),
				new ConfigurationOptionDeletion("Possible leak in public functin", "Memory Leaks"),
				new ConfigurationOptionDeletion("Address of function parameter returned", "Possible Bugs"),
				new ConfigurationOptionDeletion("Deallocating a deallocated pointer", "Possible Bugs"),
				new ConfigurationOptionDeletion("Pointer to local array variable returned", "Possible Bugs"),
				new ConfigurationOptionDeletion("Reading from an empty container", "Possible Bugs"),
				new ConfigurationOptionDeletion("The allocated size is not a multiple of the underlying type's size",
						"Possible Bugs"),
				new ConfigurationOptionDeletion("Using an uninitialized string", "Possible Bugs"),
				new ConfigurationOptionDeletion("Using an uninitialized variable", "Possible Bugs"),
				new ConfigurationOptionDeletion("Wrong pipe parameter size", "Possible Bugs"));
	}

}
