/*
 * Reports the license held by the LicenseManager singleton, together with its location and any
 * errors, to callers with administrative access. When the reload flag is set, the license is
 * reloaded and the default analysis profiles are recreated in the global storage before answering.
 * The response is built from the manager's state after these steps.
 */
package org.solmerio.engine.service.license;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * Provide information about current license.
 */
@Path("api/license-info")
public class LicenseInfoService extends ApiBase {

	/** Returns license information, optionally reloading the license first. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns information about the license.", description = "Returns license information. If the reload parameter is set this reloads the license and logs any errors into the service log.", tags = {"License"})
	@ApiResponse(responseCode = "204", description = "No licenses has been found.")
	public LicenseInfo getLicenseInfo( @Parameter(description = "Reload license information") @QueryParam("reload") boolean isReloadLicense) {
		LicenseManager licenseManager = LicenseManager.getInstance();
		// Without the reload query parameter this is false, and the manager's current state is
		// returned as it is.
		if (isReloadLicense) {
			licenseManager.reloadLicense();

			// The reloaded license may enable further default analysis profiles
			try {
				AnalysisProfileUtils.createDefaultAnalysisProfiles(getGlobalStorageSystem());
			} catch (StorageException | MigrationException e) {
				// Storage and migration failures end the request with HTTP 500 through JAX-RS. The
				// license reload above has already taken effect by then.
				throw new InternalServerErrorException("Error creating default analysis profiles: " + e, e);
			}
		}
		// The license and its location may be null, as the nullable fields of LicenseInfo allow.
		return new LicenseInfo(licenseManager.getLicense(), licenseManager.getLicenseLocation(), licenseManager.getErrors());
	}

	/**
	 * License and license errors.
	 */
	public static class LicenseInfo {

		/** The license */
		@JsonProperty("license")
		public @Nullable License license;

		/** The location of the license */
		@JsonProperty("licenseLocation")
		public @Nullable String licenseLocation;

		/** The errors */
		@JsonProperty("errors")
		public ArrayList<String> errors;

		/** Constructor. */
		public LicenseInfo(@Nullable License license, @Nullable String licenseLocation, List<String> errors) {
			this.license = license;
			this.licenseLocation = licenseLocation;
			// Copies the errors into a new list, so later changes to the manager's list do not
			// alter this response. A null list would make the ArrayList constructor throw
			// NullPointerException.
			this.errors = new ArrayList<>(errors);
		}
	}

}
