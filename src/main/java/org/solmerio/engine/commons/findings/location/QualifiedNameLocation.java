package org.solmerio.engine.commons.findings.location;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A part of an element identified by a qualified name, e.g. a block of a model. */
public class QualifiedNameLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The qualified name of the part. */
	@JsonProperty("qualifiedName")
	private final String qualifiedName;

	/** Whether the qualified name was abbreviated (so it does not resolve to the part any more). */
	@JsonProperty("abbreviated")
	private final boolean abbreviated;

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty("qualifiedName") String qualifiedName,
			@JsonProperty("location") String location, @JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("abbreviated") boolean abbreviated) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
		this.abbreviated = abbreviated;
	}

	/** Constructor for a name that is not abbreviated. */
	public QualifiedNameLocation(String qualifiedName, String location, String uniformPath) {
		this(qualifiedName, location, uniformPath, false);
	}

	/** Creates the location of the named part of the element of the uniform path. */
	public QualifiedNameLocation(String qualifiedName, String uniformPath) {
		this(qualifiedName, uniformPath, uniformPath);
	}

	/** Returns the qualified name of the part. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** Whether the qualified name was abbreviated (so it does not resolve to the part any more). */
	public boolean isAbbreviated() {
		return abbreviated;
	}

	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + qualifiedName;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return super.equals(other) && qualifiedName.equals(((QualifiedNameLocation) other).qualifiedName)
				&& abbreviated == ((QualifiedNameLocation) other).abbreviated;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + qualifiedName.hashCode();
	}
}
