/*
 * Holds the data of one artificial merge request in public final fields that the constructor sets
 * once. It implements Serializable, so the whole object, including its MergeRequestIdentifier and
 * status, can be written and read through Java serialization.
 */
package com.melnevo.index.repository.git.mock_connector.data;

import com.melnevo.index.merge_request.EMergeRequestStatus;

import java.io.Serializable;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

public class ArtificialMergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	public final MergeRequestIdentifier identifier;
	public final EMergeRequestStatus status;
	public final String title;
	public final String sourceBranch;
	public final String sourceHead;
	public final String targetBranch;
	public final String url;
	/**
	 * A boxed Long, so the creation time may be null, unlike a primitive long.
	 */
	public final Long createdAt;

	public ArtificialMergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
			String sourceBranch, String sourceHead, String targetBranch, String url, Long createdAt) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.sourceHead = sourceHead;
		this.targetBranch = targetBranch;
		this.url = url;
		this.createdAt = createdAt;
	}
}
