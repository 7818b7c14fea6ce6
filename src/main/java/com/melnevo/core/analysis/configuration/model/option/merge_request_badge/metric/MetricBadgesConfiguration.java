package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric;

import java.io.Serial;

import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;

/** The metric badges a connector adds to merge requests. */
public class MetricBadgesConfiguration extends BadgesConfigurationBase<MetricBadgesConfigurationEntry> {

	@Serial
	private static final long serialVersionUID = 1L;
}
