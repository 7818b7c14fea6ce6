package com.melnevo.ide.commons.precommit.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;

import java.util.Collection;

/** Keeps the results of the pre-commit analyses per target slot. */
public interface IPreCommitResultsStore extends IPluginService {

	/** Drops the results stored for the slot. */
	void invalidateResults(TargetSlot targetSlot);

	/** Stores the finding updates of a successful analysis of the uploaded items. */
	void storeSuccessfulPreCommitResults(TargetSlot targetSlot, Collection<FindingUpdate> findingUpdates,
			Collection<UploadItem> uploadItems);

	/** Stores that the analysis of the uploaded items failed. */
	void storeFailedPreCommitResults(TargetSlot targetSlot, Collection<UploadItem> uploadItems);
}
