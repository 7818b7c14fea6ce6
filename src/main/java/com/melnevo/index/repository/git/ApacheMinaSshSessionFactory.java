package com.melnevo.index.repository.git;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.Objects;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;

/**
 * SSH session factory (based on Apache MINA sshd) that authenticates with the private key of the credentials instead
 * of the keys in the user's SSH directory.
 */
public class ApacheMinaSshSessionFactory extends SshdSessionFactory {

	private final URI location;

	private final MelnevoGitCredentialsProvider credentialsProvider;

	/** Constructor. The credentials must contain a private key. */
	public ApacheMinaSshSessionFactory(URI location, MelnevoGitCredentialsProvider credentialsProvider) {
		this.location = location;
		this.credentialsProvider = credentialsProvider;
	}

	@Override
	protected Iterable<KeyPair> getDefaultKeys(File sshDirectory) {
		String privateKey = Objects.requireNonNull(credentialsProvider.getSshPrivateKey());
		String passphrase = credentialsProvider.getSshPrivateKeyPassphrase();
		try {
			return SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("SSH key for " + location),
					new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)),
					passphrase == null ? FilePasswordProvider.EMPTY : FilePasswordProvider.of(passphrase));
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Invalid SSH private key for " + location + ": " + e.getMessage(), e);
		}
	}

	/** The keys of the SSH directory are not used. */
	@Override
	protected List<java.nio.file.Path> getDefaultIdentities(File sshDirectory) {
		return List.of();
	}
}
