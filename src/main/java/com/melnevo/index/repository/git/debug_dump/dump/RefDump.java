/*
 * JSON-friendly snapshot of a JGit Ref: its name, the object id in hex, the peeled id if there is
 * one and, for symbolic refs, a nested dump of the ref it points to. The Jackson constructor
 * rebuilds an instance from JSON. The Ref constructor copies the values from JGit.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.jspecify.annotations.Nullable;

/**
 * Represents the data shape of the git {@link Ref} object.
 */
public class RefDump {
	@JsonProperty
	public final String name;
	@JsonProperty
	public final String objectId;
	@JsonProperty
	public final @Nullable String peeledObjectId;
	@JsonProperty
	public final @Nullable RefDump target;

	@JsonCreator
	public RefDump(
			@JsonProperty String name,
			@JsonProperty String objectId,
			@JsonProperty @Nullable String peeledObjectId,
			@JsonProperty @Nullable RefDump target
	) {
		this.name = name;
		this.objectId = objectId;
		this.peeledObjectId = peeledObjectId;
		this.target = target;
	}

	public RefDump(Ref ref) {
		this.name = ref.getName();
		this.objectId = ref.getObjectId().getName();

		// JGit reports a peeled id only for peeled refs, for example annotated tags, so this is
		// null for ordinary branches.
		ObjectId peeledObjectId = ref.getPeeledObjectId();
		this.peeledObjectId = peeledObjectId != null ? peeledObjectId.getName() : null;

		Ref refTarget = ref.getTarget();
		// JGit's getTarget returns the ref itself for non-symbolic refs, so the identity check
		// finds symbolic refs. The recursion follows the chain: HEAD pointing to refs/heads/main
		// gives one nested level.
		if (refTarget != ref) {
			this.target = new RefDump(refTarget);
		} else {
			this.target = null;
		}
	}
}
