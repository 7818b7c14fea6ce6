/*
 * Holds one test parameter as a value with an optional name, which Jackson fills through the
 * annotated constructor, and renders it for display with toString.
 */
package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** A test parameter consisting of a value and an optional name. */
public class TestParameter {

	@JsonProperty
	private String value;

	@JsonProperty
	private String name;

	@JsonCreator
	public TestParameter(@JsonProperty String value, @JsonProperty @Nullable String name) {
		this.value = value;
		this.name = name;
	}

	@Override
	public String toString() {
		// An empty name gives the bare value, so "3" prints as "3", while name "n" with value "3"
		// prints as "n=3".
		if (StringUtils.isEmpty(name)) {
			return value;
		}
		return name + "=" + value;
	}
}
