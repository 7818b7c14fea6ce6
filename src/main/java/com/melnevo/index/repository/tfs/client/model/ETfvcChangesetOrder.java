package com.melnevo.index.repository.tfs.client.model;

/** The orders in which the REST API lists changesets; the value is its "$orderby" parameter. */
public enum ETfvcChangesetOrder {

	/** Oldest first. */
	ASCENDING("id asc"),

	/** Newest first. */
	DESCENDING("id desc");

	private final String orderBy;

	ETfvcChangesetOrder(String orderBy) {
		this.orderBy = orderBy;
	}

	@Override
	public String toString() {
		return orderBy;
	}
}
