/*
 * Gives the shared clone options group-specific names for version 182. The same old name maps to a
 * code name in the Code Clones group and to a spec item name in the Specification Clones group.
 * Exclude Path Patterns is renamed only in Specification Clones. The JSON is not inspected, and a
 * new JsonMigrator is returned on every call.
 */
package com.melnevo.migration.impl.analysis_profile.v182;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion182Migrator implements IJsonFileMigrator<Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_182;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// Each replacement is bound to a group, which is what lets "Minimal clone length", "Allow
		// gaps" and "Clone instance limit" each get two different new names without clashing.
		return new JsonMigrator(
				new ConfigurationOptionReplacement("Minimal clone length", "Minimal code clone length", "Code Clones"),
				new ConfigurationOptionReplacement("Allow gaps", "Allow code gaps", "Code Clones"),
				new ConfigurationOptionReplacement("Clone instance limit", "Code clone instance limit", "Code Clones"),
				new ConfigurationOptionReplacement("Minimal clone length", "Minimal spec item clone length",
						"Specification Clones"),
				new ConfigurationOptionReplacement("Allow gaps", "Allow spec item gaps", "Specification Clones"),
				new ConfigurationOptionReplacement("Clone instance limit", "Spec item clone instance limit",
						"Specification Clones"),
				new ConfigurationOptionReplacement("Exclude Path Patterns", "Exclude Spec Item Patterns",
						"Specification Clones"));
	}

}
