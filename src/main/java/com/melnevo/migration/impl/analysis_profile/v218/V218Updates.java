/*
 * Holds the migrations for analysis profile version 218: each listed Dart rule id is kept under
 * its own id but paired with a new group name in place of the group Redundant Literals. IDS lists
 * the ids, and MIGRATION_218 builds one ConfigurationOptionReplacement per id by index, which
 * AnalysisProfileVersion218Migrator passes to a JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v218;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Has only static members; MIGRATION_218 is built once at class initialisation, so every
 * getMigrator call receives the same list.
 */
public class V218Updates {
	/**
	 * Holds 35 ids at indices 0 to 34; the replacements below look them up by position, so
	 * inserting, removing or reordering an entry here silently moves rules to other groups unless
	 * the matching lines below shift with it.
	 */
	private static final List<String> IDS = Arrays.asList("dart.avoid_final_parameters",
			"dart.avoid_init_to_null",
			"dart.avoid_redundant_argument_values",
			"dart.avoid_returning_null_for_void",
			"dart.avoid_returning_this",
			"dart.avoid_single_cascade_in_expression_statements",
			"dart.avoid_types_on_closure_parameters",
			"dart.avoid_unnecessary_containers",
			"dart.cascade_invocations", "dart.join_return_with_assignment",
			"dart.omit_local_variable_types",
			"dart.one_member_abstracts",
			"dart.prefer_expression_function_bodies",
			"dart.prefer_initializing_formals",
			"dart.type_init_formals",
			"dart.unnecessary_brace_in_string_interps",
			"dart.unnecessary_breaks",
			"dart.unnecessary_const",
			"dart.unnecessary_constructor_name",
			"dart.unnecessary_final",
			"dart.unnecessary_getters_setters",
			"dart.unnecessary_lambdas",
			"dart.unnecessary_late", "dart.unnecessary_library_directive",
			"dart.unnecessary_new",
			"dart.unnecessary_null_aware_assignments",
			"dart.unnecessary_null_in_if_null_operators",
			"dart.unnecessary_overrides",
			"dart.unnecessary_parenthesis",
			"dart.unnecessary_raw_strings",
			"dart.unnecessary_string_escapes",
			"dart.unnecessary_string_interpolations",
			"dart.unnecessary_this",
			"dart.unnecessary_to_list_in_spreads",
			"dart.use_rethrow_when_possible");

	/**
	 * The group every listed id is taken from; all 35 replacements share it.
	 */
	private static final String OLD_GROUP = "Redundant Literals";
	/**
	 * One entry per index from 0 to 34, each passing an id with OLD_GROUP and then the same id
	 * with its new group. For example, index 3 is dart.avoid_returning_null_for_void and goes to
	 * Error-prone Practices, index 13 is dart.prefer_initializing_formals and goes to
	 * Modernization, index 23 is dart.unnecessary_library_directive and goes to Comment
	 * Completeness, and index 34 is dart.use_rethrow_when_possible and goes to Imprecise Handling.
	 * A new rule needs both an id in IDS and a line here at the same index, since a list from
	 * Arrays.asList has a fixed size.
	 */
	public static final List<IJsonMigration> MIGRATION_218 =
			Arrays.asList(
					new ConfigurationOptionReplacement(IDS.getFirst(), OLD_GROUP, IDS.getFirst(), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(1), OLD_GROUP, IDS.get(1), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(2), OLD_GROUP, IDS.get(2), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(3), OLD_GROUP, IDS.get(3), "Error-prone Practices"),
					new ConfigurationOptionReplacement(IDS.get(4), OLD_GROUP, IDS.get(4), "Design Flaws"),
					new ConfigurationOptionReplacement(IDS.get(5), OLD_GROUP, IDS.get(5), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(6), OLD_GROUP, IDS.get(6), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(7), OLD_GROUP, IDS.get(7), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(8), OLD_GROUP, IDS.get(8), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(9), OLD_GROUP, IDS.get(9), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(10), OLD_GROUP, IDS.get(10), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(11), OLD_GROUP, IDS.get(11), "Design Flaws"),
					new ConfigurationOptionReplacement(IDS.get(12), OLD_GROUP, IDS.get(12), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(13), OLD_GROUP, IDS.get(13), "Modernization"),
					new ConfigurationOptionReplacement(IDS.get(14), OLD_GROUP, IDS.get(14), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(15), OLD_GROUP, IDS.get(15), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(16), OLD_GROUP, IDS.get(16), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(17), OLD_GROUP, IDS.get(17), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(18), OLD_GROUP, IDS.get(18), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(19), OLD_GROUP, IDS.get(19), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(20), OLD_GROUP, IDS.get(20), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(21), OLD_GROUP, IDS.get(21), "Design Flaws"),
					new ConfigurationOptionReplacement(IDS.get(22), OLD_GROUP, IDS.get(22), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(23), OLD_GROUP, IDS.get(23), "Comment Completeness"),
					new ConfigurationOptionReplacement(IDS.get(24), OLD_GROUP, IDS.get(24), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(25), OLD_GROUP, IDS.get(25), "Error-prone Practices"),
					new ConfigurationOptionReplacement(IDS.get(26), OLD_GROUP, IDS.get(26), "Error-prone Practices"),
					new ConfigurationOptionReplacement(IDS.get(27), OLD_GROUP, IDS.get(27), "Design Flaws"),
					new ConfigurationOptionReplacement(IDS.get(28), OLD_GROUP, IDS.get(28), "Unused Code"),
					new ConfigurationOptionReplacement(IDS.get(29), OLD_GROUP, IDS.get(29), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(30), OLD_GROUP, IDS.get(30), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(31), OLD_GROUP, IDS.get(31), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(32), OLD_GROUP, IDS.get(32), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(33), OLD_GROUP, IDS.get(33), "Bad Practice"),
					new ConfigurationOptionReplacement(IDS.get(34), OLD_GROUP, IDS.get(34), "Imprecise Handling")

			);
}
