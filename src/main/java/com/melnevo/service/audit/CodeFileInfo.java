/*
 * Immutable JSON value holding a file's uniform path, source lines of code and clone coverage. The
 * create factories read both metrics through AuditUtils from a metric directory index, and the
 * Jackson creator rebuilds it from JSON.
 */
package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Wraps information to be delivered to the client.
 */
public class CodeFileInfo {

	@JsonProperty
	private final String uniformPath;

	@JsonProperty
	private final int sourceLinesOfCode;

	@JsonProperty
	private final int cloneCoverage;

	/**
	 * Constructor used by Jackson to rebuild the object from its three JSON properties.
	 */
	@JsonCreator
	public CodeFileInfo(@JsonProperty String uniformPath, @JsonProperty int sourceLinesOfCode,
			@JsonProperty int cloneCoverage) {
		this.uniformPath = uniformPath;
		this.sourceLinesOfCode = sourceLinesOfCode;
		this.cloneCoverage = cloneCoverage;
	}

	public static CodeFileInfo create(
			UniformPath path,
			MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		// Delegates with the path's string form, which is also the path stored in the result.
		return create(path.toString(), metricDirectoryIndex, schema);
	}

	public static CodeFileInfo create(
			String path,
			MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		// Each metric is looked up by name for the path. A file without a value gets 0, and the
		// cast expects any value found to be an Integer.
		return new CodeFileInfo(
				path,
				(Integer) AuditUtils.getFileMetricValueAsNumber(
						path,
						metricDirectoryIndex,
						schema,
						"Source Lines of Code").orElse(0),
				(Integer) AuditUtils.getFileMetricValueAsNumber(
						path,
						metricDirectoryIndex,
						schema,
						"Clone Coverage").orElse(0));
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public int getSourceLinesOfCode() {
		return sourceLinesOfCode;
	}

	public int getCloneCoverage() {
		return cloneCoverage;
	}
}
