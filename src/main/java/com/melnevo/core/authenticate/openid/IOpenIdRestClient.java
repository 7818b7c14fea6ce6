package com.melnevo.core.authenticate.openid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit client of an OpenID Connect provider (base URL: the issuer): discovery document, token endpoint and
 * userinfo endpoint. Endpoints other than discovery are given as absolute URLs since they are configured per
 * provider.
 */
public interface IOpenIdRestClient extends IRetrofitApi {

	/** The grant type of token refreshes. */
	String REFRESH_TOKEN_GRANT = "refresh_token";

	/** Reads the discovery document ({@code .well-known/openid-configuration} below the issuer). */
	@GET(".well-known/openid-configuration")
	OpenIdEndpointInfo getConfiguration() throws ServiceCallException;

	/** Exchanges an authorization code for tokens as a confidential client (with client secret). */
	@FormUrlEncoded
	@POST
	TokenResponse validateAndObtainTokens(@Url String tokenEndpoint, @Field("grant_type") String grantType,
			@Field("redirect_uri") String redirectUri, @Field("client_id") String clientId,
			@Field("client_secret") String clientSecret, @Field("code") String code) throws ServiceCallException;

	/** Exchanges an authorization code for tokens as a public client (no client secret). */
	@FormUrlEncoded
	@POST
	TokenResponse validateAndObtainTokensPublicClient(@Url String tokenEndpoint,
			@Field("grant_type") String grantType, @Field("redirect_uri") String redirectUri,
			@Field("client_id") String clientId, @Field("code") String code) throws ServiceCallException;

	/** Requests a token with the client credentials grant (used to verify client id and secret). */
	@FormUrlEncoded
	@POST
	TokenResponse requestClientCredentialsToken(@Url String tokenEndpoint, @Field("grant_type") String grantType,
			@Field("client_id") String clientId, @Field("client_secret") String clientSecret)
			throws ServiceCallException;

	/** Refreshes the tokens with a refresh token (the client secret may be empty for public clients). */
	@FormUrlEncoded
	@POST
	TokenResponse refreshTokens(@Url String tokenEndpoint, @Field("grant_type") String grantType,
			@Field("client_id") String clientId, @Field("client_secret") @Nullable String clientSecret,
			@Field("refresh_token") String refreshToken) throws ServiceCallException;

	/** Reads the claims of the user of the access token ({@code Authorization: Bearer <token>}). */
	@GET
	Map<String, Object> getUserInfo(@Url String userinfoEndpoint, @Header("Authorization") String authorization)
			throws ServiceCallException;

	/**
	 * Reads the claims of the user of the access token, requesting the given claims with the OpenID Connect
	 * {@code claims} request parameter (a JSON object {@code {"userinfo": {"<claim>": null, ...}}}).
	 */
	@FormUrlEncoded
	@POST
	Map<String, Object> getUserInfoWithClaims(@Url String userinfoEndpoint,
			@Header("Authorization") String authorization, @Field("claims") String claimsRequest)
			throws ServiceCallException;

	/** The answer of the token endpoint. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record TokenResponse(@JsonProperty("access_token") String accessToken,
			@JsonProperty("id_token") @Nullable String idToken,
			@JsonProperty("refresh_token") @Nullable String refreshToken,
			@JsonProperty("token_type") @Nullable String tokenType,
			@JsonProperty("expires_in") @Nullable Long expiresIn, @JsonProperty("scope") @Nullable String scope) {
	}

	/** The endpoints of an OpenID Connect provider, as given by its discovery document. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class OpenIdEndpointInfo {

		/** The issuer identifier. */
		@JsonProperty("issuer")
		public @Nullable String issuer;

		/** The authorization endpoint. */
		@JsonProperty("authorization_endpoint")
		public @Nullable String authorizationEndpoint;

		/** The token endpoint. */
		@JsonProperty("token_endpoint")
		public @Nullable String tokenEndpoint;

		/** The URI of the JSON Web Key Set. */
		@JsonProperty("jwks_uri")
		public @Nullable String jwksUri;

		/** The userinfo endpoint. */
		@JsonProperty("userinfo_endpoint")
		public @Nullable String userinfoEndpoint;

		/** The end session (logout) endpoint. */
		@JsonProperty("end_session_endpoint")
		public @Nullable String endSessionEndpoint;

		/** The client authentication methods the token endpoint supports. */
		@JsonProperty("token_endpoint_auth_methods_supported")
		public List<String> tokenEndpointAuthMethodsSupported = new ArrayList<>();

		/**
		 * Whether the token endpoint accepts clients without client authentication (auth method {@code none}).
		 */
		public boolean supportsPublicClients() {
			return tokenEndpointAuthMethodsSupported != null && tokenEndpointAuthMethodsSupported.contains("none");
		}
	}
}
