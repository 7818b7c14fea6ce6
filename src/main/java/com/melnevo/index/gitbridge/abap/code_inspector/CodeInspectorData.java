/*
 * Holds one Code Inspector result row that Jackson builds from upper-case column keys. The
 * constructor keeps every raw column and computes three derived values once: a test type, a legacy
 * rule id and a display message. The start line begins equal to the reported line, and
 * addElementOffset can later shift it. The analysis timestamp is not a creator argument, so it is
 * filled after construction or through its setter. Two predicates classify special findings by
 * matching the check class name and message code against lookup tables in CodeInspectorGitUtils.
 */
package com.melnevo.index.gitbridge.abap.code_inspector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorMessageType;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorTestType;
import org.jspecify.annotations.Nullable;

/**
 * Represents a single Code Inspector result entry.
 */
public class CodeInspectorData {

	// Code Inspector fields
	private static final String INSPECID_PROPERTY = "INSPECID";
	private static final String INSPECVERS_PROPERTY = "INSPECVERS";
	private static final String CIUSER_PROPERTY = "CIUSER";
	private static final String OBJTYPE_PROPERTY = "OBJTYPE";
	private static final String OBJNAME_PROPERTY = "OBJNAME";
	private static final String TEST_PROPERTY = "TEST";
	private static final String ERRCNT_PROPERTY = "ERRCNT";
	private static final String CONSECCNT_PROPERTY = "CONSECCNT";
	private static final String SOBJNAME_PROPERTY = "SOBJNAME";
	private static final String SOBJTYPE_PROPERTY = "SOBJTYPE";
	private static final String LINE_PROPERTY = "LINE";
	private static final String COL_PROPERTY = "COL";
	private static final String KIND_PROPERTY = "KIND";
	private static final String CODE_PROPERTY = "CODE";
	private static final String PARAM1_PROPERTY = "PARAM1";
	private static final String PARAM2_PROPERTY = "PARAM2";
	private static final String PARAM3_PROPERTY = "PARAM3";
	private static final String TEXT_PROPERTY = "TEXT";
	private static final String PARAM4_PROPERTY = "PARAM4";
	/**
	 * This key is not among the creator's parameters, so Jackson assigns it to the annotated
	 * non-final field after the constructor has run.
	 */
	private static final String TS_ANALYZED_AFTER_SOURCE_CHANGE_PROPERTY = "TS_ANALYZED_AFTER_SOURCE_CHANGE";

	@JsonProperty(INSPECID_PROPERTY)
	private final String elementId;
	@JsonProperty(INSPECVERS_PROPERTY)
	private final String elementVersion;
	@JsonProperty(CIUSER_PROPERTY)
	private final String responsibleUser;
	@JsonProperty(OBJTYPE_PROPERTY)
	private final String objectType;
	@JsonProperty(OBJNAME_PROPERTY)
	private final String objectName;
	/**
	 * The TEST column lands in objectTypeName, and this value (not OBJTYPE) is what the test type,
	 * rule id and both predicates below are derived from or compared against.
	 */
	@JsonProperty(TEST_PROPERTY)
	private final String objectTypeName;
	@JsonProperty(ERRCNT_PROPERTY)
	private final int cumulativeErrorCounter;
	@JsonProperty(CONSECCNT_PROPERTY)
	private final int consecutiveLongMessageCounter;
	@JsonProperty(SOBJNAME_PROPERTY)
	private final String sObjectName;
	@JsonProperty(SOBJTYPE_PROPERTY)
	private final String sObjectType;
	@JsonProperty(LINE_PROPERTY)
	private final int lineNumber;
	@JsonProperty(COL_PROPERTY)
	private final int columnNumber;
	@JsonProperty(KIND_PROPERTY)
	private final String messageType;
	@JsonProperty(CODE_PROPERTY)
	private final String messageId;
	@JsonProperty(PARAM1_PROPERTY)
	private final String param1;
	@JsonProperty(PARAM2_PROPERTY)
	private final String param2;
	@JsonProperty(PARAM3_PROPERTY)
	private final String param3;
	@JsonProperty(PARAM4_PROPERTY)
	private final String param4;
	@JsonProperty(TEXT_PROPERTY)
	private final String messageText;

	/**
	 * Calculated fields from CodeInspector data.
	 */
	@JsonProperty
	private final ECodeInspectorTestType testType;
	/**
	 * These annotations have no value, so the derived fields are written under their Java field
	 * names when the object is serialized.
	 */
	@JsonProperty
	private final String findingTypeId;
	@JsonProperty
	private final String message;
	/**
	 * Mutable, unlike the raw lineNumber, so that an offset can be applied after the row has been
	 * built.
	 */
	@JsonProperty
	private int startLine;

	@JsonProperty(TS_ANALYZED_AFTER_SOURCE_CHANGE_PROPERTY)
	private @Nullable Instant analyzedAfterSourceChangeAt;

	@JsonCreator
	public CodeInspectorData(
		@JsonProperty(INSPECID_PROPERTY) String inspecid,
		@JsonProperty(INSPECVERS_PROPERTY) String inspecvers,
		@JsonProperty(CIUSER_PROPERTY) String ciuser,
		@JsonProperty(OBJTYPE_PROPERTY) String objtype,
		@JsonProperty(OBJNAME_PROPERTY) String objname,
		@JsonProperty(TEST_PROPERTY) String test,
		@JsonProperty(ERRCNT_PROPERTY) int errcnt,
		@JsonProperty(CONSECCNT_PROPERTY) int conseccnt,
		@JsonProperty(SOBJNAME_PROPERTY) String sobjname,
		@JsonProperty(SOBJTYPE_PROPERTY) String sobjtype,
		@JsonProperty(LINE_PROPERTY) int line,
		@JsonProperty(COL_PROPERTY) int col,
		@JsonProperty(KIND_PROPERTY) String kind,
		@JsonProperty(CODE_PROPERTY) String code,
		@JsonProperty(PARAM1_PROPERTY) String param1,
		@JsonProperty(PARAM2_PROPERTY) String param2,
		@JsonProperty(PARAM3_PROPERTY) String param3,
		@JsonProperty(PARAM4_PROPERTY) String param4,
		@JsonProperty(TEXT_PROPERTY) String text
	) {
		elementId = inspecid;
		elementVersion = inspecvers;
		responsibleUser = ciuser;
		objectType = objtype;
		objectName = objname;
		objectTypeName = test;
		cumulativeErrorCounter = errcnt;
		consecutiveLongMessageCounter = conseccnt;
		sObjectName = sobjname;
		sObjectType = sobjtype;
		lineNumber = line;
		columnNumber = col;
		messageType = kind;
		messageId = code;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
		messageText = text;
		// Set before any offset is known, so an entry that is never shifted reports the raw LINE
		// value.
		this.startLine = lineNumber;

		// Calculate extra fields
		testType = ECodeInspectorTestType.valueOfOrUnkown(objectTypeName);
		message = CodeInspectorUtils.buildFindingsMessage(testType, code, text, param1, param2, param3, param4);
		// The KIND string goes through the enum's standard valueOf, which throws on a name that
		// matches no constant and on null, so such a row fails to construct.
		findingTypeId = CodeInspectorUtils.buildLegacyRuleId(
			testType,
			test,
			code, ECodeInspectorMessageType.valueOf(messageType)
		);
	}

	public void addElementOffset(int offset) {
		startLine = lineNumber + offset;
	}

	public String getElementId() {
		return elementId;
	}

	public String getElementVersion() {
		return elementVersion;
	}

	public String getResponsibleUser() {
		return responsibleUser;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getObjectTypeName() {
		return objectTypeName;
	}

	public int getCumulativeErrorCounter() {
		return cumulativeErrorCounter;
	}

	public int getConsecutiveLongMessageCounter() {
		return consecutiveLongMessageCounter;
	}

	public String getsObjectName() {
		return sObjectName;
	}

	public String getsObjectType() {
		return sObjectType;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getParam1() {
		return param1;
	}

	public String getParam2() {
		return param2;
	}

	public String getParam3() {
		return param3;
	}

	public String getParam4() {
		return param4;
	}

	public String getMessageText() {
		return messageText;
	}

	public ECodeInspectorTestType getTestType() {
		return testType;
	}

	public String getFindingTypeId() {
		return findingTypeId;
	}

	public String getMessage() {
		return message;
	}

	public int getStartLine() {
		return startLine;
	}

	/**
	 * Null until Jackson or the setter supplies a value.
	 */
	public @Nullable Instant getAnalyzedAfterSourceChangeAt() {
		return analyzedAfterSourceChangeAt;
	}

	public void setAnalyzedAfterSourceChangeAt(@Nullable Instant analyzedAfterSourceChangeAt) {
		this.analyzedAfterSourceChangeAt = analyzedAfterSourceChangeAt;
	}

	/**
	 * @return an explanation why the finding was not computed if it's a CVA setup failure, null otherwise
	 */
	public @Nullable String getCvaSetupFailureExplanation() {
		// Any check other than this extended security test returns null before the table is
		// consulted, whatever its message code.
		if (!"CL_CI_TEST_EXTENDED_CHECK_SEC".equals(objectTypeName)) {
			return null;
		}
		return CodeInspectorGitUtils.CVA_SETUP_FAILURE_EXPLANATIONS.get(messageId);
	}

	/**
	 * @return Whether the finding represents an execution failure of the code inspector check.
	 */
	public boolean isExecutionFailure() {
		// Both the check class and the message code must match; putting the literal first makes a
		// null objectTypeName yield false instead of throwing.
		return "CL_YCM_CC_CHECK_API_USAGE".equals(objectTypeName)
				&& CodeInspectorGitUtils.API_USAGE_EXECUTION_FAILURE_MESSAGE_CODES.contains(messageId);
	}
}
