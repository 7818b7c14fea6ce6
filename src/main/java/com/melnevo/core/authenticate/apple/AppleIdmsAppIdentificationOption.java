package com.melnevo.core.authenticate.apple;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The identification of Melnevo as application in Apple's IdMS, per environment (server option
 * "apple.idms.application.identification").
 */
@Option(id = AppleIdmsAppIdentificationOption.OPTION_NAME, name = "Apple IdMS Application Identification", type = EOptionType.SERVER, visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, category = EOptionCategory.AUTH)
public class AppleIdmsAppIdentificationOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "apple.idms.application.identification";

	/** The application id in production. */
	@JsonProperty("productionApplicationId")
	@OptionFieldDescription(name = "Production application ID")
	public int productionApplicationId;

	/** The admin password of the application in production. */
	@JsonProperty("productionApplicationAdminPassword")
	@PasswordOption
	@OptionFieldDescription(name = "Production application admin password")
	public String productionApplicationAdminPassword = "";

	/** The application id in UAT. */
	@JsonProperty("uatApplicationId")
	@OptionFieldDescription(name = "UAT application ID")
	public int uatApplicationId;

	/** The admin password of the application in UAT. */
	@JsonProperty("uatApplicationAdminPassword")
	@PasswordOption
	@OptionFieldDescription(name = "UAT application admin password")
	public String uatApplicationAdminPassword = "";

	/** Whether the identification for the environment is set. */
	public boolean isConfigured(EAppleEnvironment environment) {
		AppleIdmsAppIdentification identification = forEnvironment(environment);
		return identification.applicationId() > 0 && !StringUtils.isEmpty(identification.applicationAdminPassword());
	}

	/** Returns the application id for the environment. */
	public long getApplicationIdForEnvironment(EAppleEnvironment environment) {
		return forEnvironment(environment).applicationId();
	}

	/** Returns the identification for the environment. */
	public AppleIdmsAppIdentification forEnvironment(EAppleEnvironment environment) {
		return switch (environment) {
			case PRODUCTION -> new AppleIdmsAppIdentification(productionApplicationId,
					productionApplicationAdminPassword);
			case UAT -> new AppleIdmsAppIdentification(uatApplicationId, uatApplicationAdminPassword);
		};
	}

	@Override
	public @Nullable String validate() {
		if (productionApplicationId < 0 || uatApplicationId < 0) {
			return "Application ids must not be negative.";
		}
		return null;
	}
}
