/*
 * Copies a JGit Ref's name, object id and peeled object id into plain strings for a dump.
 */
package com.melnevo.index.repository.git.debug_dump;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

public class RefDump {

	public final String name;

	public final String objectId;

	public final String peeledObjectId;

	public RefDump(Ref ref) {
		this.name = ref.getName();
		this.objectId = ref.getObjectId().getName();
		ObjectId peeledObjectId = ref.getPeeledObjectId();
		// Stays null when the Ref reports no peeled id.
		this.peeledObjectId = peeledObjectId != null ? peeledObjectId.getName() : null;
	}
}
