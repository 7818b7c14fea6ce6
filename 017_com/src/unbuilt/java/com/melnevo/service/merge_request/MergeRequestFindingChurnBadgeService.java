/*
 * Answers an anonymous SVG badge request with the number of findings new in a source branch
 * compared to its target branch. Requests without a user get an unauthorized badge. Bad requests,
 * and failures while computing the delta or drawing the badge, become an error badge rather than
 * an error response. The finding delta is computed with merge base information, so only changes
 * since the last common commit count.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import javax.ws.rs.InternalServerErrorException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.badge.BadgeCreatorBase;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;

/** Calculates findings new in branch compared to the target branch and returns a badge containing their number. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "finding-merge-request-badge.svg", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings "
		+ "(newly added, unmodified, and deleted findings). Findings in modified code will only be reported if the "
		+ "modification happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns an SVG badge.")
public class MergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The service is reachable anonymously, so a missing user has to be caught here and
		// answered with a badge instead of a permission error.
		if (info.getUser() == null) {
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		}
		try {
			return super.process(query);
		} catch (BadRequestException e) {
			// Only BadRequestException is mapped to an error badge; other service and storage
			// exceptions from the base processing still propagate.
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws ServiceException {
		// Declared outside the try so the badge step below can use it once the calculation has
		// succeeded.
		FindingDelta delta;
		try {
			FindingsCalculationInfo findingsCalculationContext = new FindingsCalculationInfo(getServiceInfo());

			// The merge base information supplies the last common commit, so findings in modified
			// code are counted only for changes made since then.
			MergeBaseInfo mergeParentInfo = getMergeBaseInfo();

			delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
					new BasicFindingsFilterSettings(),
					findingsCalculationContext,
					mergeParentInfo);
		} catch (StorageException | ServiceException e) {
			// Calculation failures are logged and answered with an error badge, so the caller
			// still receives an image.
			LOGGER.error("Could not compute merge-request information for finding badge", e);
			return BadgeCreatorBase.createErrorBadgeResponse();
		}

		try {
			// Badge creation has its own try block, so its failure is logged separately from a
			// calculation failure.
			return new HttpResult(EMimeType.SVG, new FindingBadgeCreator(delta, true).createBadge());
		} catch (InternalServerErrorException e) {
			LOGGER.error("Could not create finding badge", e);
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

}
