package com.melnevo.index.metadata;

import java.io.Serializable;

/**
 * Metadata of a file that does not come from its content, e.g. the data an SAP system reports for an ABAP object.
 * A file has at most one metadata entry per metadata class; they are stored in the
 * {@link TokenElementMetadataIndex}.
 */
public interface IFileMetadata extends Serializable {

	/** Returns the uniform path of the file the metadata belongs to. */
	String getFilePath();
}
