package com.melnevo.index.portfolio.visuals;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.List;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A Treemap Visual, used to display the aggregated values of the requested cell.
 * The colors of the <b>segments</b> are decided by the `colorChannel` and their sizes by the `sizeChannel`.
 */
@IndexValueClass(containedInBackup = true)
public record TreemapVisual(

		/** The id of the treemap. */
		@JsonProperty UUID id,

		/** The title of the treemap. */
		@JsonProperty String title,

		/** The size channel for this treemap. */
		@JsonProperty PortfolioVisualSizeChannel sizeChannel,

		/** The color channel for this treemap. */
		@JsonProperty PortfolioVisualAssessmentChannel colorChannel) implements IPortfolioOverviewVisual {

	/**
	 * Bump when components change, since visuals are stored and backed up in serialized form.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	@Override
	public List<IPortfolioVisualChannel> channels() {
		// The size channel comes first, then the color channel.
		return List.of(sizeChannel, colorChannel);
	}

}
