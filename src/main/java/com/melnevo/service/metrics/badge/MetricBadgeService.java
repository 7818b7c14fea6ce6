/*
 * Renders an SVG badge showing one metric's assessment for a project path, registered for
 * anonymous access. process checks read permission and cleans the path. createBadge then validates
 * that exactly one metrics parameter was given, fetches the path's own row from a
 * MetricTableService obtained through the injected JAX-RS ResourceContext, and hands the first
 * metric assessment to MetricBadgeCreator. Permission and bad-request failures are answered with
 * badge images rather than error responses.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.table.MetricTableService;
import com.melnevo.service.metrics.table.MetricTableService.MetricTableEntry;

import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import com.melnevo.service.badge.BadgeCreatorBase;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** A service which creates badges for a metric with its value/assessment. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "metric-badge.svg", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which creates badges for a metric with its value/assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns an SVG badge.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "metrics", description = "The metric name that will be evaluated, only one is allowed.", required = true)
public class MetricBadgeService extends AnalysisAwareQueryBasedCachingService {

	/** Creates the metric table service, which computes the metrics of the path. */
	@Context
	private ResourceContext resourceContext;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only UnauthorizedException and BadRequestException become badges here; any other
		// exception, such as the one raised for a missing table row, leaves process as is.
		try {
			getPermissions().checkReadCurrentProject();

			// Trailing slash is cut after cleaning, e.g. "src/" becomes "src" if cleaning keeps
			// the slash.
			String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
			HistoryAccessOption historyAccessOption = determineHistoryOption(query);

			return createBadge(query, uniformPath, historyAccessOption);
		} catch (UnauthorizedException e) {
			return BadgeCreatorBase.createInsufficientRightsBadgeResponse();
		} catch (BadRequestException e) {
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	/** To generate badge needs only one metric for uniform path */
	private HttpResult createBadge(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {
		// Validation runs before the table is computed, so a wrong metrics count costs no metric
		// work and ends as the error badge.
		checkQuery(query);

		// The row of the table that holds the metrics of the requested path itself.
		MetricTableEntry uniformPathMetricTableEntry = resourceContext.getResource(MetricTableService.class)
				.computePathEntry(query, UniformPathCompatibilityUtil.convert(uniformPath), historyAccessOption);

		// A null row is not mapped to a badge; it becomes an internal service error naming the
		// path.
		if (uniformPathMetricTableEntry == null) {
			throw new InternalServiceException("No metric found for uniform path \"" + uniformPath + "\"");
		}

		// Exactly one metric was requested, so index 0 is read as that metric's assessment.
		MetricAssessment metricAssessment = uniformPathMetricTableEntry.metrics.get(0);

		return new HttpResult(EMimeType.SVG, MetricBadgeCreator.createBadge(metricAssessment));
	}

	/** Checks if query is valid for badge (has only one metric) */
	private static void checkQuery(HttpQuery query) throws BadRequestException {
		// The array holds the values sent for metrics, or is null when none was sent.
		String[] metricsParameters = query.getParameters().get("metrics");
		if (metricsParameters != null && metricsParameters.length == 1) {
			return;
		}

		// The count in the message is 0 when the parameter is missing, and an array of two values
		// reports 2.
		int parameterCount = 0;
		if (metricsParameters != null) {
			parameterCount = metricsParameters.length;
		}

		throw new BadRequestException("Request had " + parameterCount + " metrics parameters. Required is exactly one parameter!");
	}
}
