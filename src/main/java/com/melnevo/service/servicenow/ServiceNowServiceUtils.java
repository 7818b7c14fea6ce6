package com.melnevo.service.servicenow;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/** Utility methods of the ServiceNow services. */
public final class ServiceNowServiceUtils {

	private ServiceNowServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the name and URL of this instance for ServiceNow. The URL is the configured base URL, or (if none is
	 * configured) the base URI of the request.
	 */
	public static MelnevoInfoForServiceNow collectRelevantMelnevoInfo(IMelnevoServiceInfo serviceInfo,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		String url = BaseUrlOption.getBaseUrl(serverOptionIndex);
		if (StringUtils.isEmpty(url)) {
			url = serviceInfo.getRequestBaseUri().toString();
		}
		return new MelnevoInfoForServiceNow(serviceInfo.getServerConfiguration().getInstanceName(), url);
	}
}
