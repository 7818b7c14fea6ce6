package com.melnevo.core.user;

import java.io.Serializable;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * The number of distinct committers and of distinct active users of a project (or of the whole instance) at a point
 * in time.
 */
public record ProjectActivityEntry(PublicProjectId projectId, long timestamp, int committerCount,
		int activeUserCount) implements Serializable {
}
