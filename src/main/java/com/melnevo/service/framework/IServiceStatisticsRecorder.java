package com.melnevo.service.framework;

import org.solmerio.engine.index.shared.IProjectId;

/**
 * Records usage statistics about each defined service.
 */
public interface IServiceStatisticsRecorder {

	/**
	 * Records that the given resource of this service has been accessed by the
	 * specified user.
	 */
	void updateUserAccess(IProjectId resource, String user);

	/**
	 * Records that the given user has used the User-Agent in its HTTP requests to
	 * the service.
	 */
	void updateUserAgent(String user, String userAgent);

	/**
	 * Records that a service call for this service was made.
	 */
	void incServiceCalls();
}
