package com.melnevo.commons.links;

import org.solmerio.lib.commons.string.StringUtils;

/** Deals with generating URLs linking back to Melnevo. */
public class MelnevoLinkProvider {

	/** Base URL of Melnevo server. */
	protected final String baseUrl;

	/**
	 * Links are built from the base as given, without query encoding.
	 */
	public MelnevoLinkProvider(String baseUrl) {
		if (StringUtils.isEmpty(baseUrl)) {
			// An empty or null base still yields absolute links whose host tells the reader the
			// server option is unset, instead of relative URLs.
			baseUrl = "https://no-melnevo-base-url-configured-in-melnevo-server-options.com";
		}
		// Every link appends a path without a leading slash, so the base must end in exactly one
		// slash for the join to be well formed.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
	}

	/**
	 * Returns an URL to the static findings badge with the given parameters to be used e.g. in a comment on a platform.
	 */
	public String createStaticFindingsBadgeUrl(int addedFindings, int inChangedCodeFindings, int removedFindings) {
		String badgeServiceUrl = "api/badges/findings/static";
		return baseUrl + badgeServiceUrl + "?added=" + addedFindings + "&changed=" + inChangedCodeFindings + "&removed="
				+ removedFindings;
	}

	/** Returns an URL to the static spec item badge with the given affectedSpecItems parameter */
	public String createStaticSpecItemsBadgeUrl(int affectedSpecItems) {
		String badgeServiceUrl = "api/badges/spec-items/static";
		return baseUrl + badgeServiceUrl + "?affectedItems=" + affectedSpecItems;
	}

	/**
	 * Returns an URL to the static test gap badge with the given parameters to be used e.g. in a comment on a platform.
	 */
	public String createStaticTgaBadgeUrl(double ratio, int testedChurn, int untestedChange, int untestedAddition) {
		String badgeServiceUrl = "api/badges/test-gap/static";
		// The double is printed by Java's toString, so 0.5 gives "ratio=0.5" and very small values
		// may appear in exponent form like "1.0E-4".
		return baseUrl + badgeServiceUrl + "?ratio=" + ratio + "&testedChurn=" + testedChurn + "&untestedChange="
				+ untestedChange + "&untestedAddition=" + untestedAddition + "&format=assessment";
	}

	/** Returns an URL to the melnevo logo */
	public String createMelnevoLogoLink() {
		return baseUrl + "images/melnevo-logo-gray-text.png";
	}

	/** Returns an URL to the Melnevo notification logo */
	public String createMelnevoNotificationLogoLink() {
		return baseUrl + "images/notification-logo.png";
	}

}
