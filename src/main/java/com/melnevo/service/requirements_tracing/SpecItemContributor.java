package com.melnevo.service.requirements_tracing;

import com.melnevo.service.framework.cache.etag.CombiningContributor;

import java.util.List;

/**
 * ETag contributor for responses that depend on spec items: combines the last changes of the spec items (per
 * requirements connector branch), the spec item metrics and the spec item queries.
 */
public class SpecItemContributor extends CombiningContributor {

	/** Constructor. */
	public SpecItemContributor() {
		super(List.of(new SpecItemsLastUpdatedContributor(), new SpecItemMetricsLastUpdatedContributor(),
				new SpecItemQueriesLastUpdatedContributor()));
	}
}
