/*
 * Serves three unauthenticated JSON probe endpoints under api/probes, answering either 200 with a
 * PASS body or 503 with a FAIL body and a reason. Each request reads two BooleanSupplier fields,
 * startup completion and shutdown start, afresh, so answers follow the current server state. The
 * startup and liveness probes fail only while startup is incomplete, and readiness also fails once
 * shutdown has started. Every handler picks one of the shared ProbeResponse constants and passes
 * it to toResponse, which derives the HTTP status from the body's status.
 */
package com.melnevo.service.system.probes;

import com.melnevo.core.migration.EMelnevoVersion;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import com.melnevo.core.startup.ServerStartupState;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Probe endpoints for container orchestrators such as Kubernetes.
 */
@Path("api/probes")
public class ProbesService {

	/**
	 * Queried on every probe call; false means the startup sequence is still running.
	 */
	private final BooleanSupplier startupCompleteSupplier;

	/**
	 * Only the readiness probe consults this supplier.
	 */
	private final BooleanSupplier shutdownStartedSupplier;

	public ProbesService() {
		// Binds the suppliers to the server-wide startup and shutdown singletons through method
		// references, so the state is read at each call rather than captured once here.
		this(ServerStartupState.getInstance()::isStartupComplete, ShutdownManager.getInstance()::isShutdownStarted);
	}

	/**
	 * Lets tests inject fixed or changing suppliers in place of the singletons.
	 */
	@VisibleForTesting
	ProbesService(BooleanSupplier startupCompleteSupplier, BooleanSupplier shutdownStartedSupplier) {
		this.startupCompleteSupplier = startupCompleteSupplier;
		this.shutdownStartedSupplier = shutdownStartedSupplier;
	}

	/**
	 * Reports whether startup has completed.
	 *
	 * @return 200 OK, if startup has completed, otherwise service unavailable with a json body including the reason.
	 */
	@GET
	@Path("startup")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresNoLogin(description = "No login required so that container orchestrators can probe the server "
			+ "before any authentication back end is reachable.")
	@PublicApi(since = EMelnevoVersion.VERSION_2026_7_0)
	@Operation(summary = "Startup probe", description = "Reports whether the server has completed its startup "
			+ "sequence. Intended as the Kubernetes startup probe.", tags = "Monitoring",
			responses = { @ApiResponse(responseCode = "200", description = "The server has completed startup.",
					content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
							implementation = ProbeResponse.class))),
					@ApiResponse(responseCode = "503", description = "The server is still starting up.",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = ProbeResponse.class))) })
	public Response getStartupProbe() {
		// While startup is incomplete the probe answers 503 with reason STARTING_UP; after that it
		// answers 200 with READY.
		if (!startupCompleteSupplier.getAsBoolean()) {
			return toResponse(ProbeResponse.STARTING_UP);
		}
		return toResponse(ProbeResponse.READY);
	}

	/**
	 * Reports whether the instance can take traffic, i.e. startup has completed and shutdown has not started.
	 *
	 * @return 200 OK, if ready, otherwise service unavailable with a json body including the reason.
	 */
	@GET
	@Path("readiness")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresNoLogin(description = "No login required so that container orchestrators can decide whether "
			+ "to route traffic to this instance.")
	@PublicApi(since = EMelnevoVersion.VERSION_2026_7_0)
	@Operation(summary = "Readiness probe", description = "Reports whether the server is ready to receive "
			+ "traffic, i.e. startup has completed and shutdown has not started. Intended as the Kubernetes "
			+ "readiness probe.", tags = "Monitoring", responses = {
					@ApiResponse(responseCode = "200", description = "The server is ready to receive traffic.",
							content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
									implementation = ProbeResponse.class))),
					@ApiResponse(responseCode = "503",
							description = "The server is still starting up or already shutting down.",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = ProbeResponse.class))) })
	public Response getReadinessProbe() {
		// Startup is checked first, so a server that begins shutting down before finishing startup
		// reports STARTING_UP rather than SHUTTING_DOWN.
		if (!startupCompleteSupplier.getAsBoolean()) {
			return toResponse(ProbeResponse.STARTING_UP);
		}
		// Once shutdown has started, readiness answers 503 with SHUTTING_DOWN, while the startup
		// and liveness probes keep returning 200.
		if (shutdownStartedSupplier.getAsBoolean()) {
			return toResponse(ProbeResponse.SHUTTING_DOWN);
		}
		return toResponse(ProbeResponse.READY);
	}

	/**
	 * Reports that the process still answers requests. A degraded but recoverable condition like low disk space,
	 * unreachable repositories, license problems, a paused scheduler or a corrupt storage system deliberately does
	 * not fail this probe.
	 *
	 * @return 200 OK, if ready, otherwise service unavailable with a json body including the reason.
	 */
	@GET
	@Path("liveness")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresNoLogin(description = "No login required so that container orchestrators can detect a process "
			+ "that stopped answering requests.")
	@PublicApi(since = EMelnevoVersion.VERSION_2026_7_0)
	@Operation(summary = "Liveness probe", description = "Reports that the process is still able to answer "
			+ "requests. Intended as the Kubernetes liveness probe, which a hung or thread-starved server fails "
			+ "by timing out. Degraded but recoverable conditions such as low disk space, unreachable "
			+ "repositories, license problems, a paused scheduler or a corrupt storage system deliberately do "
			+ "not fail this probe, because restarting the process does not repair them.",
			tags = "Monitoring", responses = {
					@ApiResponse(responseCode = "200", description = "The process is alive.",
							content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
									implementation = ProbeResponse.class))) })
	public Response getLivenessProbe() {
		// Same check as the startup probe: before startup completes this answers 503 with
		// STARTING_UP, and afterwards 200 with READY, whatever the shutdown state.
		if (!startupCompleteSupplier.getAsBoolean()) {
			return toResponse(ProbeResponse.STARTING_UP);
		}
		return toResponse(ProbeResponse.READY);
	}

	/**
	 * Maps a probe body to its HTTP response. PASS gives 200 OK, and FAIL, the only other status,
	 * gives 503 Service Unavailable; the body is sent in both cases.
	 */
	private static Response toResponse(ProbeResponse probeResponse) {
		if (probeResponse.status() == EProbeStatus.PASS) {
			return Response.ok(probeResponse).build();
		}
		return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(probeResponse).build();
	}
}
