package com.melnevo.index.portfolio;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.lib.commons.collections.CollectionUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A portfolio overview as listed to users: its id and metadata, without its configuration.
 *
 * @param id       the id of the overview.
 * @param metadata its name and description.
 */
public record PortfolioOverviewEntry(@JsonProperty("id") UUID id,
		@JsonProperty("metadata") PortfolioOverviewMetadata metadata) {

	/** Returns the entries of the given (stored, so identified) overviews, in the same order. */
	public static List<PortfolioOverviewEntry> fromDescriptors(List<PortfolioOverviewDescriptor> descriptors) {
		return CollectionUtils.map(descriptors, descriptor -> new PortfolioOverviewEntry(
				Objects.requireNonNull(descriptor.getId()), descriptor.getMetadata()));
	}
}
