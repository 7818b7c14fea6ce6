package com.melnevo.index.findings.kubescore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;

import com.melnevo.index.configuration.tools.KubeScoreConfiguration;

/**
 * Melnevo's own checks of Kubernetes manifests (in addition to kube-score's), which detect insecure settings of
 * workloads:
 * <ul>
 * <li>{@value #HOST_NAMESPACES_CHECK}: pods sharing the host's IPC, PID or network namespace.</li>
 * <li>{@value #HOST_PORT_CHECK}: containers binding ports of the host.</li>
 * <li>{@value #AUTOMOUNT_SERVICE_ACCOUNT_TOKEN_CHECK}: pods and service accounts that do not disable the automatic
 * mounting of the service account token.</li>
 * <li>{@value #TERMINATION_GRACE_PERIOD_CHECK}: pods that are killed without grace period.</li>
 * </ul>
 */
public class KubernetesChecks {

	/** Check for pods sharing namespaces of the host. */
	public static final String HOST_NAMESPACES_CHECK = "kubernetes.host-namespaces";

	/** Check for containers binding host ports. */
	public static final String HOST_PORT_CHECK = "kubernetes.host-port";

	/** Check for automatically mounted service account tokens. */
	public static final String AUTOMOUNT_SERVICE_ACCOUNT_TOKEN_CHECK = "kubernetes.automount-service-account-token";

	/** Check for pods without termination grace period. */
	public static final String TERMINATION_GRACE_PERIOD_CHECK = "kubernetes.termination-grace-period";

	/** Kinds of objects whose spec contains a pod template. */
	private static final Set<String> WORKLOAD_KINDS = Set.of("Deployment", "StatefulSet", "DaemonSet", "ReplicaSet",
			"ReplicationController", "Job");

	private final KubernetesManifestHandler manifest;

	private final String uniformPath;

	private final List<IndexFinding> findings = new ArrayList<>();

	public KubernetesChecks(KubernetesManifestHandler manifest, String uniformPath) {
		this.manifest = manifest;
		this.uniformPath = uniformPath;
	}

	/**
	 * Runs the checks on all objects of the manifest.
	 *
	 * @throws org.yaml.snakeyaml.error.YAMLException
	 *             if the manifest is no valid YAML.
	 */
	public List<IndexFinding> execute() {
		findings.clear();
		for (KubernetesManifestHandler.ManifestObject object : manifest.getObjects()) {
			String kind = object.kind();
			if ("ServiceAccount".equals(kind)) {
				checkServiceAccount(object);
			} else if ("Pod".equals(kind)) {
				checkPodSpec(object, asMap(object.content().get("spec")));
			} else if ("CronJob".equals(kind)) {
				Map<?, ?> jobSpec = asMap(asMap(asMap(object.content().get("spec")).get("jobTemplate")).get("spec"));
				checkPodSpec(object, asMap(asMap(jobSpec.get("template")).get("spec")));
			} else if (WORKLOAD_KINDS.contains(kind)) {
				checkPodSpec(object, asMap(asMap(asMap(object.content().get("spec")).get("template")).get("spec")));
			}
		}
		return new ArrayList<>(findings);
	}

	private void checkServiceAccount(KubernetesManifestHandler.ManifestObject object) {
		if (!isFalse(object.content().get("automountServiceAccountToken"))) {
			addFinding(AUTOMOUNT_SERVICE_ACCOUNT_TOKEN_CHECK, object, "automountServiceAccountToken",
					"Service account '" + object.name() + "' does not disable automountServiceAccountToken");
		}
	}

	private void checkPodSpec(KubernetesManifestHandler.ManifestObject object, Map<?, ?> podSpec) {
		if (podSpec.isEmpty()) {
			return;
		}
		for (String hostNamespace : List.of("hostIPC", "hostPID", "hostNetwork")) {
			if (isTrue(podSpec.get(hostNamespace))) {
				addFinding(HOST_NAMESPACES_CHECK, object, hostNamespace,
						describe(object) + " shares a namespace of the host (" + hostNamespace + ")");
			}
		}
		for (String containersKey : List.of("containers", "initContainers")) {
			if (podSpec.get(containersKey) instanceof List<?> containers) {
				for (Object container : containers) {
					checkContainerPorts(object, asMap(container));
				}
			}
		}
		if (podSpec.containsKey("automountServiceAccountToken")
				&& !isFalse(podSpec.get("automountServiceAccountToken"))) {
			addFinding(AUTOMOUNT_SERVICE_ACCOUNT_TOKEN_CHECK, object, "automountServiceAccountToken",
					describe(object) + " mounts the service account token automatically");
		}
		Object gracePeriod = podSpec.get("terminationGracePeriodSeconds");
		if (gracePeriod != null && "0".equals(String.valueOf(gracePeriod).trim())) {
			addFinding(TERMINATION_GRACE_PERIOD_CHECK, object, "terminationGracePeriodSeconds",
					describe(object) + " has no termination grace period");
		}
	}

	private void checkContainerPorts(KubernetesManifestHandler.ManifestObject object, Map<?, ?> container) {
		if (!(container.get("ports") instanceof List<?> ports)) {
			return;
		}
		for (Object port : ports) {
			Object hostPort = asMap(port).get("hostPort");
			if (hostPort != null && !String.valueOf(hostPort).isBlank()) {
				addFinding(HOST_PORT_CHECK, object, "hostPort", "Container '" + container.get("name") + "' of "
						+ describe(object).toLowerCase() + " binds host port " + hostPort);
			}
		}
	}

	private void addFinding(String checkId, KubernetesManifestHandler.ManifestObject object, String key,
			String message) {
		int line = manifest.findLineOfKey(object, key);
		ElementLocation location = new TextRegionLocation(uniformPath, -1, -1, line, line);
		String originPath = manifest.getOriginReferenceForLine(line);
		IndexFinding finding = new IndexFinding(checkId, KubeScoreConfiguration.KUBE_SCORE_FINDING_CATEGORY,
				KubernetesUtils.appendOriginPathAsComment(message, originPath), location);
		if (originPath != null) {
			finding.addSecondaryLocation(new ElementLocation(originPath));
		}
		findings.add(finding);
	}

	private static String describe(KubernetesManifestHandler.ManifestObject object) {
		return object.kind() + " '" + object.name() + "'";
	}

	private static Map<?, ?> asMap(Object value) {
		if (value instanceof Map<?, ?> map) {
			return map;
		}
		return Map.of();
	}

	private static boolean isTrue(Object value) {
		return value != null && "true".equalsIgnoreCase(String.valueOf(value).trim());
	}

	private static boolean isFalse(Object value) {
		return value != null && "false".equalsIgnoreCase(String.valueOf(value).trim());
	}
}
