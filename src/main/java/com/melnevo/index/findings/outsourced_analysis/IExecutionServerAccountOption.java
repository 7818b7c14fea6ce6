package com.melnevo.index.findings.outsourced_analysis;

import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.option.IOption;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Provides access to a {@link com.melnevo.core.accounts.ExternalAccount} that can be used to execute analyses on
 * Melnevo servers.
 */
@IndexValueClass(containedInBackup = true)
public interface IExecutionServerAccountOption extends IOption {
	/**
	 * @return the name of the {@link com.melnevo.core.accounts.ExternalAccount} that should be used to execute
	 * analyses on the server.
	 */
	@Nullable String getAccountName();

	@Override
	default @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		return ExecutionServerAccountLookup.validateAccountExists(storageInfo, getAccountName());
	}
}
