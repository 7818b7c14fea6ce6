package com.melnevo.index.portfolio.visuals;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.List;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A Pie Chart Visual, used to display the assessment parts of the requested cell and their relative sizes.
 */
@IndexValueClass(containedInBackup = true)
public record PieChartVisual(

		/** The id of the pie chart. */
		@JsonProperty UUID id,

		/** The title of the pie chart. */
		@JsonProperty String title,

		/** The assessment channel for this pie chart. */
		@JsonProperty PortfolioVisualAssessmentChannel assessmentChannel) implements IPortfolioOverviewVisual {

	/**
	 * Bump when components change, since visuals are stored and backed up in serialized form.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	@Override
	public List<IPortfolioVisualChannel> channels() {
		// A pie chart has exactly one channel, its assessment channel.
		return List.of(assessmentChannel);
	}
}
