/*
 * Records one stored item as its directory path, file name and content length in bytes, all
 * serialized as JSON properties; it can be built from an outgoing file or from a full
 * slash-separated path.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalStorageFile;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

public record MelnevoItem(@JsonProperty String itemPath, @JsonProperty String itemName, @JsonProperty long contentLength) {

	public MelnevoItem(IOutgoingExternalStorageFile file) {
		this(file.getTargetPath(), file.getContentSizeInBytes());
	}

	public MelnevoItem(String fullPath, long contentLength) {
		Pair<String, String> pathAndName = StringUtils.splitAtLast(fullPath, '/');
		this(pathAndName.getFirst(), pathAndName.getSecond(), contentLength);
	}

	/**
	 * Joins path and name with '/', the separator the string constructor splits at; PathMapping
	 * uses this full path as the key when it adds and removes items.
	 */
	public String getFullPath() {
		return itemPath + "/" + itemName;
	}
}
