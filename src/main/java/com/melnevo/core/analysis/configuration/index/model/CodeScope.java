package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

/**
 * A part of a project's code, selected by path and content patterns, that is analyzed with its own analysis profile
 * (referenced by name or embedded).
 */
public class CodeScope implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("name")
	private final CodeScopeName name;

	/** The name of the referenced analysis profile, or null if the profile is embedded. */
	@JsonProperty("profile")
	private @Nullable String profile;

	/** The embedded analysis profile, or null if a profile is referenced by name. */
	@JsonProperty("embeddedProfile")
	private @Nullable AnalysisProfile embeddedProfile;

	/** Ant patterns of the paths included. */
	@JsonProperty("pathIncludes")
	private final List<String> pathIncludes;

	/** Ant patterns of the paths excluded. */
	@JsonProperty("pathExcludes")
	private final List<String> pathExcludes;

	/** Regular expressions of the contents of included files. */
	@JsonProperty("contentIncludes")
	private final List<String> contentIncludes;

	/** Regular expressions of the contents of excluded files. */
	@JsonProperty("contentExcludes")
	private final List<String> contentExcludes;

	/** Constructor. */
	@JsonCreator
	public CodeScope(@JsonProperty("name") CodeScopeName name, @JsonProperty("profile") @Nullable String profile,
			@JsonProperty("embeddedProfile") @Nullable AnalysisProfile embeddedProfile,
			@JsonProperty("pathIncludes") @Nullable List<String> pathIncludes,
			@JsonProperty("pathExcludes") @Nullable List<String> pathExcludes,
			@JsonProperty("contentIncludes") @Nullable List<String> contentIncludes,
			@JsonProperty("contentExcludes") @Nullable List<String> contentExcludes) {
		this.name = name;
		this.profile = profile;
		this.embeddedProfile = embeddedProfile;
		this.pathIncludes = listOrEmpty(pathIncludes);
		this.pathExcludes = listOrEmpty(pathExcludes);
		this.contentIncludes = listOrEmpty(contentIncludes);
		this.contentExcludes = listOrEmpty(contentExcludes);
	}

	/** Returns the default code scope covering all code, analyzed with the given profile. */
	public static CodeScope createCatchAllCodeScope(@Nullable String profile) {
		return new CodeScope(CodeScopeAware.DEFAULT_CODE_SCOPE, profile, null, List.of("**"), List.of(), List.of(),
				List.of());
	}

	private static List<String> listOrEmpty(@Nullable List<String> list) {
		if (list == null) {
			return List.of();
		}
		return List.copyOf(list);
	}

	/** Returns the name. */
	public CodeScopeName getName() {
		return name;
	}

	/** Returns the name of the referenced analysis profile, or null if the profile is embedded. */
	public @Nullable String getProfile() {
		return profile;
	}

	/** Sets the name of the referenced analysis profile. */
	public void setProfile(@Nullable String profile) {
		this.profile = profile;
	}

	/** Returns the embedded analysis profile, or null if a profile is referenced by name. */
	public @Nullable AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the embedded analysis profile. */
	public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns the ant patterns of the paths included. */
	public List<String> getPathIncludes() {
		return pathIncludes;
	}

	/** Returns the ant patterns of the paths excluded. */
	public List<String> getPathExcludes() {
		return pathExcludes;
	}

	/** Returns the regular expressions of the contents of included files. */
	public List<String> getContentIncludes() {
		return contentIncludes;
	}

	/** Returns the regular expressions of the contents of excluded files. */
	public List<String> getContentExcludes() {
		return contentExcludes;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CodeScope that && name.equals(that.name) && Objects.equals(profile, that.profile)
				&& Objects.equals(embeddedProfile, that.embeddedProfile) && pathIncludes.equals(that.pathIncludes)
				&& pathExcludes.equals(that.pathExcludes) && contentIncludes.equals(that.contentIncludes)
				&& contentExcludes.equals(that.contentExcludes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, profile, embeddedProfile, pathIncludes, pathExcludes, contentIncludes,
				contentExcludes);
	}

	@Override
	public String toString() {
		return "CodeScope[" + name + ", profile=" + profile + "]";
	}
}
