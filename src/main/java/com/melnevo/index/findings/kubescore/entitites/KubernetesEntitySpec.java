/*
 * Holds the spec block of a Kubernetes object as bound by Jackson. Pod-level settings are kept as
 * strings, containers and initContainers hold KubernetesEntityContainer lists, and template,
 * jobTemplate and volumeClaimTemplates nest KubernetesEntity objects, so a nested pod spec sits at
 * getSpec().getTemplate().getSpec(). When spec is given as a single scalar instead of a mapping,
 * one of the four static creators below builds an empty instance so reading does not fail.
 */
package com.melnevo.index.findings.kubescore.entitites;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class KubernetesEntitySpec {

	@JsonProperty
	@Nullable private String type;

	@JsonProperty
	@Nullable private String hostIPC;

	@JsonProperty
	@Nullable private String hostPID;

	@JsonProperty
	@Nullable private String hostNetwork;

	@JsonProperty
	@Nullable private List<KubernetesEntity> volumeClaimTemplates;

	/**
	 * Nests a whole KubernetesEntity, which has its own spec, so pod settings inside a template
	 * sit one level deeper than the fields of this class.
	 */
	@JsonProperty
	@Nullable private KubernetesEntity template;

	@JsonProperty
	@Nullable private KubernetesEntity jobTemplate;

	@JsonProperty
	@Nullable private String terminationGracePeriodSeconds;

	@JsonProperty
	@Nullable private List<KubernetesEntityContainer> containers;

	@JsonProperty
	@Nullable private List<KubernetesEntityContainer> initContainers;

	@JsonProperty
	@Nullable private String automountServiceAccountToken;

	/**
	 * Jackson calls this when spec is a text value such as spec: none, in place of the no-argument
	 * construction used for mappings; the value is dropped and every field of the result is null.
	 */
	@JsonCreator
	static KubernetesEntitySpec fromScalar(String ignoredScalar) {
		return new KubernetesEntitySpec();
	}

	/**
	 * Same as the text case for a boolean value, e.g. spec: true yields an empty spec.
	 */
	@JsonCreator
	static KubernetesEntitySpec fromScalar(boolean ignoredScalar) {
		return new KubernetesEntitySpec();
	}

	/**
	 * Covers integer values such as spec: 3, which Jackson passes as a long.
	 */
	@JsonCreator
	static KubernetesEntitySpec fromScalar(long ignoredScalar) {
		return new KubernetesEntitySpec();
	}

	/**
	 * Covers floating-point values such as spec: 1.5, again yielding an empty spec.
	 */
	@JsonCreator
	static KubernetesEntitySpec fromScalar(double ignoredScalar) {
		return new KubernetesEntitySpec();
	}

	public void setType(@Nullable String type) {
		this.type = type;
	}

	public void setHostIPC(@Nullable String hostIPC) {
		this.hostIPC = hostIPC;
	}

	public void setHostPID(@Nullable String hostPID) {
		this.hostPID = hostPID;
	}

	public void setHostNetwork(@Nullable String hostNetwork) {
		this.hostNetwork = hostNetwork;
	}

	public void setVolumeClaimTemplates(@Nullable List<KubernetesEntity> volumeClaimTemplates) {
		this.volumeClaimTemplates = volumeClaimTemplates;
	}

	public void setTemplate(@Nullable KubernetesEntity template) {
		this.template = template;
	}

	public void setJobTemplate(@Nullable KubernetesEntity jobTemplate) {
		this.jobTemplate = jobTemplate;
	}

	public void setTerminationGracePeriodSeconds(@Nullable String terminationGracePeriodSeconds) {
		this.terminationGracePeriodSeconds = terminationGracePeriodSeconds;
	}

	public void setContainers(@Nullable List<KubernetesEntityContainer> containers) {
		this.containers = containers;
	}

	public void setInitContainers(@Nullable List<KubernetesEntityContainer> initContainers) {
		this.initContainers = initContainers;
	}

	public void setAutomountServiceAccountToken(@Nullable String automountServiceAccountToken) {
		this.automountServiceAccountToken = automountServiceAccountToken;
	}

	public @Nullable String getType() {
		return type;
	}

	public @Nullable String getHostIPC() {
		return hostIPC;
	}

	public @Nullable String getHostPID() {
		return hostPID;
	}

	public @Nullable String getHostNetwork() {
		return hostNetwork;
	}

	public @Nullable List<KubernetesEntity> getVolumeClaimTemplates() {
		return volumeClaimTemplates;
	}

	public @Nullable KubernetesEntity getTemplate() {
		return template;
	}

	public @Nullable KubernetesEntity getJobTemplate() {
		return jobTemplate;
	}

	public @Nullable String getTerminationGracePeriodSeconds() {
		return terminationGracePeriodSeconds;
	}

	public @Nullable List<KubernetesEntityContainer> getContainers() {
		return containers;
	}

	public @Nullable List<KubernetesEntityContainer> getInitContainers() {
		return initContainers;
	}

	public @Nullable String getAutomountServiceAccountToken() {
		return automountServiceAccountToken;
	}
}
