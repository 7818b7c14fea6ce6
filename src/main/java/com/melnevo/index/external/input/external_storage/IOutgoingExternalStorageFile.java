package com.melnevo.index.external.input.external_storage;

import java.io.InputStream;

/** A file to be written to an external storage (or artifact store). */
public interface IOutgoingExternalStorageFile {

	/** Returns a new stream of the file's content. */
	InputStream getDataStream();

	/** Returns the size of the content in bytes. */
	long getContentSizeInBytes();

	/** Returns the path of the file within the storage. */
	String getTargetPath();
}
