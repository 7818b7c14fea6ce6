package com.melnevo.ide.commons.client.impl;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.index.admin.ServerDetails;
import com.melnevo.service.version.ServiceApiInfo;

import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.lib.commons.version.Version;

/** Implementation of the IIdeServiceClient for Melnevo 7.1, which speaks the 6.7 calls in API version 7.1. */
public class Melnevo71IdeServiceClient extends Melnevo67IdeServiceClient {

	private static final Version VERSION_7_1 = new Version(7, 1);

	/** Creates the client after checking that the server supports its API version. */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		return new Melnevo71IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor), false);
	}

	/** Constructor allowing to pass the service API info and to disable the license check. */
	Melnevo71IdeServiceClient(ServerDetails server, Function<ServerDetails, CloseableHttpClient> httpClientConstructor,
			ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_7_1;
	}
}
