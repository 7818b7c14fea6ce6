package com.melnevo.core.authenticate.openid;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.SecurityContext;

import jakarta.enterprise.context.ApplicationScoped;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Loads the keys from the JWKS URI over HTTP and caches them per URI (as the key source does on its own). */
@ApplicationScoped
public class RemoteJwkSourceResolver implements IJwkSourceResolver {

	/** The key sources by URI. */
	private final Map<String, JWKSource<SecurityContext>> sources = new ConcurrentHashMap<>();

	@Override
	public JWKSource<SecurityContext> resolve(String jwksUri) throws MalformedURLException {
		JWKSource<SecurityContext> source = sources.get(jwksUri);
		if (source == null) {
			source = JWKSourceBuilder.<SecurityContext> create(URI.create(jwksUri).toURL()).build();
			sources.put(jwksUri, source);
		}
		return source;
	}
}
