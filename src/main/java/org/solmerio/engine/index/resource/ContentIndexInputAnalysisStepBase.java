package org.solmerio.engine.index.resource;

import com.melnevo.index.resource.TokenElementIndex;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;

/**
 * Read the content keys, assumes index on all read paths - typically token.
 */
public abstract class ContentIndexInputAnalysisStepBase extends AnalysisStepBase {

	/** Delta on which this analysis is based. */
	@DeltaSource(indexName = "content", value = TokenElementIndex.class)
	protected KeyDelta contentDelta;

	/** Other indices accessed by this analysis. */
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	protected TokenElementIndex contentIndex;
}
