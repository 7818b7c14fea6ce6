package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.utils.EMimeType;

/**
 * Base class for persistence service that are applied to all stores (either in a project
 * or global). They check whether the user is allowed to access administrative services.
 */
public abstract class StoreServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Runs before any store is opened, so users without administrative access never reach
		// processStorageSystem.
		getPermissions().checkAccessAdministrativeServices();

		// A null project storage system means the global-scope variant was called, so the global
		// stores are processed instead.
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		if (storageSystem == null) {
			storageSystem = getGlobalStorageSystem();
		}

		// Output is gathered in memory and sent as one plain-text response. If
		// processStorageSystem throws, the gathered text is lost and the exception propagates.
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		processStorageSystem(storageSystem, query, writer);
		writer.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Process this storage system, putting the stats into the writer */
	protected abstract void processStorageSystem(SchemaAwareStorageSystem storageSystem, HttpQuery query,
			PrintWriter writer) throws StorageException, ServiceException;

}
