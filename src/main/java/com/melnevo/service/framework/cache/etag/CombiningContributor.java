package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for implementations of {@link IETagContributor} that delegate to other
 * {@link IETagContributor}s.
 * <p>
 * Note that all delegates must have a deterministic (consistent) implementation of
 * {@link IETagContributor#generateETagFragment(ContainerRequestContext, IMelnevoServiceInfo)}.
 * </p>
 */
public abstract class CombiningContributor implements IETagContributor {

	/** The delegates. */
	private final UnmodifiableList<IETagContributor> delegateContributors;

	/**
	 * Protected constructor allowing access from subclasses only.
	 *
	 * @param delegateContributors the delegates.
	 */
	protected CombiningContributor(Collection<? extends IETagContributor> delegateContributors) {
		// Checked before the empty check, so a null argument fails the assertion and not the size
		// check.
		CCSMAssert.isNotNull(delegateContributors,
				() -> String.format("Expected \"%s\" to be not null", "delegateContributors"));

		// With no delegates every request would share one empty ETag, so a combination must hold
		// at least one delegate.
		if (delegateContributors.isEmpty()) {
			throw new IllegalArgumentException("delegateContributors must not be empty");
		}

		// Copied first, so later changes to the caller's collection do not affect the order or
		// content of the fragments.
		this.delegateContributors = CollectionUtils.asUnmodifiable(new ArrayList<>(delegateContributors));
	}

	/** Base implementation of {@link IETagContributor#generateETagFragment}. */
	@Override
	public final String generateETagFragment(ContainerRequestContext requestContext,
			IMelnevoServiceInfo serviceInfo) throws Exception {
		// pre-allocate to save memory
		List<String> etagFragments = new ArrayList<>(delegateContributors.size());

		// Delegates run in construction order. Reordering them changes every ETag and drops all
		// cached entries once.
		for (IETagContributor delegateContributor : delegateContributors) {
			// An exception from any delegate stops the loop and reaches the caller, so no partial
			// ETag is produced.
			etagFragments.add(delegateContributor.generateETagFragment(requestContext, serviceInfo));
		}

		// Example: fragments "a" and "b" give "a|b". A fragment that itself contains "|" can make
		// two different splits join to the same ETag.
		return String.join("|", etagFragments);
	}
}
