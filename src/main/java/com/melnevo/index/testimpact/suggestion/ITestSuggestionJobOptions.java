package com.melnevo.index.testimpact.suggestion;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Base interface for test suggestion job parameters.
 */
@IndexValueClass
public sealed interface ITestSuggestionJobOptions extends Serializable permits TestSuggestionJobBase {
	/** End commit of the job, or {@code null} if not set. */
	@Nullable UnresolvedCommitDescriptor getEndCommit();

	@Nullable CommitDescriptor getResolvedEndCommit();

	/**
	 * Takes the resolved form of getEndCommit so later steps need not resolve it again.
	 */
	void setResolvedEndCommit(CommitDescriptor resolvedEndCommit);
}
