/*
 * Lists four Radar entity kinds, each fixed to a human-readable label.
 */
package com.melnevo.index.issues.radar.cache;

/** Types of Radar entities that can be cached. */
public enum ERadarCachableEntityType {

	COMPONENT("Component"),
	COMPONENT_BUNDLE("Component Bundle"),
	KEYWORD("Keyword"),
	COMPONENT_BUNDLE_GROUP("Component Bundle Group");

	/**
	 * A spaced label, unlike name(): for example "Component Bundle" for COMPONENT_BUNDLE.
	 */
	private final String readableName;

	ERadarCachableEntityType(String readableName) {
		this.readableName = readableName;
	}

	public String getReadableName() {
		return readableName;
	}
}
