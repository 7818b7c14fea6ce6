package com.melnevo.index.portfolio.visuals;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Channel for {@link IPortfolioOverviewVisual} which decides the color of a {@link TreemapVisual} or the assessment
 * parts of a {@link PieChartVisual}
 */
@IndexValueClass(containedInBackup = true)
public record PortfolioVisualAssessmentChannel(
		/** The cell id of this channel. */
		@JsonProperty UUID cellId,
		/** The source of this channel. */
		@JsonProperty IPortfolioVisualAssessmentSource source) implements IPortfolioVisualChannel {

	/**
	 * Bump when components change, since channels are stored and backed up in serialized form.
	 */
	@Serial
	private static final long serialVersionUID = 1L;
}
