package eu.galriro.check.framework.scanner.ambiguous_language;

import java.util.regex.Pattern;

/**
 * Recognizes Kubernetes manifests among YAML and JSON files: they declare an API version and a kind.
 */
public final class KubernetesLanguageDetector {

	private static final Pattern API_VERSION = Pattern.compile("(?m)^\\s*\"?apiVersion\"?\\s*:\\s*\\S+");

	private static final Pattern KIND = Pattern.compile("(?m)^\\s*\"?kind\"?\\s*:\\s*\"?[A-Z]\\w*");

	private KubernetesLanguageDetector() {
		// utility class
	}

	/** Returns whether the content looks like a Kubernetes manifest. */
	public static boolean isLikelyKubernetesContent(String content) {
		return API_VERSION.matcher(content).find() && KIND.matcher(content).find();
	}
}
