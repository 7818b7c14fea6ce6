package com.melnevo.core.authenticate.apple;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The settings with which Melnevo obtains A3 tokens from Apple's IdMS to call another application (e.g. Radar) on behalf
 * of a person (multi server option "apple.idms.a3.auth").
 */
@Option(id = AppleIdmsA3AuthOption.OPTION_NAME, name = "Apple IdMS A3 Authentication", type = EOptionType.SERVER, multiOption = true, visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, category = EOptionCategory.AUTH)
public class AppleIdmsA3AuthOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "apple.idms.a3.auth";

	/** The A3 context. */
	@JsonProperty("context")
	@OptionFieldDescription(name = "Context", description = "The A3 context of the token")
	public String context = "";

	/** The id of the application that is called. */
	@JsonProperty("otherApplicationId")
	@OptionFieldDescription(name = "Other application ID", description = "The IdMS id of the application that is called (e.g. Radar)")
	public int otherApplicationId;

	/** Whether one-time tokens are requested. */
	@JsonProperty("oneTimeToken")
	@OptionFieldDescription(name = "One-time token")
	public boolean oneTimeToken;

	/** The person on whose behalf the application is called. */
	@JsonProperty("personId")
	@OptionFieldDescription(name = "Person ID", description = "The person id (prsId) on whose behalf the calls are made")
	public @Nullable String personId;

	/** Whether the UAT environment is used instead of production. */
	@JsonProperty("isUat")
	@OptionFieldDescription(name = "Use UAT environment")
	public boolean isUat;

	/** For tests: a Radar URL used instead of that of the environment. */
	@JsonProperty("radarUrlForTesting")
	@OptionFieldDescription(name = "Radar URL for testing", hidden = true)
	public String radarUrlForTesting = "";

	/** Returns the environment. */
	public EAppleEnvironment getConfiguredEnvironment() {
		return isUat ? EAppleEnvironment.UAT : EAppleEnvironment.PRODUCTION;
	}

	/** Returns the id of the application that is called. */
	public long getOtherApplicationId() {
		return otherApplicationId;
	}

	/** Whether a test Radar URL is configured. */
	public boolean isTesting() {
		return !StringUtils.isEmpty(radarUrlForTesting);
	}

	/** Returns the test Radar URL. */
	public String getRadarUrlForTesting() {
		return StringUtils.ensureEndsWith(radarUrlForTesting, "/");
	}

	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(context)) {
			return "The A3 context must be set.";
		}
		if (otherApplicationId <= 0) {
			return "The id of the other application must be set.";
		}
		return null;
	}
}
