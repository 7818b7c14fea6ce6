package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/** Provides common utility methods for the metric services */
public class MetricServiceUtil {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filters the given list of entries and removes entries for containers
	 * marked as incomplete.
	 */
	private static List<MetricDirectoryEntry> filterIncompleteEntries(List<MetricDirectoryEntry> entries) {
		// Order of the input is kept; an empty input gives an empty list, and a list with only
		// incomplete entries also gives an empty list.
		List<MetricDirectoryEntry> result = new ArrayList<>();

		// Check if a missing entry has been logged already, so we avoid
		// flooding the logger
		boolean missingEntryWasLogged = false;

		for (MetricDirectoryEntry entry : entries) {
			if (entry.isIncomplete()) {
				// Only the first incomplete entry is logged per call, so further incomplete
				// entries are dropped without any log line.
				if (!missingEntryWasLogged) {
					LOGGER.error("Encountered incomplete entry: " + entry.getUniformPath());
					missingEntryWasLogged = true;
				}
				continue;
			}
			result.add(entry);
		}

		return result;
	}

	/**
	 * In the given directory entries, extracts all the leaf elements of the
	 * resource tree and returns them, filtering out incomplete ones.
	 */
	public static List<MetricDirectoryEntry> extractCompleteLeaves(List<MetricDirectoryEntry> entries) {
		// Leaves are taken first and then filtered, so an incomplete inner container never shows
		// up here, since it was already dropped as a non-leaf.
		List<MetricDirectoryEntry> leaves = extractLeaves(entries);
		return filterIncompleteEntries(leaves);
	}

	/**
	 * In the given directory entries, extracts all the leaf elements of the
	 * resource tree and returns them.
	 */
	public static List<MetricDirectoryEntry> extractLeaves(List<MetricDirectoryEntry> entries) {
		List<MetricDirectoryEntry> leaves = new ArrayList<>();

		for (MetricDirectoryEntry entry : entries) {
			// An entry counts as a leaf just when it reports no children; its completeness is not
			// checked here.
			if (!entry.hasChildren()) {
				leaves.add(entry);
			}
		}

		return leaves;
	}
}
