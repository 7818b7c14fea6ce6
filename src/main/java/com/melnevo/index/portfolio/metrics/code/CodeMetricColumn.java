/*
 * Record for an overview column showing one code metric; its cell source is built from the metric
 * name alone, so the title and display flags stay on the column.
 */
package com.melnevo.index.portfolio.metrics.code;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A column for displaying a code metric.
 */
@IndexValueClass(containedInBackup = true)
public record CodeMetricColumn(@JsonProperty UUID id, @JsonProperty String title, @JsonProperty String metricName,
							   @JsonProperty boolean showTrend,
							   @JsonProperty boolean showAssessment) implements IPortfolioOverviewColumn {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public CodeMetricSource source() {
		// A new record is made per call, and record equality makes sources from columns with the
		// same metric name equal.
		return new CodeMetricSource(metricName);
	}

	@Override
	@JsonProperty
	public UUID id() {
		return id;
	}

	@Override
	@JsonProperty
	public String title() {
		return title;
	}

}
