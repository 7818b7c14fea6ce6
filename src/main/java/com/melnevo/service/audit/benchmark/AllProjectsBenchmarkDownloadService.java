/*
 * Packs the benchmark results of every project into one ZIP download with one JSON entry per
 * project. process requires administrative access, reads all project infos from the global project
 * index, opens the global analysis profile index once and hands it to
 * appendBenchmarkResultForProject for each project. That helper opens the project's own indexes at
 * the head of its default branch, asks ProjectBenchmarkDownloadService.getBenchmarkResult for the
 * result at the code root and writes it as a JSON entry. A project whose computation throws
 * WebApplicationException is logged and left out of the archive, while an I/O failure aborts the
 * whole download.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import jakarta.ws.rs.WebApplicationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to allow downloading the benchmark results for all project.
 */
@ASolmeRioService(id = "all-project-benchmark", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Allows downloading the benchmark results for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A ZIP file with JSON files.", description = "A download of the benchmark result.")
public class AllProjectsBenchmarkDownloadService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAccessAdministrativeServices();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		List<ProjectInfo> projects = projectIndex.getAllProjectInfos();

		// Opened once and shared across all projects instead of per project.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		byte[] object;
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			// The ZIP stream is closed in its own block before the bytes are taken, because
			// closing writes the archive's central directory; bytes read earlier would form an
			// incomplete archive.
			try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {
				for (ProjectInfo project : projects) {
					appendBenchmarkResultForProject(zos, project, analysisProfileIndex);
				}
			}
			object = bos.toByteArray();
		} catch (IOException e) {
			throw new InternalServiceException(e);
		}

		// The result is sent as a ZIP file download named from the base name "benchmark-data" with
		// extension "zip".
		return new HttpResult(EMimeType.ZIP, true, object,
				HttpResult.getFileDownloadHeader("benchmark-data", "zip"));
	}

	/**
	 * Writes the benchmark result of the given project as a JSON entry to the zip
	 * stream. Failures to compute the result are logged and skipped.
	 */
	private void appendBenchmarkResultForProject(ZipArchiveOutputStream zos, ProjectInfo project,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		// Indexes are opened in the storage system of the given project; its public id names the entry.
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem(project);
		PublicProjectId projectName = project.getPrimaryPublicId();
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// Every index read below follows the head of the project's default branch.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());

		MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metric-directory", historyAccess);
		// The schema index is opened without a branch and then fixed to the branch head's
		// timestamp, or to the maximum when there is none, so it matches the metric directory
		// state.
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyAccess.cloneToUnbranchedAccessOption());
		TrackedFindingsIndex findingsIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsIndex.class, historyAccess);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		// Only WebApplicationException is caught, so StorageException and IOException still
		// propagate and end the whole download.
		try {
			ProjectBenchmarkDownloadService.BenchmarkResult benchmarkResult = ProjectBenchmarkDownloadService
					.getBenchmarkResult(projectName, UniformPath.codeRoot(), historyAccess, metricDirectoryIndex,
							metricSchemaIndex.withTimestamp(historyAccess.getTimestampOrMax()), findingsIndex, metaIndex,
							analysisProfileIndex, getServiceInfo());
			// The entry is opened only after the result was computed, so a failing project leaves
			// no empty entry behind.
			ZipArchiveEntry zipEntry = new ZipArchiveEntry(getExportFileName(projectName));
			zos.putArchiveEntry(zipEntry);
			zos.write(StringUtils.stringToBytes(JsonUtils.serializeToJSON(benchmarkResult)));
			zos.closeArchiveEntry();
		} catch (WebApplicationException e) {
			// Only the message is logged, not the stack trace, and the loop in process continues
			// with the next project.
			getLogger()
					.warn("Creating benchmark result failed for: " + projectName + " with exception " + e.getMessage());
		}
	}

	private static String getExportFileName(PublicProjectId projectName) {
		// Combines the public project id with the current version constant, for example "alpha"
		// becomes "alpha-" followed by that version and ".json".
		return projectName.toString() + '-' + EMelnevoVersion.CURRENT_VERSION + ".json";
	}

}
