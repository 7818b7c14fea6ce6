package com.melnevo.index.repository.artifact_store;

import java.util.Collection;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Specifies the scope of the current scan.
 */
@NullMarked
public sealed interface IScanScope permits IScanScope.FullScan, IScanScope.IncrementalScan {

	/**
	 * Revisions whose archives were removed; both scan kinds carry this so the consumer can handle
	 * deletions regardless of scope.
	 */
	Collection<String> revisionsWithRemovedArchives();

	/**
	 * Only the first 10 revisions are rendered, keeping log lines bounded when many archives were
	 * removed.
	 */
	private static String asStringForLogging(String scanName, Collection<String> revisionsWithRemovedArchives) {
		return scanName
				+ "{revisionsWithRemovedArchives=" + CollectionUtils.toStringTruncateElements(
						revisionsWithRemovedArchives,
						10
				) + "}";
	}

	/**
	 * Indicates that during the current scan all revisions that have not yet been processed by the scanner should be
	 * processed.
	 */
	record FullScan(Collection<String> revisionsWithRemovedArchives) implements IScanScope {

		@Override
		public String toString() {
			return asStringForLogging("FullScan", revisionsWithRemovedArchives);
		}

	}

	/**
	 * Indicates that during the current scan only revisions which are in the commit range should be processed.
	 */
	record IncrementalScan(Collection<String> revisionsWithRemovedArchives) implements IScanScope {

		@Override
		public String toString() {
			return asStringForLogging("IncrementalScan", revisionsWithRemovedArchives);
		}

	}

}
