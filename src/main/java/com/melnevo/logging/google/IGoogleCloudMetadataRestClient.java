/*
 * Retrofit interface for the Compute Engine metadata server, which answers only requests carrying
 * the Metadata-Flavor: Google header. Each method returns the attribute's plain-text value.
 */
package com.melnevo.logging.google;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface IGoogleCloudMetadataRestClient extends IRetrofitApi {
	
	String METADATA_API_BASE_URL = "http://metadata.google.internal/computeMetadata/v1/";

	@Headers({"Metadata-Flavor: Google"})
	@GET("project/project-id")
	String getProjectId() throws ServiceCallException;

	@Headers({"Metadata-Flavor: Google"})
	@GET("instance/zone")
	String getZone() throws ServiceCallException;

	@Headers({"Metadata-Flavor: Google"})
	@GET("instance/attributes/cluster-name")
	String getClusterName() throws ServiceCallException;

}
