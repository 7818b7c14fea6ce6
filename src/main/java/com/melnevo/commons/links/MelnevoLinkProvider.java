/*
 * Builds absolute links below one Melnevo base URL: badge image URLs whose query strings carry the
 * given counts and texts, fixed logo image paths, and a UriBuilder for subclasses. The constructor
 * normalizes the base URL once, so each method can append a relative path such as "api/badges/..."
 * directly. Optional texts are appended only when non-empty. Free text goes through
 * query-parameter encoding, while numbers and booleans are concatenated in their plain Java string
 * form.
 */
package com.melnevo.commons.links;

import jakarta.ws.rs.core.UriBuilder;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Provides correctly named service endpoints and URIs for Melnevo */
public class MelnevoLinkProvider {
	
	/** URI of the Melnevo server. */
	protected final String baseUrl;
	
	/** Create a Melnevo Link Provider using the given base URL. */
	public MelnevoLinkProvider(String baseUrl) {
		// An empty base URL is replaced by a placeholder host, so the stored base URL is never
		// empty.
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = "https://no-melnevo-base-url-configured-in-melnevo-server-options.com";
		}
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
	}
	
	/**
	 * Returns a builder for the link to the given path below the base URL. The path may hold templates (e.g.
	 * "{projectId}") that the values given to the builder's {@code build} fill, encoded as path segments.
	 */
	protected UriBuilder uriBuilder(String path) {
		return UriBuilder.fromUri(baseUrl).path(path);
	}

	/**
	 * Counts are appended unencoded; for example (3, 1, 0) gives
	 * "<base>api/badges/findings/static?added=3&changed=1&removed=0".
	 */
	public String createStaticFindingsBadgeUrl(int addedFindings, int inChangedCodeFindings, int removedFindings) {
		String badgeServiceUrl = "api/badges/findings/static";
		return baseUrl + badgeServiceUrl + "?added=" + addedFindings + "&changed=" + inChangedCodeFindings
				+ "&removed=" + removedFindings;
	}
	
	public String createStaticSpecItemsBadgeUrl(int affectedSpecItems) {
		String badgeServiceUrl = "api/badges/spec-items/static";
		return baseUrl + badgeServiceUrl + "?affectedItems=" + affectedSpecItems;
	}
	
	public String createStaticTgaBadgeUrl(double ratio, int testedChurn, int untestedChange, int untestedAddition,
										  @Nullable String incompleteBuildWarningText) {
		String badgeServiceUrl = "api/badges/test-gap/static";
		// The double ratio is concatenated via Java's default double-to-string conversion, so 0.5
		// appears as "0.5", but a value such as 0.0001 appears in exponent form as "1.0E-4".
		String staticTgaBadgeUrl = baseUrl + badgeServiceUrl + "?ratio=" + ratio + "&testedChurn=" + testedChurn
				+ "&untestedChange=" + untestedChange + "&untestedAddition=" + untestedAddition + "&format=assessment";
		// The warning parameter is added only for non-empty text and is encoded because it is free
		// text that may hold spaces or '&'.
		if (!StringUtils.isEmpty(incompleteBuildWarningText)) {
			staticTgaBadgeUrl += "&incompleteBuildText=" + UrlUtils.encodeQueryParameter(incompleteBuildWarningText);
		}

		return staticTgaBadgeUrl;
	}

	public String createStaticMetricBadgeUrl(String metricName, @Nullable ETrafficLightColor thresholdAssessment,
											 String metricValue, @Nullable String incompleteBuildWarningText) {
		String badgeServiceUrl = "api/badges/metric/static";
		String colorParameter = "";
		// The color is the enum constant's name, so a null assessment leaves the color parameter
		// out entirely rather than sending an empty value.
		if (thresholdAssessment != null) {
			colorParameter = "&color=" + UrlUtils.encodeQueryParameter(thresholdAssessment.name());
		}
		String staticMetricThresholdBadgeUrl = baseUrl + badgeServiceUrl + "?metric="
				+ UrlUtils.encodeQueryParameter(metricName) + colorParameter + "&value="
				+ UrlUtils.encodeQueryParameter(metricValue);

		if (!StringUtils.isEmpty(incompleteBuildWarningText)) {
			staticMetricThresholdBadgeUrl = staticMetricThresholdBadgeUrl + "&incompleteBuildText=" + UrlUtils.encodeQueryParameter(incompleteBuildWarningText);
		}
		return staticMetricThresholdBadgeUrl;
	}

	public String createStaticMetricGroupBadgeUrl(String groupName,
												  boolean increasingValuesIndicateImprovement, int metricsWithoutData, int deterioratedMetrics,
												  int stableMetrics, int improvedMetrics, int newThresholdViolations, @Nullable String incompleteBuildWarningText) {
		String badgeServiceUrl = "api/badges/metric-group/static";
		// The boolean is appended as the literal "true" or "false", and every count is sent even
		// when zero.
		String staticMetricGroupBadgeUrl = baseUrl + badgeServiceUrl + "?metricGroupName="
				+ UrlUtils.encodeQueryParameter(groupName) + "&increasingValuesIndicateImprovement="
				+ increasingValuesIndicateImprovement + "&metricsWithoutData=" + metricsWithoutData
				+ "&deterioratedMetrics=" + deterioratedMetrics + "&stableMetrics=" + stableMetrics
				+ "&improvedMetrics=" + improvedMetrics + "&newThresholdViolations=" + newThresholdViolations;

		if (!StringUtils.isEmpty(incompleteBuildWarningText)) {
			staticMetricGroupBadgeUrl = staticMetricGroupBadgeUrl + "&incompleteBuildText=" + UrlUtils.encodeQueryParameter(incompleteBuildWarningText);
		}
		return staticMetricGroupBadgeUrl;
	}
	
	public String createStaticCriticalChangeBadgeUrl(String title, String text, String color, String tooltip) {
		String badgeServiceUrl = "api/badges/critical-change/static";
		String staticCriticalChangeBadgeUrl = baseUrl + badgeServiceUrl + "?title="
				+ UrlUtils.encodeQueryParameter(title) + "&text="
				+ UrlUtils.encodeQueryParameter(text) + "&color="
				+ UrlUtils.encodeQueryParameter(color);

		// Title, text and color are always sent, even if empty; only the tooltip is dropped when
		// empty.
		if (!StringUtils.isEmpty(tooltip)) {
			staticCriticalChangeBadgeUrl = staticCriticalChangeBadgeUrl + "&tooltip="
					+ UrlUtils.encodeQueryParameter(tooltip);
		}
		return staticCriticalChangeBadgeUrl;
	}
	
	public String createStaticCommitAlertsBadgeUrl(int commitAlerts) {
		String badgeServiceUrl = "api/badges/commit-alerts/static";
		return baseUrl + badgeServiceUrl + "?commitAlerts=" + commitAlerts;
	}

	/**
	 * Url to a gray Melnevo logo
	 */
	public String createMelnevoLogoLink() {
		// Logo links are static files below the base URL and carry no query parameters.
		return baseUrl + "images/melnevo-logo-gray-text-with-margin.svg";
	}

	/**
	 * Url to a PNG of the Melnevo logo for Bitbucket Server
	 */
	public String createMelnevoLogoLinkForBitbucketServer() {
		return baseUrl + "images/melnevo-logo-gray-text-bitbucket.png";
	}

	public String createMelnevoNotificationLogoLink() {
		return baseUrl + "images/notification-logo.png";
	}

}
