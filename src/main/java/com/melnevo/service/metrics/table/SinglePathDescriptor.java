package com.melnevo.service.metrics.table;

import java.util.Objects;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** A row of a metric table: an element given by the root path of the table and its path relative to it. */
public class SinglePathDescriptor {

	/** The root path of the table. */
	private final String rootPath;

	/** The path relative to the root (empty for the root itself). */
	private final String relativePath;

	/** Whether the element is a file or a container. */
	private final EResourceType resourceType;

	/** Whether the content of the element is excluded from the analysis. */
	private boolean contentExcluded;

	/** Constructor. */
	public SinglePathDescriptor(String rootPath, String relativePath, EResourceType resourceType) {
		this.rootPath = rootPath;
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/** Returns the full path of the element. */
	public String getUniformPath() {
		if (relativePath.isEmpty()) {
			return rootPath;
		}
		if (rootPath.isEmpty()) {
			return relativePath;
		}
		return UniformPathUtils.concatenate(rootPath, relativePath);
	}

	/** Returns the path relative to the root. */
	public String getRelativePath() {
		return relativePath;
	}

	/** Returns whether the element is a file or a container. */
	public EResourceType getResourceType() {
		return resourceType;
	}

	/** Returns whether the content of the element is excluded from the analysis. */
	public boolean isContentExcluded() {
		return contentExcluded;
	}

	/** Sets whether the content of the element is excluded from the analysis. */
	public void setIsContentExcluded(boolean contentExcluded) {
		this.contentExcluded = contentExcluded;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SinglePathDescriptor descriptor && descriptor.rootPath.equals(rootPath)
				&& descriptor.relativePath.equals(relativePath) && descriptor.resourceType == resourceType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(rootPath, relativePath, resourceType);
	}

	@Override
	public String toString() {
		return getUniformPath();
	}
}
