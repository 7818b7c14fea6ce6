package com.melnevo.index.external.input.external_storage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Builds the paths of the files that are written to an external storage. */
public final class OutgoingExternalStorageFilePathCreator {

	private OutgoingExternalStorageFilePathCreator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Joins the path elements with "/". Separators at the start or end of an element are removed and empty elements
	 * are dropped, so the path has neither empty segments nor a leading slash. Elements after the first (the storage's
	 * upload prefix, which may have several segments) that contain a separator are reported to the warning consumer,
	 * since they add segments that reading the storage does not expect.
	 */
	public static String concatenatePathElements(List<String> pathElements, String sessionId,
			Consumer<String> warningConsumer) {
		List<String> segments = new ArrayList<>();
		for (int i = 0; i < pathElements.size(); i++) {
			String element = StringUtils.strip(StringUtils.emptyIfNull(pathElements.get(i)), "/");
			if (element.isEmpty()) {
				continue;
			}
			if (i > 0 && (element.contains("/") || element.contains("\\"))) {
				warningConsumer.accept("Path element '" + element + "' of the upload of session '" + sessionId
						+ "' contains a path separator.");
			}
			segments.add(element);
		}
		return String.join("/", segments);
	}
}
