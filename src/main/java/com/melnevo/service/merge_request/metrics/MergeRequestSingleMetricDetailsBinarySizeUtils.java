package com.melnevo.service.merge_request.metrics;

import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Helpers for single metric deltas of non-code elements (e.g. binary size elements), whose content is a link
 * ({@link NonCodeLinkContent}) to the file they were built from. The link identifies an element across renames of
 * the element itself, which {@link MergeRequestSingleMetricDetailsUtils} uses to detect moved elements.
 */
public final class MergeRequestSingleMetricDetailsBinarySizeUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private MergeRequestSingleMetricDetailsBinarySizeUtils() {
		// utility class
	}

	/**
	 * Reads the link content of all non-code entries from the given content index. Entries of code paths, entries
	 * without content and entries whose content is no link are left out.
	 *
	 * @return the link content by uniform path (as in {@link MetricDirectoryEntry#getUniformPath()}).
	 */
	public static Map<String, NonCodeLinkContent> getNonCodeLinkContent(List<MetricDirectoryEntry> entries,
			BasicTokenElementIndex contentIndex) throws StorageException {
		List<String> paths = new ArrayList<>();
		List<UniformPath> uniformPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			UniformPath uniformPath = toNonCodePath(entry.getUniformPath());
			if (uniformPath != null) {
				paths.add(entry.getUniformPath());
				uniformPaths.add(uniformPath);
			}
		}
		if (uniformPaths.isEmpty()) {
			return new HashMap<>();
		}

		List<@Nullable BasicTokenElementInfo> infos = contentIndex.getValuesForUniformPaths(uniformPaths);
		Map<String, NonCodeLinkContent> result = new HashMap<>();
		for (int i = 0; i < paths.size(); i++) {
			BasicTokenElementInfo info = infos.get(i);
			if (info == null) {
				continue;
			}
			NonCodeLinkContent link = parseLink(paths.get(i), info.getText());
			if (link != null && link.file() != null) {
				result.put(paths.get(i), link);
			}
		}
		return result;
	}

	/** Returns the parsed path if it is a non-code path, otherwise {@code null}. */
	private static @Nullable UniformPath toNonCodePath(String path) {
		try {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(path);
			if (uniformPath.isNonCodePath()) {
				return uniformPath;
			}
		} catch (IllegalArgumentException e) {
			LOGGER.debug("Ignoring unparsable uniform path {}", path, e);
		}
		return null;
	}

	/** Parses the element text as link, returning {@code null} if it is none. */
	private static @Nullable NonCodeLinkContent parseLink(String path, @Nullable String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		try {
			return JsonUtils.deserializeFromJson(text, NonCodeLinkContent.class);
		} catch (JsonSerializationException e) {
			LOGGER.debug("Content of {} is no link", path, e);
			return null;
		}
	}
}
