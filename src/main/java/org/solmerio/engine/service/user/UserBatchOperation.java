package org.solmerio.engine.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Describes a batch of operations to be executed on the user space of Melnevo. At the moment used for
 * deleting users.
 */
public class UserBatchOperation {

	/**
	 * Name used both for serialization and in the creator, so both must change together.
	 */
	@JsonProperty("usersToDelete")
	public final List<String> usersToDelete;

	@JsonCreator
	public UserBatchOperation(@JsonProperty("usersToDelete") List<String> usersToDelete) {
		// The list is stored as given, and may be null if the JSON omits the property.
		this.usersToDelete = usersToDelete;
	}
}
