package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change;

import java.io.Serial;

import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;

/** The critical change badges a connector adds to merge requests. */
public class CriticalChangeBadgesConfiguration extends BadgesConfigurationBase<CriticalChangeBadgesConfigurationEntry> {

	@Serial
	private static final long serialVersionUID = 1L;
}
