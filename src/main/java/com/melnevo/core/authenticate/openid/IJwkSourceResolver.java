package com.melnevo.core.authenticate.openid;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.net.MalformedURLException;

/** Provides the keys with which an OpenID Connect provider signs its tokens, from the provider's JWKS URI. */
public interface IJwkSourceResolver {

	/** Returns the key source of the given JWKS URI. */
	JWKSource<SecurityContext> resolve(String jwksUri) throws MalformedURLException;
}
