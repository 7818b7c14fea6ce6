/*
 * Supplies an autocompletion strategy for a named server that answers every completion request
 * with an empty list.
 */
package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Strategy for {@link AutoCompletionStrategyBase} that never provides any autocompletions.
 */
public class EmptyAutoCompletionStrategy<ServerDescription extends ServerDescriptionBase>
		extends AutoCompletionStrategyBase<ServerDescription> {

	public EmptyAutoCompletionStrategy(NamedServer<ServerDescription> server) {
		super(server);
	}

	@Override
	protected List<String> getAutoCompletions(String toComplete, int limit) {
		// Ignores both toComplete and limit, so a limit of zero or any prefix gives the same empty
		// result.
		return CollectionUtils.emptyList();
	}
}
