package com.melnevo.core.accounts;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;

/**
 * Credentials of an account at an external system (repository, issue tracker, ...). This is the form in which accounts
 * are stored in the {@link ExternalAccountIndex}; {@link ExternalAccount} is the newer name of the same data.
 */
public class ExternalCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name under which the credentials are stored. */
	public final String credentialsName;

	/** The URI of the external system. */
	public final String uri;

	/** The user name (may be empty). */
	public final @Nullable String username;

	/** The password or access token (may be empty). */
	public final @Nullable String password;

	/** The kind of connector the credentials are meant for, or {@code null} if they are not restricted. */
	public final @Nullable ConnectorTypeInfo connectorTypeInfo;

	/** Constructor for credentials without user name and password. */
	public ExternalCredentials(String credentialsName, String uri) {
		this(credentialsName, uri, null, null);
	}

	/** Constructor without connector type information. */
	public ExternalCredentials(String credentialsName, String uri, @Nullable String username,
			@Nullable String password) {
		this(credentialsName, uri, username, password, null);
	}

	/** Constructor. */
	public ExternalCredentials(String credentialsName, String uri, @Nullable String username,
			@Nullable String password, @Nullable ConnectorTypeInfo connectorTypeInfo) {
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ExternalCredentials that)) {
			return false;
		}
		return Objects.equals(credentialsName, that.credentialsName) && Objects.equals(uri, that.uri)
				&& Objects.equals(username, that.username) && Objects.equals(password, that.password)
				&& Objects.equals(connectorTypeInfo, that.connectorTypeInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(credentialsName, uri, username, password, connectorTypeInfo);
	}

	/** The password is left out on purpose. */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + credentialsName + ", uri=" + uri + ", username=" + username
				+ "]";
	}

	/** Describes for which kind of connector the credentials are intended. */
	public static final class ConnectorTypeInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The type of connector (repository, issue tracker, ...). */
		public final EConnectorType connectorType;

		/** The concrete connector within the type. */
		public final IConnectorEnum<?> connectorEnum;

		/** Constructor. */
		public ConnectorTypeInfo(EConnectorType connectorType, IConnectorEnum<?> connectorEnum) {
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		@Override
		public boolean equals(@Nullable Object other) {
			return other instanceof ConnectorTypeInfo that && connectorType == that.connectorType
					&& Objects.equals(connectorEnum, that.connectorEnum);
		}

		@Override
		public int hashCode() {
			return Objects.hash(connectorType, connectorEnum);
		}

		@Override
		public String toString() {
			return connectorType + "/" + connectorEnum;
		}
	}
}
