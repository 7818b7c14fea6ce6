/*
 * Serves badge images computed only from request parameters: each GET endpoint under api/badges/
 * is open without login, hands its parameters to one badge creator and returns what that creator
 * renders, reading no stored project data. Every endpoint except the deprecated findings path
 * wraps the creator call in a try block that catches only InternalServerErrorException and
 * rethrows a new one with an endpoint message and the original as cause; other exceptions pass
 * through unchanged. Findings, requirements and commit alert badges come back as String, while
 * test gap, metric, metric group and critical change badges come back as bytes, although every
 * endpoint declares SVG output.
 */
package com.melnevo.service.badge;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.commits.CommitAlertsBadgeCreator;
import com.melnevo.service.findings.badge.FindingBadgeCreator;
import com.melnevo.service.merge_request.critical_change.MergeRequestCriticalChangeBadgeCreator;
import com.melnevo.service.metrics.badge.MergeRequestMetricBadgeCreator;
import com.melnevo.service.metrics.badge.MergeRequestMetricGroupBadgeCreator;
import com.melnevo.service.requirements_tracing.SpecItemsBadgeCreator;
import com.melnevo.service.testgap.badge.TgaBadgeCreator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Provides static SVG badges that are rendered purely from the given query
 * parameters.
 */
@Path("api/badges/")
public class StaticBadgeService extends ApiBase {

	private static final String FINDINGS_BADGE_DESCRIPTION = "Returns a static findings churn badge as SVG.";
	/**
	 * Shared by the test gap and metric endpoints, whose compact flag is forwarded to the
	 * creator's createBadge call.
	 */
	private static final String COMPACT_PARAMETER_DESCRIPTION = "Whether to omit the segments describing what the badge shows, namely its title and the pending build jobs. Use this when embedding the badge somewhere that already provides that context.";

	/** Returns a static findings churn badge. */
	@GET
	@Path("findings/static")
	@Produces("image/svg+xml")
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = FINDINGS_BADGE_DESCRIPTION, description = FINDINGS_BADGE_DESCRIPTION, tags = { "Findings",
			"Badge" })
	public String getStaticBadge(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings, @QueryParam("removed") int removedFindings,
			@QueryParam("tolerated") @DefaultValue("0") int toleratedFindings,
			@QueryParam("falsePositive") @DefaultValue("0") int falsePositiveFindings,
			@QueryParam("pending") @DefaultValue("0") int pendingFindings) {
		// The three int counts without @DefaultValue still become 0 when absent, since JAX-RS
		// gives a missing primitive query parameter its zero value; a request with only removed=42
		// therefore renders 0 added, 0 changed and 42 removed.
		try {
			return new FindingBadgeCreator(addedFindings, inChangedCodeFindings, removedFindings, toleratedFindings,
					falsePositiveFindings, pendingFindings, false).createBadge();
		} catch (InternalServerErrorException e) {
			// The new exception keeps the creator's exception as its cause while its message names
			// the badge, so logs show which endpoint failed.
			throw new InternalServerErrorException("Error creating findings badge.", e);
		}
	}

	/**
	 * @deprecated Provided for backward compatibility.
	 * @see #getStaticBadge(int, int, int, int, int, int)
	 */
	@GET
	@Path("findings/static/png")
	@Produces("image/svg+xml")
	@Deprecated
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = FINDINGS_BADGE_DESCRIPTION, description = FINDINGS_BADGE_DESCRIPTION
			+ " Provided for backward compatibility.", tags = { "Findings", "Badge" })
	public String getStaticBadgeAsPng(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings, @QueryParam("removed") int removedFindings,
			@QueryParam("tolerated") @DefaultValue("0") int toleratedFindings,
			@QueryParam("falsePositive") @DefaultValue("0") int falsePositiveFindings,
			@QueryParam("pending") @DefaultValue("0") int pendingFindings) {
		// Forwards the arguments unchanged, so despite the png path this endpoint returns the same
		// SVG text and error wrapping as the non-deprecated one.
		return getStaticBadge(addedFindings, inChangedCodeFindings, removedFindings, toleratedFindings,
				falsePositiveFindings, pendingFindings);
	}

	/** Returns a static requirements (Melnevo: Requirements) badge. */
	@GET
	@Path("spec-items/static")
	@Produces("image/svg+xml")
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for changed specification items", tags = { "Specification Items",
			"Badge" })
	public String getStaticRequirementsBadge(@QueryParam("affectedItems") int affectedRequirements) {
		try {
			// A request without affectedItems renders a badge for 0 items rather than failing.
			return new SpecItemsBadgeCreator(affectedRequirements).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating requirements badge.", e);
		}
	}

	/** Returns a static test gap badge. */
	@GET
	@Path("test-gap/static")
	@Produces("image/svg+xml")
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for test gaps", tags = { "Test Gap Analysis", "Badge" })
	public byte[] getStaticTestGapBadge(@QueryParam("ratio") double ratio,
			@QueryParam("testedChurn") int testedChurn,
			@QueryParam("untestedChange") int untestedChange,
			@QueryParam("untestedAddition") int untestedAddition, @QueryParam("format") String format,
			@QueryParam("incompleteBuildText") @DefaultValue("") String incompleteBuildText,
			@QueryParam("compact") @DefaultValue("false") @Parameter(description = COMPACT_PARAMETER_DESCRIPTION) boolean compact) {
		try {
			// A missing format arrives as null, while a missing incompleteBuildText arrives as the
			// empty default; compact goes to createBadge rather than to the constructor.
			return new TgaBadgeCreator(ratio, testedChurn, untestedChange, untestedAddition,
					format, "", incompleteBuildText).createBadge(compact);
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating test gap badge.", e);
		}
	}

	@GET
	@Path("commit-alerts/static")
	@Produces("image/svg+xml")
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for commit alerts", tags = { "Badge" })
	public String getStaticCommitAlertsBadge(@QueryParam("commitAlerts") int commitAlerts) {
		try {
			// commitAlerts is the only input; when it is absent, the badge is built for 0.
			return new CommitAlertsBadgeCreator(commitAlerts).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating test gap badge.", e);
		}
	}

	/** Returns a static metric badge for use in merge requests. */
	@GET
	@Path("metric/static")
	@Produces("image/svg+xml")
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for metrics", tags = { "Metrics", "External Metrics", "Badge" })
	public byte[] getStaticMetricBadge(@QueryParam("metric") String metricName,
			@QueryParam("value") String metricResult, @QueryParam("color") ETrafficLightColor assessmentColor,
			@QueryParam("incompleteBuildText") @DefaultValue("") String incompleteBuildText,
			@QueryParam("compact") @DefaultValue("false") @Parameter(description = COMPACT_PARAMETER_DESCRIPTION) boolean compact) {
		try {
			// A missing color leaves assessmentColor null, and a missing value leaves metricResult
			// null, as in a request that has no value parameter.
			return new MergeRequestMetricBadgeCreator(metricName, metricResult, assessmentColor, incompleteBuildText)
					.createBadge(compact);
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating metric badge.", e);
		}
	}

	/** Returns a metric group badge for use in merge requests. */
	@GET
	@Path("metric-group/static")
	@Produces("image/svg+xml")
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for a metric group", tags = { "Metrics", "External Metrics",
			"Badge" })
	public byte[] getStaticMetricGroupBadge(@BeanParam MetricGroupBadgeQueryParams queryParams) {
		try {
			// The bean object bundles all metric group parameters, so the creator reads them from
			// it rather than from separate arguments.
			return new MergeRequestMetricGroupBadgeCreator(queryParams).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating metric badge.", e);
		}
	}

	@GET
	@Path("critical-change/static")
	@Produces("image/svg+xml")
	@com.melnevo.service.framework.authentication.RequiresNoLogin
	@Operation(summary = "Returns a static SVG critical changes badge", tags = { "Badge" })
	public byte[] getStaticCriticalChangeBadge(@BeanParam CriticalChangeBadgeQueryParams queryParams) {
		try {
			// queryParams is filled from title, text, color, tooltip and link, and the creator
			// receives the whole object.
			return new MergeRequestCriticalChangeBadgeCreator(queryParams).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating metric badge.", e);
		}
	}

}
