/*
 * Holds one container entry of a pod spec as bound by Jackson; only its ports list is read, and it
 * stays null when the key is absent.
 */
package com.melnevo.index.findings.kubescore.entitites;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class KubernetesEntityContainer {

	@JsonProperty
	@Nullable private List<KubernetesEntityContainerPort> ports;

	public void setPorts(@Nullable List<KubernetesEntityContainerPort> ports) {
		this.ports = ports;
	}

	public @Nullable List<KubernetesEntityContainerPort> getPorts() {
		return ports;
	}
}
