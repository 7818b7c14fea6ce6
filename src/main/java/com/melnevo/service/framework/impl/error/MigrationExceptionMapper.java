package com.melnevo.service.framework.impl.error;

import com.melnevo.core.migration.MigrationException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps {@link MigrationException}s to a 400 Bad Request response: an uploaded file (e.g. an analysis profile or a
 * dashboard to import) has no valid version or could not be migrated to the current one.
 */
@Provider
public class MigrationExceptionMapper extends ExceptionMapperBase<MigrationException> {

	@Override
	public Response toResponse(MigrationException e) {
		return buildResponse(Response.Status.BAD_REQUEST, e);
	}
}
