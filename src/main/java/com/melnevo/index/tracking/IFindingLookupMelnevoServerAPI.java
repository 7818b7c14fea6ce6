package com.melnevo.index.tracking;

import java.net.URI;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.report.BloomFilterDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * API of the remote Melnevo instance that is asked for the IDs of findings during project-wide (remote) finding
 * tracking.
 */
public interface IFindingLookupMelnevoServerAPI extends IRetrofitApi {

	/** Looks up the IDs the remote instance assigned to the given findings at the given commit. */
	@POST("api/projects/{project}/findings/lookup")
	Call<List<FindingLookupResult>> lookupFindings(@Path("project") PublicProjectId projectId,
			@Query("t") UnresolvedCommitDescriptor commit, @Body FindingLookupRequest request);

	/** Returns a Bloom filter of all finding IDs the remote instance knows for the project. */
	@GET("api/projects/{project}/findings/id-bloom-filter")
	Call<BloomFilterDto> getFindingIdBloomFilter(@Path("project") PublicProjectId projectId);

	/**
	 * Creates the API for the remote instance at the given URL. The shared secret, if given, is sent as bearer token.
	 */
	static IFindingLookupMelnevoServerAPI generateMelnevoServerInterface(URI findingLookupURL, Logger logger,
			@Nullable String sharedSecret) {
		String baseUrl = findingLookupURL.toASCIIString();
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		Retrofit.Builder builder = Retrofit.builder(baseUrl).withInteractionLogger(logger);
		if (sharedSecret == null || sharedSecret.isEmpty()) {
			builder.withNoAuthentication();
		} else {
			builder.withBearerAuthentication(sharedSecret);
		}
		return builder.create(IFindingLookupMelnevoServerAPI.class);
	}
}
