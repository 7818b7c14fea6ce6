/*
 * Base for upload services that parse uploaded report parts into features of type T and turn them
 * into line coverage import infos stored in an external analysis session. A caller first builds
 * parameters with one of the createParameters overloads, then calls processVersionBased, which
 * reads and logs the multipart parts and passes them to the inherited process with an
 * "auto-create" session. processRequest is the override that receives a session's parts: it unions
 * the features parsed from every part, derives a history access option from the session's commit,
 * and hands both to the subclass's mapping hook.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.framework.util.BodyPartWrapper;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * T is the parsed feature type and S the query options type; features are collected in a HashSet,
 * so T's equals and hashCode decide what counts as a duplicate.
 */
public abstract class SourceLocationBasedUploadServiceBase<T, S extends SessionBasedExternalAnalysisServiceQueryOptions>
		extends SessionBasedExternalAnalysisServiceBase<S> {

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionManager sessionManager, List<IExternalUploadRequestPart> bodyParts, S parameters)
			throws BadRequestException, StorageException {

		// The union removes duplicates across parts, so a feature reported in two files is mapped
		// only once.
		Set<T> ids = new HashSet<>();
		for (IExternalUploadRequestPart part : bodyParts) {
			// The cast requires every part to be a BodyPartWrapper, which holds for the parts that
			// processVersionBased supplies.
			Set<T> parsedFeatures = parseReport((BodyPartWrapper) part);
			ids.addAll(parsedFeatures);
		}

		// Access is fixed to the session's commit on the default branch; the subclass reads
		// indexes at that point and takes its timestamp from it.
		HistoryAccessOption historyAccessOption = ExternalUploadServiceUtils
				.getAccessOptionForDefaultBranch(session.getCommit());
		ExternalAnalysisImportInfos importInfos = doMappingAndCreateImportInfos(historyAccessOption, ids, parameters);
		sessionManager.storeNewImportInfosForSession(session, importInfos);
	}

	protected void processVersionBased(S parameters, List<FormDataBodyPart> reports)
			throws StorageException, IOException {

		List<BodyPartWrapper> bodyParts = readFormDataBodyParts(reports);
		logManager.logReports(bodyParts);

		// Copied into a new list because List<BodyPartWrapper> is not assignable to the
		// List<IExternalUploadRequestPart> that process expects.
		process(EHttpMethod.POST, new ArrayList<>(bodyParts), parameters, "auto-create");
	}

	protected VersionBasedExternalUploadServiceQueryOptions createParameters(String version,
			String message,
			String partition) throws StorageException {
		logManager.logParameter("version", version);

		// The version string is resolved to a commit through the .NET version index, opened with
		// no history option.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		CommitDescriptor commitDescriptor = ExternalUploadServiceUtils
				.getCommitDescriptorFromVersionIndex(versionIndex, version);
		UnresolvedCommitDescriptor unresolvedCommitDescriptor = commitDescriptor.toUnresolvedCommitDescriptor();

		// Create the parameters with the commit resolved from the version
		VersionBasedExternalUploadServiceQueryOptions parameters = new VersionBasedExternalUploadServiceQueryOptions();
		parameters.setVersion(version);
		parameters.setUploadMessage(message);
		parameters.setPartition(partition);
		parameters.setCommit(unresolvedCommitDescriptor);
		return parameters;
	}

	/**
	 * Creates the parameters of a version-based upload with an explicitly given commit. Unlike
	 * {@link #createParameters(String, String, String)}, the commit is not looked up in the .NET version index, so
	 * subclasses with their own version index resolve the version in {@link #getUploadCommit}. A {@code null} commit
	 * leaves the commit of the parameters unset.
	 */
	protected VersionBasedExternalUploadServiceQueryOptions createParameters(String version, String message,
			String partition, UnresolvedCommitDescriptor commit) {
		logManager.logParameter("version", version);
		VersionBasedExternalUploadServiceQueryOptions parameters = new VersionBasedExternalUploadServiceQueryOptions();
		parameters.setVersion(version);
		parameters.setUploadMessage(message);
		parameters.setPartition(partition);
		if (commit != null) {
			parameters.setCommit(commit);
		}
		return parameters;
	}

	public static ExternalAnalysisImportInfoLineCoverage createImportInfo(long targetCommitTimestamp,
			String uniformPath,
			List<SourceLocation> locations) {
		LineCoverageInfo coverageInfo = new LineCoverageInfo(-1, targetCommitTimestamp, true);
		for (SourceLocation location : locations) {
			for (int i = location.getRegion().getStart(); i <= location.getRegion().getEnd(); i++) {
				coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
			}
		}

		return new ExternalAnalysisImportInfoLineCoverage(uniformPath, coverageInfo);
	}

	/**
	 * Converts one uploaded part into its features; the results of all parts are merged before
	 * mapping.
	 */
	protected abstract Set<T> parseReport(BodyPartWrapper bodyPartWrapper);

	/**
	 * Receives the merged, de-duplicated features and must return the import infos that are then
	 * stored for the session.
	 */
	protected abstract ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			java.util.Set<T> features,
			S parameters)
			throws StorageException;

}
