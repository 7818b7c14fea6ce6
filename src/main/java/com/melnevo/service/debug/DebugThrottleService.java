/*
 * Lets an administrator add or clear request-throttling rules on the ThrottleRequestFilter that
 * the current servlet request carries as an attribute. addThrottle turns the duration text into a
 * Duration and passes it with the URI pattern to that filter. clearThrottle tells the same filter
 * to drop all of its rules. Both endpoints find the filter through getRequestFilter.
 */
package com.melnevo.service.debug;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.throttle.ThrottleRequestFilter;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Service to test the throttling mechanism for requests. */
@Path("api/debug/throttle")
@ServiceType(EServiceType.DEBUG)
public class DebugThrottleService extends ApiBase {

	/**
	 * Injected per request by JAX-RS. getRequestFilter reads the throttle filter from its
	 * attributes, so the filter must be set there before either endpoint runs.
	 */
	@Context
	private HttpServletRequest request;

	/** Adds the given throttle configuration to the request filter. */
	@PUT
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Add throttle configuration", description = "Configures specific requests to be throttled.", tags = {
			"Debugging"
	}, responses = {
			@ApiResponse(responseCode = "204", description = "Configuration successfully added"),
			@ApiResponse(responseCode = "400", description = "Failed to parse the throttle-duration")
	})
	public void addThrottle(
			@Parameter(required = true, description = "Pattern describing all URIs to be throttled") @QueryParam("uri-pattern") Pattern uriPattern,
			@Parameter(required = true, description = "Duration to throttle the matched requests. "
					+ "Must either be a number of milliseconds, or a valid ISO-8601 duration format (PnDTnHnMn.nS)") @QueryParam("throttle-duration") String throttle) {
		// The duration is parsed before the filter is touched. An unparsable value therefore ends
		// in a 400 response and leaves the throttle settings unchanged.
		Duration throttleAmount = parseThrottleString(throttle);
		getRequestFilter().addThrottle(uriPattern, throttleAmount);
	}

	/** Clears all throttle configurations. */
	@Operation(summary = "Clear throttle configuration", description = "Removes all previously configured throttles.", tags = {
			"Debugging"
	}, responses = {
			@ApiResponse(responseCode = "204", description = "Configuration successfully cleared")
	})
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearThrottle() {
		getRequestFilter().clearThrottle();
	}

	private ThrottleRequestFilter getRequestFilter() {
		ThrottleRequestFilter requestFilter = (ThrottleRequestFilter) this.request
				.getAttribute(ThrottleRequestFilter.THROTTLE_PROPERTY_NAME);
		// The attribute must be present under THROTTLE_PROPERTY_NAME. This assertion checks for it
		// here instead of letting a null reach the caller.
		CCSMAssert.isNotNull(requestFilter, () -> String.format("Expected \"%s\" to be not null", "requestFilter"));
		return requestFilter;
	}

	/**
	 * Tries plain milliseconds first and ISO-8601 second. "1500" becomes 1.5 seconds. "PT2S" fails
	 * Long.parseLong and is then parsed as 2 seconds.
	 */
	private static Duration parseThrottleString(String throttle) {
		try {
			return Duration.ofMillis(Long.parseLong(throttle));
		} catch (NumberFormatException e1) {
			try {
				// A missing query parameter arrives here as null. Long.parseLong throws
				// NumberFormatException for it, and Duration.parse throws NullPointerException,
				// which the catch below also turns into a 400.
				return Duration.parse(throttle);
			} catch (DateTimeParseException | NullPointerException e2) {
				// The milliseconds failure is attached as suppressed, so the 400 error keeps both
				// parse attempts.
				e2.addSuppressed(e1);
				throw new BadRequestException("Unable to parse throttle \"" + throttle + "\"", e2);
			}
		}
	}

}
