/*
 * Holds the metadata block of a Kubernetes object as bound by Jackson: name and namespace as
 * strings, annotations and labels as maps; each field is null when its key is absent.
 */
package com.melnevo.index.findings.kubescore.entitites;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class KubernetesEntityMetadata {
	/**
	 * Values are typed Object, so Jackson fills them with whatever type the input holds, such as
	 * strings, numbers or nested maps, and callers must check the type before casting.
	 */
	@JsonProperty
	@Nullable private Map<String, Object> annotations;
	@JsonProperty
	@Nullable private String name;
	@JsonProperty
	@Nullable private Map<String, Object> labels;
	@JsonProperty
	@Nullable private String namespace;

	public void setAnnotations(@Nullable Map<String, Object> annotations) {
		this.annotations = annotations;
	}

	public void setName(@Nullable String name) {
		this.name = name;
	}

	public void setLabels(@Nullable Map<String, Object> labels) {
		this.labels = labels;
	}

	public void setNamespace(@Nullable String namespace) {
		this.namespace = namespace;
	}

	public @Nullable Map<String, Object> getAnnotations() {
		return annotations;
	}

	public @Nullable String getName() {
		return name;
	}

	public @Nullable Map<String, Object> getLabels() {
		return labels;
	}

	public @Nullable String getNamespace() {
		return namespace;
	}
}
