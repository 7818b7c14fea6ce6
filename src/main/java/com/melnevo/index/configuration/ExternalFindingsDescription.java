package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.ServiceUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Description of an external finding type.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalFindingsDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Optional human-readable name of the finding type. Defaults to {@link #typeId}
	 */
	@JsonProperty
	private @Nullable String name;

	/** Id of the finding type. */
	@JsonProperty
	private final String typeId;

	/** Description of the finding type. */
	@JsonProperty
	private final String description;

	/**
	 * Default enablement of this finding type.
	 */
	@JsonProperty
	private EFindingEnablement enablement;

	@JsonCreator
	public ExternalFindingsDescription(@JsonProperty String typeId, @JsonProperty String name,
									   @JsonProperty String description, @JsonProperty EFindingEnablement enablement) {
		this.typeId = typeId;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	/**
	 * Convenience constructor for cases where no custom name is given. In that case the typeId is also used as name.
	 *
	 * @see ExternalFindingsDescription#ExternalFindingsDescription(String, String, String, EFindingEnablement)
	 */
	public ExternalFindingsDescription(String typeId, String description, EFindingEnablement enablement) {
		this(typeId, typeId, description, enablement);
	}

	public String getDescription() {
		return description;
	}

	public String getTypeId() {
		return typeId;
	}

	public EFindingEnablement getEnablement() {
		return enablement;
	}

	@Override
	public String toString() {
		// Uses the raw fields, so the name is not shown.
		return "ExternalFindingDescription[" + typeId + ", " + enablement + ", '" + description + "']";
	}

	@Override
	public int hashCode() {
		// Identity is the type id alone; name, description and enablement do not affect equality.
		return typeId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalFindingsDescription)) {
			return false;
		}
		ExternalFindingsDescription other = (ExternalFindingsDescription) obj;
		return other.typeId.equals(typeId);
	}

	/**
	 * Returns the name of the finding type - i.e. {@link #name} if it is not empty, otherwise the typeId.
	 */
	public String getName() {
		// Both null and an empty name fall back to the type id.
		if (!StringUtils.isEmpty(name)) {
			return name;
		}
		return typeId;
	}

	/** Updates the enablement status of this finding type. */
	public void setEnablement(EFindingEnablement enablement) {
		this.enablement = enablement;
	}

	/**
	 * Validates the internal identifiers of this ExternalFindingDescription.
	 *
	 * @return An Optional containing the error message if validation failed, otherwise an empty Optional
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getTypeId(), "Type id")
				.ifPresent(errorMessageJoiner::add);
		// Validates the effective name, so an empty name is checked as the type id.
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name")
				.ifPresent(errorMessageJoiner::add);
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}

}
