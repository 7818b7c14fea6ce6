package com.melnevo.core.analysis.configuration.index.model;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * The metric schema a metric (threshold) refers to: one per kind of uniform path.
 */
public enum EMetricSchemaSource {

	/** Metrics of the code. */
	CODE_METRICS(EType.CODE),

	/** Metrics of non-code files. */
	NON_CODE_METRICS(EType.NON_CODE),

	/** Metrics of architectures. */
	ARCHITECTURE_METRICS(EType.ARCHITECTURE),

	/** Metrics of test implementations. */
	TEST_IMPLEMENTATION_METRICS(EType.TEST_IMPLEMENTATION),

	/** Metrics of test executions. */
	TEST_EXECUTION_METRICS(EType.TEST_EXECUTION),

	/** Metrics of test queries. */
	TEST_QUERY_METRICS(EType.TEST_QUERY),

	/** Metrics of execution units. */
	EXECUTION_UNIT_METRICS(EType.EXECUTION_UNIT),

	/** Metrics of issues. */
	ISSUE_METRICS(EType.ISSUE_ITEM),

	/** Metrics of issue queries. */
	ISSUE_QUERY_METRICS(EType.ISSUE_QUERY),

	/** Metrics of spec items. */
	SPEC_ITEM_METRICS(EType.SPEC_ITEM),

	/** Metrics of spec item queries. */
	SPEC_ITEM_QUERY_METRICS(EType.SPEC_ITEM_QUERY);

	/** The kind of the uniform paths of this schema. */
	private final EType pathType;

	EMetricSchemaSource(EType pathType) {
		this.pathType = pathType;
	}

	/** Returns the kind of the uniform paths of this schema. */
	public EType getPathType() {
		return pathType;
	}

	/**
	 * Returns the prefix of the uniform paths of the metric's elements (empty for code, e.g. "-issues-" for issue
	 * metrics).
	 */
	public String getPathPrefix() {
		return pathType.getPrefix();
	}

	/** Returns the schema of the given uniform path (the code metrics for code paths). */
	public static EMetricSchemaSource determineFromSubPath(String uniformPath) {
		EType type = UniformPath.parse(uniformPath).getType();
		for (EMetricSchemaSource source : values()) {
			if (source.pathType == type) {
				return source;
			}
		}
		return CODE_METRICS;
	}
}
