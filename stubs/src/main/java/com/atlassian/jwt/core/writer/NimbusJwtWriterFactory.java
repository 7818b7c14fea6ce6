// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.core.writer;

import java.nio.charset.StandardCharsets;

import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.writer.JwtWriter;
import com.atlassian.jwt.writer.JwtWriterFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

/** Stand-in: signs JWTs with Nimbus. */
public class NimbusJwtWriterFactory implements JwtWriterFactory {

	@Override
	public JwtWriter macSigningWriter(SigningAlgorithm algorithm, String sharedSecret) {
		return json -> {
			try {
				JWSObject jws = new JWSObject(
						new JWSHeader.Builder(JWSAlgorithm.parse(algorithm.name())).type(JOSEObjectType.JWT).build(),
						new Payload(json));
				jws.sign(new MACSigner(sharedSecret.getBytes(StandardCharsets.UTF_8)));
				return jws.serialize();
			} catch (JOSEException e) {
				throw new IllegalArgumentException("Cannot sign JWT: " + e.getMessage(), e);
			}
		};
	}
}
