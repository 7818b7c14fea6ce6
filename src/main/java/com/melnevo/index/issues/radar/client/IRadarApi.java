/*
 * Declares the Radar REST endpoints as a Retrofit interface that RadarClient builds and calls,
 * wrapping any ServiceCallException in BugTrackerException or rethrowing it. Most methods return
 * deserialized model objects directly.
 */
package com.melnevo.index.issues.radar.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.radar.model.RadarAuthenticationToken;
import com.melnevo.index.issues.radar.model.RadarComponent;
import com.melnevo.index.issues.radar.model.RadarProblemReference;
import com.melnevo.index.issues.radar.model.RadarQuery;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.jspecify.annotations.NonNull;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface IRadarApi extends IRetrofitApi {

	/**
	 * Called only through a separate client built with no authentication, since this request is
	 * what obtains the token.
	 */
	@GET("signon")
	RadarAuthenticationToken requestAuthenticationToken(
			@Header("X-Apple-Client-App-ID") long melnevoAppId,
			@Header("X-Apple-IDMS-A3-Token") String a3Token,
			@Header("X-Apple-User-ID") String personId)
			throws ServiceCallException;

	@POST("problems/find")
	List<Long> findProblems(@Body RadarFindProblemIdsQuery query) throws ServiceCallException;

	/**
	 * Encoded is true so the comma-joined ID list passes unescaped; a raw body is returned because
	 * one ID yields a single JSON object and several yield an array.
	 */
	@GET("problems/{ids}")
	Call<ResponseBody> getProblems(
			@Path(value = "ids", encoded = true) String ids,
			@HeaderMap Map<String, String> headers);

	@POST("problems")
	RadarProblemReference createProblem(@Body RadarProblemStub problemStub) throws ServiceCallException;

	@GET("components/{name}/{version}")
	RadarComponent getComponent(@Path("name") String componentName,
								@Path("version") @NonNull String version)
			throws ServiceCallException;

	@GET("query/{queryId}")
	RadarQuery getQuery(@Path("queryId") String queryId) throws ServiceCallException;
}
