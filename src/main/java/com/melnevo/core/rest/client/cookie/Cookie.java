package com.melnevo.core.rest.client.cookie;

import java.util.Objects;

/** A cookie sent with requests to a server: name, value and the domain and path for which it applies. */
public final class Cookie {

	private final String name;

	private final String value;

	private final String domain;

	private final String path;

	/** Creates a cookie for all paths of the domain. */
	public Cookie(String name, String value, String domain) {
		this(name, value, domain, "/");
	}

	/** Constructor. */
	public Cookie(String name, String value, String domain, String path) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.path = path;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Returns the domain. */
	public String getDomain() {
		return domain;
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Cookie cookie && name.equals(cookie.name) && value.equals(cookie.value)
				&& domain.equals(cookie.domain) && path.equals(cookie.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value, domain, path);
	}

	@Override
	public String toString() {
		return name + "=" + value + " (" + domain + path + ")";
	}
}
