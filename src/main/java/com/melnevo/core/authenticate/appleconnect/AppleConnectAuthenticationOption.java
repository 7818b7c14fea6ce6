package com.melnevo.core.authenticate.appleconnect;

import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents the configuration of Melnevo for the Apple internal AppleConnect/DAW authentication. */
@ExportToTypeScript
@Option(id = "auth.apple-connect", name = "AppleConnect/DAW Authentication", type = EOptionType.SERVER, multiOption = true, visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, category = EOptionCategory.AUTH, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class AppleConnectAuthenticationOption implements ISsoAuthenticatorOption {

	private static final long serialVersionUID = 1L;

	/** The applicationId set during in AciD registration. */
	@JsonProperty("applicationId")
	@OptionFieldDescription(name = "The application id (appId) obtained during the registration.")
	public String applicationId;

	/** The applicationIdKey set during in AciD registration. */
	@JsonProperty("applicationIdKey")
	@OptionFieldDescription(name = "The application id key hash (appIdKey) obtained during the registration.")
	public String applicationIdKey;

	/** The admin password for the aicd web interface set during the registration. */
	@JsonProperty("applicationAdminPassword")
	@PasswordOption
	@OptionFieldDescription(name = "The application admin password set during the registration.")
	public String applicationAdminPassword;

	/** Whether Melnevo is registered for corporate usage. */
	@JsonProperty("corporate")
	@OptionFieldDescription(name = "Check this box if Melnevo is registered as a corporate application (otherwise non-corporate).")
	public boolean corporate = true;

	/** Whether Melnevo is registered for AciD UAT usage. */
	@JsonProperty("testing")
	@OptionFieldDescription(name = "Check this box if the instance works against UAT (user acceptance testing).")
	public boolean testing = false;

	/** Number of the return URL configured during the registration. */
	@JsonProperty("returnUrl")
	@OptionFieldDescription(name = "The index of the return URL to use if the Melnevo application was configured with multiple return URLs. Default is 1.")
	public int returnUrl = 1;

	private static final String TEST_MODE_ID = "##test-mode##";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Returning null means the option passes validation; no field is checked here.
		return null;
	}

	/**
	 * Returns the name of the cookie for the AciD authentication. The names are different for the corporate and
	 * non-corporate installations.
	 */
	public String getCookieName() {
		// Example: corporate with testing gives "acack-uat"; non-corporate without testing gives
		// "myacinfo".
		String cookieName = "myacinfo";
		if (corporate) {
			cookieName = "acack";
		}
		if (testing) {
			cookieName += "-uat";
		}
		return cookieName;
	}

	@Override
	public Optional<String> buildRedirectionLink(String authenticatorName, URI baseUri,
			@Nullable String redirectionTarget, String random, OAuthStateIndex oAuthStateIndex) {
		// Apple Connect keeps no OAuth state of its own; the login page redirects back by the return URL.
		return buildRedirectionLink(baseUri, redirectionTarget);
	}

	/** Returns the link to the Apple Connect login page, which redirects back to the given target afterwards. */
	public Optional<String> buildRedirectionLink(URI baseUri, @Nullable String redirectionTarget) {
		String redirectLink = getBaseUrl() + "login?appIdKey=" + applicationIdKey + "&rv=" + returnUrl;

		if (redirectionTarget != null) {
			// The target is encoded twice: once as the value of redirection-target, then the whole
			// query string again as the value of path, so its own '?', '&' and '=' survive inside
			// the outer link.
			String encodedTarget = "?redirection-target=" + URLEncoder.encode(redirectionTarget, StandardCharsets.UTF_8);
			redirectLink += "&path=" + URLEncoder.encode(encodedTarget, StandardCharsets.UTF_8);
		}
		return Optional.of(redirectLink);
	}

	/** Returns the url for validating a login. */
	public String getValidationUrl() {
		return getBaseUrl() + "validate";
	}

	/** Returns the base url for the aicd redirection. */
	private String getBaseUrl() {
		// In test mode the applicationIdKey field holds the full base URL set by
		// setBaseUrlForTesting, so it is returned as is instead of an Apple host.
		if (TEST_MODE_ID.equals(applicationId)) {
			return applicationIdKey;
		}
		String subdomain;
		if (corporate) {
			subdomain = "idmsac";
		} else {
			subdomain = "idmsauth";
		}
		// The UAT suffix is added after the corporate choice, so both flags combine, e.g.
		// "idmsauth-uat".
		if (testing) {
			subdomain += "-uat";
		}
		return "https://" + subdomain + ".corp.apple.com/IDMSWebAuth/";
	}

	/** For testing - sets the redirect url to that of the given server. */
	public void setBaseUrlForTesting(String baseUrl) {
		// Marks the option so getBaseUrl returns applicationIdKey verbatim; this overwrites both
		// registration fields.
		this.applicationId = TEST_MODE_ID;
		this.applicationIdKey = baseUrl;
	}

	@Override
	public String getDisplayName() {
		return "Login with AppleConnect";
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.APPLE_CONNECT;
	}
}
