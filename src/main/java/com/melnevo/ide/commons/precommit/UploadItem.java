package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

/** A changed local file to upload for a pre-commit analysis, with its size and the file on the server. */
public record UploadItem(EChange change, ResourceReference localResource, long size,
		RemoteResourceReference remoteResource) {

	/** How the file was changed. */
	public enum EChange {

		/** The file was added. */
		ADDED,

		/** The file was modified. */
		MODIFIED,

		/** The file was removed. */
		REMOVED
	}

	/** Returns whether the file has content to upload, i.e. it was added or modified. */
	public boolean isUpdated() {
		return change == EChange.ADDED || change == EChange.MODIFIED;
	}

	/** Returns whether the file was removed. */
	public boolean isRemoved() {
		return change == EChange.REMOVED;
	}

	/** Returns the local file. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	/** Returns the file on the server. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}
}
