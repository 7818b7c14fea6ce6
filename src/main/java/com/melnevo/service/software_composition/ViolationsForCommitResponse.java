package com.melnevo.service.software_composition;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * JSON response of the lookup, containing the resolved commits, the violations found for them and the builds
 * found for the commits.
 */
public record ViolationsForCommitResponse(@JsonProperty List<CommitDescriptor> commits,
										  @JsonProperty List<ViolationWithIgnoreRule> violations,
										  @JsonProperty List<NameWithVersion> buildsFound,
										  @JsonProperty List<BuildsForCommit> buildsPerCommit) {

	/**
	 * Used when no lookup can be made; all four lists are empty and immutable.
	 */
	public static ViolationsForCommitResponse empty() {
		return new ViolationsForCommitResponse(Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), Collections.emptyList());
	}
}
