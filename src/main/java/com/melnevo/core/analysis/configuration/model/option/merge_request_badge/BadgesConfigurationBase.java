package com.melnevo.core.analysis.configuration.model.option.merge_request_badge;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The badges a connector adds to merge requests (stored as JSON in a connector option): whether they are enabled and
 * the configured badges.
 *
 * @param <E> the type of the badge entries
 */
public abstract class BadgesConfigurationBase<E> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Whether the badges are enabled. */
	@JsonProperty("enabled")
	private boolean enabled;

	/** The configured badges. */
	@JsonProperty("badges")
	private final List<E> configuredBadges = new ArrayList<>();

	/** Returns whether the badges are enabled. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Returns the configured badges (none while the badges are disabled). */
	public List<E> getConfiguredBadges() {
		if (!enabled) {
			return List.of();
		}
		return List.copyOf(configuredBadges);
	}
}
