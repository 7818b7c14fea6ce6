/*
 * Defines a server-level option, placed in the registration category and shown only when the demo
 * landing page feature toggle is on, that holds a flag and a landing page URL, both read and
 * written as JSON properties. validate couples the two, so the URL only matters once the flag is
 * set.
 */
package com.melnevo.landing.registration;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/** Options regarding the user registration and its landing page. */
@Option(id = RegistrationOptions.OPTION_ID, name = RegistrationOptions.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.REGISTRATION, visibilityFeatureToggle = EFeatureToggle.ENABLE_DEMO_LANDING_PAGE)
public class RegistrationOptions implements IOption {

	private static final long serialVersionUID = 1L;

	/** ID */
	public static final String OPTION_ID = "registration.options";

	/** Name */
	public static final String OPTION_NAME = "User Registration";

	/** Whether to enable the registration and landing page redirect. */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable user registration")
	public boolean enabled = false;

	/** Sets the landing page URL for the registration. */
	@JsonProperty("landingPageUrl")
	@OptionFieldDescription(name = "Registration page URL.")
	public String landingPageUrl = "";

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageSystem, InstanceConfiguration instanceConfiguration) {
		// Enabled with URL "" returns the message; disabled with URL "" passes, so an empty
		// default is fine while registration is off.
		if (enabled && StringUtils.isEmpty(landingPageUrl)) {
			return "Landing page URL may not be null.";
		}

		// Null means no validation error was found.
		return null;
	}

}
