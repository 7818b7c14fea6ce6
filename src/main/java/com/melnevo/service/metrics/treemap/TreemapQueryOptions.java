package com.melnevo.service.metrics.treemap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.QueryParam;

/** The query options of the treemap services: those of {@link TreeMapRequestOptions}, the partitions and colors. */
public class TreemapQueryOptions extends TreeMapRequestOptions {

	/** The partitions whose metrics are shown (all if none are given). */
	@QueryParam("partitions")
	@Parameter(description = "The partitions whose metrics are shown (all if none are given).")
	private List<String> partitions;

	/** Whether the colors are chosen for color blind users. */
	@QueryParam("color-blind-mode")
	@Parameter(description = "Whether the colors are chosen for color blind users.")
	private boolean colorBlindMode;

	/** Returns the partitions whose metrics are shown, or {@code null} for all. */
	public @Nullable Set<String> getPartitions() {
		if (partitions == null || partitions.isEmpty()) {
			return null;
		}
		return new HashSet<>(partitions);
	}

	/** Returns whether the colors are chosen for color blind users. */
	public boolean isColorBlindModeEnabled() {
		return colorBlindMode;
	}

	/** Checks the options against the metric schema and completes them (colors and file patterns). */
	public void adjustTreemapRequestOptions(MetricDirectorySchema schema, boolean isColorMetricRequired) {
		createTreemapRequestOptions(this, schema, isColorMetricRequired);
	}
}
