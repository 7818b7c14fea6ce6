/*
 * Builds, once at class load, the ordered list of Swiftlint option migrations used for version
 * 215: value replacements come first, then deletions, then renames. The value replacement for
 * expiring_todo.date_delimiters refers to the option by its old key, which the rename list later
 * gives the .yaml_config suffix, so the list keeps value changes ahead of renames.
 */
package com.melnevo.migration.impl.analysis_profile.v215;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionValueReplacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * Updates the Swiftlint external analysis options:
 * <ul>
 *     <li>
 *         Replaces option values of a few options, matching the option values case-insensitively.
 *     </li>
 *     <li>
 *         Deletes a number of options.
 *     </li>
 *     <li>
 *         Renames a few options by adding the {@code .yaml_config} suffix.
 *     </li>
 * </ul>
 */
public class V215SwiftlintUpdate {
	
	public static final List<IJsonMigration> MIGRATIONS = createMigrations();

	private static List<IJsonMigration> createMigrations() {
		// Copying into an ArrayList is needed because the List.of results are immutable, and
		// calling addAll on them would throw UnsupportedOperationException.
		List<IJsonMigration> result = new ArrayList<>(getValueMigrations());
		result.addAll(getRemoveMigrations());
		result.addAll(getRenameMigrations());
		return result;
	}
	
	private static @NonNull List<IJsonMigration> getValueMigrations() {
		// Example: a validates_start_with_lowercase value of TRUE, matched case-insensitively,
		// becomes error, and false becomes off. The date_delimiters value written on one line with
		// a comma becomes two lines, with opening and closing separated by a newline. Map.of
		// throws on duplicate keys when the class loads, so each old value may appear only once
		// per option.
		return List.of(
				ConfigurationOptionValueReplacement.withCaseInsensitive("generic_type_name.validates_start_with_lowercase",
						"Naming", Map.of(
								"false", "off",
								"true", "error"
						)),
				ConfigurationOptionValueReplacement.withCaseInsensitive("identifier_name.validates_start_with_lowercase",
						"Naming", Map.of(
								"false", "off",
								"true", "error"
						)),
				ConfigurationOptionValueReplacement.withCaseInsensitive("type_name.validates_start_with_lowercase",
						"Naming", Map.of(
								"false", "off",
								"true", "error"
						)),
				ConfigurationOptionValueReplacement.withCaseInsensitive("expiring_todo.date_delimiters",
						"Task Tags", Map.of(
								"opening: \"[\", closing: \"]\"", "opening: \"[\"\nclosing: \"]\""
						))
		);
	}

	private static @NonNull List<IJsonMigration> getRemoveMigrations() {
		// Sixteen deletions; a rule and each of its dotted sub-options, such as unused_import and
		// its three settings, are removed by separate entries.
		return List.of(
				new ConfigurationOptionDeletion("anyobject_protocol", "Bad Practice"),
				new ConfigurationOptionDeletion("inert_defer", "Design Flaws"),
				new ConfigurationOptionDeletion("redundant_optional_initialization", "Bad Practice"),
				new ConfigurationOptionDeletion("unused_capture_list", "Unused Code"),
				new ConfigurationOptionDeletion("operator_whitespace", "Formatting"),
				new ConfigurationOptionDeletion("capture_variable", "Bad Practice"),
				new ConfigurationOptionDeletion("explicit_self", "Bad Practice"),
				new ConfigurationOptionDeletion("typesafe_array_init", "Error-prone Practices"),
				new ConfigurationOptionDeletion("unused_declaration", "Unused Code"),
				new ConfigurationOptionDeletion("unused_declaration.include_public_and_open", "Unused Code"),
				new ConfigurationOptionDeletion("unused_declaration.related_usrs_to_skip", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import.require_explicit_imports", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import.allowed_transitive_imports", "Unused Code"),
				new ConfigurationOptionDeletion("unused_import.always_keep_imports", "Unused Code"),
				new ConfigurationOptionDeletion("private_unit_test.regex", "Disabled Tests")
		);
	}

	private static @NonNull List<IJsonMigration> getRenameMigrations() {
		// Each rename only appends .yaml_config to the old key; the third argument repeats the
		// category label used elsewhere for that option, as with Task Tags in the value list.
		return List.of(
				new ConfigurationOptionReplacement("expiring_todo.date_delimiters",
						"expiring_todo.date_delimiters.yaml_config", "Task Tags"),
				new ConfigurationOptionReplacement("file_types_order.order",
						"file_types_order.order.yaml_config", "Member Ordering"),
				new ConfigurationOptionReplacement("type_contents_order.order",
						"type_contents_order.order.yaml_config", "Member Ordering"));
	}

}
