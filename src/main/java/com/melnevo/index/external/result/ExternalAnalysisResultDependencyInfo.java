/*
 * Wraps one external dependency info as an external analysis result, keeping the given object and
 * returning it unchanged from getData.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.dependencies.ExternalDependencyInfo;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultDependencyInfo extends ExternalAnalysisResult<ExternalDependencyInfo> {
	/**
	 * Fixed serialization version; changing it breaks reading of earlier serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	private final ExternalDependencyInfo dependencyInfo;

	public ExternalAnalysisResultDependencyInfo(ExternalDependencyInfo dependencyInfo) {
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}
}
