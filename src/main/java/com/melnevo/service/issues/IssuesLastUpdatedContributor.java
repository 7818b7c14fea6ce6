/*
 * Configures the shared issue-index last-updated contribution for IssueIndex and sets the history
 * access options it uses.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.IMelnevoServiceInfo;

public class IssuesLastUpdatedContributor extends IssueIndexBaseLastUpdatedContributor<IssueIndex> {

	public IssuesLastUpdatedContributor() {
		// Passes the index class on to the base class.
		super(IssueIndex.class);
	}

	@Override
	protected @NonNull List<HistoryAccessOption> getHistoryAccessOptions(IMelnevoServiceInfo serviceInfo) {
		// Returns exactly one entry, null, instead of an empty list, which keeps the list
		// non-null.
		return Collections.singletonList(null);
	}
}
