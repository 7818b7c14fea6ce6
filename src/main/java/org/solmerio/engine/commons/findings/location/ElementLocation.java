package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The location of a finding or other result: a whole element (file), identified by its uniform path and its
 * location (the path the element was found at, usually the same). Subclasses narrow the location within the
 * element. Two locations are only equal if they have the same class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ElementLocation.class)
@JsonSubTypes({ @JsonSubTypes.Type(ElementLocation.class), @JsonSubTypes.Type(TextRegionLocation.class),
		@JsonSubTypes.Type(QualifiedNameLocation.class) })
public class ElementLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The location of the element, e.g. the path it was found at. */
	@JsonProperty("location")
	private final String location;

	/** The uniform path of the element. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Constructor. */
	@JsonCreator
	public ElementLocation(@JsonProperty("location") String location, @JsonProperty("uniformPath") String uniformPath) {
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Creates the location of the element of the uniform path. */
	public ElementLocation(String uniformPath) {
		this(uniformPath, uniformPath);
	}

	/** Returns the location of the element, e.g. the path it was found at. */
	public String getLocation() {
		return location;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns a readable description of the location, e.g. for messages. */
	public String toLocationString() {
		return uniformPath;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		ElementLocation otherLocation = (ElementLocation) other;
		return location.equals(otherLocation.location) && uniformPath.equals(otherLocation.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, uniformPath);
	}

	@Override
	public String toString() {
		return toLocationString();
	}
}
