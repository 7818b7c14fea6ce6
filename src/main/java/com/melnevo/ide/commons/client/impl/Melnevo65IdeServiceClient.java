/*
 * Reuses the 6.0 client but reports API version 6.5, so every versioned URI it inherits targets
 * 6.5. It replaces only the branch lookups: active branches come from a BranchesInfo reply, and
 * the default branch comes from its own endpoint. The license check and the other calls are
 * inherited unchanged.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.service.version.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import com.melnevo.index.admin.ServerDetails;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.commons.service.client.ServiceClientUris;
import com.melnevo.service.repository.BranchesInfo;
import org.solmerio.lib.commons.version.Version;

/**
 * Implementation of the IIdeServiceClient for Melnevo 6.5.
 */
public class Melnevo65IdeServiceClient extends Melnevo60IdeServiceClient {
	private static final Version VERSION_6_5 = new Version(6, 5);

	/**
	 * Same steps as the 6.0 factory: an API-info GET first, then construction with the license
	 * check enabled.
	 */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		return new Melnevo65IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor), false);
	}

	/** Constructor allowing to pass the service API info and to disable the license check */
	@VisibleForTesting
	Melnevo65IdeServiceClient(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_5;
	}

	@Override
	public Set<String> getActiveBranches(String projectId) throws ServiceCallException {
		// Reads the newer BranchesInfo shape from the versioned "branches" endpoint instead of the
		// legacy structure.
		BranchesInfo branchesInfo = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BranchesInfo.class),
						ServiceClientUris.getProject("branches", server, getUsedApiVersion(),
								projectId)));

		if (branchesInfo == null) {
			return Collections.emptySet();
		}

		// A mutable HashSet of the live branches, unlike the immutable set the 6.0 version
		// returns.
		return new HashSet<>(branchesInfo.getLiveBranches());
	}

	@Override
	public String getDefaultBranch(String projectId) throws ServiceCallException {
		// One GET whose JSON string is returned as is; a null reply passes through as null.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(String.class),
						ServiceClientUris.getProject("default-branch", server, getUsedApiVersion(),
								projectId)));
	}
}
