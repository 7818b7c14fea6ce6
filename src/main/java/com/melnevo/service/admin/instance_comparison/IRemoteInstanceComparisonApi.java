package com.melnevo.service.admin.instance_comparison;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** The instance comparison API of a remote instance, from which its snapshots are fetched. */
public interface IRemoteInstanceComparisonApi extends IRetrofitApi {

	/** Fetches the snapshot with the given id. */
	@GET("api/instance-comparison/snapshots/{id}")
	Call<InstanceComparisonSnapshotDto> getSnapshot(@Path("id") String id);
}
