package com.melnevo.index.findings.kubescore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Gives access to the objects (YAML documents) of a Kubernetes manifest, e.g. one rendered by Helm or Kustomize, and
 * to the files they originate from. Helm marks the origin of each document with a comment
 * {@code # Source: <chart>/templates/<file>}.
 */
public class KubernetesManifestHandler {

	/** Matches the origin comments Helm writes. */
	private static final Pattern SOURCE_COMMENT = Pattern.compile("^#\\s*Source:\\s*(\\S.*?)\\s*$");

	/** Matches document separators. */
	private static final Pattern DOCUMENT_SEPARATOR = Pattern.compile("^---(\\s.*)?$");

	private final String content;

	private final String uniformPath;

	/** The lines of the content (index 0 is line 1). */
	private final List<String> lines;

	/** Per line (index 0 is line 1) the origin path of the document it belongs to, if known. */
	private final List<@Nullable String> originByLine = new ArrayList<>();

	/** The parsed documents; {@code null} until parsed. */
	private @Nullable List<ManifestObject> objects;

	public KubernetesManifestHandler(String content, String uniformPath) {
		this.content = content;
		this.uniformPath = uniformPath;
		this.lines = StringUtils.splitLinesAsList(content);
		String origin = null;
		for (String line : lines) {
			if (DOCUMENT_SEPARATOR.matcher(line).matches()) {
				origin = null;
			}
			Matcher matcher = SOURCE_COMMENT.matcher(line.trim());
			if (matcher.matches()) {
				origin = resolveOrigin(matcher.group(1));
			}
			originByLine.add(origin);
		}
	}

	/** Returns the uniform path of the manifest. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the lines of the manifest (index 0 is line 1). */
	public List<String> getLines() {
		return Collections.unmodifiableList(lines);
	}

	/**
	 * Returns the uniform path of the file the given (1-based) line originates from, or {@code null} if it is not
	 * known (e.g. for plain manifests).
	 */
	public @Nullable String getOriginReferenceForLine(int line) {
		if (line < 1 || line > originByLine.size()) {
			return null;
		}
		return originByLine.get(line - 1);
	}

	/**
	 * Returns the objects of the manifest, i.e. its YAML documents that are maps, with the line they start at.
	 *
	 * @throws org.yaml.snakeyaml.error.YAMLException
	 *             if the manifest is no valid YAML.
	 */
	public List<ManifestObject> getObjects() {
		if (objects != null) {
			return objects;
		}
		List<ManifestObject> result = new ArrayList<>();
		List<Integer> documentStartLines = determineDocumentStartLines();
		Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
		int index = 0;
		for (Object document : yaml.loadAll(content)) {
			int startLine = index < documentStartLines.size() ? documentStartLines.get(index) : 1;
			index++;
			if (document instanceof Map<?, ?> map) {
				result.add(new ManifestObject(map, startLine, findDocumentEndLine(startLine)));
			}
		}
		objects = result;
		return objects;
	}

	/**
	 * Returns the first line (1-based) in the range of lines that contains the key (as "key:"), or the start line if
	 * there is none.
	 */
	public int findLineOfKey(ManifestObject object, String key) {
		Pattern keyPattern = Pattern.compile("^\\s*(-\\s+)?" + Pattern.quote(key) + "\\s*:");
		for (int line = object.startLine(); line <= object.endLine() && line <= lines.size(); line++) {
			if (keyPattern.matcher(lines.get(line - 1)).find()) {
				return line;
			}
		}
		return object.startLine();
	}

	/** The first lines of the YAML documents (the lines after separators). */
	private List<Integer> determineDocumentStartLines() {
		List<Integer> startLines = new ArrayList<>();
		boolean documentHasContent = false;
		int documentStart = 1;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (DOCUMENT_SEPARATOR.matcher(line).matches()) {
				if (documentHasContent) {
					startLines.add(documentStart);
				}
				documentStart = i + 2;
				documentHasContent = false;
			} else if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
				if (!documentHasContent) {
					documentStart = i + 1;
				}
				documentHasContent = true;
			}
		}
		if (documentHasContent) {
			startLines.add(documentStart);
		}
		return startLines;
	}

	private int findDocumentEndLine(int startLine) {
		for (int line = startLine; line <= lines.size(); line++) {
			if (DOCUMENT_SEPARATOR.matcher(lines.get(line - 1)).matches()) {
				return line - 1;
			}
		}
		return lines.size();
	}

	/**
	 * Resolves the origin given in a Helm source comment ("chart/templates/x.yaml"), which is relative to the
	 * directory containing the chart, to a uniform path.
	 */
	private String resolveOrigin(String source) {
		String chartDirectory = UniformPathUtils.getParentPath(uniformPath);
		String chartsParent = chartDirectory.isEmpty() ? "" : UniformPathUtils.getParentPath(chartDirectory);
		if (chartsParent.isEmpty()) {
			return source;
		}
		return UniformPathUtils.concatenate(chartsParent, source);
	}

	/**
	 * A Kubernetes object of the manifest.
	 *
	 * @param content
	 *            the parsed YAML map.
	 * @param startLine
	 *            the first line (1-based) of its document.
	 * @param endLine
	 *            the last line of its document.
	 */
	public record ManifestObject(Map<?, ?> content, int startLine, int endLine) {

		/** Returns the kind (e.g. "Deployment"), or an empty string. */
		public String kind() {
			Object kind = content.get("kind");
			return kind == null ? "" : String.valueOf(kind);
		}

		/** Returns the name from the metadata, or an empty string. */
		public String name() {
			if (content.get("metadata") instanceof Map<?, ?> metadata && metadata.get("name") != null) {
				return String.valueOf(metadata.get("name"));
			}
			return "";
		}
	}
}
