package com.melnevo.index.repository.sca;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A violation of a policy of a composition analysis tool in a version of a build. */
@IndexValueClass(containedInBackup = true)
public class CompositionViolation implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The type of violations caused by vulnerabilities. */
	private static final String SECURITY_TYPE = "security";

	/** The build (name and version) the violation was found in. */
	@JsonProperty("build")
	public final NameWithVersion build;

	/** The identifier of the vulnerability or issue that causes the violation. */
	@JsonProperty("vulnerabilityId")
	public final String vulnerabilityId;

	/** A short summary. */
	@JsonProperty("summary")
	public final String summary;

	/** The severity label, e.g. "High". */
	@JsonProperty("severity")
	public final String severity;

	/** The type of the violation, e.g. "security" or "license". */
	@JsonProperty("type")
	public final String type;

	/** When the violation was last updated in the tool. */
	@JsonProperty("updated")
	public final String updated;

	/** The name of the watch (policy) that reported the violation. */
	@JsonProperty("watchName")
	public final String watchName;

	/** The identifier of the account the violation was read with. */
	@JsonProperty("accountIdentifier")
	public final String accountIdentifier;

	/** The components of the build that cause the violation. */
	@JsonProperty("components")
	public final List<BuildComponent> components;

	/** The key of the project of the tool. */
	@JsonProperty("projectKey")
	public final String projectKey;

	/** Constructor. */
	@JsonCreator
	public CompositionViolation(@JsonProperty("build") NameWithVersion build,
			@JsonProperty("vulnerabilityId") String vulnerabilityId, @JsonProperty("summary") String summary,
			@JsonProperty("severity") String severity, @JsonProperty("type") String type,
			@JsonProperty("updated") String updated, @JsonProperty("watchName") String watchName,
			@JsonProperty("accountIdentifier") String accountIdentifier,
			@JsonProperty("components") List<BuildComponent> components,
			@JsonProperty("projectKey") String projectKey) {
		this.build = build;
		this.vulnerabilityId = vulnerabilityId;
		this.summary = summary;
		this.severity = severity;
		this.type = type;
		this.updated = updated;
		this.watchName = watchName;
		this.accountIdentifier = accountIdentifier;
		this.components = components;
		this.projectKey = projectKey;
	}

	/**
	 * Returns the identifier of the violation, stable across scans: the project, build, vulnerability, watch and the
	 * identifiers of the causing components.
	 */
	@JsonProperty("id")
	public String getId() {
		String componentIds = components.stream().map(BuildComponent::componentId).sorted()
				.collect(Collectors.joining(","));
		return String.join("|", projectKey, build.name(), build.version(), vulnerabilityId, watchName, componentIds);
	}

	/** Returns the build the violation was found in. */
	@JsonIgnore
	public NameWithVersion getBuild() {
		return build;
	}

	/** Returns the identifier of the vulnerability or issue that causes the violation. */
	@JsonIgnore
	public String getVulnerabilityId() {
		return vulnerabilityId;
	}

	/** Returns the components of the build that cause the violation. */
	@JsonIgnore
	public List<BuildComponent> getComponents() {
		return components;
	}

	/** Returns whether the violation is caused by a vulnerability (and not e.g. by a license). */
	@JsonIgnore
	public boolean isSecurityViolation() {
		return SECURITY_TYPE.equalsIgnoreCase(type);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompositionViolation violation && getId().equals(violation.getId())
				&& Objects.equals(severity, violation.severity) && Objects.equals(updated, violation.updated);
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return "CompositionViolation [" + getId() + ", severity=" + severity + ", type=" + type + "]";
	}
}
