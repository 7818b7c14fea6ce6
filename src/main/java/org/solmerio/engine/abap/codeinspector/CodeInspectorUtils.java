package org.solmerio.engine.abap.codeinspector;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

/** Helpers for the results of the SAP Code Inspector (SCI). */
public final class CodeInspectorUtils {

	/** The prefix of the standard Code Inspector test classes, which check ids leave out. */
	public static final String TEST_CLASS_PREFIX = "CL_CI_TEST_";

	/**
	 * Matches the includes of a class pool: the class name padded with "=" (none for a name of 30 characters) and a
	 * section suffix (e.g. {@code ZCL_X=========================CI}, {@code ZCL_X=========================CM001}).
	 */
	public static final Pattern CLASS_INCLUDE_PATTERN = Pattern.compile("^([^=]+=+|[^=]{30})C[A-Z]+[0-9A-Z]*$");

	/**
	 * Matches the local class includes of a class pool, which are files of their own (e.g.
	 * {@code ZCL_X=========================CCAU}, {@code ZCL_X=========================CCIMP}).
	 */
	private static final Pattern LOCAL_CLASS_INCLUDE_PATTERN = Pattern.compile("^[^=]+=+CC[A-Z]+$");

	/** The number of message parameters. */
	private static final int PARAMETER_COUNT = 4;

	private CodeInspectorUtils() {
		// utility class
	}

	/** Returns the test class name without the {@link #TEST_CLASS_PREFIX}. */
	static String stripTestClassPrefix(String testClassName) {
		return StringUtils.stripPrefix(testClassName.strip(), TEST_CLASS_PREFIX);
	}

	/**
	 * Returns the id of the check of a result: the test name (without {@link #TEST_CLASS_PREFIX}) followed by the
	 * message code in brackets, e.g. {@code EXTENDED_CHECK[0033]}.
	 */
	public static String buildCheckId(ECodeInspectorTestType testType, String testClassName, String messageCode) {
		String testName = testType == ECodeInspectorTestType.UNKNOWN ? stripTestClassPrefix(testClassName)
				: testType.name();
		return testName + "[" + messageCode + "]";
	}

	/**
	 * Returns the rule id that results were stored under before check ids were introduced: the check id followed by
	 * the message type, e.g. {@code EXTENDED_CHECK[0033]E}.
	 */
	public static String buildLegacyRuleId(ECodeInspectorTestType testType, String testClassName, String messageCode,
			ECodeInspectorMessageType messageType) {
		return buildCheckId(testType, testClassName, messageCode) + messageType.name();
	}

	/**
	 * Builds the message of a finding. The placeholders {@code &1} to {@code &4} (and plain {@code &}, in order) of
	 * the text are replaced by the parameters. Without text, the message code and the non-empty parameters are
	 * used.
	 */
	public static String buildFindingsMessage(ECodeInspectorTestType testType, String messageCode,
			@Nullable String text, @Nullable String param1, @Nullable String param2, @Nullable String param3,
			@Nullable String param4) {
		String[] params = { param1, param2, param3, param4 };
		if (StringUtils.isEmpty(text)) {
			StringBuilder message = new StringBuilder(testType.name()).append(' ').append(messageCode);
			for (String param : params) {
				if (!StringUtils.isEmpty(param)) {
					message.append(' ').append(param.strip());
				}
			}
			return message.toString();
		}
		String message = text;
		for (int i = 0; i < PARAMETER_COUNT; i++) {
			message = message.replace("&" + (i + 1), nonNull(params[i]));
		}
		StringBuilder result = new StringBuilder();
		int next = 0;
		for (char c : message.toCharArray()) {
			if (c == '&' && next < PARAMETER_COUNT) {
				result.append(nonNull(params[next++]));
			} else {
				result.append(c);
			}
		}
		return result.toString().strip();
	}

	private static String nonNull(@Nullable String param) {
		if (param == null) {
			return "";
		}
		return param.strip();
	}

	/**
	 * Returns the name of the element a result belongs to: the include of a function group or the local class include
	 * of a class (e.g. {@code ZCL_X=====CCAU}) that the result is on, else the object of the result, or {@code null} if
	 * its type is unknown or its name is empty. Results on the includes of a program belong to the program itself.
	 */
	public static @Nullable UniqueAbapElementName buildAbapElementNameForCodeInspectorResult(
			@Nullable String objectType, @Nullable String objectName, @Nullable String subObjectType,
			@Nullable String subObjectName) {
		if (StringUtils.isEmpty(objectType) || StringUtils.isEmpty(objectName)) {
			return null;
		}
		EAbapObjectType type = EAbapObjectType.getValue(objectType.strip());
		if (type == EAbapObjectType.UNKNOWN) {
			return null;
		}
		if (!StringUtils.isEmpty(subObjectName) && (type == EAbapObjectType.FUGR
				|| LOCAL_CLASS_INCLUDE_PATTERN.matcher(subObjectName.strip()).matches())) {
			return new UniqueAbapElementName(subObjectName.strip(), type);
		}
		return new UniqueAbapElementName(objectName.strip(), type);
	}
}
