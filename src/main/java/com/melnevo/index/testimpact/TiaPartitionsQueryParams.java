package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * The Jax-RS parameters for the request that shows the TIA results for the end commit on which partition to consider.
 */
public class TiaPartitionsQueryParams {
	/** The partitions to consider. */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to "
			+ "consider.")
	@JsonProperty
	private Set<String> partitions;

	/** If this is true, all partitions are considered. */
	@QueryParam("all-partitions")
	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	@JsonProperty
	private boolean allPartitions;

	public TiaPartitionsQueryParams() {
		// required for Jax-RS
	}

	public TiaPartitionsQueryParams(Set<String> partitions, boolean allPartitions) {
		this.partitions = partitions;
		this.allPartitions = allPartitions;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	public boolean isAllPartitions() {
		return allPartitions;
	}

	public TgaCoverageSourceQueryParameters toCoverageSourceQueryParameters(
			Set<PublicProjectId> crossAnnotationProjects) {
		return new TgaCoverageSourceQueryParameters(
				crossAnnotationProjects,
				partitions.stream().toList(),
				allPartitions
		);
	}

	/**
	 * Applies the same rule used by the minimization options: no partitions means all partitions.
	 * This also throws when partitions is null.
	 */
	public void setAllPartitionsWhenPartitionsEmpty() {
		if (partitions.isEmpty()) {
			allPartitions = true;
		}
	}
}
