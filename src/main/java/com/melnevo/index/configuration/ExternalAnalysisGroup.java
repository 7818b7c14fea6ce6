package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.ServiceUtils;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Configures a group of external findings. Each group takes a name and a regex pattern that matches finding ids
 * that belong to this group.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String groupName;

	/** Regex pattern that matches finding ids that belong to this group. */
	@JsonProperty
	private final String mapping;

	/**
	 * Cached compiled regex pattern.
	 */
	private transient @Nullable Pattern compiledMapping;

	@JsonCreator
	public ExternalAnalysisGroup(@JsonProperty String groupName, @JsonProperty String mapping) {
		this.groupName = groupName;
		this.mapping = mapping;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getMapping() {
		return mapping;
	}

	/**
	 * Returns whether the given finding type id is part of this group.
	 */
	public boolean contains(String findingId) {
		// Compiled lazily on first use; an invalid regex throws here, not in the constructor.
		if (compiledMapping == null) {
			compiledMapping = Pattern.compile(mapping);
		}
		// matches() needs the whole finding id to match, not just a substring.
		return compiledMapping.matcher(findingId).matches();
	}

	@Override
	public int hashCode() {
		// Identity is the group name alone, so groups with the same name but different mappings
		// are equal.
		return groupName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalAnalysisGroup)) {
			return false;
		}
		ExternalAnalysisGroup other = (ExternalAnalysisGroup) obj;
		return other.groupName.equals(groupName);
	}

	/**
	 * Validates the internal identifiers of this ExternalAnalysisGroup.
	 *
	 * @return An Optional containing the error message if validation failed, otherwise an empty Optional
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getGroupName(), "Group name")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMapping(), "Mapping pattern")
				.ifPresent(errorMessageJoiner::add);
		// Both identifiers are checked, so the message can list two errors joined by commas.
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}
}
