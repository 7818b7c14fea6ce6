/*
 * Collects the query parameters of the static critical change badge request into one object, which
 * JAX-RS fills field by field from the @QueryParam names when the object is used as a @BeanParam.
 * The same fields carry @JsonProperty for JSON mapping and @Parameter for the API docs, and the
 * getters are the only read path. The required flag lives in the docs annotation only and nothing
 * here checks it, so an absent title, text or color reaches the getters as null, just like an
 * absent tooltip or link.
 */
package com.melnevo.service.badge;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.jspecify.annotations.Nullable;

public class CriticalChangeBadgeQueryParams {

	/**
	 * Each name constant is the literal query key, so renaming one changes the public URL
	 * contract; the preview page, for example, sends title, text, color, tooltip and link.
	 */
	private static final String BADGE_TITLE_PARAMETER = "title";
	private static final String BADGE_TITLE_DESCRIPTION = "The badge's title (i.e. text displayed on the badge's left segment).";

	private static final String BADGE_TEXT_PARAMETER = "text";
	private static final String BADGE_TEXT_DESCRIPTION = "The badge's text (i.e. text displayed on the badge's right segment).";

	private static final String BADGE_TOOLTIP_PARAMETER = "tooltip";
	private static final String BADGE_TOOLTIP_DESCRIPTION = "The text to be displayed when hovering over the badge.";

	private static final String BADGE_LINK_PARAMETER = "link";
	private static final String BADGE_LINK_DESCRIPTION = "The link to open when clicking on the badge";

	private static final String BADGE_COLOR_PARAMETER = "color";
	private static final String BADGE_COLOR_DESCRIPTION = "The background color of the badge's right segment.";

	@Parameter(description = BADGE_TITLE_DESCRIPTION, required = true)
	@JsonProperty
	@QueryParam(BADGE_TITLE_PARAMETER)
	private String badgeTitle;

	@Parameter(description = BADGE_TEXT_DESCRIPTION, required = true)
	@JsonProperty
	@QueryParam(BADGE_TEXT_PARAMETER)
	private String badgeText;

	@Parameter(description = BADGE_COLOR_DESCRIPTION, required = true)
	@JsonProperty
	@QueryParam(BADGE_COLOR_PARAMETER)
	private String badgeColor;

	@Parameter(description = BADGE_TOOLTIP_DESCRIPTION)
	@JsonProperty
	@QueryParam(BADGE_TOOLTIP_PARAMETER)
	private @Nullable String badgeTooltip;

	@Parameter(description = BADGE_LINK_DESCRIPTION)
	@JsonProperty
	@QueryParam(BADGE_LINK_PARAMETER)
	private @Nullable String badgeLink;

	public String getBadgeTitle() {
		return badgeTitle;
	}

	public String getBadgeText() {
		return badgeText;
	}

	public String getBadgeColor() {
		return badgeColor;
	}

	public @Nullable String getBadgeTooltip() {
		return badgeTooltip;
	}

	public @Nullable String getBadgeLink() {
		return badgeLink;
	}
}
