package com.melnevo.service.findings;

import com.melnevo.core.rest.client.IRetrofitApi;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit API used to fetch SAP documentation from external systems.
 */
public interface ISapAtcDocumentationApi extends IRetrofitApi {

	/** The path for the documentation API. */
	String DOCUMENTATION_PATH = "melnevo/api/atc/documentation/check-name/{name}/message-code/{code}";

	/**
	 * The absolute path for the documentation API, e.g., used to check if the base
	 * URL points to the ATC Documentation API.
	 */
	String ABSOLUTE_DOCUMENTATION_PATH = "/" + DOCUMENTATION_PATH;

	/** Returns the raw documentation data as Zip or JSON. */
	@GET(DOCUMENTATION_PATH)
	Call<ResponseBody> getDocumentation(@Path("name") String checkName, @Path("code") String messageCode);
}
