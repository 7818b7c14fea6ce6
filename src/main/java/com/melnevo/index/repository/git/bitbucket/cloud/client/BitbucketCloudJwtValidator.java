/*
 * Answers the issuer and shared-secret lookups of the Atlassian JWT reader by finding the
 * Bitbucket installation whose client key equals the JWT issuer. Both lookups go through
 * findInstallation. isValid treats a storage failure as an invalid issuer, while getSharedSecret
 * turns it into an unknown-issuer exception.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

/**
 * Validates the JWTs Bitbucket Cloud signs its requests (e.g. web hooks) with: the issuer is the client key of an
 * installation of the Melnevo app, and the JWT is signed with the shared secret of that installation.
 */
public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	private final BitbucketCloudInstallationIndex installationIndex;

	/** Constructor. */
	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	@Override
	public boolean isValid(String issuer) {
		try {
			// An issuer is valid exactly when an installation with that client key exists; whether
			// it has a shared secret is checked only in getSharedSecret.
			return findInstallation(issuer).isPresent();
		} catch (StorageException e) {
			// isValid cannot throw StorageException, so a read failure rejects the issuer.
			return false;
		}
	}

	@Override
	public String getSharedSecret(String issuer)
			throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException {
		Optional<BitbucketInstallation> installation;
		try {
			installation = findInstallation(issuer);
		} catch (StorageException e) {
			throw new JwtUnknownIssuerException("Cannot read the installation of " + issuer + ": " + e.getMessage(), e);
		}
		if (installation.isEmpty()) {
			throw new JwtUnknownIssuerException("No installation of the Bitbucket app for " + issuer);
		}
		String sharedSecret = installation.get().getSharedSecret();
		// An installation without a shared secret cannot verify a signature, so it gets its own
		// exception type rather than unknown issuer.
		if (sharedSecret == null) {
			throw new JwtIssuerLacksSharedSecretException("The installation for " + issuer + " has no shared secret");
		}
		return sharedSecret;
	}

	private Optional<BitbucketInstallation> findInstallation(String clientKey) throws StorageException {
		return installationIndex.getBitbucketInstallationForClientKey(clientKey);
	}
}
