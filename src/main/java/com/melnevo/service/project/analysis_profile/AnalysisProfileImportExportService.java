/*
 * Serves a global web endpoint that exports and imports analysis profiles. process opens the
 * global analysis profile index and routes by HTTP method: GET downloads one named profile as a
 * versioned file, POST stores each uploaded profile part, and any other method is rejected. Export
 * checks view permission on the requested name before looking the profile up. Import hands the
 * caller's permissions, together with each upload, to the utility that creates the profile.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import com.melnevo.core.utils.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Upload / download service for {@link AnalysisProfile}s.
 */
@ASolmeRioService(id = "analysis-profile-export", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.GLOBAL)

@ASolmeRioServiceDoc(description = "Service for importing/exporting analysis profiles.")
@ASolmeRioServiceMethodDocs({ @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The analysis profile as a download.", description = "Downloads the analysis profile with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the analysis profile page.", description = "Adds the uploaded analysis profile.") })
public class AnalysisProfileImportExportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The index is opened before dispatch, so it is opened even for a request whose method is
		// then rejected.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		switch (query.getMethod()) {
		case GET:
			return exportAnalysisProfile(query, analysisProfileIndex);
		case POST:
			return importAnalysisProfile(query, analysisProfileIndex);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	// Collects every multipart part named analysisProfile and creates one profile per part, in
	// order. With no such parts, nothing is created and the same result is still returned.
	public HttpResult importAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws ServiceException, StorageException {
		List<LazyMultiPartContent> profileData = HttpRequestUtils.getMultipartDataForParameterName("analysisProfile",
				query);

		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// A failure in one part ends the loop at that point, and profiles already created from
		// earlier parts are not rolled back here.
		for (LazyMultiPartContent data : profileData) {
			try {
				AnalysisProfileUtils.createAnalysisProfileWithPermissionCheck(data.asByteArray(), analysisProfileIndex,
						getPermissions(), globalStorageSystem);
			} catch (MigrationException e) {
				// Migration failures while reading an uploaded profile reach the client as an
				// internal service error instead of passing through unchanged.
				throw new InternalServiceException(e);
			}
		}

		// The result points back to the analysis profiles section of the project page, and
		// redirectIfInteractive decides from the query how that is returned.
		return redirectIfInteractive(query, "/project.html#analysis-profiles");
	}

	private HttpResult exportAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, ServiceException {
		// The target names the profile. For example, a target of Default.tsanalysisprofile gives
		// the name Default.
		String analysisProfileName = StringUtils.stripSuffix(query.getTarget(), ".tsanalysisprofile");

		// The permission check comes before the lookup, so a caller without view rights is stopped
		// before the code reaches the existence check and its not-found error.
		getPermissions().checkBasicPermissionWithLegacyException(EBasicPermissionScope.ANALYSIS_PROFILES,
				analysisProfileName, EBasicPermission.VIEW);

		AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);

		// A null from the index means no profile has that name, which is reported as a not-found
		// error that includes the name.
		if (analysisProfile == null) {
			throw new ServiceNotFoundException("Analysis profile '" + analysisProfileName + "' not found!");
		}

		// The profile is wrapped with the current profile version and sent as a file download
		// named after the profile, using the same extension that was stripped from the target.
		return MelnevoVersionContainer.toHttpResult(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION,
				HttpResult.getFileDownloadHeader(analysisProfileName, "tsanalysisprofile"));
	}

}
