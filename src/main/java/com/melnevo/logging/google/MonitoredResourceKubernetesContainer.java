/*
 * Resource block of each Cloud Logging entry, serialized by Jackson as a fixed type
 * "k8s_container" plus snake_case labels. The loader builds it once per sender, and the sender
 * reuses it for every entry.
 */
package com.melnevo.logging.google;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A monitored resource of type {@code k8s_container} for Cloud Logging. */
public class MonitoredResourceKubernetesContainer {

	/**
	 * A constant with an initializer, so every serialized resource carries the same type string.
	 */
	@JsonProperty
	private final String type = "k8s_container";

	@JsonProperty
	private final MonitoredResourceLabelsKubernetesContainer labels;

	public MonitoredResourceKubernetesContainer(MonitoredResourceLabelsKubernetesContainer labels) {
		this.labels = labels;
	}

	public MonitoredResourceLabelsKubernetesContainer getLabels() {
		return this.labels;
	}

	/**
	 * The JSON keys use the snake_case label names of the k8s_container resource type.
	 */
	public static class MonitoredResourceLabelsKubernetesContainer {
		@JsonProperty("project_id")
		private final String projectId;

		@JsonProperty("cluster_name")
		private final String clusterName;

		@JsonProperty("namespace_name")
		private final String namespaceName;

		@JsonProperty("pod_name")
		private final String podName;

		@JsonProperty("container_name")
		private final String containerName;


		public MonitoredResourceLabelsKubernetesContainer(String projectId, String clusterName, String namespaceName, String podName, String containerName) {
			this.projectId = projectId;
			this.clusterName = clusterName;
			this.namespaceName = namespaceName;
			this.podName = podName;
			this.containerName = containerName;
		}

		/**
		 * The flush reads this value to build the log name
		 * "projects/<projectId>/logs/melnevo-log".
		 */
		public String getProjectId() {
			return this.projectId;
		}
	}
}
