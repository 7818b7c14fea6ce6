package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

/**
 * A local file to upload for a pre-commit analysis, with the file on the server it stands for and a hash of its
 * branch and content that keys the findings cache.
 */
public record PreCommitUploadItem(ResourceReference localResource, RemoteResourceReference remoteResource,
		String contentHash) {

	/** Returns the local file. */
	public ResourceReference getLocalResource() {
		return localResource;
	}

	/** Returns the file on the server. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Returns the hash of branch and content. */
	public String getContentHash() {
		return contentHash;
	}
}
