/*
 * Holds an overview's optional id together with its metadata and configuration. Metadata and
 * configuration default to new instances, so their getters return non-null objects on a fresh
 * descriptor, and getName reads through to the metadata.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Descriptor of a portfolio overview. */
@IndexValueClass(containedInBackup = true)
public class PortfolioOverviewDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private @Nullable UUID id;

	@JsonProperty
	private PortfolioOverviewMetadata metadata = new PortfolioOverviewMetadata();

	@JsonProperty
	private PortfolioOverviewConfig config = new PortfolioOverviewConfig();

	public @Nullable UUID getId() {
		return id;
	}

	public void setId(@Nullable UUID id) {
		this.id = id;
	}

	/** Generates and sets a new random id. */
	public void generateId() {
		// Overwrites any existing id with a new random UUID.
		this.id = UUID.randomUUID();
	}

	public PortfolioOverviewMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(PortfolioOverviewMetadata metadata) {
		this.metadata = metadata;
	}

	public PortfolioOverviewConfig getConfig() {
		return config;
	}

	/** Returns the name of this portfolio overview. */
	public String getName() {
		return metadata.name();
	}

}
