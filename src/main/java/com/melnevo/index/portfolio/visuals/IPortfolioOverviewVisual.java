package com.melnevo.index.portfolio.visuals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Interface for visuals defined as an optional part of a {@link PortfolioOverviewConfiguration}. */
@IndexValueClass(containedInBackup = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// The names listed here are written to the "type" property of the JSON and are read back
		// from it, so renaming one breaks reading stored or backed-up visuals.
		@JsonSubTypes.Type(value = TreemapVisual.class, name = "TREEMAP"),
		@JsonSubTypes.Type(value = PieChartVisual.class, name = "PIE_CHART")
})
public interface IPortfolioOverviewVisual extends Serializable {

	/** The id of the visual. */
	UUID id();

	/** The title of the visual. */
	String title();

	/** All channels held by this {@link IPortfolioOverviewVisual}. */
	List<IPortfolioVisualChannel> channels();
}
