package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains data related to the input format used in custom analyses using JSON.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {
	private static final long serialVersionUID = 1;

	@JsonProperty
	private final PairList<String, Serializable> metrics;

	/**
	 * Creates an instance based on the supplied parameters.
	 *
	 * @param uniformPath
	 *            the uniform path to which this analysis result is associated.
	 * @param metrics
	 *            the metrics
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoMetrics(@JsonProperty String uniformPath,
			@JsonProperty PairList<String, Serializable> metrics) {
		super(uniformPath);
		// Copies the pairs so later changes to the caller's PairList do not alter this info.
		this.metrics = new PairList<>(metrics);
	}

	@Override
	public PairList<String, Serializable> getData() {
		// Returns the internal copy itself, so callers can change this info's metrics through it.
		return metrics;
	}

	@Override
	public ExternalAnalysisResultMetrics createAnalysisResult() {
		return new ExternalAnalysisResultMetrics(metrics);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.METRICS;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ExternalAnalysisImportInfoMetrics that &&
				super.equals(that)
				&& Objects.equals(metrics, that.metrics);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), metrics);
	}
}
