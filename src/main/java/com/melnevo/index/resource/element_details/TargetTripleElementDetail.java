package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Holds the triple describing the target build target when scanning for C/C++ issues.
 *
 * This is explicitly stored after scanning a file to indicate whether the target was valid; if the scanning can't
 * determine the target triple (because it's not specified or parseable), it will store an empty one.
 * We can't just ignore this and leave the triple null because then it'll be unknown whether the triple was
 * incorrectly provided.
 *
 */
@ExportToTypeScript
@IndexValueClass
public class TargetTripleElementDetail extends TokenElementDetailBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** A TargetTripleElementDetail with an empty string as its content */
	public static final TargetTripleElementDetail EMPTY = new TargetTripleElementDetail("");

	/**
	 * Never null: the constructor maps null to "", so "" means the triple was not determined
	 * rather than absent.
	 */
	@JsonProperty
	private final @NonNull String targetTriple;

	@JsonCreator
	public TargetTripleElementDetail(@JsonProperty String targetTriple) {
		// Deserialization may pass null for a missing field; it is normalized to "" so readers
		// need no null check.
		this.targetTriple = Objects.requireNonNullElse(targetTriple, "");
	}

	public @NonNull String getTargetTriple() {
		return this.targetTriple;
	}
}
