/*
 * Holds one Kubernetes object as read through Jackson data binding: each field marked with
 * JsonProperty is filled from the key of the same name. Nested blocks go into
 * KubernetesEntitySpec, KubernetesEntityMetadata and KubernetesEntityDependency, and template
 * points back to this same type, so one object can carry a chain of nested objects. Every field
 * stays null when its key is absent, so callers must check each getter's result before use.
 */
package com.melnevo.index.findings.kubescore.entitites;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class KubernetesEntity {

	@JsonProperty
	@Nullable private String name;
	@JsonProperty
	@Nullable private String apiVersion;
	@JsonProperty
	@Nullable private String kind;

	@JsonProperty
	@Nullable private KubernetesEntitySpec spec;

	/**
	 * Uses this same type, so nesting depth follows the input; a template that has its own
	 * template is read recursively.
	 */
	@JsonProperty
	@Nullable private KubernetesEntity template;

	@JsonProperty
	@Nullable private KubernetesEntityMetadata metadata;

	@JsonProperty
	@Nullable private String type;

	/**
	 * Kept as a String rather than a boolean, so callers compare its text instead of testing a
	 * flag.
	 */
	@JsonProperty
	@Nullable private String automountServiceAccountToken;

	/**
	 * Null when the key is missing, which differs from an empty list when the key is present with
	 * no items.
	 */
	@JsonProperty
	@Nullable private List<KubernetesEntityDependency> dependencies;

	public void setDependencies(@Nullable List<KubernetesEntityDependency> dependencies) {
		this.dependencies = dependencies;
	}

	public void setMetadata(@Nullable KubernetesEntityMetadata metadata) {
		this.metadata = metadata;
	}

	public void setAutomountServiceAccountToken(@Nullable String automountServiceAccountToken) {
		this.automountServiceAccountToken = automountServiceAccountToken;
	}

	public void setApiVersion(@Nullable String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public void setKind(@Nullable String kind) {
		this.kind = kind;
	}

	public void setSpec(@Nullable KubernetesEntitySpec spec) {
		this.spec = spec;
	}

	public void setTemplate(@Nullable KubernetesEntity template) {
		this.template = template;
	}

	public void setType(@Nullable String type) {
		this.type = type;
	}

	public @Nullable List<KubernetesEntityDependency> getDependencies() {
		return dependencies;
	}

	public @Nullable String getApiVersion() {
		return apiVersion;
	}

	public @Nullable String getKind() {
		return kind;
	}

	public @Nullable KubernetesEntitySpec getSpec() {
		return spec;
	}

	public @Nullable KubernetesEntity getTemplate() {
		return template;
	}

	public @Nullable KubernetesEntityMetadata getMetadata() {
		return metadata;
	}

	public @Nullable String getType() {
		return type;
	}

	public @Nullable String getAutomountServiceAccountToken() {
		return automountServiceAccountToken;
	}

	public @Nullable String getName() {
		return name;
	}

	public void setName(@Nullable String name) {
		this.name = name;
	}
}
