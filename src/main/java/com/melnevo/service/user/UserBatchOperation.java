package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents a list of users to delete.
 */
public class UserBatchOperation {

	/** The users to delete */
	@JsonProperty
	public final List<String> usersToDelete;

	/** Constructor */
	@JsonCreator
	public UserBatchOperation(@JsonProperty List<String> usersToDelete) {
		// The list is stored as given. Null or duplicate names are kept as they are.
		this.usersToDelete = usersToDelete;
	}
}
