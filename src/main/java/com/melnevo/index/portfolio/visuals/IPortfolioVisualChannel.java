package com.melnevo.index.portfolio.visuals;

import com.melnevo.index.portfolio.IPortfolioCellSource;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Interface for channels of an {@link IPortfolioOverviewVisual}. */
@IndexValueClass(containedInBackup = true)
public sealed interface IPortfolioVisualChannel extends Serializable permits
	PortfolioVisualSizeChannel,
	PortfolioVisualAssessmentChannel {

	/** The cell id of this channel. */
	UUID cellId();

	/** The source of this channel. */
	IPortfolioCellSource source();
}
