package com.melnevo.service.metrics.table;

import java.util.Collection;

import org.solmerio.engine.index.resource.utils.EResourceType;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A row of a table of the elements below a path, with values per column.
 *
 * @param <T> the type of the values
 */
public abstract class TableEntryBase<T> {

	/** The path of the element relative to the root of the table. */
	@JsonProperty
	private final String relativePath;

	/** Whether the element is a file or a container. */
	@JsonProperty
	private final EResourceType resourceType;

	/** Whether the element is test code. */
	@JsonProperty
	protected boolean isTest;

	/** Constructor. */
	protected TableEntryBase(String relativePath, EResourceType resourceType) {
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/** Returns the path of the element relative to the root of the table. */
	public String getRelativePath() {
		return relativePath;
	}

	/** Returns whether the element is a file or a container. */
	public EResourceType getResourceType() {
		return resourceType;
	}

	/** Returns the values of the row. */
	protected abstract Collection<T> getMetrics();
}
