/*
 * Extends a task comment with the author's resolved user info for the REST layer. One constructor
 * copies author, date, text and the change-comment flag from an existing comment, then resolves
 * the author through an alias lookup. The JSON creator instead rebuilds an instance from its
 * serialized fields, taking the resolved author as given. resolve wraps a whole list using one
 * lookup, and Java serialization is refused in both directions.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;
import com.melnevo.index.task.Task;
import com.melnevo.index.user.UserAliasLookup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

@NoIndexValueClass(rationale = "Only used for enhancing the Comment in the REST layer")
public class UserResolvedComment extends Task.Comment {

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final UserInfo resolvedAuthor;

	public UserResolvedComment(Task.Comment comment, UserAliasLookup userAliasLookup) {
		super(comment.getAuthor(), comment.getDate(), comment.getText(), comment.isChangeComment());
		// The lookup runs once, at construction, and its result is stored in the final field.
		this.resolvedAuthor = userAliasLookup.resolveUserInfo(comment.getAuthor());
	}

	@JsonCreator
	public UserResolvedComment(
			@JsonProperty String author,
			@JsonProperty long date,
			@JsonProperty String text,
			@JsonProperty boolean changeComment,
			@JsonProperty UserInfo resolvedAuthor) {
		super(author, date, text, changeComment);
		// No lookup happens here; the resolved author comes straight from the JSON input.
		this.resolvedAuthor = resolvedAuthor;
	}

	public UserInfo getResolvedAuthor() {
		return resolvedAuthor;
	}

	public static List<UserResolvedComment> resolve(List<Task.Comment> comments, UserAliasLookup userAliasLookup) {
		// Wraps each comment, resolving every author through the same lookup instance.
		return CollectionUtils.map(comments, c -> new UserResolvedComment(c, userAliasLookup));
	}

	/** Unsupported */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Java serialization is refused by delegating to SerializationUtils; the Jackson
		// annotations provide the supported JSON form.
		SerializationUtils.unsupportedWriteObject(stream);
	}

	/** Unsupported */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(stream);
	}
}
