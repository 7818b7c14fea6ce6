package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.issues.rtc.client.RtcWorkItemClient;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for RTC connectors.
 */
public final class RtcConnectorUtils {

	private RtcConnectorUtils() {
		// utility class
	}

	/** Checks that the account can log in and query work items. */
	public static void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			new RtcWorkItemClient(url, username, password).fetchModifiedWorkItems(List.of(), System.currentTimeMillis(),
					new PairList<>(), Set.of(), "", List.of());
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException("Could not query work items of RTC: " + e.getMessage(), e);
		}
	}
}
