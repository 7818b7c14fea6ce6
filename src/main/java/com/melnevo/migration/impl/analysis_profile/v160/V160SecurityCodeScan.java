/*
 * Builds one group move for each of the 36 SecurityCodeScan check ids, once, when the class is
 * initialized. Each move takes a check from the single old combined group into a themed group such
 * as Potential Injection or Weak Cryptography. AnalysisProfileVersion160Migrator runs the
 * resulting list.
 */
package com.melnevo.migration.impl.analysis_profile.v160;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V160SecurityCodeScan {

	/**
	 * Maps each check id to its new group name; each check id appears once, but several can share
	 * a group, e.g. SCS0001, SCS0002 and SCS0003 all go to Potential Injection.
	 */
	private static final Map<String, String> NEW_GROUPS_BY_CHECK_ID = new HashMap<>() {{
		put("SCS0001", "Potential Injection");
		put("SCS0002", "Potential Injection");
		put("SCS0003", "Potential Injection");
		put("SCS0004", "Insufficient Authority Checks");
		put("SCS0005", "Weak Cryptography");
		put("SCS0006", "Weak Cryptography");
		put("SCS0007", "External Entities");
		put("SCS0008", "Critical and Suspicious Statements");
		put("SCS0009", "Critical and Suspicious Statements");
		put("SCS0010", "Weak Cryptography");
		put("SCS0011", "Potential Injection");
		put("SCS0012", "Weak Cryptography");
		put("SCS0013", "Weak Cryptography");
		put("SCS0014", "Potential Injection");
		put("SCS0015", "Hard-Coded Credentials");
		put("SCS0016", "Cross-Client Access");
		put("SCS0017", "Unsanitized User Input");
		put("SCS0018", "Directory Traversal");
		put("SCS0019", "Insufficient Authority Checks");
		put("SCS0020", "Potential Injection");
		put("SCS0021", "Unsanitized User Input");
		put("SCS0022", "Unsanitized User Input");
		put("SCS0023", "Critical and Suspicious Statements");
		put("SCS0024", "Potential Injection");
		put("SCS0025", "Potential Injection");
		put("SCS0026", "Potential Injection");
		put("SCS0027", "Cross-Client Access");
		put("SCS0028", "Potential Injection");
		put("SCS0029", "Cross-Client Access");
		put("SCS0030", "Cross-Client Access");
		put("SCS0031", "Potential Injection");
		put("SCS0032", "Weak Cryptography");
		put("SCS0033", "Weak Cryptography");
		put("SCS0034", "Weak Cryptography");
		put("SCS0035", "Potential Injection");
		put("SCS0036", "Potential Injection");
	}};

	/** Group rename migrations. */
	public static final List<ConfigurationOptionReplacement> MIGRATION_160_CHECK_MIGRATIONS = createGroupReplacements();

	/**
	 * A compile-time constant, so it is inlined and already set when createGroupReplacements runs,
	 * even though it is declared after the list that uses it.
	 */
	private static final String OLD_GROUP_NAME = "Security (RA\u00cbX: SecurityCodeScan)";

	/**
	 * Static initializers run in textual order, so NEW_GROUPS_BY_CHECK_ID must stay above
	 * MIGRATION_160_CHECK_MIGRATIONS or this method would read a null map. The list follows
	 * HashMap iteration order, not check id order.
	 */
	private static List<ConfigurationOptionReplacement> createGroupReplacements() {
		List<ConfigurationOptionReplacement> replacements = new ArrayList<>();

		for (Map.Entry<String, String> checkIdAndNewGroup : NEW_GROUPS_BY_CHECK_ID.entrySet()) {
			// The check id is passed as both the old and the new option name, so only the group
			// changes: SCS0007 stays SCS0007 but moves from the old group to External Entities.
			replacements.add(
					new ConfigurationOptionReplacement(
							checkIdAndNewGroup.getKey(), OLD_GROUP_NAME,
							checkIdAndNewGroup.getKey(), checkIdAndNewGroup.getValue()
					)
			);

		}

		return replacements;
	}

}
