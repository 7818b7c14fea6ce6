package com.melnevo.index.apple.idms;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.apple.AppleIdmsA3AuthOption;
import com.melnevo.core.authenticate.apple.AppleIdmsAppIdentificationOption;
import com.melnevo.core.authenticate.apple.EAppleEnvironment;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.apple.idms.model.AppleA3Token;
import com.melnevo.index.apple.idms.model.AppleA3TokenRequest;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Handles authentication with IdMS A3 tokens. Only one token is valid per requesting context. */
public class A3AuthenticationHelper {

	/**
	 * Joins the parts of the token cache key; a part that itself contains this separator could
	 * make two different options produce the same key.
	 */
	private static final String SEPARATOR = "#-#";

	private final AccessTokenIndex accessTokenIndex;
	private final AppleIdmsAppIdentificationOption melnevoInIdms;
	private final AppleIdmsA3AuthOption a3Option;

	/**
	 * @param melnevoIdentificationInIdmsOption CCSM option identifying the Melnevo instance to IDMS
	 * @param a3Option                            CCSM option containing information for an A3 token request
	 * @param accessTokenIndex                    Index from solmerio that caches all access tokens.
	 */
	private A3AuthenticationHelper(AccessTokenIndex accessTokenIndex,
								   AppleIdmsAppIdentificationOption melnevoIdentificationInIdmsOption,
								   AppleIdmsA3AuthOption a3Option) {
		this.accessTokenIndex = accessTokenIndex;
		this.melnevoInIdms = melnevoIdentificationInIdmsOption;
		this.a3Option = a3Option;
	}

	/**
	 * @param melnevoInIdms information about the Melnevo instance to authorize the request.
	 * @param a3Option        information about the session that was used to retrieve data.
	 * @return the generated token from a successful request.
	 * @throws ServiceCallException if no token could be requested.
	 */
	private static AccessTokenIndex.AccessToken requestNewTokenFromIdms(AppleIdmsAppIdentificationOption melnevoInIdms,
																		AppleIdmsA3AuthOption a3Option) throws ServiceCallException {
		// The client is built for the environment of the A3 option, so the token is requested from
		// the same environment the identification option was validated against.
		IAppleIdmsApi client = IAppleIdmsApi.create(a3Option.getConfiguredEnvironment());
		AppleA3TokenRequest tokenRequest = AppleA3TokenRequest.from(
				melnevoInIdms.forEnvironment(a3Option.getConfiguredEnvironment()), a3Option);
		// An empty result from the service call becomes a ServiceCallException, so callers never
		// receive a null token.
		AppleA3Token appleA3Token =
				Retrofit.executeServiceCall(client.generateA3Token(tokenRequest))
						.orElseThrow(() -> new ServiceCallException("Could not request A3 token"));
		return appleA3Token.toAccessToken();
	}

	/**
	 * Serves as key in the solmerio Index. Ensures that tokens are only reused for the same application, context, person
	 * and environment.
	 */
	private static String makeTokenMapKey(AppleIdmsA3AuthOption a3AuthOption) {
		// Key parts in order: other application id, context, person id, UAT flag. Options that
		// differ in any of these get separate cached tokens; identical ones share a token.
		return a3AuthOption.getOtherApplicationId() + SEPARATOR + a3AuthOption.context + SEPARATOR + a3AuthOption.personId + SEPARATOR + a3AuthOption.isUat;
	}

	/**
	 * May throw a {@link ConnectorValidationException} in case the option could not be loaded.
	 */
	public static A3AuthenticationHelper getA3AuthenticationHelper(AccessTokenIndex accessTokenIndex,
																   ServerOptionIndex serverOptionIndex, @Nullable String appleA3MultiOptionIdentifier) throws ConnectorValidationException {
		// Null and empty identifiers are both rejected here, before any option lookup touches
		// storage.
		if (StringUtils.isEmpty(appleA3MultiOptionIdentifier)) {
			throw new ConnectorValidationException("Apple A3 Option must be set.");
		}
		try {
			AppleIdmsA3AuthOption appleIdmsA3AuthOption = loadA3AuthOption(serverOptionIndex, appleA3MultiOptionIdentifier);
			AppleIdmsAppIdentificationOption identificationOption = loadIdmsIdentificationOption(serverOptionIndex);
			// The null checks come after both loads so a storage failure in either load surfaces
			// as a ConnectorValidationException rather than an assertion.
			CCSMAssert.isNotNull(appleIdmsA3AuthOption, "Apple IdMS configuration invalid. The A3 option '%s' could not be loaded from the server options."
					.formatted(appleA3MultiOptionIdentifier));
			CCSMAssert.isNotNull(identificationOption, "Apple IdMS configuration invalid. The IdMS identification option could not be loaded from the server options.");

			// Rejects an identification option that has no entry for the A3 option's environment,
			// so getMelnevoAppleIdmsAppId is only reached for a configured environment.
			validateA3AndIdmsOptions(appleIdmsA3AuthOption, identificationOption);

			return new A3AuthenticationHelper(accessTokenIndex, identificationOption, appleIdmsA3AuthOption);
		} catch (StorageException e) {
			throw new ConnectorValidationException("Could not load required IdMS and A3 options.", e);
		}
	}

	/**
	 * There is one identification option per server, so it is looked up without an instance
	 * identifier, unlike the A3 option.
	 */
	private static @Nullable AppleIdmsAppIdentificationOption loadIdmsIdentificationOption(
			ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance()
				.getOption(EOptionType.SERVER.name().toLowerCase(), "apple.idms.application.identification", null,
						AppleIdmsAppIdentificationOption.class, serverOptionIndex);
	}

	/**
	 * The A3 option is a multi-instance server option; the identifier selects which instance to
	 * load. Returns null when no such instance exists.
	 */
	private static @Nullable AppleIdmsA3AuthOption loadA3AuthOption(ServerOptionIndex serverOptionIndex,
																	String appleA3MultiOptionIdentifier) throws StorageException {
		return ServerOptionRegistry.getInstance()
				.getOption(EOptionType.SERVER.name().toLowerCase(), "apple.idms.a3.auth", appleA3MultiOptionIdentifier,
						AppleIdmsA3AuthOption.class, serverOptionIndex);
	}

	private static void validateA3AndIdmsOptions(AppleIdmsA3AuthOption a3AuthOption, AppleIdmsAppIdentificationOption idmsIdentificationOption) throws ConnectorValidationException {
		if (!idmsIdentificationOption.isConfigured(a3AuthOption.getConfiguredEnvironment())) {
			throw new ConnectorValidationException("Apple IdMS application identification is invalid. The server option is not set for " + a3AuthOption.getConfiguredEnvironment() + " environments");
		}
	}

	/**
	 * Returns a cached token for this option's key, or requests one from IdMS and caches it with a
	 * lifetime of one hour.
	 */
	public String requestA3Token() throws ServiceCallException, StorageException {
		// If no token exists, a new one is generated and used instead
		String a3OptionKey = makeTokenMapKey(a3Option);
		return accessTokenIndex.getOrCreateToken(a3OptionKey, Duration.ofHours(1),
				() -> requestNewTokenFromIdms(melnevoInIdms, a3Option));
	}

	private AppleIdmsAppIdentificationOption getIdentificationOption() {
		return melnevoInIdms;
	}

	public AppleIdmsA3AuthOption getA3AuthOption() {
		return a3Option;
	}

	public long getMelnevoAppleIdmsAppId() {
		return getIdentificationOption().getApplicationIdForEnvironment(getA3AuthOption().getConfiguredEnvironment());
	}

	public EAppleEnvironment getConfiguredEnvironment() {
		return getA3AuthOption().getConfiguredEnvironment();
	}

	/**
	 * A testing A3 option overrides the environment's Radar URL; otherwise the URL follows the
	 * configured environment.
	 */
	public String getRadarBaseUrl() {
		if (a3Option.isTesting()) {
			return a3Option.getRadarUrlForTesting();
		}
		return getConfiguredEnvironment().getRadarBaseUrl();
	}
}
