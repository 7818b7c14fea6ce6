package com.melnevo.service.system.health;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Reports the health of the system, as found by the {@link ESystemHealthCheck}s, one line per check. */
@Path("api/health-check")
public class SystemHealthCheckService extends ApiBase {

	/**
	 * Performs the requested health checks (all if none is given) and returns one line per check: its status, its
	 * name and its message.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Operation(summary = "Get system health status", description = "Retrieves a log of system health status information.", tags = "System")
	@RequiresNoLogin(description = "No login required to perform monitoring.")
	public String getHealthStatus(
			@Parameter(description = "List of system health checks to perform") @QueryParam("check") @Nullable List<String> checkParameters,
			@Parameter(description = "Determines if only critical health check entries should be returned") @QueryParam("critical-only") boolean criticalOnly)
			throws StorageException {
		List<String> lines = new ArrayList<>();
		for (ESystemHealthCheck check : determineChecks(checkParameters)) {
			ESystemHealthCheck.HealthCheckResult result = check.performCheck(getIndexLayer());
			if (!criticalOnly || result.status() == EHealthCheckStatus.CRITICAL) {
				lines.add(result.status() + ": " + check.name() + ": " + result.message());
			}
		}
		return String.join("\n", lines);
	}

	/** Returns the checks with the given names (ignoring case), or all checks if no names are given. */
	private static Set<ESystemHealthCheck> determineChecks(@Nullable List<String> checkNames) {
		if (checkNames == null || checkNames.isEmpty()) {
			return EnumSet.allOf(ESystemHealthCheck.class);
		}
		Set<ESystemHealthCheck> checks = EnumSet.noneOf(ESystemHealthCheck.class);
		for (String checkName : checkNames) {
			ESystemHealthCheck check = EnumUtils.valueOfIgnoreCase(ESystemHealthCheck.class, checkName);
			if (check == null) {
				throw new BadRequestException("Unknown health check: " + checkName);
			}
			checks.add(check);
		}
		return checks;
	}
}
