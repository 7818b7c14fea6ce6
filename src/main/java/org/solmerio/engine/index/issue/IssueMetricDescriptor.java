package org.solmerio.engine.index.issue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.query.StoredQueryDescriptor;

/**
 * A metric over issues (or spec items or tests) defined by a stored query, under the name the issue, spec item and
 * test metric services use for it.
 */
public class IssueMetricDescriptor extends StoredQueryDescriptor {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public IssueMetricDescriptor(@JsonProperty("name") String name, @JsonProperty("query") String query,
			@JsonProperty("description") @Nullable String description) {
		super(name, query, description);
	}
}
