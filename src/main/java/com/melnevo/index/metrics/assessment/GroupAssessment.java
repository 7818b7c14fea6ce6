package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Assessment for all metrics of a node. */
@IndexValueClass(containedInBackup = true)
public class GroupAssessment implements Serializable {

	/**
	 * Fixed version id; changing it makes previously serialized instances unreadable, since the
	 * class is marked as contained in backups.
	 */
	private static final long serialVersionUID = 1L;

	/** Java bean variant for {@link #rating}. */
	private static final String RATING_PROPERTY = "rating";

	/**
	 * The assessed name for which the assessment has been generated. This may be a
	 * file name, a class/method/... name, or more abstract terms like "Project
	 * overall".
	 */
	@JsonProperty
	private final String name;

	/** Severity of totally assessed metrics (or null if no metrics are assessed). */
	@JsonProperty
	private final @Nullable ETrafficLightColor rating;

	/** List of metrics to be displayed for this element. */
	@JsonProperty
	private final List<MetricAssessment> metrics;

	/** Constructor. */
	@JsonCreator
	public GroupAssessment(@JsonProperty String name, @JsonProperty(RATING_PROPERTY) ETrafficLightColor rating,
			@JsonProperty List<MetricAssessment> metrics) {
		// The list is stored as passed, so later changes by the caller show through getMetrics.
		this.name = name;
		this.rating = rating;
		this.metrics = metrics;
	}

	/** Returns the name of the assessed element (file, class, package, ...). */
	public String getName() {
		return name;
	}

	/** Returns the severity of the rating. */
	public ETrafficLightColor getRating() {
		// May return null when no metrics are assessed, despite the unannotated return type.
		return rating;
	}

	/** Returns a list of single metric assessments. */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}

	@Override
	public String toString() {
		// Includes every metric, so the output grows with the size of the metrics list.
		return "GroupAssessment [name=" + name + ", rating=" + rating + ", metrics=" + metrics + "]";
	}

}
