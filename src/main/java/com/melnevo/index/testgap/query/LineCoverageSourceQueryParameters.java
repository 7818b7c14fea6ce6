package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Parameters that are used to specify from which partitions coverage is queried.
 */
@ExportToTypeScript
public class LineCoverageSourceQueryParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	@JsonProperty
	@QueryParam("all-partitions")
	@DefaultValue("false")
	private boolean allPartitions;

	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	@JsonProperty
	@QueryParam("partitions")
	private List<String> partitions;

	/** Used for JSON / Dropwizard. */
	@JsonCreator
	public LineCoverageSourceQueryParameters() {
		// remain empty
	}

	/** Creates a new instance */
	public LineCoverageSourceQueryParameters(@NonNull List<String> partitions, boolean allPartitions) {
		CCSMAssert.isNotNull(partitions);
		this.partitions = partitions;
		this.allPartitions = allPartitions;
	}

	/** Whether all partitions are to be used. */
	public boolean useAllPartitions() {
		return allPartitions;
	}

	/** Set the flag for using all partitions. */
	public void setAllPartitions(boolean allPartitions) {
		this.allPartitions = allPartitions;
	}

	/**
	 * Returns the partitions from which coverage should be used as given in the request. Typically
	 * {@link #getPartitions(Collection)} should be used instead.
	 */
	public List<String> getPartitions() {
		return partitions;
	}

	/**
	 * Returns all partitions that the user wishes to access from the web API. If all partitions are to be used, all
	 * relevant partitions are returned. Otherwise, the requested partitions that are also relevant are returned.
	 *
	 * @param allRelevantPartitions
	 *            The partitions that are available for consideration.
	 */
	public List<String> getPartitions(Collection<String> allRelevantPartitions) {
		if (useAllPartitions()) {
			// Copied into a new list so callers can modify the result without touching the input.
			return new ArrayList<>(allRelevantPartitions);
		}
		// Only requested partitions that are also relevant are kept; unknown names are dropped
		// silently, and the set removes duplicates and does not keep request order.
		return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allRelevantPartitions));
	}

	@Override
	public String toString() {
		if (useAllPartitions()) {
			return "Coverage is considered from all partitions.";
		}
		// The listed partitions are those as requested, not filtered against the relevant ones.
		return "Coverage is considered from the following partitions: " + StringUtils.concat(getPartitions(), ",") + ".";
	}
}
