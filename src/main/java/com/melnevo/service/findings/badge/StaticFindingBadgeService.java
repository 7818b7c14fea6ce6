/*
 * Serves an SVG badge for three finding counts taken from query parameters, with no login needed.
 * The main endpoint builds the SVG with FindingBadgeCreator. The deprecated "static/png" path
 * calls the main endpoint, so both paths return the same SVG even though one is named png.
 */
package com.melnevo.service.findings.badge;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

/**
 * Service to return a static finding badge showing the given finding churn counts.
 */
@Path("api/badges/findings")
public class StaticFindingBadgeService extends ApiBase {

    /**
     * Used for the summary and description of both endpoints; the deprecated endpoint appends a
     * backward-compatibility sentence to the description.
     */
    private static final String BADGE_DESCRIPTION = "Returns a static findings churn badge as SVG";

    @GET
    @Path("static")
    @Produces("image/svg+xml")
    @RequiresNoLogin
    @Operation(summary = BADGE_DESCRIPTION, description = BADGE_DESCRIPTION, tags = {"Findings", "Badge"})
    public String getStaticBadge(@QueryParam("added") int addedFindings,
                                 @QueryParam("changed") int inChangedCodeFindings,
                                 @QueryParam("removed") int removedFindings) {
        try {
            // The parameters are primitive ints, so a missing query parameter becomes 0 under
            // JAX-RS, e.g. "?added=3" gives counts 3, 0, 0.
            return new FindingBadgeCreator(addedFindings, inChangedCodeFindings, removedFindings,
                false).createBadge();
        } catch (InternalServerErrorException e) {
            // Only InternalServerErrorException is caught and rewrapped with this message, keeping
            // the original as the cause; other exceptions pass through unchanged.
            throw new InternalServerErrorException("Error creating findings badge.", e);
        }
    }

    /** @deprecated Use {@link StaticFindingBadgeService#getStaticBadge(int, int, int)} instead. */
    @GET
    @Path("static/png")
    @Produces("image/svg+xml")
    @Deprecated
    @RequiresNoLogin
    @Operation(summary = BADGE_DESCRIPTION, description = BADGE_DESCRIPTION + ". Provided for backward compatibility.",
        tags = {"Findings", "Badge"})
    public String getStaticBadgeAsPng(@QueryParam("added") int addedFindings,
                                      @QueryParam("changed") int inChangedCodeFindings,
                                      @QueryParam("removed") int removedFindings) {
        // The response is still "image/svg+xml", matching the annotation above, not a PNG.
        return getStaticBadge(addedFindings, inChangedCodeFindings, removedFindings);
    }
}
