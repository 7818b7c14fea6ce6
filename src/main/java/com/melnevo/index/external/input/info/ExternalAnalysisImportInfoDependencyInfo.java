/*
 * Carries the dependency info of one unit. Because the class implements IContentAdjustable, the
 * base class's final createAdjustedAnalysisResult first checks that content is non-null and then
 * calls the override here. That override asks the supplied factory for a dependency adjuster built
 * from the final file text and returns a result holding the adjusted info. createAnalysisResult
 * instead wraps the info exactly as imported.
 */
package com.melnevo.index.external.input.info;


import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;

import java.util.Objects;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Import info regarding the code dependencies of a single unit. */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoDependencyInfo extends ExternalAnalysisImportInfo<ExternalDependencyInfo>
		implements IContentAdjustable {

	private static final long serialVersionUID = 1L;

	/** The dependency info of the unit. */
	@JsonProperty
	private final ExternalDependencyInfo dependencyInfo;

	@JsonCreator
	public ExternalAnalysisImportInfoDependencyInfo(
			@JsonProperty String uniformPath, @JsonProperty ExternalDependencyInfo dependencyInfo) {
		super(uniformPath);
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAnalysisResult() {
		return new ExternalAnalysisResultDependencyInfo(dependencyInfo);
	}

	/**
	 * Reached from the base class only after its content null check. Of the arguments, only the
	 * content text and the dependency adjuster factory take part in building the result.
	 */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(
			BasicTokenElementInfo content, String uniformPath, CodeScopeName codeScopeName,
			IFindingAdjuster.IFactory findingsAdjusterFactory,
			IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		// A new adjuster is produced on each call from the current source text. The stored
		// dependencyInfo field is never reassigned; only the adjuster's return value goes into the
		// result.
		IDependencyAdjuster dependencyAdjuster = dependencyAdjusterFactory.produce(content.getText());
		return new ExternalAnalysisResultDependencyInfo(dependencyAdjuster.adjust(dependencyInfo));
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.DEPENDENCY_INFO;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ExternalAnalysisImportInfoDependencyInfo that && super.equals(that) && Objects.equals(this.dependencyInfo, that.dependencyInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), dependencyInfo);
	}
}
