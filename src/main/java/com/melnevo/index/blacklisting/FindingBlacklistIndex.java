package com.melnevo.index.blacklisting;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Branched index holding the {@link FindingBlacklistInfo} (toleration or false positive flagging) of each excluded
 * finding, keyed by finding ID. It records the time of its last change.
 */
@Index(name = "finding-blacklist", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = FindingBlacklistInfo.class)
public class FindingBlacklistIndex extends ChangeTrackingValueIndexBase<FindingBlacklistInfo> implements IProjectIndex {

	/** Constructor. */
	public FindingBlacklistIndex(IStore store) {
		super(store);
	}

	/** Returns the blacklist infos of the given findings, with {@code null} for findings that are not excluded. */
	public List<@Nullable FindingBlacklistInfo> getBlacklistInfos(List<String> findingIds) throws StorageException {
		return getValues(findingIds);
	}

	/** Returns all blacklist infos by finding ID. */
	public Map<String, FindingBlacklistInfo> getAllBlacklistInfos() throws StorageException {
		return getAllEntries().toMap();
	}

	/** Returns the IDs of all excluded findings. */
	public List<String> getAllFindingIds() throws StorageException {
		return getAllKeys();
	}

	/** Stores the given blacklist infos (key is the finding ID), replacing existing ones. */
	public void setBlacklistInfos(PairList<String, FindingBlacklistInfo> infos) throws StorageException {
		setValues(infos);
	}

	/** Stores the given blacklist infos, each merged with the existing info of the finding if there is one. */
	public void setOrMergeBlacklistEntries(PairList<String, FindingBlacklistInfo> infos,
			BinaryOperator<FindingBlacklistInfo> mergeFunction) throws StorageException {
		setOrMergeValues(infos, mergeFunction);
	}

	/** Removes the given finding from the blacklist. */
	public void removeFromBlacklist(String findingId) throws StorageException {
		removeValue(findingId);
	}

	/** Removes the given findings from the blacklist. */
	public void removeFromBlacklist(Collection<String> findingIds) throws StorageException {
		if (!findingIds.isEmpty()) {
			removeValues(findingIds);
		}
	}
}
