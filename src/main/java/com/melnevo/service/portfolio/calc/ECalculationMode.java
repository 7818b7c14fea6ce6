package com.melnevo.service.portfolio.calc;

/** When the cells of an {@link IPortfolioCellHandler} are computed. */
public enum ECalculationMode {

	/** On every request, as the values are cheap or vary with time. */
	LIVE,

	/** By the pre-computation of the overview, whose stored results the requests show. */
	PRECOMPUTED
}
