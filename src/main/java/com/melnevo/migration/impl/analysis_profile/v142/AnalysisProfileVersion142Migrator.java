/*
 * Builds the migrator for analysis profiles at version 142, which swaps the strings of eleven C#
 * compiler warning options for new ones. Each change is a ConfigurationOptionReplacement, and all
 * of them go together into one JsonMigrator. getHandledVersion ties the class to
 * ANALYSIS_PROFILE_VERSION_142, and getMigrator returns the same fixed set of replacements on
 * every call.
 */
package com.melnevo.migration.impl.analysis_profile.v142;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Has no fields, so one instance can build migrators for any number of profiles.
 */
public class AnalysisProfileVersion142Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		// The constant marks the profile version that these replacements belong to.
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_142;
	}

	/**
	 * Each call makes a new list and a new JsonMigrator, so no state is shared between the
	 * profiles migrated.
	 */
	@Override
	public @NonNull JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context) {
		// List.of gives an immutable list that rejects null elements, so no entry can be added or
		// removed after this point. In most entries the second and fourth strings are equal and
		// only the warning text changes. The CS8073 entry is the exception: its first and third
		// strings match, and only the level group moves from "Level 2" to "Level 5".
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionReplacement(
						"A possible null value may not be passed to a target marked with the [DisallowNull] attribute (CS8607)",
						"Compiler warning Level 1 (C# Compiler)",
						"A possible null value may not be used for a type marked with [NotNull] or [DisallowNull] (CS8607)",
						"Compiler warning Level 1 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"Expected disable, restore or enable after #pragma warning (CS1634)",
						"Compiler warning Level 1 (C# Compiler)",
						"Expected 'disable' or 'restore' after #pragma warning (CS1634)",
						"Compiler warning Level 1 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"Non-nullable field is uninitialized (CS8618)",
						"Compiler warning Level 1 (C# Compiler)",
						"Non-nullable field must contain a non-null value when exiting constructor. Consider declaring as nullable (CS8618)",
						"Compiler warning Level 1 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"Nullability of reference types in return type doesn't match the target delegate (CS8621)",
						"Compiler warning Level 1 (C# Compiler)",
						"Nullability of reference types in return type doesn't match the target delegate (possibly because of nullability attributes) (CS8621)",
						"Compiler warning Level 1 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"Nullability of reference types in type of parameter doesn't match the target delegate (CS8622)",
						"Compiler warning Level 1 (C# Compiler)",
						"Nullability of reference types in type of parameter doesn't match the target delegate (possibly because of nullability attributes) (CS8622)",
						"Compiler warning Level 1 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"The annotation for nullable reference types should only be used in code within a '#nullable' context (CS8632)",
						"Compiler warning Level 1 (C# Compiler)",
						"The annotation for nullable reference types should only be used in code within a '#nullable' annotations context (CS8632)",
						"Compiler warning Level 1 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"The switch expression does not handle all possible inputs (it is not exhaustive) (CS8509)",
						"Compiler warning Level 1 (C# Compiler)",
						"The switch expression does not handle all possible values of its input type (it is not exhaustive) (CS8509)",
						"Compiler warning Level 1 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"The entry point of the program is global script code; ignoring entry point (CS7022)",
						"Compiler warning Level 2 (C# Compiler)",
						"The entry point of the program is global code; ignoring entry point (CS7022)",
						"Compiler warning Level 2 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"The result of the expression is always the same since a value of this type is never equal to 'null' (CS8073)",
						"Compiler warning Level 2 (C# Compiler)",
						"The result of the expression is always the same since a value of this type is never equal to 'null' (CS8073)",
						"Compiler warning Level 5 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"Type does not implement the collection pattern; member is either static or not public (CS0279)",
						"Compiler warning Level 2 (C# Compiler)",
						"Type does not implement the collection pattern; member is is not a public instance or extension method (CS0279)",
						"Compiler warning Level 2 (C# Compiler)"),
				new ConfigurationOptionReplacement(
						"New protected member declared in sealed class (CS0628)",
						"Compiler warning Level 4 (C# Compiler)",
						"New protected member declared in sealed type (CS0628)",
						"Compiler warning Level 4 (C# Compiler)"));

		// The entries are handed over in the order listed above.
		return new JsonMigrator(migrations);
	}
}
