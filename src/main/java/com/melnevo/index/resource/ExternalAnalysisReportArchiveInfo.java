package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Meta information associated with an archived external report.
 */
@IndexValueClass
public class ExternalAnalysisReportArchiveInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * JSON name under which isParseable is written, since the field itself carries no property
	 * annotation.
	 */
	private static final String PARSEABLE_PROPERTY = "parseable";

	/** The path to identify this report. Be careful to make this unique for the commit. */
	@JsonProperty
	private final String filename;

	/** A preview of the report content. */
	@JsonProperty
	private final String contentPreview;

	/** Used to access report content file. */
	@JsonProperty
	private final int reportIndex;

	/** Whether the report could successfully be parsed. {@code null} for older entries. */
	private final @Nullable Boolean parseable;

	@JsonCreator
	public ExternalAnalysisReportArchiveInfo(@JsonProperty String filename, @JsonProperty String contentPreview,
											 @JsonProperty int reportIndex, @JsonProperty @Nullable Boolean parseable) {
		this.filename = filename;
		this.contentPreview = contentPreview;
		this.reportIndex = reportIndex;
		this.parseable = parseable;
	}

	public String getFilename() {
		return filename;
	}

	public int getReportIndex() {
		return reportIndex;
	}

	public String getContentPreview() {
		return contentPreview;
	}

	/** True unless the report has been explicitly marked as unparseable. */
	@JsonProperty(PARSEABLE_PROPERTY)
	public boolean isParseable() {
		// Null counts as parseable so older entries are not shown as failed.
		return parseable == null || parseable;
	}

	/** Returns a copy of this info, marked as unparseable. */
	public ExternalAnalysisReportArchiveInfo withUnparseable() {
		// Index and preview are kept so the report content stays reachable under the same key.
		return new ExternalAnalysisReportArchiveInfo(filename, contentPreview, reportIndex, false);
	}

}
