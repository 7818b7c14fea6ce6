package com.melnevo.service.metrics.treemap.builder;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.testgap.treemap.RelatedIssuesTreeMapNode;

/** Builds a treemap whose nodes know the issues referencing them, with a summary metric over all and referenced files. */
public interface IRelatedIssuesMetricTreemapBuilder {

	/** Builds the treemap of the files below the path, or returns {@code null} if there are none. */
	@Nullable
	RelatedIssuesTreeMapNode buildTreemap(UniformPath uniformPath) throws StorageException, TreeMapBuilderException;

	/** Returns the summary metric over all files of the last built treemap. */
	double getMetricOverAll();

	/** Returns the summary metric over the files of the last built treemap that issues reference. */
	double getMetricOverIssueReferenced();
}
