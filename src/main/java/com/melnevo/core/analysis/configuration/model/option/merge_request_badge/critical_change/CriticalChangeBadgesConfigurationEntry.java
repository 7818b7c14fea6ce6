package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A badge shown on merge requests that change critical code.
 *
 * @param title        the title of the badge
 * @param pathPatterns the ant patterns of the critical files
 */
public record CriticalChangeBadgesConfigurationEntry(@JsonProperty("title") String title,
		@JsonProperty("pathPatterns") List<String> pathPatterns) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
