package com.melnevo.index.backup.write;

/** How much of the external upload data an {@link ExternalUploadExportOption} exports. */
public enum EExternalDataExportGranularity {

	/** No external upload data is exported. */
	NONE,

	/** Only the latest upload of each partition is exported. */
	LATEST,

	/** All uploads are exported. */
	ALL
}
