package com.melnevo.index.portfolio;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The name and description of a {@link PortfolioOverviewDescriptor}.
 *
 * @param name        the name shown in the list of portfolio overviews.
 * @param description an optional description.
 */
@IndexValueClass(containedInBackup = true)
public record PortfolioOverviewMetadata(@JsonProperty("name") String name,
		@JsonProperty("description") @Nullable String description) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Marks the canonical constructor as the one Jackson uses. */
	@JsonCreator
	public PortfolioOverviewMetadata {
	}

	/** Creates metadata with an empty name and no description. */
	public PortfolioOverviewMetadata() {
		this("", null);
	}
}
