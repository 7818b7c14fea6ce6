package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.HashSet;

import com.melnevo.index.resource.TokenElementInfo;

/** Analyzer for source lines of code (SLOC). */
public class SLOCAnalyzer extends NumericMetricAnalyzerBase {

	/** {@inheritDoc} */
	@Override
	protected String getMetricName() {
		return "SLOC";
	}

	/**
	 * Reports the SLOC counted from the element's tokens.
	 */
	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		// Uses the same skip rules as LOCAnalyzer, so both metrics omit the same files.
		if (LOCAnalyzer.isSkipped(element)) {
			return;
		}

		// Counted from tokens, not text lines. Exceptions thrown here are logged by the base
		// class, which then records 0.
		reportMetricValue(TokenUtils.countSloc(
				element.getTokens(), new HashSet<>()));
	}
}
