/*
 * Bundles user, project and instance information into one JSON object through three public final
 * fields. Each field is set once by the constructor and serialized under its field name.
 */
package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Context of the current user, the visible projects and the Melnevo instance.
 */
public class PerspectiveContext {

	@JsonProperty
	public final PerspectiveContextUserInfo userInfo;

	@JsonProperty
	public final PerspectiveContextProjectInfos projectsInfo;

	@JsonProperty
	public final PerspectiveContextMelnevoInfo melnevoInfo;

	/**
	 * Stores the given parts as passed, without null checks.
	 */
	public PerspectiveContext(PerspectiveContextUserInfo userInfo, PerspectiveContextProjectInfos projectsInfo,
							  PerspectiveContextMelnevoInfo melnevoInfo) {
		this.userInfo = userInfo;
		this.projectsInfo = projectsInfo;
		this.melnevoInfo = melnevoInfo;
	}
}
