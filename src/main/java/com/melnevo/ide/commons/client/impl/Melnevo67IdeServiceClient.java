/*
 * Adds the pre-commit 3 calls to the 6.5 client it extends: a request uploads the changes with PUT
 * and returns a result, and a poll fetches the result again with the token from an earlier
 * request. Both calls build their URIs from getUsedApiVersion, so the 6.7 version set here decides
 * which API path the server sees. Both calls run through the inherited license-checking helpers on
 * the inherited HTTP client.
 */
package com.melnevo.ide.commons.client.impl;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.commons.service.client.ServiceClientUris;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.index.admin.ServerDetails;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.service.version.ServiceApiInfo;

import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/**
 * Implementation of the IIdeServiceClient for Melnevo 6.7, the first version with pre-commit 3.0: changes are put to
 * the server, which answers with the findings or a token to poll the findings with.
 */
public class Melnevo67IdeServiceClient extends Melnevo65IdeServiceClient {

	/**
	 * Returned by getUsedApiVersion and so placed into every URI the pre-commit 3 calls build.
	 */
	private static final Version VERSION_6_7 = new Version(6, 7);

	/** Creates the client after checking that the server supports its API version. */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Passes false, so clients built here keep the license check on; the API info is fetched
		// from the server before construction.
		return new Melnevo67IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor), false);
	}

	/** Constructor allowing to pass the service API info and to disable the license check. */
	Melnevo67IdeServiceClient(ServerDetails server, Function<ServerDetails, CloseableHttpClient> httpClientConstructor,
			ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo, disableLicenseCheckForTesting);
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_7;
	}

	@Override
	public PreCommit3Result requestPreCommit3Result(String projectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException {
		// A null branch leaves out the branch parameter; any other value adds it as the pair
		// ("branch", branch).
		String uri = branch == null
				? ServiceClientUris.getProject("pre-commit3", server, getUsedApiVersion(), projectId)
				: ServiceClientUris.getProject("pre-commit3", server, getUsedApiVersion(), projectId,
						Pair.createPair("branch", branch));
		// The upload data is written as JSON in the PUT body, and the JSON answer is read as a
		// PreCommit3Result; the string is the message for an invalid license.
		return HttpRequest.withHttpClient(getHttpClient(),
				putWithLicenseCheck(ISerializationFormat.toJson(), uploadData,
						IDeserializationFormat.fromJson(PreCommit3Result.class), uri,
						"Pre-commit analysis aborted due to an invalid license"));
	}

	@Override
	public PreCommit3Result pollPreCommit3Result(String projectId, String token) throws ServiceCallException {
		// The token is passed as an extra URI argument after the results path, and the call is a
		// GET with the same JSON result type as the request.
		return HttpRequest.withHttpClient(getHttpClient(),
				getWithLicenseCheck(IDeserializationFormat.fromJson(PreCommit3Result.class),
						ServiceClientUris.getProject("pre-commit3/results", server, getUsedApiVersion(), projectId,
								token),
						"Pre-commit findings could not be retrieved due to an invalid license"));
	}
}
