package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** DTO for a request body through which multiple items can be fetched at once. */
public class GetItemsBody {
	@JsonProperty
	private final List<TfvcItemDescriptorDto> itemDescriptors;

	public GetItemsBody(TfvcItemDescriptorDto... itemDescriptors) {
		// List.of copies the varargs into an unmodifiable list and rejects null elements.
		this.itemDescriptors = List.of(itemDescriptors);
	}

	public GetItemsBody(List<TfvcItemDescriptorDto> itemDescriptors) {
		// The list is stored as given, without a copy.
		this.itemDescriptors = itemDescriptors;
	}
}
