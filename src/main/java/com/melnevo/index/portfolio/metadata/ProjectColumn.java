/*
 * Declares a project column whose shownValue picks either the name or the public id for display.
 */
package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Column for showing the name or public id of a project.
 */
@IndexValueClass(containedInBackup = true)
public record ProjectColumn(@JsonProperty("id") UUID id,
							@JsonProperty("title") String title,
							@JsonProperty("shownValue") EProjectColumnValue shownValue) implements IPortfolioOverviewColumn {
	private static final long serialVersionUID = 1L;

	@Override
	public ProjectSource source() {
		// shownValue is not passed on, so NAME and PUBLIC_ID columns share an equal source;
		// ProjectCellValue carries both fields to choose from.
		return new ProjectSource();
	}
}
