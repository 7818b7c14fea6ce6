/*
 * Bundles everything a request for an asynchronously run SonarLint analysis carries: the return
 * address, an optional project and commit, the selected checks with their options and option
 * values, an optional Java source level, and the path-and-hash entries of the files to analyse.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** DTO with all the context necessary for triggering a SonarLint analysis that is executed asynchronously. */
@IndexValueClass
public record SonarLintIndependentAnalysisContext(@Nullable String returnAddress, @Nullable IProjectId projectId,
												  @Nullable CommitDescriptor commit, List<String> selectedChecks,
												  List<String> selectedOptions, List<String> checkOptionValues,
												  @Nullable String javaSourceLevel,
												  List<SonarLintFileInfo> fileInfos) implements Serializable {
	@Serial
	private static final long serialVersionUID = 1L;
}
