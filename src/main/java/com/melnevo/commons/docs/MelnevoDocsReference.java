package com.melnevo.commons.docs;

/**
 * Central manner for referencing Melnevo documentation.
 */
public class MelnevoDocsReference {

	/**
	 * The base has no leading slash, so getDocsUrl yields a relative path such as
	 * "documentation/howto/recording-test-coverage-for-javascript/".
	 */
	private static final String SERVER_DOC_BASE_URL = "documentation/";

	/** Documentation for external findings descriptions. */
	public static final String EXTERNAL_FINDINGS_DESCRIPTIONS = "reference/ui/project/external-findings-descriptions";

	/** Documentation for external metrics descriptions. */
	public static final String EXTERNAL_METRIC_DESCRIPTION = "reference/ui/project/external-metric-descriptions/";

	/** Documentation for using the JavaScript test profiler for coverage generation. */
	public static final String JAVASCRIPT_PROFILER = "howto/recording-test-coverage-for-javascript/";

	/** Returns the URL under which the server's documentation for the given topic can be found. */
	public static String getDocsUrl(String topic) {
		// Plain concatenation, so the topic must not start with a slash or the result contains
		// "//".
		return SERVER_DOC_BASE_URL + topic;
	}
}
