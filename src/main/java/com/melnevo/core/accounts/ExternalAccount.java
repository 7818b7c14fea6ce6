package com.melnevo.core.accounts;

import org.jspecify.annotations.Nullable;

/**
 * An account at an external system. The newer name for {@link ExternalCredentials}: the account name is the name under
 * which the credentials are stored.
 */
public class ExternalAccount extends ExternalCredentials {

	private static final long serialVersionUID = 1L;

	/** The name of the account (same as {@link #credentialsName}). */
	public final String accountName;

	/** Constructor for accounts without user name and password. */
	public ExternalAccount(String accountName, String uri) {
		this(accountName, uri, null, null, null);
	}

	/** Constructor without connector type information. */
	public ExternalAccount(String accountName, String uri, @Nullable String username, @Nullable String password) {
		this(accountName, uri, username, password, null);
	}

	/** Constructor. */
	public ExternalAccount(String accountName, String uri, @Nullable String username, @Nullable String password,
			@Nullable ConnectorTypeInfo connectorTypeInfo) {
		super(accountName, uri, username, password, connectorTypeInfo);
		this.accountName = accountName;
	}

	/** Returns the given credentials as account (the same object if they already are one). */
	public static ExternalAccount of(ExternalCredentials credentials) {
		if (credentials instanceof ExternalAccount account) {
			return account;
		}
		return new ExternalAccount(credentials.credentialsName, credentials.uri, credentials.username,
				credentials.password, credentials.connectorTypeInfo);
	}
}
