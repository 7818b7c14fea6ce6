package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A context contains meta-data that Melnevo sends the execution server along with the request,
 * when requesting a Clang-Tidy analysis.
 */
@IndexValueClass
public record ClangTidyOutsourcedAnalysisContext(
		/** The return address to use to send the results back to Melnevo */
		@Nullable String returnAddress, @Nullable IProjectId projectId, @Nullable CommitDescriptor commit,
		ClangTidyOutsourcedAnalysisRequestParameters parameters) implements Serializable {

	/**
	 * The record is Serializable and an index value class, so changing its components changes the
	 * serialized form; bump this value when they change incompatibly.
	 */
	@Serial
	private static final long serialVersionUID = 1;
}
