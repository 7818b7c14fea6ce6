/*
 * Administrative endpoint that returns, as plain text, the info string the raw storage system
 * reports through its info capability. When the backend does not offer that capability, it returns
 * a fixed message instead.
 */
package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import com.melnevo.service.base.ApiBase;

/** Exposes debug information about the storage system mainly for debugging */
@Path("api/debug/storage-system")
public class StorageSystemDebugInfoService extends ApiBase {

	/**
	 * Returns debug information about the storage system, if the storage system supports it.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get storage system debug info", description = "Provides debug information about the storage system", tags = {
			"Debugging" })
	@Produces("text/plain")
	public String getStorageInfo() throws StorageException {
		// The lookup goes through the service info's index layer to the raw storage system
		// provider, not to a schema-aware storage system.
		Optional<IStorageInfoCapability> storageInfoCapability = serviceInfo.getIndexLayer()
				.getRawStorageSystemProvider().getCapability(IStorageInfoCapability.class);

		// A missing capability is answered in the response body rather than as an error, so the
		// caller still receives a normal text reply.
		if (storageInfoCapability.isEmpty()) {
			return "Info capability not supported by the storage system!";
		}
		return storageInfoCapability.get().getStorageInfo();
	}
}
