package com.melnevo.index.findings.kubescore.entitites;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A dependency of a Helm chart (entry of "dependencies" in Chart.yaml): another chart given by name, version
 * (constraint) and repository (URL, "file://" path or alias).
 */
public class KubernetesEntityDependency {

	@JsonProperty
	private @Nullable String name;

	@JsonProperty
	private @Nullable String version;

	@JsonProperty
	private @Nullable String repository;

	@JsonProperty
	private @Nullable String alias;

	public @Nullable String getName() {
		return name;
	}

	public void setName(@Nullable String name) {
		this.name = name;
	}

	public @Nullable String getVersion() {
		return version;
	}

	public void setVersion(@Nullable String version) {
		this.version = version;
	}

	public @Nullable String getRepository() {
		return repository;
	}

	public void setRepository(@Nullable String repository) {
		this.repository = repository;
	}

	public @Nullable String getAlias() {
		return alias;
	}

	public void setAlias(@Nullable String alias) {
		this.alias = alias;
	}
}
