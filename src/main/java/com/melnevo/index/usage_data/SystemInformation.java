package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information about the Java version and the operating system.
 */
public class SystemInformation {

	@JsonProperty
	private final String javaVersion;

	@JsonProperty
	private final String operatingSystem;

	/**
	 * Both values are serialized exactly as given; null passes through unchanged.
	 */
	public SystemInformation(String javaVersion, String operatingSystem) {
		this.javaVersion = javaVersion;
		this.operatingSystem = operatingSystem;
	}
}
