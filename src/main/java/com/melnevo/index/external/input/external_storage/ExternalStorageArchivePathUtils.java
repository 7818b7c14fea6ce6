/*
 * Tests whether an archive path lies in a partition by looking for the segment run
 * "/__partitions__/<partition>/__reports__/" anywhere in the path.
 */
package com.melnevo.index.external.input.external_storage;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class ExternalStorageArchivePathUtils {

	static boolean isInPartition(String archivePath, String partition) {
		return archivePath.contains("/__partitions__/%s/__reports__/".formatted(partition));
	}

	private ExternalStorageArchivePathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
