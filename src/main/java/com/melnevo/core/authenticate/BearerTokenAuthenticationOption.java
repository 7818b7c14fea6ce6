/*
 * Holds one server-side bearer-token login configuration; several can coexist because the option
 * is multi-valued. It stores the verification key, the claim that carries the username, optional
 * audience and issuer constraints, and extra header names. BearerAuthenticationHelper builds a JWT
 * processor from these getters.
 */
package com.melnevo.core.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jose.jwk.JWK;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import java.text.ParseException;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Public key and claim used for verifying the OIDC bearer token.
 */
@ExportToTypeScript
@Option(
		id = "auth.bearer_token",
		name = "Bearer Token",
		type = EOptionType.SERVER,
		multiOption = true,
		category = EOptionCategory.AUTH,
		orderingHint = 3_000
)
@IndexValueClass(containedInBackup = true)
public class BearerTokenAuthenticationOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** Public key of the identity provider */
	@JsonProperty
	@OptionFieldDescription(
			name = "Public Key",
			description =
					"Public Key for verifying the integrity of the Bearer Token. "
							+ "JSON object string representation of an ECKey, a RSAKey, or an OctetSequenceKey."
	)
	@MultilineOption
	public String publicKey;

	/** Name of the claim to read the username from */
	@JsonProperty
	@OptionFieldDescription(
			name = "Claim for username",
			description = "Defines which of the provided claims of the Bearer Token contains the username"
	)
	public String usernameClaim = "username";

	/** If set, the Bearer Token is only accepted if this value is contained in its audience claim (aud). */
	@JsonProperty
	@OptionFieldDescription(
			name = "Audience",
			description = "If set, the Bearer Token is only accepted if its audience claim (aud) contains this value.")
	public @Nullable String audience;

	/** If set, the Bearer Token is only accepted if its issuer claim (iss) matches this value. */
	@JsonProperty
	@OptionFieldDescription(
			name = "Issuer",
			description = "If set, the Bearer Token is only accepted if its issuer claim (iss) matches this value.")
	public @Nullable String issuer;

	/**
	 * Multiline text with one header name per line, turned into a list by getAdditionalHeaders.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Additional Headers",
			description = "Headers, that might contain the bearer token. If empty, only 'Authorization' is checked.")
	@MultilineOption
	public String additionalHeaders;

	/**
	 * Returns null when the option is acceptable, otherwise the first problem found.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// The claim is checked before the key, so an option lacking both reports only the missing
		// claim.
		if (StringUtils.isEmpty(usernameClaim)) {
			return "Provide claim for retrieving the username from the Bearer Token";
		}
        if (StringUtils.isEmpty(publicKey)) {
            return "Provide a public key";
        }
        try {
            // Parsed only to reject malformed key text; the result is discarded. A key without an
            // 'alg' field still passes here.
            JWK.parse(publicKey);
        } catch (ParseException e) {
            return "Public key cannot be parsed: " + e.getMessage();
        }
        return null;
    }

	public List<String> getAdditionalHeaders() {
		// Each line of the stored text becomes one list entry.
		return StringUtils.splitLinesAsList(additionalHeaders);
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getUsernameClaim() {
		// getUserNameFromJWT reads the string claim with this name and yields null if the token
		// lacks it.
		return usernameClaim;
	}

	public @Nullable String getAudience() {
		// Blank input becomes null, so no audience check is added. For example, "  " gives null
		// and " api " gives "api".
		return StringUtils.stripToNull(audience);
	}

	public @Nullable String getIssuer() {
		// Blank input becomes null, which skips the issuer check in the same way.
		return StringUtils.stripToNull(issuer);
	}

}
