package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Links a test (execution) path with the implementation of the test (if known) and lists the coverage partitions in
 * which the test was executed.
 */
@IndexValueClass
public class TestLinks implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the test implementation, if known. */
	@JsonProperty("testImplementation")
	private final @Nullable String testImplementation;

	/** The partitions in which the test was executed. */
	@JsonProperty("partitions")
	private final TreeSet<String> partitions;

	/** Constructor. */
	@JsonCreator
	public TestLinks(@JsonProperty("testImplementation") @Nullable String testImplementation,
			@JsonProperty("partitions") Collection<String> partitions) {
		this.testImplementation = testImplementation;
		this.partitions = new TreeSet<>(partitions);
	}

	/** Returns the uniform path of the test implementation, if known. */
	public @Nullable String getTestImplementation() {
		return testImplementation;
	}

	/** Returns the partitions in which the test was executed. */
	public Set<String> getPartitions() {
		return partitions;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof TestLinks links && Objects.equals(testImplementation, links.testImplementation)
				&& partitions.equals(links.partitions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(testImplementation, partitions);
	}

	@Override
	public String toString() {
		return testImplementation + " " + partitions;
	}
}
