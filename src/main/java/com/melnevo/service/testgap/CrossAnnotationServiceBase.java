package com.melnevo.service.testgap;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.ITgaCoverageSourceParameter;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for services that create TGA requests that can be cross annotated.
 */
public abstract class CrossAnnotationServiceBase extends ApiBase {

	/**
	 * Checks that the permissions attached to this service allow reading all cross annotation projects of the given
	 * {@link ITgaCoverageSourceParameter}.
	 */
	public void checkCrossAnnotationPermissions(ITgaCoverageSourceParameter coverageSourceParameters)
			throws StorageException {
		// Every cross annotation project must be readable by the caller; otherwise coverage from
		// projects the caller cannot see would leak into the result.
		var permissions = getPermissions();

		permissions.checkReadInProjects(coverageSourceParameters.getCrossAnnotationProjectIds());
	}

	/**
	 * Creates a new TGA request from the given parameters and handles the occurring exceptions.
	 */
	protected ITgaRequest createTgaRequest(ITgaCoverageSourceParameter coverageParameters,
 TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
 IssueTgaParameters issueTgaParameters, TgaRequestAssessmentQueryOption assessmentOptions)
			throws StorageException, RepositoryException {
		// Invalid parameters and branch points that cannot be found are client errors, so they are
		// turned into 400 responses that carry the original message.
		try {
			// The request is built with the index layer, the public project id and the user of the
			// current service call.
			return ITgaRequest.createRequest(coverageParameters, timeIntervalParameters,
                    tgaRequestParameters, issueTgaParameters,
                    assessmentOptions.getAssessmentType(),
					serviceInfo.getIndexLayer(), serviceInfo.getPrimaryPublicId(), serviceInfo.getUser());
		} catch (IllegalArgumentException | BranchPointNotFoundException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}
