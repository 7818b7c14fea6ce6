package com.melnevo.core.config;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/**
 * The settings of the server instance that jobs and options may need, e.g. to fill placeholders such as the instance
 * name or port into paths. Created from the {@link ServerConfiguration}.
 */
public final class InstanceConfiguration implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the instance. */
	private final String instanceName;

	/** The HTTP port, or a non-positive number if HTTP is not configured. */
	private final int httpPort;

	/** The HTTPS port, or a non-positive number if HTTPS is not configured. */
	private final int httpsPort;

	/** The URL prefix of the services. */
	private final String urlPrefix;

	/** Constructor. */
	public InstanceConfiguration(String instanceName, int httpPort, int httpsPort, String urlPrefix) {
		this.instanceName = instanceName;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.urlPrefix = urlPrefix;
	}

	/** Returns the name of the instance. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns the HTTP port, or a non-positive number if HTTP is not configured. */
	public int getHttpPort() {
		return httpPort;
	}

	/** Returns the HTTPS port, or a non-positive number if HTTPS is not configured. */
	public int getHttpsPort() {
		return httpsPort;
	}

	/** Returns the URL prefix of the services. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof InstanceConfiguration that && httpPort == that.httpPort && httpsPort == that.httpsPort
				&& instanceName.equals(that.instanceName) && urlPrefix.equals(that.urlPrefix);
	}

	@Override
	public int hashCode() {
		return Objects.hash(instanceName, httpPort, httpsPort, urlPrefix);
	}

	@Override
	public String toString() {
		return "InstanceConfiguration[name=" + instanceName + ", httpPort=" + httpPort + ", httpsPort=" + httpsPort
				+ ", urlPrefix=" + urlPrefix + "]";
	}
}
