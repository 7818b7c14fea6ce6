package com.melnevo.core.authenticate.apple;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * The environments of Apple's internal services (IdMS, Radar). Their URLs are not public; they are given by the system
 * properties {@code com.melnevo.apple.<environment>.idms-url} and {@code com.melnevo.apple.<environment>.radar-url}
 * (environment in lower case).
 */
public enum EAppleEnvironment {

	/** The production environment. */
	PRODUCTION,

	/** The user acceptance test environment. */
	UAT;

	/** Returns the base URL of the IdMS services of the environment. */
	public String getIdmsBaseUrl() {
		return getRequiredUrl("idms-url");
	}

	/** Returns the base URL of the Radar services of the environment. */
	public String getRadarBaseUrl() {
		return getRequiredUrl("radar-url");
	}

	/** Returns the URL of the system property. */
	private String getRequiredUrl(String suffix) {
		String property = "com.melnevo.apple." + name().toLowerCase() + "." + suffix;
		String url = System.getProperty(property);
		if (StringUtils.isEmpty(url)) {
			throw new IllegalStateException("The URL of the Apple " + name() + " environment is not configured ("
					+ property + ").");
		}
		return StringUtils.ensureEndsWith(url, "/");
	}
}
