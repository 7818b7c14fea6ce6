package com.melnevo.service.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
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

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Information about the current license. */
@Path("api/license-info")
public class LicenseInfoService extends ApiBase {

	/**
	 * Returns information about the license. If the reload parameter is set, the license will be reloaded prior to
	 * returning the information and error messages encountered during license parsing are logged to the service log.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns information about the license.", description =
			"Returns license information. If the reload parameter is set this reloads the license and "
					+ "logs any errors into the service log.", tags = "License")
	@ApiResponse(responseCode = "204", description = "No licenses has been found.")
	public LicenseInfo getLicenseInfo(@Parameter(description = "Reload license information") @QueryParam("reload") boolean isReloadLicense) {
		LicenseManager licenseManager = LicenseManager.getInstance();
		if (isReloadLicense) {
			// Reloading comes first so the default analysis profiles are created under the newly
			// loaded license.
			licenseManager.reloadLicense();
			try {
				AnalysisProfileUtils.createDefaultAnalysisProfiles(getGlobalStorageSystem());
			} catch (StorageException | MigrationException e) {
				// Storage or migration failures while creating profiles become a 500, and the
				// license info is then not returned.
				throw new InternalServerErrorException("Error creating default analysis profiles: " + e, e);
			}
		}
		// The license and its location may be null when none was found; the errors list still
		// reports why.
		return new LicenseInfo(licenseManager.getLicense(), licenseManager.getLicenseLocation(),
				licenseManager.getErrors());
	}

	/** Structured information about a Melnevo license. */
	public static class LicenseInfo {

		/** The license itself. Might be <code>null</code>. */
		@JsonProperty
		public @Nullable License license;

		/** The license's location on the file system. */
		@JsonProperty
		public @Nullable String licenseLocation;

		/** Errors detected when parsing the license. */
		@JsonProperty
		public List<String> errors;

		@JsonCreator
		public LicenseInfo(@JsonProperty @Nullable License license,
				@JsonProperty @Nullable String licenseLocation,
				@JsonProperty List<String> errors) {
			this.license = license;
			this.licenseLocation = licenseLocation;
			// The errors are copied so later changes to the manager's list do not alter this
			// response.
			this.errors = new ArrayList<>(errors);
		}
	}
}
