/*
 * Holds the body of a request to the Apple IDMS A3 webservices as a record whose components
 * serialize under the JSON names appId, appPassword, context, otherApp, oneTimeToken and prsId.
 * The from factory fills it from the application's IDMS identification and one A3 option. Each
 * accessor override repeats its component's @JsonProperty name, so the getter and the field map to
 * the same JSON key.
 */
package com.melnevo.index.apple.idms.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.apple.AppleIdmsA3AuthOption;
import com.melnevo.core.authenticate.apple.AppleIdmsAppIdentification;

import org.jspecify.annotations.Nullable;

/**
 * Class for serializing requests to the Apple IDMS A3 authorized webservices.
 */
public record AppleA3TokenRequest(@JsonProperty("appId") long melnevoAppId,
								  @JsonProperty("appPassword") String melnevoAppPassword,
								  @JsonProperty String context,
								  @JsonProperty("otherApp") long otherAppId,
								  @JsonProperty("oneTimeToken") @Nullable Boolean requestOneTimeToken,
								  @JsonProperty("prsId") @Nullable String personId) {

	/**
	 * The oneTimeToken and personId values are taken from the option as they are and may be null.
	 */
	public static AppleA3TokenRequest from(AppleIdmsAppIdentification melnevoInIdms, AppleIdmsA3AuthOption a3Option) {
		return new AppleA3TokenRequest(melnevoInIdms.applicationId(), melnevoInIdms.applicationAdminPassword(),
				a3Option.context, a3Option.getOtherApplicationId(), a3Option.oneTimeToken, a3Option.personId);
	}

	@Override
	@JsonProperty("appId")
	public long melnevoAppId() {
		return melnevoAppId;
	}

	@Override
	@JsonProperty("appPassword")
	public String melnevoAppPassword() {
		return melnevoAppPassword;
	}

	@Override
	@JsonProperty
	public String context() {
		return context;
	}

	@Override
	@JsonProperty("otherApp")
	public long otherAppId() {
		return otherAppId;
	}

	@Override
	@JsonProperty("oneTimeToken")
	public @Nullable Boolean requestOneTimeToken() {
		return requestOneTimeToken;
	}

	@Override
	@JsonProperty("prsId")
	public @Nullable String personId() {
		return personId;
	}
}
