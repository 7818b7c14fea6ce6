package com.melnevo.index.repository.tfs.client.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;

/** The kinds of change of an item in a TFVC changeset, given by the REST API as e.g. "edit, merge". */
public class TfvcChangeTypeDto {

	private final Set<ETfvcChangeType> changeTypes;

	public TfvcChangeTypeDto(ETfvcChangeType... changeTypes) {
		this.changeTypes = changeTypes.length == 0 ? EnumSet.noneOf(ETfvcChangeType.class)
				: EnumSet.copyOf(Arrays.asList(changeTypes));
	}

	/** Parses the comma-separated list of the REST API. */
	@JsonCreator
	public static TfvcChangeTypeDto fromApiValue(String value) {
		return new TfvcChangeTypeDto(Arrays.stream(value.split(",")).filter(name -> !name.isBlank())
				.map(ETfvcChangeType::fromApiName).toArray(ETfvcChangeType[]::new));
	}

	/** Returns whether the change is of the given kind. */
	public boolean contains(ETfvcChangeType changeType) {
		return changeTypes.contains(changeType);
	}

	/** Returns whether the change is of any kind of the other change. */
	public boolean containsAny(TfvcChangeTypeDto other) {
		return !Collections.disjoint(changeTypes, other.changeTypes);
	}

	@Override
	public String toString() {
		return changeTypes.toString();
	}
}
