/*
 * Declares a portfolio column, with an id and a title, that shows the name of each entry.
 */
package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public record EntryNameColumn(@JsonProperty("id") UUID id,
							  @JsonProperty("title") String title) implements IPortfolioOverviewColumn {
	private static final long serialVersionUID = 1L;

	@Override
	public EntryNameSource source() {
		// Builds a new source on each call; it holds no state, so repeated calls give equal
		// results.
		return new EntryNameSource();
	}
}
