package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The access levels of GitLab project members, declared from lowest to highest so that they compare by their
 * rights. In GitLab's API they are numbers.
 */
public enum EAccessLevel {

	/** No access. */
	NO_ACCESS(0),

	/** Minimal access. */
	MINIMAL_ACCESS(5),

	/** Guest. */
	GUEST(10),

	/** Reporter: may read the repository. */
	REPORTER(20),

	/** Developer. */
	DEVELOPER(30),

	/** Maintainer: may configure the project, e.g. its webhooks. */
	MAINTAINER(40),

	/** Owner. */
	OWNER(50);

	private final int level;

	EAccessLevel(int level) {
		this.level = level;
	}

	/** Returns the level as used in GitLab's API. */
	@JsonValue
	public int getLevel() {
		return level;
	}

	/**
	 * Returns the access level for the API's number; numbers between two levels (e.g. of levels added later) map to
	 * the next lower known level.
	 */
	@JsonCreator
	public static EAccessLevel fromLevel(int level) {
		EAccessLevel result = NO_ACCESS;
		for (EAccessLevel accessLevel : values()) {
			if (accessLevel.level <= level) {
				result = accessLevel;
			}
		}
		return result;
	}
}
