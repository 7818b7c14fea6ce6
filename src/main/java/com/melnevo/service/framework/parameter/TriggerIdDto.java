package com.melnevo.service.framework.parameter;

import com.fasterxml.jackson.annotation.JsonValue;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IAnalysisStep;

import jakarta.ws.rs.BadRequestException;

import java.util.Objects;

/** A REST parameter for a {@link TriggerId}. */
public class TriggerIdDto {

	/** The trigger ID. */
	@JsonValue
	private final TriggerId<?> triggerId;

	private TriggerIdDto(TriggerId<?> triggerId) {
		// Rejects null here so that get and getAs never have to handle a missing trigger ID.
		this.triggerId = Objects.requireNonNull(triggerId, "triggerId");
	}

	/** Creates a {@link TriggerIdDto} for the given {@link TriggerId}. */
	public static TriggerIdDto of(TriggerId<?> triggerId) {
		return new TriggerIdDto(triggerId);
	}

	/** Creates a {@link TriggerIdDto} for the given string representation/full name of the {@link TriggerId}. */
	public static TriggerIdDto fromString(String value) {
		// Whatever fromFullName throws for a malformed name is passed on unchanged; unlike getAs,
		// it is not turned into a BadRequestException.
		return TriggerIdDto.of(TriggerId.fromFullName(value));
	}

	/** Returns the plain {@link TriggerId}. */
	public TriggerId<?> get() {
		return this.triggerId;
	}

	/**
	 * "Casts" the trigger ID to a specific step type.
	 *
	 * @param stepClass The type to cast to.
	 * @param <T>       The type to cast to.
	 * @return The cast trigger ID.
	 * @throws BadRequestException If the trigger ID cannot be cast to the specified type.
	 * @see TriggerId#as(Class)
	 */
	public <T extends IAnalysisStep> TriggerId<? extends T> getAs(Class<T> stepClass) {
		try {
			return this.triggerId.as(stepClass);
		} catch (ClassCastException e) {
			// A trigger ID that names a different step type is a client error, so it is reported
			// as 400 rather than surfacing as a server error.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
