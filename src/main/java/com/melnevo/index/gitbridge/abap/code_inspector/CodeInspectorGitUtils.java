package com.melnevo.index.gitbridge.abap.code_inspector;

import eu.galriro.check.framework.abap.EAbapObjectType;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helper class for Code Inspector specific things. */
public final class CodeInspectorGitUtils {

	/** The Code Inspector file suffix. */
	public static final String CODE_INSPECTOR_FILE_SUFFIX = ".sci";

	/**
	 * Captures the four-letter object type from the directory directly above the file name.
	 * Example: "x/TABL/foo.sci" yields TABL.
	 */
	private static final Pattern SCI_OBJECT_TYPE_PATTERN = Pattern
			.compile("(?:.*/)?(?<objtype>[A-Z]{4})/[^/]+" + CODE_INSPECTOR_FILE_SUFFIX);

	/**
	 * Finding codes raised by SCI when the security variant of the extended program
	 * check (CVA) did not run.
	 */
	public static final Set<String> FAILED_EXTENDED_CHECK_MESSAGE_CODES = CollectionUtils.asHashSet("0000", "0033");

	/** Name of the CVA test class of the extended program check. */
	public static final String CVA_TEST_CLASS_NAME = "CL_CI_TEST_EXTENDED_CHECK_SEC";

	/** Explanations of why the CVA did not run, for the log. */
	public static final Map<String, String> CVA_SETUP_FAILURE_EXPLANATIONS = Map.ofEntries(
			Map.entry("NO_CVA_AUT",
					"the user running the check variant has no authorization to run security checks (CVA), see SAP Note 3301140"),
			Map.entry("NO_LICENSE",
					"there is no Code Vulnerability Analyzer (CVA) license in the system, see SAP Note 1855773"));

	/** Name of the API Usage Checker check class. */
	public static final String API_USAGE_CHECK_NAME = "CL_YCM_CC_CHECK_API_USAGE";

	/**
	 * Message codes of the API Usage check that denote execution failures rather
	 * than findings.
	 */
	public static final Set<String> API_USAGE_EXECUTION_FAILURE_MESSAGE_CODES = Set.of("PRVIDR_ERR", "RFC_ERROR");

	/**
	 * Returns the corresponding Code Inspector file name for a given relative file
	 * path.
	 */
	public static String buildCodeInspectorFileName(String abapFileName) {
		// Only the last extension is replaced. Example: "a/b.abap" becomes "a/b.sci".
		return FileSystemUtils.getFilenameWithoutExtension(abapFileName) + CODE_INSPECTOR_FILE_SUFFIX;
	}

	/**
	 * Returns the corresponding ABAP file name for a given relative Code Inspector
	 * file path.
	 */
	public static String buildAbapFileName(String ciFileName) {
		String suffix = ".abap";
		Matcher m = SCI_OBJECT_TYPE_PATTERN.matcher(ciFileName);
		// A path not matching the pattern, or with an unknown type, falls back to ".abap".
		if (m.matches()) {
			EAbapObjectType objType = EnumUtils.valueOf(EAbapObjectType.class, m.group("objtype"));
			// Dictionary object types are stored as ".abap_ddic", so they need a different suffix
			// to map back to their source.
			if (objType != null && objType.isDictionary()) {
				suffix = ".abap_ddic";
			}
		}
		return FileSystemUtils.getFilenameWithoutExtension(ciFileName) + suffix;
	}

	private CodeInspectorGitUtils() {
		// Throws so the class cannot be instantiated, even through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
