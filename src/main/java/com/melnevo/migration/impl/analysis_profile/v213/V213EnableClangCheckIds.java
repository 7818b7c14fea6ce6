package com.melnevo.migration.impl.analysis_profile.v213;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Arrays;
import java.util.List;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Sets the new check ids of the external Clang analysis to the enablement of the "Other" check id, unless they are
 * already configured or "Other" is off or undecided.
 */
public class V213EnableClangCheckIds implements IJsonMigration {

	/**
	 * This must match the stored analysis group name exactly, because the group is looked up by
	 * this string.
	 */
	public static final String EXTERNAL_CLANG_ANALYSIS_GROUP = "Static analysis (Clang)";
	public static final String OTHER_CHECK_ID = "Other";
	/**
	 * These are the check ids that split out of "Other". They copy the enablement of "Other" only
	 * where the profile has no entry for them yet.
	 */
	private static final List<String> NEW_CLANG_CHECK_IDS = Arrays.asList("Error handling",
			"Coding conventions (Apple)", "C++ object lifecycle", "C++ move semantics", "Security error",
			"Unused code", "Tainted data used", "Stream handling error", "Performance", "CERT Environment (ENV)",
			"Code clone", "WebKit coding guidelines", "Type Error", "Suspicious operation", "General", "Lock checker",
			"Fuchsia Handle Error", "Unix Stream API Error", "debug", "Core Foundation/Objective-C",
			"ARC and @properties", "ARC Casting Rules", "ARC Parse Issue", "ARC Retain Cycle", "ARC Semantic Issue",
			"ARC Weak References", "API Notes Issue", "AST Deserialization Issue", "AST Serialization Issue",
			"Backend Issue", "Codegen ABI Check", "Command line", "Concepts Issue", "Coroutines Issue",
			"Generics Issue", "Lambda Issue", "Cocoa API Issue", "Documentation Issue", "Format String Issue",
			"Dependency Directive Source Scanner Issue", "Modules Issue", "Deprecations", "#pragma message Directive",
			"Inline Assembly Issue", "Instrumentation Issue", "Lexical or Preprocessor Issue", "Parse Issue",
			"Nullability Issue", "OpenMP Issue", "Refactoring Invocation Issue", "Related Result Type Issue",
			"Semantic Issue", "SourceMgr Reported Issue", "Undefined Behavior Sanitizer", "Unused Entity Issue",
			"Value Conversion Issue", "User-Defined Issue", "Verification", "VTable ABI Issue"
	);

	/**
	 * This returns the shared list itself, so callers must not modify it. Arrays.asList allows
	 * set() but not add().
	 */
	public static List<String> getCheckIdsToEnable() {
		return NEW_CLANG_CHECK_IDS;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		ObjectNode analysisGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile,
				EXTERNAL_CLANG_ANALYSIS_GROUP);

		// no Clang analysis in analysis profile, no migration needed
		if (analysisGroup == null) {
			return;
		}

		// The cast assumes "options" is a JSON object whenever it is present. Any other node type
		// would throw ClassCastException.
		ObjectNode findingEnablements = (ObjectNode) analysisGroup.get("options");

		// no findings enablements or no "Other" enablement, no migration needed
		if (findingEnablements == null || !findingEnablements.has(OTHER_CHECK_ID)) {
			return;
		}

		JsonNode otherCheckIdEnablement = findingEnablements.get(OTHER_CHECK_ID);
		// For a non-text node, asString gives its textual form rather than a stored enum name, so
		// the OFF/UNDECIDED check below would not match it.
		String enablementValue = otherCheckIdEnablement.asString();
		// if the "Other" check id is set off or undecided, we can't extrapolate any enablement values for the new check
		// ids
		if (EFindingEnablement.OFF.name().equals(enablementValue) || EFindingEnablement.UNDECIDED.name().equals(enablementValue)) {
			return;
		}

		// Existing entries are never overwritten, which keeps choices the user already made.
		// Running this a second time changes nothing.
		for (String newCheckId : NEW_CLANG_CHECK_IDS) {
			if (!findingEnablements.has(newCheckId)) {
				// Every new id gets the same value as "Other". For example, "Other" = "RED" sets
				// "Performance" and the others to "RED".
				findingEnablements.put(newCheckId, enablementValue);
			}
		}
	}
}
