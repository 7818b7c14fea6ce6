package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

/** Base class for {@link IRepositoryConnectorDescriptor}s that use integers as revisions. */
public abstract class IntegerRevisionRepositoryConnectorDescriptorBase
		extends UriBasedRepositoryConnectorDescriptorBase {

	protected IntegerRevisionRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/**
	 * Only non-negative decimal integers within int range are valid. "42" passes; "-1", "abc",
	 * empty input and values over Integer.MAX_VALUE fail.
	 */
	@Override
	protected boolean validateRevision(String revision) {
		try {
			// We do not allow negative commit revisions
			return Integer.parseInt(revision) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
