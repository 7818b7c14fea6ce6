package com.melnevo.ide.commons.vcs.svn;

import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.util.List;

/**
 * Base for Subversion working copies. Subversion has one current revision per repository (the main one and those of
 * externals), so the most recent revisions are those, whatever the limit.
 */
public abstract class SubversionCheckoutBase implements ICheckout {

	@Override
	public List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException {
		if (limit <= 0) {
			return List.of();
		}
		return doReturnMostRecentRevisionDescriptor();
	}

	/** Returns the most recent revision of each repository of the working copy, the main repository first. */
	public abstract List<RevisionDescriptor> doReturnMostRecentRevisionDescriptor() throws CheckoutException;
}
