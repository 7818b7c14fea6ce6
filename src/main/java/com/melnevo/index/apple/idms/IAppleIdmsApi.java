package com.melnevo.index.apple.idms;

import com.melnevo.core.authenticate.apple.EAppleEnvironment;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.apple.idms.model.AppleA3Token;
import com.melnevo.index.apple.idms.model.AppleA3TokenRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The IdMS (identity management) endpoints used to authenticate Melnevo at Apple's services. */
public interface IAppleIdmsApi extends IRetrofitApi {

	/** Requests an A3 token for the application and person given in the request. */
	@POST("auth/a3token")
	Call<AppleA3Token> generateA3Token(@Body AppleA3TokenRequest request);

	/** Creates a client for the IdMS services of the environment. */
	static IAppleIdmsApi create(EAppleEnvironment environment) {
		return Retrofit.builder(environment.getIdmsBaseUrl()).withNoAuthentication().create(IAppleIdmsApi.class);
	}
}
