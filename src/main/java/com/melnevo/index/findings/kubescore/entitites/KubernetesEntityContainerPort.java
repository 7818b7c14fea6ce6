/*
 * Holds one port entry of a container as bound by Jackson, keeping only hostPort, as a String that
 * stays null when absent.
 */
package com.melnevo.index.findings.kubescore.entitites;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public class KubernetesEntityContainerPort {

	@JsonProperty
	@Nullable
	private String hostPort;

	public void setHostPort(@Nullable String hostPort) {
		this.hostPort = hostPort;
	}

	public @Nullable String getHostPort() {
		return hostPort;
	}
}
