package com.melnevo.index.report.parser.sap_code_inspector;

import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Findings of the code pal for ABAP checks, which run in the SAP Code Inspector and are recognized by the name of
 * their check class ({@value #CHECK_CLASS_PREFIX}...). The check class name is the finding type ID.
 */
public final class CodePalFindings {

	/** The prefix of the names of the code pal check classes. */
	private static final String CHECK_CLASS_PREFIX = "Y_CHECK_";

	/** The category of code pal findings, which is the Code Inspector's. */
	private static final String CATEGORY_NAME = "Code Inspector";

	/** The finding type IDs of the code pal checks known to Melnevo. */
	public static final Set<String> KNOWN_CODE_PAL_FINDING_IDS = Set.of("Y_CHECK_BOOLEAN_INPUT_PARAM",
			"Y_CHECK_CALL_METHOD_USAGE", "Y_CHECK_CHAIN_DECL_USAGE", "Y_CHECK_CHECK_IN_LOOP", "Y_CHECK_COLLECT",
			"Y_CHECK_COMMENT_POSITION", "Y_CHECK_COMMENT_TYPE", "Y_CHECK_COMMENT_USAGE", "Y_CHECK_CONSTANTS_INTERFACE",
			"Y_CHECK_CX_ROOT_USAGE", "Y_CHECK_CYCLOMATIC_COMPLEXITY", "Y_CHECK_DB_ACCESS_IN_UT", "Y_CHECK_DEFAULT_KEY",
			"Y_CHECK_DEPRECATED_KEY_WORDS", "Y_CHECK_EMPTY_CATCHES", "Y_CHECK_EMPTY_IF_BRANCHES",
			"Y_CHECK_EMPTY_PROCEDURE", "Y_CHECK_EQUALS_SIGN_CHAINING", "Y_CHECK_EXTERNAL_CALL_IN_UT",
			"Y_CHECK_FORM_ROUTINE", "Y_CHECK_FUNCTION", "Y_CHECK_MAGIC_NUMBER", "Y_CHECK_MAX_NESTING_DEPTH",
			"Y_CHECK_METHOD_RETURN_BOOL", "Y_CHECK_NON_CLASS_EXCEPTION", "Y_CHECK_NUMBER_ATTRIBUTES",
			"Y_CHECK_NUMBER_EVENTS", "Y_CHECK_NUMBER_EXECUTABLE_STATEMENTS", "Y_CHECK_NUMBER_INTERFACES",
			"Y_CHECK_NUMBER_METHODS", "Y_CHECK_NUMBER_OUTPUT_PARAMETER", "Y_CHECK_OMIT_OPTIONAL_EXP",
			"Y_CHECK_PREFER_IS_NOT", "Y_CHECK_PREFER_RETURNING_TO_EXP", "Y_CHECK_PROHIBITED_STATEMENTS",
			"Y_CHECK_PSEUDO_COMMENT_USAGE", "Y_CHECK_RECEIVING_USAGE", "Y_CHECK_RETURNING_NAME",
			"Y_CHECK_SCOPE_OF_VARIABLE", "Y_CHECK_SELF_REFERENCE", "Y_CHECK_STATEMENT_POSITION",
			"Y_CHECK_SUB_ASSIGN_READ_TABLE", "Y_CHECK_TEST_SEAM_USAGE", "Y_CHECK_TEXT_ASSEMBLY",
			"Y_CHECK_UNIT_TEST_ASSERT");

	private CodePalFindings() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the Code Inspector check of the given (object type) name is a code pal check. */
	public static boolean canHandleCodeInspectorCheckId(@Nullable String checkId) {
		return checkId != null && checkId.startsWith(CHECK_CLASS_PREFIX);
	}

	/** Creates the finding of the Code Inspector entry of a code pal check. Errors are red, all others yellow. */
	public static DetachedFinding createFindingForCodePalSciEntry(String uniformPath, CodeInspectorData entry) {
		int line = Math.max(1, entry.getStartLine());
		DetachedFinding finding = new DetachedFinding(entry.getObjectTypeName(), CATEGORY_NAME, entry.getMessage(),
				new TextRegionLocation(uniformPath, -1, -1, line, line));
		if ("E".equals(entry.getMessageType())) {
			finding.setAssessment(ETrafficLightColor.RED);
		} else {
			finding.setAssessment(ETrafficLightColor.YELLOW);
		}
		return finding;
	}
}
