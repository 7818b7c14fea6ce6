package com.melnevo.service.software_composition;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.sca.NameWithVersion;

/** The builds (of the composition analysis tool) made from the revision of a commit. */
public record BuildsForCommit(@JsonProperty("commit") CommitDescriptor commit,
		@JsonProperty("builds") List<NameWithVersion> builds) {
}
