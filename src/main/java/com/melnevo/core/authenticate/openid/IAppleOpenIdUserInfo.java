package com.melnevo.core.authenticate.openid;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * User info of a provider that was asked for extended profile claims
 * ({@link OpenIdAuthenticationOption#getExtendedProfileClaims()}, used with Apple's identity provider).
 */
public interface IAppleOpenIdUserInfo extends IOpenIdUserInfo {

	/** The requested extended profile claims that the provider returned (null if it returned none). */
	@Nullable
	Map<String, Object> extendedClaims();

	/** User info with extended claims. */
	record AppleOpenIdUserInfo(Map<String, Object> claims, @Nullable Map<String, Object> extendedClaims)
			implements IAppleOpenIdUserInfo {
	}
}
