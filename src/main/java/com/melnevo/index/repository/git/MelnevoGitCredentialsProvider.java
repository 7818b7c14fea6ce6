package com.melnevo.index.repository.git;

import java.net.URI;

import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.jspecify.annotations.Nullable;

/**
 * Provides the credentials of a Git repository to JGit: user name and password (or access token) and, for SSH, an
 * optional private key with its passphrase.
 */
public class MelnevoGitCredentialsProvider extends UsernamePasswordCredentialsProvider {

	private final @Nullable String username;

	private final @Nullable String password;

	private final @Nullable GitPrivateKeyOption privateKeyOption;

	/** Constructor. */
	public MelnevoGitCredentialsProvider(@Nullable String username, @Nullable String password,
			@Nullable GitPrivateKeyOption privateKeyOption) {
		super(nullToEmpty(username), nullToEmpty(password));
		this.username = username;
		this.password = password;
		this.privateKeyOption = privateKeyOption;
	}

	/** Creates a provider without any credentials, for anonymous access. */
	public static MelnevoGitCredentialsProvider createEmptyProvider() {
		return new MelnevoGitCredentialsProvider(null, null, null);
	}

	private static String nullToEmpty(@Nullable String value) {
		if (value == null) {
			return "";
		}
		return value;
	}

	/** Returns the user name for the given repository location. */
	public @Nullable String getUsername(URI location) {
		return username;
	}

	/** Returns the password (or access token) for the given repository location. */
	public @Nullable String getPassword(URI location) {
		return password;
	}

	/** Returns the private SSH key (in OpenSSH or PEM format), or null if none is configured. */
	public @Nullable String getSshPrivateKey() {
		if (privateKeyOption == null) {
			return null;
		}
		return privateKeyOption.getPrivateKey();
	}

	/** Returns the passphrase of the private SSH key, or null if it has none. */
	public @Nullable String getSshPrivateKeyPassphrase() {
		if (privateKeyOption == null) {
			return null;
		}
		return privateKeyOption.getPassphrase();
	}
}
