package org.solmerio.engine.commons.findings.location;

import java.util.List;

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

	/** The names of the signals that reach the part (e.g. of a dependency to a referenced model), if any. */
	@JsonProperty("signalNames")
	private final List<String> signalNames;

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty("qualifiedName") String qualifiedName,
			@JsonProperty("location") String location, @JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("abbreviated") boolean abbreviated,
			@JsonProperty("signalNames") @Nullable List<String> signalNames) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
		this.abbreviated = abbreviated;
		this.signalNames = signalNames == null ? List.of() : List.copyOf(signalNames);
	}

	/** Constructor for a location without signals. */
	public QualifiedNameLocation(String qualifiedName, String location, String uniformPath, boolean abbreviated) {
		this(qualifiedName, location, uniformPath, abbreviated, null);
	}

	/** Creates the location of the named part of the element of the uniform path, reached by the given signals. */
	public QualifiedNameLocation(String qualifiedName, String uniformPath, boolean abbreviated,
			List<String> signalNames) {
		this(qualifiedName, uniformPath, uniformPath, abbreviated, signalNames);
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

	/** Returns the names of the signals that reach the part. */
	public List<String> getSignalNames() {
		return signalNames;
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
