package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for importing contents of stores into a project database.
 */
@Path("api/projects/{project}/store-import")
public class ProjectStoreImportService extends StoreImportServiceBase {

	/**
	 * Import contents of stores from the given directory into the project.
	 * This will simply push the local files stores with the same name into the corresponding store of the project.
	 * Will not cause an import of index entries, i.e., nodes in the index will not be contained in the imported stores.
	 */
    @POST
    @Operation(summary = "Import stores into project", description = "Imports stores from the given directory into the project")
    @RequiresGlobalPermission(EGlobalPermission.BACKUP)
    public String importStores(@QueryParam("store-directory") String storeDirectory) throws StorageException {
    	// Files are matched to project stores by file name, and each file's entries go into the
    	// store of that name.
    	return importStores(storeDirectory, getProjectStorageSystem());
	}
}
