/*
 * Builds the monitored-resource description attached to every log entry by combining the project
 * id and cluster name fetched from the metadata server with the namespace, pod and container names
 * read from environment variables. Each value is required: a missing variable or a "Not Found"
 * answer from the server ends the load with an IOException, which the appender factory catches
 * before any appender is created.
 */
package com.melnevo.logging.google;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;

/** A utility class for loading information about the enclosing cluster and node of this JVM. */
public class GoogleCloudMonitoredResourceLoader {

	/**
	 * The pod name is taken from HOSTNAME, the variable Kubernetes sets to the pod name inside
	 * each container.
	 */
	private static final String POD_NAME_ENV_VARIABLE = "HOSTNAME";
	private static final String CONTAINER_NAME_ENV_VARIABLE = "CONTAINER_NAME";
	private static final String NAMESPACE_ENV_VARIABLE = "NAMESPACE";

	/**
	 * Body text the metadata client may return for an absent attribute; the two metadata getters
	 * treat an exact match as a lookup failure.
	 */
	private static final String NOT_FOUND = "Not Found";

	/**
	 * Loads and returns information about the cluster and node of this JVM.
	 *
	 * @throws IOException if the information could not be retrieved.
	 */
	public static MonitoredResourceKubernetesContainer loadKubernetesContainer() throws IOException, ServiceCallException {
		// The client sends no credentials, because the metadata server is reached without a token;
		// a new client is built for each load.
		IGoogleCloudMetadataRestClient metadataClient = Retrofit.builder(IGoogleCloudMetadataRestClient.METADATA_API_BASE_URL)
				.withNoAuthentication()
				.create(IGoogleCloudMetadataRestClient.class);
		// Java evaluates these arguments left to right, so both metadata calls run before the
		// environment is read, and the first failing lookup aborts the rest.
		MonitoredResourceKubernetesContainer.MonitoredResourceLabelsKubernetesContainer labels = new MonitoredResourceKubernetesContainer.MonitoredResourceLabelsKubernetesContainer(
				getProjectId(metadataClient),
				getClusterName(metadataClient),
				getNamespaceName(),
				getPodName(),
				getContainerName());
		return new MonitoredResourceKubernetesContainer(labels);
	}


	private static String getContainerName() throws IOException {
		String containerName = System.getenv(CONTAINER_NAME_ENV_VARIABLE);
		if (containerName == null) {
			throw new IOException("Could not find environment variable " + CONTAINER_NAME_ENV_VARIABLE + "to retrieve the pod name.");
		}
		return containerName;
	}

	private static String getPodName() throws IOException {
		String podName = System.getenv(POD_NAME_ENV_VARIABLE);
		if (podName == null) {
			throw new IOException("Could not find environment variable " + POD_NAME_ENV_VARIABLE + "to retrieve the pod name.");
		}
		return podName;
	}

	private static String getNamespaceName() throws IOException {
		String namespaceName = System.getenv(NAMESPACE_ENV_VARIABLE);
		if (namespaceName == null) {
			throw new IOException("Could not find environment variable " + NAMESPACE_ENV_VARIABLE + "to retrieve the namespace name.");
		}
		return namespaceName;
	}


	private static String getClusterName(IGoogleCloudMetadataRestClient metadataClient) throws IOException, ServiceCallException {
		String clusterName = metadataClient.getClusterName();
		// The metadata client returns the response body as a plain string, so "Not Found" arrives
		// as an ordinary value rather than an error and has to be checked here.
		if (clusterName.equals(NOT_FOUND)) {
			throw new IOException("Could not retrieve cluster name from metadata server.");
		}
		return clusterName;
	}

	private static String getProjectId(IGoogleCloudMetadataRestClient metadataClient) throws IOException, ServiceCallException {
		String projectId = metadataClient.getProjectId();
		if(projectId.equals(NOT_FOUND)) {
			throw new IOException("Could not retrieve project id from metadata server.");
		}
		return projectId;
	}
}
