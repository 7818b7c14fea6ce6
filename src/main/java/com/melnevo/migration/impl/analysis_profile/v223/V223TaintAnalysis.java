/*
 * Builds the ordered list of migrations that move the old Taint Propagation options and findings
 * into the Potential Injection and Directory Traversal groups. First the FILENAME sanitizer
 * patterns are rewritten, then six global options are copied into both groups, then each old
 * finding is mapped to its new name and group, and Taint Graph Generation is deleted. When the
 * pre-migration text lists ABAP, a final step writes any still-missing new finding as OFF, using
 * the same NEW_TAINT_FINDINGS table.
 */
package com.melnevo.migration.impl.analysis_profile.v223;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

public class V223TaintAnalysis {

	private static final String TAINT_PROPAGATION = "Taint Propagation";
	private static final String POTENTIAL_INJECTION = "Potential Injection";
	private static final String DIRECTORY_TRAVERSAL = "Directory Traversal";

	/**
	 * Maps one old finding to a new name and group. The flag is handed unchanged to
	 * ConfigurationOptionReplacement as its last argument.
	 */
	private record TaintFindingMigration(String oldName, String newName, String group, boolean removeOldOption) {
	}

	/**
	 * The FILENAME finding appears twice, once for each new Directory Traversal finding. Both
	 * entries read the same old option, and the entry with false is added before the one with
	 * true.
	 */
	private static final List<TaintFindingMigration> NEW_TAINT_FINDINGS = List.of(
			new TaintFindingMigration("Taint Propagation - ABAP_COMMAND_INJECTION", "Potential ABAP Command Injection",
					POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - GENERIC_MODULE_EXECUTION", "User Input in Dynamic Call",
					POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - OS_COMMAND", "Potential OS Command Injection",
					POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - OTHER", "User Input in critical Statement",
					POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - SQL_INJECTION", "Potential Open SQL/ABAP SQL Injection",
					POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - USER_DEPENDENT_DB_ACCESS", "User Input in Database Query",
					POTENTIAL_INJECTION, true),
			new TaintFindingMigration("Taint Propagation - FILENAME", "Potential Directory Traversal on Client",
					DIRECTORY_TRAVERSAL, false),
			new TaintFindingMigration("Taint Propagation - FILENAME", "Potential Directory Traversal on Server",
					DIRECTORY_TRAVERSAL, true));

	public static @NonNull List<IJsonMigration> getMigrations(
			@Language("JSON") String fileContentBeforeMigration) {
		List<IJsonMigration> migrations = new ArrayList<>();
		// This step is added first, so the sanitizer patterns are already split when the later
		// option copies carry Sanitizer functions into the new groups.
		migrations.add(mapFilename());
		migrations.addAll(mapOptions());

		for (var newFinding : NEW_TAINT_FINDINGS) {
			migrations.add(new ConfigurationOptionReplacement(newFinding.oldName, TAINT_PROPAGATION, newFinding.newName,
					newFinding.group, newFinding.removeOldOption));
		}

		migrations.add(new ConfigurationOptionDeletion("Taint Graph Generation", "Taint Graph Generation"));

		try {
			// This step runs last, so only findings the replacements did not produce are set to
			// OFF. A MigrationException while reading the languages skips this step instead of
			// failing the whole list.
			if (AnalysisProfileMigrationUtils.getLanguagesInUseJson(fileContentBeforeMigration).contains("ABAP")) {
				migrations.add(disableNewFindingsIfPreviouslyAbsent());
			}
		} catch (MigrationException ignored) {
			// languages could not be determined, so the new findings are not added
		}
		return migrations;
	}

	/**
	 * Adds each new finding as OFF to its group, if the group exists but does not contain the finding yet.
	 */
	private static IJsonMigration disableNewFindingsIfPreviouslyAbsent() {
		return analysisProfile -> {
			for (var newFinding : NEW_TAINT_FINDINGS) {
				addFindingAsOffIfAbsent(analysisProfile, newFinding.newName, newFinding.group);
			}
		};
	}

	private static void addFindingAsOffIfAbsent(ObjectNode analysisProfile,
			String findingName,
			String groupName) {
		var group = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, groupName);

		// A profile without the target group is left untouched; no group is created.
		if (group == null) {
			return;
		}

		var groupOptions = CCSMAssert.checkedCast(group.get("options"), ObjectNode.class);
		// Entries that already exist, including those the replacements produced, keep their value;
		// only a missing key is written.
		if (!groupOptions.has(findingName)) {
			groupOptions.set(findingName, JsonNodeFactory.instance.textNode("OFF"));
		}
	}

	private static List<IJsonMigration> mapOptions() {
		List<IJsonMigration> migrations = new ArrayList<>();
		for (String globalOption : List.of(
				"Assume that unknown methods clear taints",
				"Ignore calls to SAP library methods",
				"Max. number of paths between statements",
				"Sanitizer functions",
				"Store partial graph on abort",
				"Support sideeffects on unused fields")) {

			// Each of the six options is copied under its own name to both groups, giving twelve
			// migrations. The Potential Injection copy passes false explicitly, while the
			// Directory Traversal copy uses the four-argument form.
			migrations.add(new ConfigurationOptionReplacement(globalOption, TAINT_PROPAGATION, globalOption,
					POTENTIAL_INJECTION, false));

			migrations.add(new ConfigurationOptionReplacement(globalOption, TAINT_PROPAGATION, globalOption,
					DIRECTORY_TRAVERSAL));
		}

		return migrations;
	}

	private static IJsonMigration mapFilename() {
		return new ConfigurationOptionMigrationBase("Sanitizer functions", TAINT_PROPAGATION) {
			@Override protected void doMigrateJson(ObjectNode analysisProfile) {
				JsonNode optionNode = options.get("Sanitizer functions");
				if (optionNode == null) {
					return;
				}

				var newPatterns = new ArrayList<String>();
				var currentValue = CollectionUtils.parseMultiValueStringToList(optionNode.asString(), true);
				for (var func : currentValue) {
					if (func.startsWith("FILENAME:")) {
						// For FILENAME:abc, FILENAME has length 8, so patternDetails is :abc. The
						// entry then becomes USER_FILE:abc followed by SERVER_FILE:abc.
						var patternDetails = func.substring("FILENAME".length()); // keeps the leading colon
						newPatterns.add("USER_FILE" + patternDetails);
						newPatterns.add("SERVER_FILE" + patternDetails);
						continue;
					}

					// Any other pattern is kept unchanged, in its original position.
					newPatterns.add(func);
				}

				// The patterns are joined back with the shared multi-value delimiter, so the
				// option stays a single string value.
				options.set("Sanitizer functions", JsonNodeFactory.instance.textNode(StringUtils.concatWithEscapeCharacter(
						newPatterns, CollectionUtils.MULTI_VALUE_DELIMITER)));
			}
		};
	}

}
