/*
 * Lists the Clang-related configuration options that are dropped from analysis profiles when they
 * are migrated to version 212. getHandledVersion names the version, and getMigrator builds a
 * JsonMigrator holding twenty-one ConfigurationOptionDeletion steps, each pairing an option string
 * with the category label named by the grouping comments.
 */
package com.melnevo.migration.impl.analysis_profile.v212;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion212Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	/**
	 * Reports the version whose migration this class supplies, which ties the deletions below to
	 * ANALYSIS_PROFILE_VERSION_212.
	 */
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_212;
	}

	/**
	 * Neither the profile content nor the context is read, so every profile gets the same deletion
	 * list whatever tools or languages it uses, unlike the version 213 and 214 migrators, which
	 * inspect the content first.
	 */
	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfileContent, EAnalysisProfileVersion.Context context) {
		// List.of makes the step list immutable and rejects null entries; several settings of one
		// check, such as the six misc-const-correctness settings, each need their own deletion
		// entry with the same category.
		return new JsonMigrator(List.of(
				// "Bad Practice" category
				new ConfigurationOptionDeletion("cppcoreguidelines-prefer-member-initializer: use assignment", "Bad Practice"),
				new ConfigurationOptionDeletion("google-global-names-in-headers: header file extensions", "Bad Practice"),
				new ConfigurationOptionDeletion("misc-const-correctness: analyze references default true", "Bad Practice"),
				new ConfigurationOptionDeletion("misc-const-correctness: analyze values default true", "Bad Practice"),
				new ConfigurationOptionDeletion("misc-const-correctness: transform pointers as values default false", "Bad Practice"),
				new ConfigurationOptionDeletion("misc-const-correctness: transform references default true", "Bad Practice"),
				new ConfigurationOptionDeletion("misc-const-correctness: transform values default true", "Bad Practice"),
				new ConfigurationOptionDeletion("misc-const-correctness: warn pointers as values default false", "Bad Practice"),

				// "Design Flaws" category
				new ConfigurationOptionDeletion("clang-analyzer-cplusplus.VirtualCallModeling", "Design Flaws"),
				new ConfigurationOptionDeletion("google-build-namespaces: header file extensions", "Design Flaws"),
				new ConfigurationOptionDeletion("misc-definitions-in-headers: header file extensions", "Design Flaws"),
				new ConfigurationOptionDeletion("misc-definitions-in-headers: use header file extension", "Design Flaws"),

				// "Naming" category
				new ConfigurationOptionDeletion("readability-identifier-naming: hungarian notation  c string  char printer", "Naming"),
				new ConfigurationOptionDeletion("readability-identifier-naming: hungarian notation  c string  wide char printer", "Naming"),

				// "Error-prone Practices" category
				new ConfigurationOptionDeletion("bugprone-dynamic-static-initializers: header file extensions", "Error-prone Practices"),
				new ConfigurationOptionDeletion("bugprone-suspicious-include: header file extensions", "Error-prone Practices"),
				new ConfigurationOptionDeletion("bugprone-suspicious-include: implementation file extensions", "Error-prone Practices"),
				new ConfigurationOptionDeletion("cert-dcl21-cpp", "Error-prone Practices"),
				new ConfigurationOptionDeletion("llvm-header-guard: header file extensions", "Error-prone Practices"),

				// "Possible Bugs" category
				new ConfigurationOptionDeletion("clang-analyzer-nullability.NullabilityBase", "Possible Bugs"),
				new ConfigurationOptionDeletion("clang-analyzer-core.DynamicTypePropagation", "Possible Bugs")

		));
	}
}
