/*
 * Reports and starts external cross clone detection for one project. A GET returns the status held
 * in ExternalXCloneIndex. A POST parses a JSON parameter body, hands an ExternalXCloneTrigger job
 * carrying that parameter to the scheduler, and writes a waiting status into the same index, which
 * later GETs report. Both methods first pass a permission and license check that is public and
 * static, so the clone class listing service reuses it.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneStatus;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXClonesParameter;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Service for interacting with the {@link ExternalXCloneIndex} and {@link ExternalXCloneTrigger}.
 */
@ASolmeRioService(id = "external-x-clones", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for interacting with the external cross clone detection")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ExternalXCloneStatus", description = "Returns the current detection status."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "success", description = "Schedules the trigger for clone detection.")
})
public class ExternalXCloneStatusService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked for every method before dispatch, so even unsupported methods from unauthorized
		// callers get an authorization error.
		checkLocalFileAccessForAuditXClones(getPermissions());

		switch (query.getMethod()) {
		case GET:
			return serializeObjectToHttp(
					openProjectIndex(ExternalXCloneIndex.class, null).getStatus(), query);
		case POST:
			scheduleXCloneTrigger(query);
			return createSuccessResult();
		default:
			// Any method other than GET and POST is rejected.
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Performs the permission checks for the audit features.
	 */
	public static void checkLocalFileAccessForAuditXClones(ServicePermissions servicePermissions)
			throws UnauthorizedException {
		// Administrative access is checked first; the license is only looked at for callers who
		// pass it.
		servicePermissions.checkAccessAdministrativeServices();
		License license = LicenseManager.getInstance().getLicense();
		// A missing license is treated the same as one without the audit feature.
		if (license == null || !license.isAudit()) {
			throw new UnauthorizedException("This feature needs an audit enabled license!");
		}
	}

	/**
	 * Schedules a new {@link ExternalXCloneTrigger}.
	 */
	private void scheduleXCloneTrigger(HttpQuery query) throws StorageException, BadRequestException {
		ExternalXClonesParameter parameter;
		try {
			// Parse failures surface as SolmeRioException and are rethrown below as a bad request
			// carrying the parser message.
			parameter = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(),
					ExternalXClonesParameter.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid JSON payload: " + e.getMessage(), e);
		}
		// The parameter is serialized back to JSON so the job carries it as a string. The job is
		// bound to the current project and labelled with this class name as its origin.
		JobDescriptor job = new JobDescriptor(getServiceInfo().getProjectId(), ExternalXCloneTrigger.class, null,
				JsonUtils.serializeToJSON(parameter), "Scheduled by " + getClass().getSimpleName());
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), job);
		// The waiting status is written only after scheduling succeeds, so a GET right after a
		// successful POST sees this message. If scheduling throws, the previous status stays in
		// the index.
		openProjectIndex(ExternalXCloneIndex.class, null).updateStatus(new ExternalXCloneStatus("Waiting for trigger to be scheduled..."));
	}
}
