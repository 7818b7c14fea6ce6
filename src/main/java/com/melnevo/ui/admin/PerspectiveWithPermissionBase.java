package com.melnevo.ui.admin;

import com.melnevo.index.utils.EMimeType;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for perspectives that only users with a certain permission may open. Other users get
 * {@code 403 Forbidden} with the message of {@link #getPermissionMissingMessage()}.
 */
public abstract class PerspectiveWithPermissionBase extends MelnevoPerspectiveBase {

	/** The status code for a request without the required permission. */
	private static final int FORBIDDEN = 403;

	/** Returns whether the current user may open the perspective. */
	protected abstract boolean hasPermissions() throws StorageException;

	/** Returns the message for users who may not open the perspective. */
	protected abstract String getPermissionMissingMessage();

	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		if (!hasPermissions()) {
			return new HttpResult(FORBIDDEN, EMimeType.PLAIN, false,
					StringUtils.stringToBytes(getPermissionMissingMessage()));
		}
		return super.process(query);
	}
}
